package cl.mivavel.app.codec;

import cl.mivavel.app.connection.ChannelConfig;
import cl.mivavel.lib.channel.ChannelEncoder;
import cl.mivavel.lib.channel.CodecContext;
import cl.mivavel.lib.channel.CodecException;
import cl.mivavel.lib.message.Message;
import cl.mivavel.lib.util.Buffers;

import java.nio.ByteBuffer;

/**
 * Base class for builtin encoders.
 */
public abstract class BuiltinEncoder
    implements ChannelEncoder {

  /**
   * Constructor.
   */
  protected BuiltinEncoder() {}


  /**
   * A negative status or null bytes only logs a warning and sends an empty buffer. Otherwise,
   * framing is left to the subclass through encodeBytes.
   */
  @Override
  public ByteBuffer encodeOutbound(
      final CodecContext context,
      final Message message
  )
      throws Exception {

    int status;
    String text;

    // Check the status before delving any deeper.
    if ((status = message.getStatus()) < 0) {
      // Write no bytes
      text = message.getText();
      // The text is read here only for this log line and is never encoded.
      context.warning(
          "Device outbound message with error status %d: %s",
          status, text);
      return Buffers.EMPTY_BUFFER;
    }

    // Get the bytes for this message.
    byte[] bytes;
    if ((bytes = message.getBytes()) == null) {
      // Log a warning and write no bytes
      context.warning("Device outbound message with null data bytes");
      return Buffers.EMPTY_BUFFER;
    }

    // Encode the bytes to the buffer.
    return encodeBytes(bytes);
  }


  /**
   * Encodes some bytes into a buffer.
   * Subclasses should override this.
   * @param bytes - The bytes to encode.
   * @return The byte buffer.
   * @exception Exception if the bytes cannot be encoded.
   */
  ByteBuffer encodeBytes(
      final byte[] bytes
  )
      throws Exception {
    // This is reached only by a subclass that overrides neither encodeOutbound nor encodeBytes.
    throw new CodecException(
        "DeviceBaseEncoder.encodeBytes() is not implemented");
  }


  /**
   * Creates a new encoder for the given type.
   * @param config - The channel configuration.
   * @return The encoder.
   */
  public static final BuiltinEncoder create(
      final ChannelConfig config
  ) {
    int codecType;

    // Uses the same numbering as BuiltinDecoder.create, and an unknown type throws here as well.
    switch (codecType = config.getCodecType()) {
      case 1:
        return new BigEndianLengthEncoder(config);
      case 2:
        return new LittleEndianLengthEncoder(config);
      case 3:
        return new RawEncoder();
      case 4:
        return new StxEtxEncoder(config);
      case 5:
        return new FixedSizeEncoder(config);
      default:
        throw new IllegalArgumentException(
            "Invalid builtin codec type: " + codecType);
    }
  }
}
