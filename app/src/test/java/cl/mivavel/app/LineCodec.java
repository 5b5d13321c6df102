/*
 * Splits inbound bytes into newline-ended lines, turns each line into a text message, and counts
 * the decoded lines in a shared parameter named "lines". Outbound messages are written as their
 * text, a '#', the current count and a newline, so each encoded reply carries the number of lines
 * decoded so far.
 */
package cl.mivavel.app;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import cl.mivavel.lib.channel.ChannelCodec;
import cl.mivavel.lib.channel.CodecContext;
import cl.mivavel.lib.message.Message;

/** A plug-in codec for the tests: one message a line; it counts the lines of each channel set. */
public class LineCodec implements ChannelCodec {

	@Override
	public void initialize(CodecContext context) {
		context.info("codec on %s %s", context.getType(), context.getName());
	}

	@Override
	public void terminate(CodecContext context) {
		context.fine("codec closed");
	}

	@Override
	public Message decodeInbound(CodecContext context, ByteBuffer buffer) {
		// Scans from position to limit with absolute gets, so the position does not move. When no
		// newline is found the buffer is left as it was and one more byte is asked for.
		for (int i = buffer.position(); i < buffer.limit(); i++) {
			if (buffer.get(i) == '\n') {
				byte[] line = new byte[i - buffer.position()];
				// Reads the line bytes and then the newline itself, so the position ends just past
				// the newline. For example, "ab\n" at position 0 gives a 2-byte line and position
				// 3.
				buffer.get(line).get();
				Integer lines = (Integer) context.getSharedParam("lines");
				// The first line decoded sets the count to 1.
				context.setSharedParam("lines", lines == null ? 1 : lines + 1);
				Message msg = context.createMessage();
				msg.setText(new String(line, StandardCharsets.ISO_8859_1));
				return msg;
			}
		}
		context.setMissingDecoderBytes(1);
		return null;
	}

	@Override
	public ByteBuffer encodeOutbound(CodecContext context, Message msg) {
		return ByteBuffer.wrap((msg.getText() + "#" + context.getSharedParam("lines") + "\n").getBytes(StandardCharsets.ISO_8859_1));
	}
}
