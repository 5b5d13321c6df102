package cl.mivavel.app;

import cl.mivavel.app.core.SwitchException;
import cl.mivavel.app.core.SwitchRunner;
import cl.mivavel.app.util.AppLogger;
import cl.mivavel.lib.util.Logging;

/**
 * Main program for server application.
 */
public final class SwitchApp {

  private volatile SwitchRunner server;

  /**
   * Service request handler.
   *
   * @param control the control.
   *
   * @return the code.
   */
  public final int serviceRequest(int control) {
    try {
      switch(control) {
      // control codes that stop the server
      case 1:
      case 5:
        SwitchRunner server;
        if((server = this.server) != null) {
          this.server = null;
          server.stop();
        }
        break;
      default:
      }
    } catch(Throwable e) {
      AppLogger.severe(e, "Unexpected application error");
      throw new SwitchException("Unexpected application error", e);
    }
    return 0;
  }

  /**
   * Service main handler.
   *
   * @param args the arguments.
   *
   * @return the code.
   */
  public final int serviceMain(String[] args) {
    if(this.server == null) {
      try {
        Thread.currentThread().setName("MivaVel");
        Logging.changeDefaultFormatters();
        SwitchRunner sr = new SwitchRunner(args);
        this.server = sr;
        sr.runSwitch();
      } catch(Throwable e) {
        AppLogger.severe(e, "Unexpected application error");
        throw new SwitchException("Unexpected application error", e);
      }
    }
    return 0;
  }

  /**
   * Main program.
   *
   * @param args command line arguments.
   */
  public static void main(String[] args) {
    int code = 0;
    try {
      Thread.currentThread().setName("MivaVel");
      Logging.changeDefaultFormatters();
      new SwitchRunner(args).runSwitch();
    } catch(Throwable e) {
      AppLogger.severe(e, "Unexpected application error");
      code = 1;
    }
    System.exit(code);
  }
}
