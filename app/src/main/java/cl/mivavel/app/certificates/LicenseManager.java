package cl.mivavel.app.certificates;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Properties;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads the licence file and checks its signature.
 * <p>
 * This is a licence check and it stays in force: the licence is valid only when its signature
 * verifies with a trusted public key ({@link CertificateVerifier#TRUSTED_KEYS}), and this project
 * holds no trusted key and makes none. So no licence verifies, {@link #checkLicenseExpiry} gives
 * no valid expiry, and the switch stops at its licence gate.
 * <p>
 * The licence file ({@code -Dmivavel.license}, default {@code mivavel.lic}) is a properties file
 * whose {@code signature} is the Base64 SHA256withRSA signature of its other entries, written as
 * {@code key=value} lines in key order; {@code expiry} is the expiry time in epoch milliseconds.
 */
public final class LicenseManager
{
  private LicenseManager()
  {
  }

  /**
   * Name of the licence file.
   */
  public static String getLicenseFileProperty()
  {
    return System.getProperty("mivavel.license", "mivavel.lic");
  }

  public static Properties loadLicenseProperties() throws IOException
  {
    Properties props = new Properties();
    try(InputStream in = Files.newInputStream(Path.of(getLicenseFileProperty())))
    {
      props.load(in);
    }
    return props;
  }

  /**
   * Checks the licence's signature and gives its expiry.
   *
   * @return Expiry time, epoch milliseconds.
   * @throws SecurityException The licence is not signed by a trusted key.
   */
  public static long verifyLicense(Properties license) throws Exception
  {
    String signature = license.getProperty("signature");
    if(signature == null)
      throw new SecurityException("The licence has no signature");
    StringBuilder content = new StringBuilder(256);
    for(String key: new TreeSet<>(license.stringPropertyNames()))
      if(!key.equals("signature"))
        content.append(key).append('=').append(license.getProperty(key)).append('\n');
    byte[] signed = Base64.getDecoder().decode(signature.trim());
    for(PublicKey key: CertificateVerifier.TRUSTED_KEYS)
    {
      Signature verifier = Signature.getInstance("SHA256withRSA");
      verifier.initVerify(key);
      verifier.update(content.toString().getBytes(StandardCharsets.UTF_8));
      if(verifier.verify(signed))
        return Long.parseLong(license.getProperty("expiry", "0").trim());
    }
    throw new SecurityException("The licence is not signed by a trusted key");
  }

  /**
   * Reads and verifies the licence, logging why it is not valid.
   *
   * @return Expiry time, epoch milliseconds; 0 when there is no valid licence.
   */
  public static long checkLicenseExpiry(Logger logger)
  {
    try
    {
      return verifyLicense(loadLicenseProperties());
    }
    catch(Exception e)
    {
      logger.log(Level.SEVERE, "No valid licence in [" + getLicenseFileProperty() + "]: " + e);
      return 0L;
    }
  }

  public static String formatTimestamp(long time)
  {
    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").format(new Date(time));
  }

  /**
   * Text of a licence request: what identifies this installation, and the state of its licence.
   *
   * @param expiry Current expiry time, or a negative value to read it from the licence file.
   */
  public static String describeLicenseStatus(long expiry) throws Exception
  {
    String state;
    if(expiry < 0)
    {
      try
      {
        expiry = verifyLicense(loadLicenseProperties());
        state = "expires " + formatTimestamp(expiry);
      }
      catch(Exception e)
      {
        state = "not valid: " + e.getMessage();
      }
    }
    else
      state = "expires " + formatTimestamp(expiry);
    return "host=" + InetAddress.getLocalHost().getHostName() + System.lineSeparator()
        + "user=" + System.getProperty("user.name") + System.lineSeparator()
        + "licenseFile=" + Path.of(getLicenseFileProperty()).toAbsolutePath() + System.lineSeparator()
        + "license=" + state;
  }
}
