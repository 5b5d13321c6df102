/*
 * Lazily creates one MailSender per session name, ignoring case, and reuses it; all senders read
 * from the shared MetaServer.
 */
package cl.mivavel.app.control;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache of SMTP MailSender sessions configured in the server properties.
 * 
 */
final class MailSenderCache {
   private final ConcurrentHashMap<String, MailSender> sessions;
   private final MetaServer metaMain;

   MailSenderCache(final MetaServer metaMain) {
      super();
      this.metaMain = metaMain;
      this.sessions = new ConcurrentHashMap<>();
   }

   final MailSender getSession(final String name) {
      if (name == null || name.isEmpty())
         throw new NullPointerException("mail session name is null or empty");
      // The lowercased key is also the session name given to MailSender, so Alerts reads
      // properties under mail.alerts.
      final String key = name.toLowerCase();
      return this.sessions.computeIfAbsent(key, k -> new MailSender(this.metaMain, k));
   }

   final void clearSessions() {
      // Later lookups build new senders, which read the current properties again.
      this.sessions.clear();
   }
}
