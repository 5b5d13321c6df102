package cl.mivavel.lib.server;

/**
 * Work that a server gives its host to run on a pooled resource.
 */
@FunctionalInterface
public interface JschExecutor<T>
{
  /**
   * Works on a connected SSH session.
   */
  T executeJsch(com.jcraft.jsch.Session session) throws Exception;
}
