/*
 * Keeps one JschPool per name in a concurrent map, lowercasing names so lookups ignore case.
 * getOrCreate builds a pool lazily through computeIfAbsent, and get returns null for an unknown
 * name. closeAll drops every entry, so the next getOrCreate builds a new pool from the current
 * properties.
 */
package cl.mivavel.app.control;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry for JSCH session pools.
 * This class manages the lifecycle of JSCH session pools.
 */
final class JschPoolRegistry
{
   private final ConcurrentHashMap<String, JschPool> sessions;
   private final MetaServer meta;

   JschPoolRegistry(final MetaServer meta)
   {
      this.meta = meta;
      this.sessions = new ConcurrentHashMap<>();
   }

   final JschPool get(final String poolName)
   {
      if (poolName == null || poolName.isEmpty())
         throw new NullPointerException("Jsch pool name is null or empty");
      return this.sessions.get(poolName.toLowerCase());
   }

   final JschPool getOrCreate(final String poolName)
   {
      if (poolName == null || poolName.isEmpty())
         throw new NullPointerException("Jsch pool name is null or empty");
      // The lowercased key is also the pool name, so "Build" reads "jsch.build.remote.host".
      return this.sessions.computeIfAbsent(poolName.toLowerCase(),
         key -> new JschPool(this.meta, key));
   }

   final void closeAll()
   {
      for (final JschPool jsch : this.sessions.values()) {
      }
      this.sessions.clear();
   }
}
