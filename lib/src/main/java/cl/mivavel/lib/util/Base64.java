package cl.mivavel.lib.util;

/**
 * Base64 with the basic alphabet and padding (RFC 4648).
 */
public final class Base64
{
  private Base64()
  {
  }

  static public String encodeBasic(byte[] data)
  {
    return java.util.Base64.getEncoder().encodeToString(data);
  }

  /**
   * @return The decoded bytes, or null when the text is not Base64.
   */
  static public byte[] decodeBasic(String text)
  {
    try
    {
      return java.util.Base64.getDecoder().decode(text);
    }
    catch(IllegalArgumentException e)
    {
      return null;
    }
  }
}
