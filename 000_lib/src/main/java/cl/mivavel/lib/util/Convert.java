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
}
