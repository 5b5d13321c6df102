package cl.mivavel.app.codec;

import java.nio.ByteBuffer;

/**
 * An encoder that encodes the bytes to be encoded into a ByteBuffer.
 */
final class RawEncoder
    extends BuiltinEncoder {

  @Override
  final ByteBuffer encodeBytes(
      final byte[] bytes
  )
      throws Exception {
    // The array is wrapped, not copied, so later changes to it show in the buffer.
    return ByteBuffer.wrap(bytes);
  }
}
