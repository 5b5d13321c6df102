package cl.mivavel.lib.server;

/**
 * Work that a server gives its host to run on a pooled resource.
 */
@FunctionalInterface
public interface SQLExecutor<T>
{
  /**
   * Works in a transaction; the pool commits when it returns and rolls back when it throws.
   */
  T executeSQL(java.sql.Connection connection) throws Exception;
}
