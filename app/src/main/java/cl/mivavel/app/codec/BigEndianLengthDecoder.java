package cl.mivavel.app.codec;

import cl.mivavel.app.connection.ChannelConfig;
import cl.mivavel.lib.channel.CodecContext;
import cl.mivavel.lib.channel.CodecException;
import cl.mivavel.lib.message.Message;

import java.nio.ByteBuffer;

/**
 * A decoder that reads a big-endian length header
 * and then will read exactly that length.
 */
final class BigEndianLengthDecoder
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
  BigEndianLengthDecoder(
      final ChannelConfig config
  ) {
    this.lengthExcludesHeader = config.isDataOnly();
    this.headerLength = config.getHeaderSize();
  }


  /**
   * When the frame is incomplete, this returns null and records how many more bytes are needed.
   * Any headerLength other than 2 is read as a 4-byte header.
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

    // Example: header bytes 0x00 0x0A give a value of 10.
    if (this.headerLength == 2) {
      // Read the 2-byte big-endian length header
      headerValue =
          ((inBuf.get() & 0xff) << 8) +
              ((inBuf.get() & 0xff)) ;
    }
    else {
      // Read the 4-byte big-endian length header
      headerValue =
          ((inBuf.get() & 0xff) << 24) +
              ((inBuf.get() & 0xff) << 16) +
              ((inBuf.get() & 0xff) << 8) +
              (inBuf.get() & 0xff);
    }

    int dataLength = headerValue;

    // Adjust the length to subtract the headerLength.
    if (!this.lengthExcludesHeader) {
      // Example: a 2-byte header holding 12 that counts itself leaves 10 data bytes.
      dataLength -= this.headerLength;
    }

    // Negative length: throw.
    if (dataLength < 0) {
      // A value smaller than the header, such as 1 with a 2-byte header, cannot describe a frame.
      // A 4-byte value whose top byte is 0x80 or more is negative as an int and also ends up here.
      throw new CodecException("Invalid header length: " + headerValue);
    }

    // available counts only the bytes after the header. For example, 7 remaining with a 2-byte
    // header leaves 5.
    int available;

    // There MUST be at least dataLength + headerLength remaining bytes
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
