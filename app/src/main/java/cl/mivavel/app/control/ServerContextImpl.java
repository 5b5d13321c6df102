/*
 * Gives server code one entry point for process settings, pooled Jsch, socket and SQL work, timed
 * tasks, pending replies, delayed events, mail, password decoding and shared values. Most methods
 * check their arguments and then pass the call to the MetaServer; execution stats alone go to the
 * ServiceRegistry. The only state is the two references and the process id, all fixed at
 * construction. Process id 0 gets no properties.
 */
package cl.mivavel.app.control;

import cl.mivavel.app.util.CodecUtils;
import cl.mivavel.lib.aio.Waiter;
import cl.mivavel.lib.server.DeplayedEvent;
import cl.mivavel.lib.server.ExecutionStats;
import cl.mivavel.lib.server.JschExecutor;
import cl.mivavel.lib.server.PendingReply;
import cl.mivavel.lib.server.SQLExecutor;
import cl.mivavel.lib.server.ServerContext;
import cl.mivavel.lib.server.SharedBoolean;
import cl.mivavel.lib.server.SharedInteger;
import cl.mivavel.lib.server.SharedLong;
import cl.mivavel.lib.server.SharedString;
import cl.mivavel.lib.server.SocketExecutor;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Implements ServerContext by checking arguments and then delegating to the MetaServer and the
 * service registry.
 */
final class ServerContextImpl implements ServerContext {
   /**
    * Execution stats are looked up, created and removed here by execution name, apart from the
    * MetaServer.
    */
   private final ServiceRegistry services;
   private final MetaServer metaMain;
   /**
    * Any int is accepted. Only 0 changes behaviour, in getProperties and getProperty.
    */
   private final int processId;

   /**
    * Both references are required and fail fast with NullPointerException, so later calls never
    * see a null field; processId is stored without a check.
    */
   ServerContextImpl(final MetaServer metaMain, final ServiceRegistry services,
         final int processId) {
      super();
      if (metaMain == null)
         throw new NullPointerException("metaMain is null");
      if (services == null)
         throw new NullPointerException("services is null");
      this.metaMain = metaMain;
      this.services = services;
      this.processId = processId;
   }

   @Override
   public final int getProcessID() {
      return this.processId;
   }

   @Override
   public final ExecutionStats getExecutionStats(final String execName) {
      return this.services.getOrCreateService(execName);
   }

   @Override
   public final void removeExecutionStats(final String execName) {
      this.services.removeService(execName);
   }

   @Override
   public final Map<String, String> getProperties() {
      // Process id 0 gets no properties: an empty map here, and null from getProperty.
      if (this.processId == 0)
         return Collections.emptyMap();
      // Other ids get the MetaServer's map exactly as getProperties returns it.
      return this.metaMain.getProperties();
   }

   @Override
   public final String getProperty(final String key) {
      if (this.processId == 0)
         return null;
      return this.metaMain.getProperty(key);
   }

   @Override
   public final Waiter allocateWaiter() {
      return this.metaMain.acquireWaiter();
   }

   @Override
   public final void releaseWaiter(final Waiter waiter) {
      this.metaMain.releaseWaiter(waiter);
   }

   @Override
   public final <T> T executeJsch(final String jschHost, final JschExecutor<T> executor, final String execName,
         final String objName) throws Exception {
      // Blank names also fail with NullPointerException, before any pool is looked up. objName is
      // passed through unchecked and may be null.
      if (jschHost == null || jschHost.isBlank())
         throw new NullPointerException("Jsch pool name is null or blank");
      if (executor == null)
         throw new NullPointerException("Jsch executor is null");
      if (execName == null || execName.isBlank())
         throw new NullPointerException("Jsch server name is null or blank");
      // The pool name picks a client from the MetaServer, and that client runs the executor with
      // execName and objName. Whatever it returns or throws reaches the caller unchanged.
      return this.metaMain.createClient(jschHost).execute(executor, execName, objName);
   }

   @Override
   public final <T> T executeSocket(final String socketHost, final SocketExecutor<T> executor, final String execName,
         final String objName) throws IOException, Exception {
      // Same checks as executeJsch: pool name, executor and execution name are required.
      if (socketHost == null || socketHost.isBlank())
         throw new NullPointerException("Socket pool name is null or blank");
      if (executor == null)
         throw new NullPointerException("Socket executor is null");
      if (execName == null || execName.isBlank())
         throw new NullPointerException("Socket server name is null or blank");
      // A session is made per call from the socket pool name, and the executor runs inside it.
      return this.metaMain.createSession(socketHost).execute(executor, execName, objName);
   }

   @Override
   public final <T> T executeSQL(final String sqlName, final SQLExecutor<T> executor, final String execName,
         final String objName) throws SQLException, Exception {
      // Same checks as executeJsch: pool name, executor and execution name are required.
      if (sqlName == null || sqlName.isBlank())
         throw new NullPointerException("SQL pool name is null or blank");
      if (executor == null)
         throw new NullPointerException("SQL executor is null");
      if (execName == null || execName.isBlank())
         throw new NullPointerException("SQL server name is null or blank");
      // The SQL pool name picks the resource; SQLException or any other exception from the
      // executor propagates.
      return this.metaMain.createResource(sqlName).execute(executor, execName, objName);
   }

   @Override
   public final <T> T executeTask(final Callable<T> task, final String execName, final String objName) throws Exception {
      if (task == null)
         throw new NullPointerException("Task callable is null");
      if (execName == null || execName.isBlank())
         throw new NullPointerException("Task server name is null or blank");
      // The execution name must match a defined server. An unknown one throws
      // IllegalArgumentException and the task is never called.
      final ServerClassLoader cl = this.metaMain.getService(execName);
      if (cl == null)
         throw new IllegalArgumentException("Server is not defined: " + execName);
      // timeCall runs the task with objName under the found server and returns the task's result.
      return cl.timeCall(task, objName);
   }

   @Override
   public final void executeTaskAsync(final Runnable command) {
      this.metaMain.submitTask(command);
   }

   @Override
   public final void addPendingReply(final PendingReply pendingTask) {
      this.metaMain.addPendingReply(pendingTask);
   }

   @Override
   public final PendingReply removePendingReply(final String msgID) {
      return this.metaMain.removePendingReply(msgID);
   }

   @Override
   public final void addDelayedEvent(final DeplayedEvent delayedEvent) {
      this.metaMain.handleDelayedEvent(delayedEvent);
   }

   @Override
   public final boolean removeDelayedEvent(final DeplayedEvent delayedEvent) {
      // The boolean comes straight from tryHandleDelayedEvent.
      return this.metaMain.tryHandleDelayedEvent(delayedEvent);
   }

   @Override
   public final void sendMail(final String serverName, final String sessionName, final String subject,
         final String txt) throws Exception {
      // All four arguments are checked here, so a bad call fails before getTimer is reached.
      if (serverName == null || serverName.isEmpty())
         throw new NullPointerException("Mail server name is null or empty");
      if (sessionName == null || sessionName.isEmpty())
         throw new NullPointerException("Mail session name is null or empty");
      if (subject == null || subject.isEmpty())
         throw new NullPointerException("Mail subject is null or empty");
      if (txt == null || txt.isEmpty())
         throw new NullPointerException("Mail text is null or empty");
      // sessionName picks the sender through getTimer, and serverName goes to send as the first
      // argument with subject and text.
      this.metaMain.getTimer(sessionName).send(serverName, subject, txt);
   }

   @Override
   public final String decodePassword(final String encoded, final String username, final String context)
         throws Exception {
      // As in sendMail, isEmpty is used, so whitespace-only values reach the decryption.
      if (encoded == null || encoded.isEmpty())
         throw new NullPointerException("encoded is null or empty");
      if (username == null || username.isEmpty())
         throw new NullPointerException("username is null or empty");
      if (context == null || context.isEmpty())
         throw new NullPointerException("context is null or empty");
      // All three values go to the decryption, and each must be non-empty.
      return CodecUtils.decryptForUser(encoded, username, context);
   }

   @Override
   public final SharedBoolean enterSharedBoolean(final String key, final boolean val) {
      return this.metaMain.getSharedBoolean(key, val);
   }

   @Override
   public final SharedInteger enterSharedInteger(final String key, final int val) {
      return this.metaMain.getSharedInteger(key, val);
   }

   @Override
   public final SharedLong enterSharedLong(final String key, final long val) {
      return this.metaMain.getSharedLong(key, val);
   }

   @Override
   public final SharedString enterSharedString(final String key, final String val) {
      return this.metaMain.getSharedString(key, val);
   }

}
