package cl.mivavel.app.codec;

import cl.mivavel.app.connection.ChannelConfig;
import cl.mivavel.app.util.CodecUtils;
import cl.mivavel.lib.channel.CodecContext;
import cl.mivavel.lib.message.Message;
import cl.mivavel.lib.util.Buffers;

import java.nio.ByteBuffer;

/**
 * An encoder that encodes a message as a fixed-size text.
 */
final class FixedSizeEncoder
    extends BuiltinEncoder {

  /**
   * The length of the encoded data.
   */
  private final int length;


  /**
   * Constructor.
   * @param config - The channel configuration.
   */
  FixedSizeEncoder(
      final ChannelConfig config
  ) {
    this.length = config.getFixedOutboundSize();
  }


  /**
   * This overrides the base so that the message text, not its bytes, is encoded. Non-error text is
   * always sent as exactly length bytes.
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
          "FIXEDSIZE outbound message with error status %d: %s",
          status, text);
      return Buffers.EMPTY_BUFFER;
    }

    if ((text = msg.getText()) == null) {
      context.warning("FIXEDSIZE outbound message with null text");
      return Buffers.EMPTY_BUFFER;
    }

    // Text longer than the fixed length is truncated.
    byte[] data;
    int dataLength;
    // Latin-1 gives one byte per char, so the byte count equals the text length.
    if ((dataLength = (data = text.getBytes(CodecUtils.LATIN1_CHARSET)).length) > this.length) {
      // Return only the first this.length bytes
      context.warning(
          "FIXEDSIZE outbound length %d longer than %d",
          dataLength, this.length);
      // Example: with length 5, the text "HELLO WORLD" is sent as "HELLO".
      return ByteBuffer.wrap(data, 0, this.length);
    }

    byte[] bytes;
    // Example: with length 5, the text "AB" is sent as "AB" followed by three spaces.
    if (dataLength < this.length) {
      // Pad shorter text with spaces.
      System.arraycopy(data, 0, bytes = new byte[this.length], 0, dataLength);
      for (int i = dataLength; i < bytes.length; i++) {
        bytes[i] = (byte) ' ';
      }
      return ByteBuffer.wrap(bytes);
    }

    bytes = data;
    return ByteBuffer.wrap(bytes);
  }
}
