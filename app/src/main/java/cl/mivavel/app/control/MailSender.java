/*
 * Builds one SMTP or SMTPS session from properties named after the session, read through
 * MetaServer at construction, and sends messages to the single configured recipient. The
 * constructor checks the required entries, decrypts the password, and copies optional timeouts and
 * socket settings into JavaMail keys for the chosen protocol. It then logs every value it used
 * except the password. send serializes building and delivering each message under one lock, and
 * connects with the stored host, port and credentials.
 */
package cl.mivavel.app.control;

import cl.mivavel.app.util.CodecUtils;

import jakarta.mail.Address;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * SMTP mail sender configured from the server properties.
 * 
 */
final class MailSender {
   private final int port;
   private final ReentrantLock lock;
   private final Session session;
   private final String protocol;
   private final String host;
   /**
    * Holds the decrypted value, which is kept out of the logged map.
    */
   private final String password;
   private final String user;
   private final InternetAddress recipient;
   private final String mivaVelName;
   private final String mivaVelKey;

   MailSender(final MetaServer metaMain, final String sessionName) {
      super();
      if (metaMain == null)
         throw new NullPointerException("meta main is null");
      if (sessionName == null || sessionName.isEmpty())
         throw new NullPointerException("mail session name is null or empty");
      this.mivaVelName = metaMain.getMivaVelName();
      // This lowercased name forms the local part of the sender address built in send.
      this.mivaVelKey = this.mivaVelName.toLowerCase();
      this.lock = new ReentrantLock();
      // TreeMap keeps the logged properties in key order.
      final Map<String, Object> map = new TreeMap<>();

      String name = "mail." + sessionName + '.';
      String key = name + "use.ssl";
      String val = metaMain.getProperty(key);
      // Only a true value selects smtps; any other or missing value falls back to smtp and is not
      // logged.
      if (Boolean.parseBoolean(val)) {
         map.put(key, val);
         this.protocol = "smtps";
      } else
         this.protocol = "smtp";

      key = name + "recipient";
      val = metaMain.getProperty(key);
      if (val == null || val.isEmpty())
         throw new NullPointerException("Missing [" + key + "] property");
      // A bare name without an at sign gets the fixed mail domain appended before parsing.
      if (val.indexOf('@') < 0)
         val += "@mail.example";
      this.recipient = toInternetAddress(val);
      map.put(key, val);

      key = name + "user";
      this.user = metaMain.getProperty(key);
      if (this.user == null || this.user.isEmpty())
         throw new NullPointerException("Missing [" + key + "] property");
      map.put(key, this.user);

      key = name + "password";
      val = metaMain.getProperty(key);
      if (val == null || val.isEmpty())
         throw new NullPointerException("Missing [" + key + "] property");
      // The property key is passed to CodecUtils.decryptValue along with the stored text.
      this.password = CodecUtils.decryptValue(val, key);

      key = name + "host";
      val = metaMain.getProperty(key);
      if (val == null || val.isEmpty())
         throw new NullPointerException("Missing [" + key + "] property");
      this.host = val;
      map.put(key, this.host);

      key = name + "port";
      val = metaMain.getProperty(key);
      if (val == null || val.isEmpty())
         throw new NullPointerException("Missing [" + key + "] property");
      // A non-numeric port throws NumberFormatException out of the constructor.
      this.port = Integer.parseInt(val);
      map.put(key, this.port);

      // JavaMail keys carry the chosen protocol as prefix; for example io.timeout becomes
      // mail.smtps.timeout when use.ssl is true.
      key = "mail." + this.protocol + '.';
      final Properties props = new Properties();

      String prop = name + "connect.timeout";
      val = metaMain.getProperty(prop);
      if (val != null && !val.isEmpty()) {
         props.setProperty(key + "connectiontimeout", val);
         map.put(prop, val);
      }

      prop = name + "io.timeout";
      val = metaMain.getProperty(prop);
      if (val != null && !val.isEmpty()) {
         props.setProperty(key + "timeout", val);
         map.put(prop, val);
      }

      prop = name + "socketFactory.class";
      val = metaMain.getProperty(prop);
      if (val != null && !val.isEmpty()) {
         props.setProperty(key + "socketFactory.class", val);
         map.put(prop, val);
      }

      prop = name + "socketFactory.fallback";
      val = metaMain.getProperty(prop);
      // Boolean flags are copied only when true, so false or absent leaves the JavaMail default in
      // place.
      if (Boolean.parseBoolean(val)) {
         props.setProperty(key + "socketFactory.fallback", val);
         map.put(prop, val);
      }

      prop = name + "socketFactory.port";
      val = metaMain.getProperty(prop);
      if (val != null && !val.isEmpty()) {
         props.setProperty(key + "socketFactory.port", val);
         map.put(prop, val);
      }

      prop = name + "starttls.enable";
      val = metaMain.getProperty(prop);
      if (Boolean.parseBoolean(val)) {
         props.setProperty(key + "starttls.enable", val);
         map.put(prop, val);
      }

      prop = name + "use.auth";
      val = metaMain.getProperty(prop);
      if (Boolean.parseBoolean(val)) {
         props.setProperty(key + "auth", val);
         map.put(prop, val);
      }

      // Host, port and credentials are not in these properties; send supplies them at connect
      // time.
      this.session = Session.getInstance(props);

      final StringBuilder sb = new StringBuilder(256);
      for (final Map.Entry<String, Object> e : map.entrySet())
         sb.append("\n   ").append(e.getKey()).append(" = [").append(e.getValue()).append(']');
      metaMain.info("Properties of Mail Session [%s]:%s", sessionName, sb);
   }

   /**
    * Sends one message to the configured recipient. The sender address carries the MivaVel name
    * and the server name, and every call opens and closes its own connection.
    */
   final void send(final String serverName, final String subject, final String text) throws Exception {
      if (serverName == null || serverName.isEmpty())
         throw new NullPointerException("Server name is null or empty");
      if (subject == null || subject.isEmpty())
         throw new NullPointerException("Mail subject is null or empty");
      if (text == null || text.isEmpty())
         throw new NullPointerException("Mail text is null or empty");

      // With name Prod and server web1, the sender reads MivaVel Prod web1, followed by app.prod
      // at the fixed domain in angle brackets.
      final StringBuilder sb = new StringBuilder(80);
      sb.append("MivaVel ");
      sb.append(this.mivaVelName).append(' ').append(serverName);
      sb.append(" <app.").append(this.mivaVelKey).append("@mail.example>");

      final MimeMessage msg;
      // The lock makes concurrent sends on this instance run one at a time over the shared
      // session.
      this.lock.lock();
      try {
         msg = new MimeMessage(this.session);
         msg.setFrom(toInternetAddress(sb.toString()));
         msg.setSubject(subject, "UTF-8");
         // Set HTML or plain text
         msg.setText(text, "UTF-8", text.startsWith("<") ? "html" : "plain");
         msg.saveChanges();

         // try-with-resources closes the transport after each send, also when connect or delivery
         // throws.
         try (final Transport t = this.session.getTransport(this.protocol)) {
            if (t == null)
               throw new MessagingException("Mail transport not available");
            t.connect(this.host, this.port, this.user, this.password);
            t.sendMessage(msg, new Address[] { this.recipient });
         }
      } finally {
         this.lock.unlock();
      }
   }

   private static InternetAddress toInternetAddress(final String val) {
      try {
         return new InternetAddress(val);
      } catch (final Throwable cause) {
         throw new IllegalArgumentException("Invalid mail address: " + val, cause);
      }
   }
}
