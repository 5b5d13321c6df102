/*
 * Computes MD5 of a string's UTF-8 bytes as 32 lowercase hex characters. MessageDigest objects are
 * reused from a shared pool instead of creating one per call.
 */
package cl.mivavel.app.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class Md5Digester
{
  static private final Md5Digester INSTANCE = new Md5Digester( );

  static public String md5Hex(String text)
  {
    if(text == null)
      throw new NullPointerException("text is null");
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    bytes = INSTANCE.digest(bytes);
    return CodecUtils.toHex(bytes);
  }

  private final ConcurrentLinkedQueue<MessageDigest> digestPool;

  private Md5Digester( )
  {
    digestPool = new ConcurrentLinkedQueue<MessageDigest>( );
  }

  private MessageDigest borrowDigest( )
  {
    // An empty pool creates a new digest, so the pool grows to the largest number of concurrent
    // callers. The finally block in digest returns each one to the pool.
    MessageDigest digest = digestPool.poll( );
    if(digest == null) try
    {
      digest = MessageDigest.getInstance("MD5");
    }
    catch(Throwable cause)
    {
      throw new InternalError("MD5 digest is not available");
    }
    return digest;
  }

  private byte[] digest(byte[] bytes)
  {
    if(bytes == null)
      throw new NullPointerException("bytes is null");
    MessageDigest digest = borrowDigest( );
    try /* to reset and digest the bytes */
    {
      // reset clears any state a pooled digest may still hold before it is used.
      digest.reset( );
      return digest.digest(bytes);
    }
    finally { digestPool.add(digest); }
  }
}
