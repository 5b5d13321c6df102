/*
 * Keeps one JdbcPool per name in a concurrent map, treating names case-insensitively by
 * lowercasing them. getOrCreate builds a pool lazily through computeIfAbsent, so concurrent
 * callers with the same name get the same instance. get only looks up and returns null for an
 * unknown name. closeAll closes every pool, logs failures, then empties the map.
 */
package cl.mivavel.app.control;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry for JDBC connection pools.
 * This class manages the lifecycle of JDBC connection pools.
 */
final class JdbcPoolRegistry
{
   private final ConcurrentHashMap<String, JdbcPool> pools;
   private final MetaServer meta;

   JdbcPoolRegistry(final MetaServer meta)
   {
      this.meta = meta;
      this.pools = new ConcurrentHashMap<>();
   }

   final JdbcPool get(final String poolName)
   {
      if (poolName == null || poolName.isEmpty())
         throw new NullPointerException("Jdbc pool name is null or empty");
      return this.pools.get(poolName.toLowerCase());
   }

   final JdbcPool getOrCreate(final String poolName)
   {
      if (poolName == null || poolName.isEmpty())
         throw new NullPointerException("Jdbc pool name is null or empty");
      // The lowercased key also becomes the pool name, so "Main" reads "jdbc.main.uri". If the
      // constructor throws, nothing is stored.
      return this.pools.computeIfAbsent(poolName.toLowerCase(),
         key -> new JdbcPool(this.meta, key));
   }

   final void closeAll()
   {
      for (final JdbcPool jdbc : this.pools.values()) {
         try {
            // A failing close is logged so the remaining pools still get closed.
            jdbc.close();
         } catch (Throwable t) {
            this.meta.severe(t, "Error closing Jdbc pool: " + jdbc.getPoolName());
         }
      }
      this.pools.clear();
   }
}
