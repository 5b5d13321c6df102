package cl.mivavel.lib.server;

/**
 * Work that a server gives its host to run on a pooled resource.
 */
@FunctionalInterface
public interface SocketExecutor<T>
{
  /**
   * Works on a pooled socket; an IOException makes the pool drop it.
   */
  T executeSocket(java.net.Socket socket) throws Exception;
}
