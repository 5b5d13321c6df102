/*
 * Keeps two fixed eight-byte poll frames, differing only in their final byte, as static arrays
 * that the two accessors hand out as buffers.
 */
package cl.mivavel.app.codec2;

import java.nio.ByteBuffer;

public final class PollMessages {

	// Poll messages are pre-encoded; each call returns a read-only view

	public static ByteBuffer pollEnqBuffer() {
		// A fresh wrapper per call gives each writer its own position at zero, so repeated sends
		// never share buffer state.
		return ByteBuffer.wrap(pollEnqBytes).asReadOnlyBuffer();
	}

	private final static byte[] pollEnqBytes = {
			0x1E, '0', '0', '0', '0', '8', ' ', 'E' };

	public static ByteBuffer pollAckBuffer() {
		return ByteBuffer.wrap(pollAckBytes).asReadOnlyBuffer();
	}

	private final static byte[] pollAckBytes = {
			0x1E, '0', '0', '0', '0', '8', ' ', 'A' };

}
