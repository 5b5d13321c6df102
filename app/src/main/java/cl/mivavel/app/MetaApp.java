package cl.mivavel.app;

import cl.mivavel.app.control.MetaServer;

/**
 * Main program for meta-server.
 */
public final class MetaApp {

  /**
   * Main program.
   *
   * @param args command line arguments.
   *
   * @throws Exception if an error occurs.
   */
  public static void main(String[] args) throws Exception {
    if(System.getProperty("jdk.tls.rejectClientInitiatedRenegotiation")==null) {
      System.setProperty("jdk.tls.rejectClientInitiatedRenegotiation", "true");
    }
    if(System.getProperty("jdk.tls.ephemeralDHKeySize")==null) {
      System.setProperty("jdk.tls.ephemeralDHKeySize", "2048");
    }
    new MetaServer().main(args);
  }
}
