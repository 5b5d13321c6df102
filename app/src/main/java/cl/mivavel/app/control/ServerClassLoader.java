/*
 * Keeps each running instance in a map by process id from its start until its thread ends, and
 * that map drives stopping, counting and the deferred close. close only sets a flag while
 * instances run; the finally block of the last instance thread to end then closes the loader.
 * timeCall times calls into the server's code and records them in the task metrics under the
 * server name.
 */
package cl.mivavel.app.control;

import cl.mivavel.lib.server.ServerChannel;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads one hosted server from its class path, parent first, and runs its instances, each on its
 * own thread. Closing is deferred until the last instance ends.
 */
final class ServerClassLoader extends URLClassLoader {
   private final MetaServer meta;
   private final String serverName;
   private final ServiceRegistry services;
   private final ExecStatsCollector taskMetrics;
   private final ConcurrentHashMap<Integer, Instance> instances;
   private volatile boolean closing;

   private record Instance(Thread thread, ServerChannel server) {
   }

   ServerClassLoader(final MetaServer meta, final String serverName, final URL[] classPath) {
      // The MetaServer's class loader is the parent, so classes it can load are shared rather than
      // loaded again from the server's class path.
      super(serverName, classPath, MetaServer.class.getClassLoader());
      this.meta = meta;
      this.serverName = serverName;
      this.services = new ServiceRegistry(serverName);
      this.taskMetrics = new ExecStatsCollector(meta.getName(), "task", serverName);
      this.instances = new ConcurrentHashMap<>();
   }

   final ServiceRegistry getServices() {
      return this.services;
   }

   final ExecStatsCollector getTaskMetrics() {
      return this.taskMetrics;
   }

   final void resetMetrics() {
      this.taskMetrics.clearStats();
   }

   final <T> T timeCall(final Callable<T> task, final String objName) throws Exception {
      final long startNanos = System.nanoTime();
      try {
         return task.call();
      } finally {
         this.taskMetrics.recordExecution(this.serverName, objName, startNanos);
      }
   }

   /**
    * Creates the main class, a ServerChannel, and runs it on a new thread.
    */
   final void startInstance(final ServerLaunchConfig config) throws Exception {
      final Class<?> type = loadClass(config.getMainClass());
      final ServerChannel server = (ServerChannel) type.getDeclaredConstructor().newInstance();
      final int processId = config.getProcessId();
      final Thread thread = new Thread(() -> {
         try {
            server.execute(this.serverName, config.getProperties(),
                  new ServerContextImpl(this.meta, this.services, processId));
         } catch (final Throwable e) {
            // A failing instance is logged, and the other instances keep running.
            this.meta.severe(e, "Server %s instance %d failed", this.serverName, processId);
         } finally {
            this.instances.remove(processId);
            // When close was called while instances still ran, the last instance to end closes the
            // loader here.
            if (this.closing && this.instances.isEmpty())
               closeLoader();
         }
      }, this.serverName + "-" + processId);
      // The entry is added before the thread starts, so the thread's own removal in finally always
      // comes after it.
      this.instances.put(processId, new Instance(thread, server));
      thread.start();
   }

   /**
    * @return False when no instance has the process id.
    */
   final boolean stopInstance(final int processId) {
      final Instance instance = this.instances.get(processId);
      if (instance == null)
         return false;
      // The server is asked to stop first, then its thread is interrupted to wake any blocking
      // wait; the entry stays until the thread ends.
      instance.server().stop();
      instance.thread().interrupt();
      return true;
   }

   final void stopInstances(final String reason) {
      this.meta.info("Stopping server %s: %s", this.serverName, reason);
      for (final Integer processId : this.instances.keySet())
         stopInstance(processId);
   }

   final int countInstances() {
      return this.instances.size();
   }

   @Override
   public final void close() throws IOException {
      this.closing = true;
      // While instances still run, closing waits for the last instance thread to end.
      if (this.instances.isEmpty())
         closeLoader();
   }

   private void closeLoader() {
      try {
         super.close();
      } catch (final IOException e) {
         this.meta.severe(e, "Error closing server loader: " + this.serverName);
      }
   }
}
