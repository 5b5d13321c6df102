package cl.mivavel.app.control;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The servers a meta server hosts, one class loader each, by upper-case server name.
 */
final class ServerRegistry {
   private final MetaServer meta;
   private final ConcurrentHashMap<String, ServerClassLoader> servers;

   ServerRegistry(final MetaServer meta) {
      this.meta = meta;
      this.servers = new ConcurrentHashMap<>();
   }

   final ServerClassLoader getServer(final String serverName) {
      return this.servers.get(serverName.toUpperCase());
   }

   /**
    * A second launch of a loaded server reuses its class loader and class path.
    */
   final ServerClassLoader getOrCreateServer(final ServerLaunchConfig config) throws Exception {
      return this.servers.computeIfAbsent(config.getServerName().toUpperCase(),
            name -> new ServerClassLoader(this.meta, name, config.getClassPath()));
   }

   final ServerClassLoader removeServer(final String serverName) {
      return this.servers.remove(serverName.toUpperCase());
   }

   final void stopServers(final String reason) {
      for (final ServerClassLoader server : this.servers.values())
         server.stopInstances(reason);
   }

   final void closeAll() {
      for (final ServerClassLoader server : this.servers.values()) {
         try {
            server.close();
         } catch (final Throwable e) {
            this.meta.severe(e, "Error closing server loader: " + server.getName());
         }
      }
      this.servers.clear();
   }
}
