package cl.mivavel.lib.message;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Reads and writes whole frames of the switch protocol (see {@link Message#toBuffer}) on streams.
 */
public final class MessageFrames
{
  private MessageFrames()
  {
  }

  /**
   * @return The next message, or null at the end of the stream.
   */
  public static Message read(DataInputStream in) throws IOException
  {
    int length = 0;
    for(int shift = 0;; shift += 7)
    {
      int b = in.read();
      if(b < 0)
      {
        if(shift == 0)
          return null;
        throw new EOFException("Truncated frame length");
      }
      length |= (b & 0x7F) << shift;
      if(b < 0x80)
        break;
      if(shift >= 28)
        throw new IOException("Invalid frame length");
    }
    byte[] body = new byte[length];
    in.readFully(body);
    Message msg = new Message();
    msg.fromBuffer(ByteBuffer.wrap(body));
    return msg;
  }

  public static void write(OutputStream out, Message msg) throws IOException
  {
    ByteBuffer frame = msg.toBuffer(0);
    out.write(frame.array(), frame.arrayOffset() + frame.position(), frame.remaining());
    out.flush();
  }
}
