/*
 * Supplies fixed control frames as new read-only ByteBuffer views over shared static arrays, so
 * each caller gets its own position and cannot change the bytes. One frame is the single byte
 * 0x05; each poll frame is 0x01 followed by a Message type code.
 */
package cl.mivavel.app.codec2;

import cl.mivavel.lib.message.Message;

import java.nio.ByteBuffer;

// Read-only control frames.
public final class ControlFrames {

    private static final byte[] enqBytes = new byte[] { 0x05 } ;

    private static final byte[] pollEnqBytes = new byte[] {
            0x01,
            (byte) Message.Type.PollEnq.getCode()
    } ;

    private static final byte[] pollAckBytes = new byte[] {
            0x01,
            (byte) Message.Type.PollAck.getCode()
    } ;

    public static ByteBuffer enq() {
        return ByteBuffer.wrap(enqBytes).asReadOnlyBuffer() ; // enq
    }

    public static ByteBuffer pollEnq() {
        return ByteBuffer.wrap(pollEnqBytes).asReadOnlyBuffer() ; // pollEnq
    }

    public static ByteBuffer pollAck() {
        return ByteBuffer.wrap(pollAckBytes).asReadOnlyBuffer() ; // pollAck
    }

}
