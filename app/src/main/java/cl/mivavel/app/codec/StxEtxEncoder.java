/*
 * Frames an outbound message's text, as Latin-1 bytes, between a leading 0x02 byte and a trailing
 * 0x03 byte, in a buffer taken from the configured owner. A negative status or null text logs a
 * warning and yields an empty buffer.
 */
package cl.mivavel.app.codec;

import cl.mivavel.app.channel.ChannelSet;
import cl.mivavel.app.connection.ChannelConfig;
import cl.mivavel.app.util.CodecUtils;
import cl.mivavel.lib.channel.CodecContext;
import cl.mivavel.lib.message.Message;
import cl.mivavel.lib.util.Buffers;

import java.nio.ByteBuffer;

/**
 * An encoder that encodes a message as a STXETX message.
 */
final class StxEtxEncoder
    extends BuiltinEncoder {

  /**
   * The buffer allocator.
   */
  private final ChannelSet<?> bufferAllocator;


  /**
   * Constructor.
   * @param config - The channel configuration.
   */
  StxEtxEncoder(
      final ChannelConfig config
  ) {
    this.bufferAllocator = config.getOwner();
  }


  /**
   * Overrides the base path because it encodes the message text rather than its bytes, so
   * encodeBytes is never reached.
   */
  @Override
  public final ByteBuffer encodeOutbound(
      final CodecContext context,
      final Message msg
  )
      throws Exception {

    int status;
    String text;

    // Check the status before delving any deeper.
    if ((status = msg.getStatus()) < 0) {
      // Write no bytes
      text = msg.getText();
      context.warning(
          "STXETX outbound message with error status %d: %s",
          status, text);
      return Buffers.EMPTY_BUFFER;
    }

    if ((text = msg.getText()) == null) {
      context.warning("STXETX outbound message with null text");
      return Buffers.EMPTY_BUFFER;
    }

    byte[] bytes;
    int textLength;
    ByteBuffer buffer;

    (buffer = this.bufferAllocator
        .allocateBuffer(1 + (textLength = (bytes = text.getBytes(CodecUtils.LATIN1_CHARSET)).length) + 1))
        .put((byte) 0x02)
        .put(bytes, 0, textLength)
        .put((byte) 0x03)
        .flip();
    // After the flip, position is zero and limit is the text length plus two; for example, text
    // "AB" yields 0x02, 'A', 'B', 0x03.
    return buffer;
  }
}
