/*
 * Keeps one ExecutionStatsImpl per execution name in a concurrent map. Each entry is created on
 * first lookup and labelled with the server name current at that moment.
 */
package cl.mivavel.app.control;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Execution statistics of the services of one server, by execution name.
 */
final class ServiceRegistry {
   private final ConcurrentHashMap<String, ExecutionStatsImpl> services;
   /**
    * Volatile so that a rename through setServerName is seen by later creations on any thread.
    * Stats created earlier keep the name they were built with.
    */
   private volatile String serverName;

   ServiceRegistry(final String serverName) {
      this.serverName = serverName;
      this.services = new ConcurrentHashMap<>();
   }

   final void setServerName(final String serverName) {
      this.serverName = serverName;
   }

   final ExecutionStatsImpl getOrCreateService(final String execName) {
      // computeIfAbsent makes at most one entry per name, even when threads ask for the same new
      // name at once.
      return this.services.computeIfAbsent(execName, name -> new ExecutionStatsImpl(this.serverName, name));
   }

   final void removeService(final String execName) {
      this.services.remove(execName);
   }

   final ExecutionStatsImpl getService(final String execName) {
      return this.services.get(execName);
   }

   final Collection<ExecutionStatsImpl> getServices() {
      // A live view of the map, so later additions and removals show through it.
      return this.services.values();
   }

   final void clearServices() {
      this.services.clear();
   }
}
