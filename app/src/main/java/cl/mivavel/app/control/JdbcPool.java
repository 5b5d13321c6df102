/*
 * Builds a pooled JDBC data source for one named pool from the properties under "jdbc.<name>." and
 * runs units of work in a transaction on borrowed connections. The constructor reads the driver,
 * URI, credentials and sizing settings. It wires a commons-dbcp2 PoolableConnectionFactory back to
 * this object, which opens physical connections through DriverManager, and wraps the
 * GenericObjectPool in a PoolingDataSource. execute borrows a connection, commits on success or
 * rolls back on any throwable, records timing in the shared ExecStatsCollector and returns the
 * connection to the pool. close shuts the pool, while stop only clears statistics.
 */
package cl.mivavel.app.control;

import cl.mivavel.app.util.CodecUtils;
import cl.mivavel.app.util.JmxRegistry;
import cl.mivavel.lib.server.SQLExecutor;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.time.Duration;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.ConnectionFactory;
import org.apache.commons.dbcp2.PoolableConnection;
import org.apache.commons.dbcp2.PoolableConnectionFactory;
import org.apache.commons.dbcp2.PoolingDataSource;
import org.apache.commons.pool2.SwallowedExceptionListener;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

/**
 * Jdbc Connection Pool
 */
final class JdbcPool
   implements ConnectionFactory, SwallowedExceptionListener
{
   /**
    * Live connections; sizing, eviction and validation are all set in the constructor, and this
    * pool backs dataSource.
    */
   private final GenericObjectPool<PoolableConnection> pool;
   private final ExecStatsCollector stats;
   private final DataSource dataSource;
   /**
    * Passed to DriverManager on every createConnection: user, decrypted password and an optional
    * driver-specific application name.
    */
   private final Properties properties;
   private final MetaServer meta;
   /**
    * Required JDBC URL; its prefix also decides which application-name property is set.
    */
   private final String uri;
   private final String poolName;

   /**
    * Fails with NullPointerException when meta, the name or the uri is missing, with
    * IllegalArgumentException when a named driver class cannot be loaded, and with
    * NumberFormatException on a non-numeric size or time.
    */
   JdbcPool(final MetaServer meta, final String poolName)
   {
      if (meta == null)
         throw new NullPointerException("meta main is null");
      if (poolName == null || poolName.isEmpty())
         throw new NullPointerException("name is null or empty");
      this.meta = meta;
      this.poolName = poolName;

      this.stats = new ExecStatsCollector(meta.getName(), "jdbc", poolName);

      String prop;
      String key;

      // Settings collected for the single log line at the end, sorted by key; the password is
      // never added, so it is not logged.
      final TreeMap<String, Object> parms = new TreeMap<>();
      final String prefix = "jdbc." + poolName + ".";

      this.properties = new Properties();

      key = prefix + "driver";
      prop = meta.getProperty(key);
      if (prop != null && !prop.isEmpty()) {
         try {
            // Loading the class lets a driver that registers itself on load become visible to
            // DriverManager.
            Class.forName(prop);
         } catch (Throwable t) {
            throw new IllegalArgumentException(
               "Unable to load JDBC driver: " + prop, t);
         }
         parms.put(key, prop);
      }

      key = prefix + "uri";
      this.uri = meta.getProperty(key);
      if (this.uri == null || this.uri.isEmpty())
         throw new NullPointerException(key + " is not defined");
      parms.put(key, this.uri);

      key = prefix + "user";
      prop = meta.getProperty(key);
      if (prop != null && !prop.isEmpty()) {
         this.properties.setProperty("user", prop);
         parms.put(key, prop);
      }

      key = prefix + "password";
      prop = meta.getProperty(key);
      if (prop != null && !prop.isEmpty()) {
         // The stored value is decrypted using its property key, and only the decrypted text
         // reaches the connection properties.
         prop = CodecUtils.decryptValue(prop, key);
         this.properties.setProperty("password", prop);
      }

      key = prefix + "appname";
      prop = meta.getProperty(key);
      if (prop != null && !prop.isEmpty()) {
         // Each driver family takes the application name under its own property; for any other URI
         // prefix the value is logged but not sent to the driver.
         if (this.uri.startsWith("jdbc:oracle:"))
            this.properties.setProperty("v$session.program", prop);
         else if (this.uri.startsWith("jdbc:postgresql:"))
            this.properties.setProperty("ApplicationName", prop);
         else if (this.uri.startsWith("jdbc:sqlserver:"))
            this.properties.setProperty("applicationName", prop);
         parms.put(key, prop);
      }

      // The factory calls back into createConnection for each new physical connection; null means
      // no JMX name is given to the connections.
      final PoolableConnectionFactory factory =
         new PoolableConnectionFactory(this, null);

      final GenericObjectPoolConfig config = new GenericObjectPoolConfig();
      if (JmxRegistry.isEnabled()) {
         config.setJmxNameBase(
            "cl.mivavel.metaser:type=JDBC,name=" + poolName);
         config.setJmxNamePrefix("");
      }
      this.pool = new GenericObjectPool<>(factory, config);

      // The factory and the pool reference each other, so the pool is attached only after it is
      // built; the factory needs it to return connections on close.
      factory.setPool(this.pool);
      // Borrowed connections start with auto-commit off, matching createConnection, so execute
      // alone decides commit or rollback.
      factory.setDefaultAutoCommit(Boolean.FALSE);

      // Defaults to 8 with a floor of 1, so "0" or "-5" both give 1.
      int maxTotal = 8;
      key = prefix + "max.total";
      prop = meta.getProperty(key);
      if (prop != null && !prop.isEmpty())
         maxTotal = Math.max(Integer.parseInt(prop), 1);
      this.pool.setMaxTotal(maxTotal);
      parms.put(key, maxTotal);

      // Defaults to maxTotal and is clamped into [0, maxTotal]; for example maxTotal 8 with
      // max.idle 20 gives 8.
      int maxIdle = maxTotal;
      key = prefix + "max.idle";
      prop = meta.getProperty(key);
      if (prop != null && !prop.isEmpty()) {
         maxIdle = Math.min(Integer.parseInt(prop), maxTotal);
         maxIdle = Math.max(maxIdle, 0);
      }
      this.pool.setMaxIdle(maxIdle);
      parms.put(key, maxIdle);

      key = prefix + "min.idle";
      prop = meta.getProperty(key);
      if (prop != null && !prop.isEmpty()) {
         // Clamped into [0, maxIdle], so maxIdle 4 with min.idle 6 gives 4; when unset the pool
         // default applies.
         int minIdle = Integer.parseInt(prop);
         minIdle = Math.min(minIdle, maxIdle);
         minIdle = Math.max(minIdle, 0);
         this.pool.setMinIdle(minIdle);
         parms.put(key, minIdle);
      }

      // The value is in minutes and the evictor runs at half that interval; for example 10 evicts
      // connections idle for 10 minutes above minIdle, checking every 5 minutes. The -1 kept when
      // the value is unset leaves LIFO off below.
      int expiration = -1;
      key = prefix + "max.idle.time";
      prop = meta.getProperty(key);
      if (prop != null && !prop.isEmpty()) {
         expiration = Integer.parseInt(prop);
         this.pool.setSoftMinEvictableIdleDuration(
            Duration.ofMinutes(expiration));
         this.pool.setDurationBetweenEvictionRuns(
            Duration.ofMinutes(expiration).dividedBy(2));
         parms.put(key, expiration);
      }

      key = prefix + "max.wait.time";
      prop = meta.getProperty(key);
      if (prop != null && !prop.isEmpty()) {
         // Milliseconds a borrower blocks when every connection is in use, since
         // blockWhenExhausted is set below.
         long maxWait = Long.parseLong(prop);
         this.pool.setMaxWait(Duration.ofMillis(maxWait));
         parms.put(key, maxWait);
      }

      key = prefix + "test.query";
      prop = meta.getProperty(key);
      if (prop != null && !prop.isEmpty()) {
         // Each borrow runs this query first, so a broken connection is discarded instead of being
         // handed to an executor.
         factory.setValidationQuery(prop);
         this.pool.setTestOnBorrow(true);
         parms.put(key, prop);
      }
      this.pool.setSwallowedExceptionListener(this);
      // LIFO is on only when idle expiry is configured, so the most recently returned connection
      // is reused and older idle ones can age out; otherwise borrowing rotates through them in
      // FIFO order.
      this.pool.setLifo(expiration > 0);
      // Each eviction run may examine up to maxTotal idle connections, that is all of them.
      this.pool.setNumTestsPerEvictionRun(maxTotal);
      this.pool.setBlockWhenExhausted(true);

      this.dataSource = new PoolingDataSource<>(this.pool);

      final StringBuilder sb = new StringBuilder(256);
      for (final Map.Entry<String, Object> entry : parms.entrySet()) {
         sb.append("\n   ").append(entry.getKey());
         sb.append(" = [").append(entry.getValue()).append(']');
      }
      meta.info("Properties of JDBC Pool [%s]:%s", poolName, sb);
   }

   final String getPoolName()
   {
      return this.poolName;
   }

   final void close()
   {
      if (!this.pool.isClosed())
         this.pool.close();
   }

   /**
    * Records stats in finally, so failed runs are counted too, and returns the connection to the
    * pool after commit or rollback when try-with-resources closes it.
    */
   final <T> T execute(final SQLExecutor<T> executor,
         final String statsType, final String statsName)
      throws SQLException, Exception
   {
      try (final Connection con = this.dataSource.getConnection()) {
         // The start time from System.nanoTime, handed to recordExecution.
         final long millis = System.nanoTime();
         try {
            final T value = executor.executeSQL(con);
            con.commit();
            return value;
         } catch (Throwable t) {
            con.rollback();
            throw t;
         } finally {
            this.stats.recordExecution(statsType, statsName, millis);
         }
      }
   }

   /**
    * Called by the pool factory whenever a new physical connection is needed.
    */
   @Override
   public final Connection createConnection()
      throws SQLException
   {
      final Connection connection = DriverManager.getConnection(this.uri, this.properties);
      connection.setAutoCommit(false);
      return connection;
   }

   /**
    * Exceptions the pool catches internally, such as during eviction or destroy, are logged at
    * fine level only.
    */
   @Override
   public final void onSwallowException(final Exception e)
   {
      this.meta.fine("Connection Pool swallowed exception [%s]", e);
   }

   final ExecStatsCollector getStats()
   {
      return this.stats;
   }

   /**
    * Clears the statistics only; the pool and its connections stay open.
    */
   final void stop()
   {
      this.stats.clearStats();
   }
}
