/*
 * Static helpers used across the app: environment and address descriptions for logs, integer
 * parsing and quoting, hex and base-36 encoding, a microsecond timestamp formatter, and several
 * ways to protect values. encryptValue and decryptValue wrap a value in AES-CBC with a class-level
 * key and IV and mark the result with a leading '$'. encryptForUser adds a second AES pass on top,
 * keyed by a SHA-1 digest of a user name and password, and decryptForUser removes both layers in
 * reverse order. hashCredentials gives a one-way SHA-256 digest of a name and password. The class
 * holds no state beyond its constant tables.
 */
package cl.mivavel.app.util;

import cl.mivavel.app.codec2.MivaVelMessage;
import cl.mivavel.lib.message.Message;
import cl.mivavel.lib.util.Base64;
import cl.mivavel.lib.util.Convert;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CodecUtils
{
  static public final Charset LATIN1_CHARSET = StandardCharsets.ISO_8859_1;

  static public final Charset UTF8_CHARSET = StandardCharsets.UTF_8;

  static public String getJavaInfo()
  {
    StringBuilder text = new StringBuilder(128);
    // Builds "Java <version> <bits>-bit (<vendor>) JAVA_HOME=[<home>]". The bit width comes from a
    // property that some JVMs lack, so it is appended only when present.
    text.append("Java ").append(System.getProperty("java.version"));
    String bits = System.getProperty("sun.arch.data.model");
    if(bits != null)
      text.append(' ').append(bits).append("-bit");
    text.append(" (").append(System.getProperty("java.vendor")).append(')');
    text.append(" JAVA_HOME=[").append(System.getProperty("java.home")).append(']');
    return text.toString();
  }

  static public String getOsInfo()
  {
    StringBuilder text = new StringBuilder(128);
    text.append("Operating System name=[").append(System.getProperty("os.name"));
    text.append("] version=[").append(System.getProperty("os.version"));
    text.append("] arch=[").append(System.getProperty("os.arch")).append(']');
    return text.toString();
  }

  static public boolean isDebuggerAttached()
  {
    // Detects a debugger by scanning the JVM launch arguments for a JDWP agent or the -Xdebug
    // switch. A debugger attached without either flag is not detected.
    RuntimeMXBean rt = ManagementFactory.getRuntimeMXBean();
    List<String> args = (rt != null? rt.getInputArguments(): null);
    if(args != null && !args.isEmpty())
      for(String arg: args)
      {
        if(arg != null && !arg.isEmpty())
        {
          if(arg.startsWith("-agentlib:jdwp"))
            return true;
          if(arg.startsWith("-Xdebug"))
            return true;
        }
      }
    return false;
  }

  static public StringBuilder copyToBuilder(String str)
  {
    if(str != null)
      return new StringBuilder(str);
    return null;
  }

  static public InetSocketAddress toSocketAddress(URI uri)
  {
    if(uri == null)
      throw new NullPointerException("uri is null");
    // InetSocketAddress tries to resolve the host name here. A URI without a port reports -1,
    // which the constructor rejects with IllegalArgumentException.
    return new InetSocketAddress(uri.getHost(), uri.getPort());
  }

  static public String quote(String value)
  {
    // Embedded quotes are doubled, so he said "hi" becomes "he said ""hi""". A null value yields
    // the text null inside quotes.
    if(value != null && value.indexOf('"') >= 0)
      return "\"" + value.replace("\"", "\"\"") + "\"";
    return "\"" + value + "\"";
  }

  static public int parseInt(String str)
  {
    int value;
    if(str == null)
      throw new NullPointerException("str is null");
    // A malformed number is rethrown as IllegalArgumentException that carries the input text, with
    // the original exception as its cause.
    try /* to parse the integer */{ value = Integer.parseInt(str); }
    catch(NumberFormatException cause)
    {
      throw new IllegalArgumentException("Invalid integer: " + str, cause);
    }
    return value;
  }

  static public String uriToString(URI uri)
  {
    if(uri != null)
      return uri.toString();
    return "tcp://?:?";
  }

  static public String formatAddress(SocketAddress address)
  {
    String text;
    if(address instanceof InetSocketAddress inet)
      text = (inet.isUnresolved() ? inet.getHostString() : inet.getAddress().getHostAddress()) + ":" + inet.getPort();
    else
      text = "?:?";
    return text;
  }

  static public String describeThrowable(Throwable cause)
  {
    return Convert.getMessages(cause);
  }

  static public String describeMessage(MivaVelMessage request)
  {
    if(request == null)
      return "null";

    StringBuilder text = new StringBuilder(32);
    String value;
    // Produces switch:server.service, leaving out the switch prefix and the service suffix when
    // those labels are absent.
    if((value = ((Message)request).getLabel(Message.Label.SwitchName)) != null)
      text.append(value).append(':');
    value = ((Message)request).getLabel(Message.Label.ServerName);
    text.append(value);
    if((value = ((Message)request).getLabel(Message.Label.ServiceName)) != null)
      text.append('.').append(value);
    return text.toString();
  }

  static public String hashCredentials(String userName, String userPassword)
  {
    if(userName == null || userName.isEmpty())
      throw new NullPointerException("user name is null or empty");
    if(userPassword == null)
      throw new NullPointerException("user password is null");
    MessageDigest digest;
    try /* to initialize the message digest */{digest = MessageDigest.getInstance("SHA-256"); }
    catch(NoSuchAlgorithmException cause)
    {
      throw new IllegalStateException("Error encoding credentials", cause);
    }
    try /* to make the digest */
    {
      // The separator bytes around and between the fields make the split point between name and
      // password part of the digested input.
      digest.update((byte)'\f');
      digest.update(userName.getBytes(UTF8_CHARSET));
      digest.update((byte)'\t');
      digest.update(userPassword.getBytes(UTF8_CHARSET));
      digest.update((byte)'\r');
      return Base64.encodeBasic(digest.digest());
    }
    finally { digest.reset(); }
  }


  /**
   * Fixed AES key used by encryptValue and decryptValue; set the deployment
   * key here.
   */
  static private final byte[] AES_KEY = new byte[16];

  /**
   * A fixed 16-byte IV, one AES block, used by every encryptValue and decryptValue call.
   */
  static private final byte[] AES_IV = {
    'I', (byte)0xB8, '\t', (byte)0xB3, 'H', 'd', 'e', 'q',
    (byte)0x8A, (byte)0xF1, '`', 'w', (byte)0xE7, (byte)0x8B, 0x11, '+',
  };

  static public String encryptValue(String plaintext)
  {
    String ciphertext;
    try
    {
      if(plaintext == null)
        throw new NullPointerException("plaintext is null");
      // Input of at least 20 characters that starts with '$' is taken as already encrypted and
      // returned unchanged, so repeated calls do not nest encryption.
      if(plaintext.length() >= 20 && plaintext.charAt(0) == '$')
        ciphertext = plaintext;
      else /* encrypt the plaintext */
      {
        /* A time-derived character is prefixed so that equal plaintexts give
         * different cipher texts; decryptValue drops it again.
         */
        int xor = (int)System.currentTimeMillis();
        // The pivot is the low 16 bits of the clock; once encoded in UTF-8 it adds one to three
        // bytes before encryption.
        char pivot  = (char)xor;
        String text = pivot + plaintext;
        byte[] bytes = text.getBytes(UTF8_CHARSET);
        SecretKey key = new SecretKeySpec(AES_KEY, "AES");
        IvParameterSpec iv = new IvParameterSpec(AES_IV);
        try
        {
          final Cipher ci = Cipher.getInstance("AES/CBC/PKCS5Padding");
          ci.init(Cipher.ENCRYPT_MODE, key, iv);
          bytes = ci.doFinal(bytes);
        }
        catch(Throwable cause)
        {
          throw new UnsupportedOperationException("Unsupported encode operation", cause);
        }
        // The '$' marker is what both this method and decryptValue test for, and the Base64 text
        // follows it.
        ciphertext = "$" + Base64.encodeBasic(bytes);
      }
    }
    catch(Throwable cause)
    {
      // Any failure, including the UnsupportedOperationException above, surfaces as
      // IllegalStateException whose message carries the described cause.
      String reason = describeThrowable(cause);
      throw new IllegalStateException("Error encoding text: " + reason);
    }
    return ciphertext;
  }

  static public String decryptValue(String encoded, String context)
  {
    String plaintext;
    try
    {
      if(encoded == null)
        throw new NullPointerException("encoded value is null");
      // Requires the '$' marker and more than 20 characters before any decoding is tried.
      if(encoded.length() <= 20 || encoded.charAt(0) != '$')
        throw new IllegalArgumentException("encoded value is invalid");
      byte[] bytes = Base64.decodeBasic(encoded.substring(1));
      if(bytes == null || bytes.length == 0)
        throw new NullPointerException("encoded bytes is null or empty");
      SecretKey key = new SecretKeySpec(AES_KEY, "AES");
      IvParameterSpec iv = new IvParameterSpec(AES_IV);
      Cipher ci = Cipher.getInstance("AES/CBC/PKCS5Padding");
      ci.init(Cipher.DECRYPT_MODE, key, iv);
      bytes = ci.doFinal(bytes);
      plaintext = new String(bytes, UTF8_CHARSET);
      // An empty decryption lacks even the pivot character, so it is rejected before substring(1)
      // strips that character.
      if(plaintext.length() == 0)
        throw new IllegalArgumentException("decoded value is empty");
      plaintext = plaintext.substring(1);
    }
    catch(BadPaddingException cause)
    {
      // On decryption this usually means a wrong key or corrupted text. The context string names
      // which value failed.
      throw new IllegalStateException("Error decoding " + context + ": invalid value or context");
    }
    catch(Throwable cause)
    {
      String reason = describeThrowable(cause);
      throw new IllegalStateException("Error decoding " + context + ": " + reason);
    }
    return plaintext;
  }

  static public String encryptForUser(String plaintext, String userName, String userPassword)
  throws Exception
  {
    if(plaintext == null)
      throw new NullPointerException("password is null");
    // The SHA-1 digest is 20 bytes, so the key slice starting at offset 4 ends exactly at the last
    // byte and overlaps the IV slice in bytes 4..15.
    byte[] tmp = deriveKey(userName, userPassword);
    /* The AES key is taken from bytes 4..19 and the IV from bytes 0..15 of
     * the derived digest.
     */
    byte[] bytes = new byte[16];
    System.arraycopy(tmp, 4, bytes, 0, bytes.length);
    SecretKeySpec key = new SecretKeySpec(bytes, "AES");
    bytes = new byte[16];
    System.arraycopy(tmp, 0, bytes, 0, bytes.length);
    IvParameterSpec iv = new IvParameterSpec(bytes);
    final Cipher ci = Cipher.getInstance("AES/CBC/PKCS5Padding");
    ci.init(Cipher.ENCRYPT_MODE, key, iv);
    // The value is first put through encryptValue, so the user-keyed layer encrypts the
    // '$'-prefixed text. An input already in that form is wrapped as it is.
    plaintext = encryptValue(plaintext);
    bytes = plaintext.getBytes(UTF8_CHARSET);
    bytes = ci.doFinal(bytes);
    return Base64.encodeBasic(bytes);
  }

  static public String decryptForUser(String encoded64, String userName, String userPassword)
  throws Exception
  {
    if(encoded64 == null || encoded64.isEmpty())
      throw new NullPointerException("encoded64 is null or empty");
    byte[] tmp = deriveKey(userName, userPassword);
    /* The AES key is taken from bytes 4..19 and the IV from bytes 0..15 of
     * the derived digest.
     */
    byte[] bytes = new byte[16];
    System.arraycopy(tmp, 4, bytes, 0, bytes.length);
    SecretKeySpec key = new SecretKeySpec(bytes, "AES");
    bytes = new byte[16];
    System.arraycopy(tmp, 0, bytes, 0, bytes.length);
    IvParameterSpec iv = new IvParameterSpec(bytes);
    final Cipher ci = Cipher.getInstance("AES/CBC/PKCS5Padding");
    ci.init(Cipher.DECRYPT_MODE, key, iv);
    // Removes the user-keyed layer. The resulting '$' text then goes to decryptValue, which strips
    // the inner layer and the pivot character.
    bytes = ci.doFinal(Base64.decodeBasic(encoded64));
    String ciphertext = new String(bytes, UTF8_CHARSET);
    return decryptValue(ciphertext, "encoded");
  }

  static private byte[] deriveKey(String userName, String context)
  throws Exception
  {
    if(userName == null || userName.isBlank())
      throw new NullPointerException("username is null or blank");
    if(context == null || context.isBlank())
      throw new NullPointerException("context is null or blank");
    // Upper-casing both inputs makes the derived key ignore case, so "user" and "USER" give the
    // same key.
    userName = userName.toUpperCase();
    /* SHA-1 of the upper-cased username and context, followed by the salt.
     */
    context = context.toUpperCase();
    MessageDigest digester;
    digester = MessageDigest.getInstance("SHA-1");
    // The newline separates name and context, so the boundary between them is part of the digested
    // text.
    digester.update((userName + '\n' + context).getBytes(UTF8_CHARSET));
    digester.update(SHA1_SALT);
    return digester.digest( );
  }

  /**
   * Salt mixed into the derived key digest; set the deployment salt here.
   */
  static private final byte[] SHA1_SALT = new byte[16];

  static public String toHex(byte[] bytes)
  {
    if(bytes == null)
      throw new NullPointerException("bytes is null");
    // Each byte becomes two lowercase digits, so the text has twice as many characters as there
    // are bytes.
    byte[] digits = hexEncode(bytes, bytes.length);
    return new String(digits);
  }

  static public byte[] toHexBytes(byte[] bytes)
  {
    return hexEncode(bytes, bytes.length);
  }

  static private byte[] hexEncode(byte[] bytes, int length)
  {
    if(bytes == null)
      throw new NullPointerException("bytes is null");
    byte[] digits = new byte[length << 1];
    int value, i = 0, k = 0;
    while(i < length)
    {
      value = bytes[i++] & 0xFF;
      // The high nibble comes first: the value 167 gives 167>>>4 = 10, which is 'a', then 167&15 =
      // 7, which is '7', so the result is "a7".
      digits[k++] = HEX_DIGITS[value >>> 4];
      digits[k++] = HEX_DIGITS[value & 0x0F];
    }
    return digits;
  }

  static public byte[] fromHex(String hexstr)
  {
    if(hexstr == null)
      throw new NullPointerException("hexstr is null");
    int length = hexstr.length( );
    // Odd lengths are rejected because each byte needs two digits. An empty string yields an empty
    // array.
    if(length % 2 != 0)
      throw new IllegalArgumentException("Length of hexstr is not even");
    byte[] bytes = new byte[length / 2];
    int i = 0, k = 0, value, index;
    while(i < length)
    {
      value = hexDigitValue(hexstr.charAt(i++));
      index = hexDigitValue(hexstr.charAt(i++));
      // Digits of either case are combined high nibble first, so "7F" gives 7<<4 | 15 = 127.
      value = (value << 4) | index;
      bytes[k++] = (byte)value;
    }
    return bytes;
  }

  static private int hexDigitValue(char alpha)
  {
    int code;
    if('0' <= alpha && alpha <= '9')
      code = (int)alpha - (int)'0';
    else if('A' <= alpha && alpha <= 'F')
      code = (int)alpha - (int)'A' + 10;
    else if('a' <= alpha && alpha <= 'f')
      code = (int)alpha - (int)'a' + 10;
    else
      throw new IllegalArgumentException("Invalid hexadecimal character: " + alpha);
    return code;
  }

  static private final byte[] HEX_DIGITS = {
    '0', '1', '2', '3', '4', '5', '6', '7',
    '8', '9', 'a', 'b', 'c', 'd', 'e', 'f',
  };

  static public String toBase36(int number)
  {
    byte[] digits = new byte[6];
    /* Works on the negative value so that the minimum value needs no special case. */
    if(number > 0)
      number = -number;
    // Digits are written from the right end of the buffer. Six places are enough because 36^6
    // exceeds the magnitude of any int. The sign is dropped, so -5 and 5 both give "5".
    int index = 5;
    while(number <= -36)
    {
      // In Java the remainder of a negative number is zero or negative, so negating it gives an
      // index from 0 to 35. Tracing 100: -100 % 36 = -28 gives 'S', -100/36 = -2 ends the loop,
      // and the result is "2S".
      digits[index--] = BASE36_DIGITS[-(number % 36)];
      number /= 36;
    }
    digits[index] = BASE36_DIGITS[-number];
    return new String(digits, index, digits.length - index, StandardCharsets.US_ASCII);
  }

  static public String toBase36(long number)
  {
    // Same scheme as the int version; thirteen places cover any long, because 36^13 exceeds its
    // range.
    byte[] digits = new byte[13];
    if(number > 0)
      number = -number;
    int index = 12;
    while(number <= -36)
    {
      digits[index--] = BASE36_DIGITS[(int)(-(number % 36))];
      number /= 36;
    }
    digits[index] = BASE36_DIGITS[(int)(-number)];
    return new String(digits, index, digits.length - index, StandardCharsets.US_ASCII);
  }

  static private final byte[] BASE36_DIGITS = {
    '0', '1', '2', '3', '4', '5', '6', '7',
    '8', '9', 'A', 'B', 'C', 'D', 'E', 'F',
    'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N',
    'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V',
    'W', 'X', 'Y', 'Z',
  };

  /**
   * Formats a timestamp given in microseconds since the epoch.
   */
  static public String formatTimestamp(long timestamp)
  {
    // Splits the value into whole seconds, converted back to milliseconds for Date, and a
    // six-digit fraction. For example, 1500000 gives 1000 ms and micros 500000.
    int micros = (int)(timestamp % 1000000);
    timestamp = (timestamp / 1000000) * 1000;
    Date date = new Date(timestamp);
    // Date's getters use the JVM's default time zone, so the printed fields are local time.
    int year   = date.getYear( )  + 1900;
    int month  = date.getMonth( ) + 1;
    int day    = date.getDate( );
    int hour   = date.getHours( );
    int minute = date.getMinutes( );
    int second = date.getSeconds( );
    // Fixed 26-character layout yyyy-MM-dd:HH:mm:ss.ffffff, with a colon rather than a space
    // between the date and the time.
    char[] text = new char[26];
    text[ 0] = (char)('0' + (year / 1000) % 10);
    text[ 1] = (char)('0' + (year  /  100) % 10);
    text[ 2] = (char)('0' + (year   / 10) % 10);
    text[ 3] = (char)('0' + year   % 10);
    text[ 4] = '-';
    text[ 5] = (char)('0' + (month   / 10) % 10);
    text[ 6] = (char)('0' + month  % 10);
    text[ 7] = '-';
    text[ 8] = (char)('0' + (day     / 10) % 10);
    text[ 9] = (char)('0' + day    % 10);
    text[10] = ':';
    text[11] = (char)('0' + (hour    / 10) % 10);
    text[12] = (char)('0' + hour   % 10);
    text[13] = ':';
    text[14] = (char)('0' + (minute  / 10) % 10);
    text[15] = (char)('0' + minute % 10);
    text[16] = ':';
    text[17] = (char)('0' + (second  / 10) % 10);
    text[18] = (char)('0' + second % 10);
    text[19] = '.';
    text[20] = (char)('0' + (micros / 100000) % 10);
    text[21] = (char)('0' + (micros  / 10000) % 10);
    text[22] = (char)('0' + (micros   / 1000) % 10);
    text[23] = (char)('0' + (micros    / 100) % 10);
    text[24] = (char)('0' + (micros     / 10) % 10);
    text[25] = (char)('0' + (micros % 10));
    return new String(text);
  }
}
