package cl.mivavel.app.codec;

import cl.mivavel.app.connection.ChannelConfig;
import cl.mivavel.app.util.CodecUtils;
import cl.mivavel.lib.channel.CodecContext;
import cl.mivavel.lib.message.Message;

import java.nio.ByteBuffer;

/**
 * A decoder that reads a fixed length text data.
 */
final class FixedTextDecoder
    extends BuiltinDecoder {

  /**
   * The required text length.
   */
  private final int length;


  /**
   * Constructor.
   * @param config - The channel configuration.
   */
  FixedTextDecoder(
      final ChannelConfig config
  ) {
    this.length = config.getFixedInboundSize();
  }


  /**
   * Each message is exactly length bytes. Any bytes after that stay in the buffer for the next
   * call.
   */
  @Override
  public final Message decodeInbound(
      final CodecContext context,
      final ByteBuffer inBuf
  )
      throws Exception {

    int remaining;

    // There MUST be at least this.length bytes.
    if (this.length > (remaining = inBuf.remaining())) {
      // Not enough bytes yet.
      context.setMissingDecoderBytes(this.length - remaining);
      return null;
    }

    // Copy the text bytes.
    byte[] bytes;
    // Latin-1 maps each byte to one char, so the text always has exactly length chars.
    inBuf.get(bytes = new byte[this.length], 0, bytes.length);

    // Create a simple message and set its text from the bytes.
    Message msg;
    (msg = context.createMessage()).setText(new String(
        bytes, CodecUtils.LATIN1_CHARSET));

    // Return the created message
    return msg;
  }
}
