/*
 * Holds SSH settings for one named target, read from the "jsch.<name>." properties, and opens a
 * fresh JSch session for each execute call, disconnecting it afterwards; no session is kept
 * between calls. The constructor validates host and port, decrypts passwords, loads the known
 * hosts and the optional identity file, and builds an optional HTTP proxy. connect applies these
 * to each new session with strict host key checking. Timings go to an ExecStatsCollector, which
 * close clears.
 */
package cl.mivavel.app.control;

import cl.mivavel.app.util.CodecUtils;
import cl.mivavel.lib.server.JschExecutor;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Proxy;
import com.jcraft.jsch.ProxyHTTP;
import com.jcraft.jsch.Session;

import java.util.Map;
import java.util.TreeMap;

/**
 * Connection Pool to JSCH Sessions
 */
final class JschPool
{
   private final JSch jsch;
   private final String host;
   private final String user;
   private final String password;
   /**
    * Set only when an identity passphrase is configured; it hands that passphrase to JSch for the
    * private key.
    */
   private final PassphraseUserInfo userInfo;
   /**
    * Null when no proxy.host is configured.
    */
   private final Proxy proxy;
   private final int port;
   /**
    * Milliseconds; 0 means unset, and connect then waits without a timeout.
    */
   private final int timeout;
   private final MetaServer meta;
   private final String poolName;
   private final ExecStatsCollector stats;

   /**
    * remote.host and remote.port are required: a missing value throws NullPointerException and a
    * port outside 1..65535 throws IllegalArgumentException. Errors reading the known hosts or
    * identity file also become IllegalArgumentException.
    */
   JschPool(final MetaServer meta, final String poolName)
   {
      if (meta == null)
         throw new NullPointerException("meta main is null");
      if (poolName == null || poolName.isEmpty())
         throw new NullPointerException("name is null or empty");
      this.meta = meta;
      this.poolName = poolName;

      this.stats = new ExecStatsCollector(meta.getName(), "jsch", poolName);

      final Map<String, Object> moreProps = new TreeMap<>();

      final String prefix = "jsch." + poolName + ".";

      String key, prop;

      key = prefix+"remote.host";
      prop = meta.getProperty(key);
      if (prop == null || prop.isEmpty())
         throw new NullPointerException("Missing value of "+key);
      this.host = prop;
      moreProps.put(key, this.host);

      key = prefix+"remote.port";
      prop = meta.getProperty(key);
      if (prop == null || prop.isEmpty())
         throw new NullPointerException("Missing value of "+key);
      this.port = Integer.parseInt(prop);
      if (this.port <= 0 || this.port > 65535)
         throw new IllegalArgumentException(key+" is out-of-range: "+this.port);
      moreProps.put(key, this.port);

      key = prefix+"connect.timeout";
      prop = meta.getProperty(key);
      if (prop != null && !prop.isEmpty()) {
         // Negative values become 0, which behaves the same as leaving the setting out.
         this.timeout = Math.max(Integer.parseInt(prop), 0);
         moreProps.put(key, this.timeout);
      } else
         this.timeout = 0;

      key = prefix+"remote.user";
      prop = meta.getProperty(key);
      if (prop != null && !prop.isEmpty()) {
         // May stay null and is passed to getSession as is.
         this.user = prop;
         moreProps.put(key, this.user);
      } else
         this.user = null;

      key = prefix+"remote.password";
      prop = meta.getProperty(key);
      // Decrypted with its key name; it is never added to moreProps, so it is not logged.
      if (prop != null && !prop.isEmpty())
         this.password = CodecUtils.decryptValue(prop, key);
      else
         this.password = null;

      this.jsch = new JSch();

      // Host keys are checked against a known hosts file; a host that is not in it is refused.
      key = prefix + "known.hosts";
      // An unset value falls back to the user's ~/.ssh/known_hosts, and the path actually used is
      // logged.
      prop = meta.getProperty(key);
      if (prop == null || prop.isEmpty())
         prop = "~/.ssh/known_hosts";
      try {
         this.jsch.setKnownHosts(prop);
      } catch (JSchException e) {
         throw new IllegalArgumentException("Error reading known hosts file: "+prop, e);
      }
      moreProps.put(key, prop);

      key = prefix + "identity.file";
      prop = meta.getProperty(key);
      if (prop != null && !prop.isEmpty()) {
         try {
            // The key file is read here, so a bad path fails at construction rather than on the
            // first connect.
            this.jsch.addIdentity(prop);
         } catch (JSchException e) {
            throw new IllegalArgumentException("Error adding identity file: "+prop, e);
         }
         moreProps.put(key, prop);
      }

      String identityPassword = null;
      key = prefix + "identity.password";
      prop = meta.getProperty(key);
      if (prop != null && !prop.isEmpty())
         identityPassword = CodecUtils.decryptValue(prop, key);
      // Only the passphrase is held; JSch asks the UserInfo for it when the key needs one.
      if (identityPassword != null)
         this.userInfo = new PassphraseUserInfo(identityPassword);
      else
         this.userInfo = null;

      key = prefix + "proxy.host";
      prop = meta.getProperty(key);
      // Once proxy.host is set, proxy.port is required, and proxy.user requires proxy.password.
      // Because key has been reassigned, a missing port reports the proxy.port key. The proxy
      // password is not logged.
      if (prop != null && !prop.isEmpty()) {
         moreProps.put(key, prop);
         final String host = prop;
         key = prefix + "proxy.port";
         prop = meta.getProperty(key);
         if (prop != null && !prop.isEmpty()) {
            int proxyPort = Integer.parseInt(prop);
            if (proxyPort <= 0 || proxyPort > 65535)
               throw new IllegalArgumentException(key+" is out-of-range: "+proxyPort);
            moreProps.put(key, proxyPort);
            ProxyHTTP prx = new ProxyHTTP(host, proxyPort);
            key = prefix + "proxy.user";
            prop = meta.getProperty(key);
            if (prop != null && !prop.isEmpty()) {
               // Saved because key is reassigned to the password key before the user name is
               // logged.
               final String userKey = key;
               String proxyUsername = prop;
               key = prefix + "proxy.password";
               prop = meta.getProperty(key);
               if (prop == null || prop.isEmpty())
                  throw new IllegalArgumentException("Missing value of "+key);
               String proxyPassword = CodecUtils.decryptValue(prop, key);
               prx.setUserPasswd(proxyUsername, proxyPassword);
               moreProps.put(userKey, proxyUsername);
            }
            this.proxy = prx;
         } else
            throw new NullPointerException("Missing value of "+key);
      } else
         this.proxy = null;

      final StringBuilder sb = new StringBuilder(256);
      for (final Map.Entry<String, Object> e : moreProps.entrySet()) {
         sb.append("\n   ").append(e.getKey());
         sb.append(" = [").append(e.getValue()).append(']');
      }
      meta.info("Properties of JSCH Pool [%s]:%s", poolName, sb);
   }

   /**
    * Each of the three stages is wrapped separately, so the message names the failing stage and
    * the pool while keeping the cause.
    */
   private Session connect()
      throws Exception
   {
      Session session;
      try {
         session = this.jsch.getSession(this.user, this.host, this.port);
      } catch (Throwable t) {
         throw new Exception("Error creating Jsch session [pool="+this.poolName+"]", t);
      }
      try {
         // Daemon threads mean an open session does not keep the JVM alive.
         session.setDaemonThread(true);
         // The host must already be in the known hosts with a matching key; together with
         // PassphraseUserInfo.promptYesNo returning false, unknown keys are refused.
         session.setConfig("StrictHostKeyChecking", "yes");
         if (this.timeout > 0)
            session.setTimeout(this.timeout);
         if (this.password != null)
            session.setPassword(this.password);
         if (this.userInfo != null)
            session.setUserInfo(this.userInfo);
         if (this.proxy != null)
            session.setProxy(this.proxy);
      } catch (Throwable t) {
         throw new Exception("Error setting Jsch session properties [pool="+this.poolName+"]", t);
      }
      try {
         // The same timeout serves as the socket timeout and the connect handshake limit.
         if (this.timeout > 0)
            session.connect(this.timeout);
         else
            session.connect();
      } catch (Throwable t) {
         final String hosts = this.host+":"+this.port;
         throw new Exception("Error connecting Jsch session to ["+hosts+"][pool="+this.poolName+"]", t);
      }

      return session;
   }

   final <T> T execute(final JschExecutor<T> executor,
         final String statsType, final String statsName)
      throws Exception
   {
      // Connect happens before the try, so a failed connect records no stats and leaves nothing to
      // disconnect.
      final Session session = this.connect();
      final long millis = System.nanoTime();
      try {
         return executor.executeJsch(session);
      } finally {
         // Stats are recorded and the session is disconnected whether the executor returns or
         // throws; disconnect errors are only logged so they do not replace its result.
         this.stats.recordExecution(statsType, statsName, millis);
         try {
            session.disconnect();
         } catch (Throwable t) {
            this.meta.severe(t, "Error disconnecting Jsch session");
         }
      }
   }

   final ExecStatsCollector getStats()
   {
      return this.stats;
   }

   /**
    * Only clears statistics, since no sessions are held open.
    */
   final void close()
   {
      this.stats.clearStats();
   }
}
