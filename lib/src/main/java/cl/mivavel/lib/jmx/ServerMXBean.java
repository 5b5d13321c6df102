package cl.mivavel.lib.jmx;

/**
 * Management view of a server program.
 */
public interface ServerMXBean
{
  String getServerVersion();

  int getInstanceCount();
}
