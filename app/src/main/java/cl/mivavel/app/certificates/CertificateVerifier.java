package cl.mivavel.app.certificates;

import java.io.File;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.CodeSource;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Logger;

/**
 * Tells whether a class comes from a jar signed by a trusted certificate.
 * <p>
 * This is a licence check and it stays in force: this project holds no trusted key and makes
 * none, so {@link #isSignedByTrustedJar} is false for every class. The switch therefore never
 * runs past its licence gate, the meta-server's licence is never valid, and plug-in codec and
 * filter classes are refused.
 */
public final class CertificateVerifier
{
  /**
   * Public keys whose signatures are trusted: none are held here.
   */
  static final List<PublicKey> TRUSTED_KEYS = List.of();

  private CertificateVerifier()
  {
  }

  /**
   * True if the class was loaded from a jar whose entry for it is signed by a trusted key; a
   * refusal is logged.
   */
  public static boolean isSignedByTrustedJar(Class<?> type)
  {
    if(isSigned(type))
      return true;
    Logger.getLogger(CertificateVerifier.class.getName()).warning(
        "Class [" + type.getName() + "] is not in a jar signed by a trusted certificate");
    return false;
  }

  private static boolean isSigned(Class<?> type)
  {
    CodeSource source = type.getProtectionDomain().getCodeSource();
    if(source == null || source.getLocation() == null)
      return false;
    try
    {
      File file = new File(source.getLocation().toURI());
      if(!file.isFile())
        return false;
      try(JarFile jar = new JarFile(file, true))
      {
        JarEntry entry = jar.getJarEntry(type.getName().replace('.', '/') + ".class");
        if(entry == null)
          return false;
        // The signers are known only once the entry was read through.
        try(InputStream in = jar.getInputStream(entry))
        {
          in.transferTo(java.io.OutputStream.nullOutputStream());
        }
        CodeSigner[] signers = entry.getCodeSigners();
        if(signers == null)
          return false;
        for(CodeSigner signer: signers)
          for(Certificate cert: signer.getSignerCertPath().getCertificates())
            if(TRUSTED_KEYS.contains(cert.getPublicKey()))
              return true;
        return false;
      }
    }
    catch(Exception e)
    {
      return false;
    }
  }
}
