package cl.mivavel.lib.jmx;

/**
 * Management view of a listener's or connector's channels.
 */
public interface EndpointMXBean
{
  String getState();

  String getAddress();

  int getConnectionCount();

  int getConnectionErrors();

  int getConnectionRejects();

  int getPollMessages();

  long getReaderBytes();

  int getReaderErrors();

  int getReaderMessages();

  long getWriterBytes();

  int getWriterErrors();

  int getWriterMessages();

  /**
   * Writes the statistics to the log.
   */
  void writeStatistics();
}
