package cl.mivavel.lib.server;

/**
 * A reply that a server will send later, kept by its host until it is sent or grows stale.
 */
public interface PendingReply
{
  String getReplyKey();

  /**
   * @return True when older than the timeout.
   */
  boolean isStale(long nowMillis, long timeoutMillis);
}
