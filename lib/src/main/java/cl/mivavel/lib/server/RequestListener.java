package cl.mivavel.lib.server;

/**
 * Serves the requests to one service of a server.
 */
@FunctionalInterface
public interface RequestListener
{
  /**
   * Handles a request; an exception becomes an error reply.
   */
  void handleRequest(RequestEvent event) throws Exception;
}
