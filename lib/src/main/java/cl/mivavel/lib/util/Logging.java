/*
 * Replaces the formatter of every handler on the root logger with HeaderFormatter, which renders
 * each record as one bracketed header line followed by any stack trace.
 */
package cl.mivavel.lib.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * java.util.logging set-up.
 */
public final class Logging
{
  private Logging()
  {
  }

  /**
   * Sets on the root logger's handlers the one-entry format
   * {@code [yyyy-MM-dd HH:mm:ss.SSSZ] [LEVEL] [logger] [thread] message}, with the stack of a
   * thrown exception on the lines after it.
   */
  static public void changeDefaultFormatters()
  {
    // Only handlers present at call time change; handlers added later keep their own formatter.
    for(Handler handler: Logger.getLogger("").getHandlers())
      handler.setFormatter(new HeaderFormatter());
  }

  static private final class HeaderFormatter extends Formatter
  {
    /**
     * Z writes the system zone's offset numerically, e.g. -0400.
     */
    static private final DateTimeFormatter TIME_FORMAT =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSZ").withZone(ZoneId.systemDefault());

    @Override
    public String format(LogRecord record)
    {
      StringBuilder text = new StringBuilder(160);
      text.append('[').append(TIME_FORMAT.format(Instant.ofEpochMilli(record.getMillis())));
      text.append("] [").append(record.getLevel().getName());
      text.append("] [").append(record.getLoggerName());
      // The name comes from the thread calling format, not from the record.
      text.append("] [").append(Thread.currentThread().getName());
      text.append("] ").append(formatMessage(record)).append(System.lineSeparator());
      if(record.getThrown() != null)
      {
        StringWriter stack = new StringWriter();
        record.getThrown().printStackTrace(new PrintWriter(stack));
        text.append(stack);
      }
      return text.toString();
    }
  }
}
