package cl.mivavel.lib.util;

import java.util.HexFormat;

/**
 * Conversions between common representations.
 */
public final class Convert
{
  private static final HexFormat HEX = HexFormat.of().withUpperCase();

  private Convert()
  {
  }

  /**
   * Two upper-case hex digits per byte, no separators.
   */
  static public String bytesToHexStr(byte[] bytes)
  {
    return HEX.formatHex(bytes);
  }

  /**
   * Parses an even-length hex string.
   *
   * @throws IllegalArgumentException Odd length or a character that is not a hex digit.
   */
  static public byte[] hexToBytes(String hex)
  {
    return HEX.parseHex(hex);
  }

  /**
   * The messages of a throwable and its causes, joined by ": " (a throwable without a message
   * gives its class name); "null" for none.
   */
  static public String getMessages(Throwable cause)
  {
    StringBuilder text = new StringBuilder(128);
    for(; cause != null; cause = cause.getCause())
    {
      String message = cause.getMessage();
      text.append(text.isEmpty()? "": ": ").append(message == null || message.isEmpty()? cause.toString(): message);
    }
    return text.isEmpty()? "null": text.toString();
  }
}
