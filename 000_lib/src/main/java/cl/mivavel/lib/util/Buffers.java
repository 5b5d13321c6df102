package cl.mivavel.lib.util;

import java.nio.ByteBuffer;

/**
 * Helpers for {@link ByteBuffer}.
 */
public final class Buffers
{
  private Buffers()
  {
  }

  /**
   * Reads exactly the given count of bytes into a new array and advances the position.
   *
   * @throws java.nio.BufferUnderflowException Fewer bytes remain.
   */
  static public byte[] readBytes(ByteBuffer buffer, int count)
  {
    byte[] bytes = new byte[count];
    buffer.get(bytes);
    return bytes;
  }
}
