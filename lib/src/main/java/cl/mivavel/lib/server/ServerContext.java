/*
 * Declares what a hosting program gives a server: statistics by name, properties, waiters, work
 * run on named SSH, socket or SQL pools or as tasks, pending replies, delayed events, mail,
 * password decoding and named shared values.
 */
package cl.mivavel.lib.server;

import java.util.Map;
import java.util.concurrent.Callable;

import cl.mivavel.lib.aio.Waiter;

/**
 * What the program that hosts a server offers it: statistics, properties, pooled resources,
 * tasks, pending replies, delayed events, mail and shared values.
 */
public interface ServerContext
{
  int getProcessID();

  /**
   * ServerChannel.dispatch fetches this by service name after each request that found a listener
   * and records its start time there.
   */
  ExecutionStats getExecutionStats(String execName);

  void removeExecutionStats(String execName);

  Map<String, String> getProperties();

  String getProperty(String key);

  Waiter allocateWaiter();

  void releaseWaiter(Waiter waiter);

  <T> T executeJsch(String poolName, JschExecutor<T> executor, String execName, String objName) throws Exception;

  <T> T executeSocket(String poolName, SocketExecutor<T> executor, String execName, String objName)
      throws Exception;

  <T> T executeSQL(String poolName, SQLExecutor<T> executor, String execName, String objName) throws Exception;

  <T> T executeTask(Callable<T> task, String execName, String objName) throws Exception;

  void executeTaskAsync(Runnable command);

  void addPendingReply(PendingReply pendingReply);

  /**
   * Looks the reply up by the key from PendingReply.getReplyKey.
   */
  PendingReply removePendingReply(String replyKey);

  /**
   * A DeplayedEvent fixes its due time when built, so its delay counts from construction, not from
   * this call.
   */
  void addDelayedEvent(DeplayedEvent event);

  boolean removeDelayedEvent(DeplayedEvent event);

  void sendMail(String serverName, String sessionName, String subject, String text) throws Exception;

  String decodePassword(String encoded, String username, String context) throws Exception;

  /**
   * Each enter method takes a name and an initial value and gives back a shared value of that
   * type.
   */
  SharedBoolean enterSharedBoolean(String name, boolean value);

  SharedInteger enterSharedInteger(String name, int value);

  SharedLong enterSharedLong(String name, long value);

  SharedString enterSharedString(String name, String value);
}
