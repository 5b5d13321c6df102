/*
 * Handles the LOGLEVEL command for java.util.logging. GET lists existing loggers whose names start
 * with a prefix, sorted by name, one "name = LEVEL" per line. SET changes or clears the level of a
 * logger that already exists. Outside evaluation mode an error reply is sent, and an unknown
 * action throws ServiceException.
 */
package cl.mivavel.app.control;

import cl.mivavel.lib.message.Message;
import cl.mivavel.lib.server.RequestEvent;
import cl.mivavel.lib.server.RequestListener;
import cl.mivavel.lib.server.ServiceException;

import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * LOGLEVEL command
 */
final class LogLevelRequestListener
   implements RequestListener
{
   private final MetaServer meta;

   LogLevelRequestListener(final MetaServer meta)
   {
      this.meta = meta;
   }

   @Override
   public final void handleRequest(final RequestEvent event)
      throws Exception
   {
      if (!this.meta.isEvaluationMode()) {
         event.sendErrorReply("Invalid LOGLEVEL arguments");
         return;
      }

      final String action = event.getMessage().getText("ACTION");
      if ("GET".equals(action)) {
         String prefixLoggerName = event.getMessage().getText("LOGGER_NAME");
         // A missing prefix defaults to "cl."; an empty prefix matches every logger, since every
         // name starts with "".
         if (prefixLoggerName == null)
            prefixLoggerName = "cl.";
         final TreeMap<String, Logger> sortedLoggers = new TreeMap<>();
         final LogManager logManager = LogManager.getLogManager();
         for (Enumeration<String> en = logManager.getLoggerNames();
               en.hasMoreElements();) {
            final String loggerName = en.nextElement();
            // The TreeMap below sorts names, so "cl.b" is listed before "cl.c" whatever order
            // LogManager returns them in.
            if (loggerName == null || !loggerName.startsWith(prefixLoggerName))
               continue;
            // A listed name may no longer have a live logger; such entries are skipped.
            final Logger logger = logManager.getLogger(loggerName);
            if (logger == null)
               continue;
            sortedLoggers.put(loggerName, logger);
         }
         // Capacity guessed at about 50 characters per logger.
         final StringBuilder sb = new StringBuilder(sortedLoggers.size()*50);
         for (Map.Entry<String, Logger> e : sortedLoggers.entrySet()) {
            final String loggerName = e.getKey();
            final Level level = e.getValue().getLevel();
            // A null level means the logger inherits from its parent and is shown as NULL.
            final String levelName = level != null ? level.getName() : "NULL";
            // Newlines go only between entries, so there is no trailing one; with no matching
            // logger the reply is empty.
            if (!sb.isEmpty())
               sb.append('\n');
            sb.append(loggerName).append(" = ").append(levelName);
         }
         event.sendReply(sb.toString());
      } else if ("SET".equals(action)) {
         final Message message = event.getMessage();
         final String loggerName = message.getText("LOGGER_NAME");
         // Throwing here leaves every logger level unchanged.
         if (loggerName == null)
            throw new NullPointerException("LOGGER_NAME is missing");
         String strLevel = message.getText("LEVEL_NAME");
         Level level = null;
         // An absent or empty LEVEL_NAME leaves level null, which clears the logger's own level so
         // it inherits again. Level.parse accepts names such as "FINE" or numbers such as "500",
         // and parse failures are rethrown as IllegalArgumentException.
         if (strLevel != null && !strLevel.isEmpty()) {
            try {
               level = Level.parse(strLevel);
            } catch (Throwable t) {
               throw new IllegalArgumentException(
                     "LEVEL_NAME is invalid: "+strLevel, t);
            }
         }
         // Only an existing logger is changed; an unknown name gets a reply instead of creating a
         // logger.
         final Logger logger = LogManager.getLogManager().getLogger(loggerName);
         if (logger == null)
            event.sendReply("Logger [%s] is not defined", loggerName);
         else {
            logger.setLevel(level);
            strLevel = level != null ? level.getName() : "NULL";
            event.sendReply("Logger [%s] changed to level %s", loggerName, strLevel);
         }
      } else
         throw new ServiceException("Invalid LOGLEVEL action: "+action);
   }
}
