/*
 * Thin wrapper over one shared java.util.logging logger named "mivavel". Each level method builds
 * its text with String.formatted and logs it, and the second severe overload also attaches a
 * throwable.
 */
package cl.mivavel.app.util;

import java.util.logging.Level;
import java.util.logging.Logger;

final public class AppLogger
{
  static public final Logger LOGGER = Logger.getLogger("mivavel");

  static public boolean isLoggable(Level level)
  {
    if(level == null)
      throw new NullPointerException("logging level is null");
    return LOGGER.isLoggable(level);
  }

  static public void fine(String format, Object... params)
  {
    // Only this level checks the logger first, so fine messages that would be dropped are never
    // formatted.
    if(LOGGER.isLoggable(Level.FINE))
      LOGGER.log(Level.FINE, format(format, params));
  }

  static public void info(String format, Object... params)
  {
    LOGGER.log(Level.INFO, format(format, params));
  }

  static public void warning(String format, Object... params)
  {
    LOGGER.log(Level.WARNING, format(format, params));
  }

  static public void severe(String format, Object... params)
  {
    LOGGER.log(Level.SEVERE, format(format, params));
  }

  static public void severe(Throwable cause, String format, Object... params)
  {
    LOGGER.log(Level.SEVERE, format(format, params), cause);
  }

  static private String format(String format, Object... params)
  {
    if(params != null && params.length > 0)
    {
      // A pattern that does not fit its arguments makes formatted throw, and the raw pattern is
      // then logged instead.
      try /* to replace the parameters */{ return format.formatted(params); }
      catch(Throwable cause) { /* ignore */ }
    }
    return format;
  }
}
