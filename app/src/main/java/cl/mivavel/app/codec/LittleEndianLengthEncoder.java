package cl.mivavel.app.codec;

import cl.mivavel.app.connection.ChannelConfig;

import java.nio.ByteBuffer;

/**
 * An encoder that inserts a little-endian length header
 * and then the bytes to be encoded.
 */
final class LittleEndianLengthEncoder
    extends BuiltinEncoder {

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
  LittleEndianLengthEncoder(
      final ChannelConfig config
  ) {
    this.lengthExcludesHeader = config.isDataOnly();
    this.headerLength = config.getHeaderSize();
  }


  /**
   * The header is written low byte first, followed by a copy of the data in a new array.
   */
  @Override
  final ByteBuffer encodeBytes(
      final byte[] bytes
  )
      throws Exception {

    int dataLength;

    byte[] hb;
    int totLength;

    // Allocate room for the header and the data
    hb = new byte[this.headerLength + (dataLength = bytes.length)];

    // Copy the data bytes to follow the header
    System.arraycopy(bytes, 0, hb, this.headerLength, dataLength);

    // Adjust the length
    totLength = this.lengthExcludesHeader ?
        dataLength : this.headerLength + dataLength;

    // Only the 2-byte header is checked against 0xffff. Example: totLength 300 is written as 0x2C
    // 0x01. Any other headerLength writes four bytes and must be at least 4.
    if (this.headerLength == 2) {
      if (totLength > 0xffff) {
        throw new IllegalArgumentException(
            "BINARY message too long: " + totLength);
      }

      // Set a little-endian length header
      hb[0] = (byte) totLength;
      hb[1] = (byte) (totLength >>> 8);
    }
    else {
      // Set a little-endian length header
      hb[0] = (byte) totLength;
      hb[1] = (byte) (totLength >>> 8);
      hb[2] = (byte) (totLength >>> 16);
      hb[3] = (byte) (totLength >>> 24);
    }

    return ByteBuffer.wrap(hb);
  }
}
