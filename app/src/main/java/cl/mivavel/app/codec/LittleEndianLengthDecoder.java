package cl.mivavel.app.codec;

import cl.mivavel.app.connection.ChannelConfig;
import cl.mivavel.lib.channel.CodecContext;
import cl.mivavel.lib.channel.CodecException;
import cl.mivavel.lib.message.Message;

import java.nio.ByteBuffer;

/**
 * A decoder that reads a little-endian length header
 * and then will read exactly the data size.
 * The header may hold the full length (header and data)
 * or the data-only length.
 */
final class LittleEndianLengthDecoder
    extends BuiltinDecoder {

  /**
   * Set if data length is separate from header.
   */
  private final boolean lengthExcludesHeader;

  /**
   * The number of bytes in the header.
   */
  private final int headerLength;


  /**
   * Constructor.
   * @param config - The channel configuration.
   */
  LittleEndianLengthDecoder(
      final ChannelConfig config
  ) {
    this.lengthExcludesHeader = config.isDataOnly();
    this.headerLength = config.getHeaderSize();
  }


  /**
   * When the frame is incomplete, this returns null and sets the number of missing bytes. A header
   * size of 2 is read as two bytes; any other size is read as four.
   */
  @Override
  public final Message decodeInbound(
      final CodecContext context,
      final ByteBuffer inBuf
  )
      throws Exception {

    int remaining;

    // There MUST be at least headerLength bytes.
    if (this.headerLength > (remaining = inBuf.remaining())) {
      // No complete header available yet.
      context.setMissingDecoderBytes(this.headerLength - remaining);
      return null;
    }

    int headerValue;

    // Example: header bytes 0x00 0x01 give a value of 256.
    if (this.headerLength == 2) {
      // Read the 2-byte little-endian length header
      headerValue =
          ((inBuf.get() & 0xff)) +
              ((inBuf.get() & 0xff) << 8);
    }
    else {
      // Read the 4-byte little-endian length header
      headerValue =
          (inBuf.get() & 0xff) +
              ((inBuf.get() & 0xff) << 8) +
              ((inBuf.get() & 0xff) << 16) +
              ((inBuf.get() & 0xff) << 24);
    }

    int dataLength = headerValue;

    // Adjust the length to subtract the headerLength.
    if (!this.lengthExcludesHeader) {
      // Example: a 4-byte header holding 20 that counts itself leaves 16 data bytes.
      dataLength -= this.headerLength;
    }

    // Negative length: throw.
    if (dataLength < 0) {
      // This catches a value smaller than the header size. It also catches a 4-byte value with the
      // top bit set, which reads as a negative int.
      throw new CodecException("Invalid header length: " + headerValue);
    }

    // available excludes the header already read. For example, 10 remaining with a 4-byte header
    // leaves 6 for the data.
    int available;

    // There MUST be at least dataLength + this.headerLength remaining bytes
    if (dataLength > (available = remaining - this.headerLength)) {
      // Not enough bytes yet: dataLength bytes must follow the header.
      context.setMissingDecoderBytes(dataLength - available);
      return null;
    }

    // Copy the data bytes.
    byte[] bytes = new byte[dataLength];
    if (dataLength > 0) {
      inBuf.get(bytes, 0, dataLength);
    }

    // Create a simple message and fill the bytes with the raw data.
    Message msg;
    (msg = context.createMessage()).setBytes(bytes);

    // Return the created message
    return msg;
  }
}
