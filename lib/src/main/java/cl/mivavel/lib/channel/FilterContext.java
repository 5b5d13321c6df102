/*
 * Declares what a filter may ask of its channel: new messages, server and shared parameters, the
 * channel's name, type and socket addresses, and logging at four levels with format arguments.
 */
package cl.mivavel.lib.channel;

import java.net.InetSocketAddress;
import java.util.logging.Level;

import cl.mivavel.lib.message.Message;

/**
 * What a channel offers its filters.
 */
public interface FilterContext
{
  Message createMessage();

  String getServerParam(String name);

  Object getSharedParam(String name);

  /**
   * @return The previous value.
   */
  Object setSharedParam(String name, Object value);

  String getName();

  String getType();

  InetSocketAddress getLocalAddress();

  InetSocketAddress getRemoteAddress();

  /**
   * Lets a filter skip building log arguments when the level is off.
   */
  boolean isLoggable(Level level);

  void fine(String format, Object... arguments);

  void info(String format, Object... arguments);

  void warning(String format, Object... arguments);

  void severe(String format, Object... arguments);

  void severe(Throwable exc, String format, Object... arguments);
}
