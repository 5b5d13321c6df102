package cl.mivavel.lib.util;

import java.nio.ByteBuffer;

/**
 * Helpers for {@link ByteBuffer}.
 */
public final class Buffers
{
  /**
   * Shared read-only empty buffer.
   */
  static public final ByteBuffer EMPTY_BUFFER = ByteBuffer.allocate(0).asReadOnlyBuffer();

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

  /**
   * Hex and text dump of the remaining bytes, 16 a line, for the log. The buffer's position does
   * not change.
   *
   * @param inbound True for bytes read, false for bytes to write.
   */
  static public String toTrace(ByteBuffer buffer, boolean inbound)
  {
    int start = buffer.position(), count = buffer.remaining();
    StringBuilder text = new StringBuilder(count * 4 + 64);
    text.append(inbound? "Received ": "Sending ").append(count).append(" bytes");
    for(int line = 0; line < count; line += 16)
    {
      text.append(System.lineSeparator()).append(String.format("%04X ", line));
      StringBuilder chars = new StringBuilder(16);
      for(int n = line; n < line + 16; n++)
      {
        if(n < count)
        {
          int b = buffer.get(start + n) & 0xFF;
          text.append(String.format(" %02X", b));
          chars.append(b >= 0x20 && b < 0x7F? (char)b: '.');
        }
        else
          text.append("   ");
      }
      text.append("  ").append(chars);
    }
    return text.toString();
  }
}
