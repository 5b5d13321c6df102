package cl.mivavel.lib.channel;

import cl.mivavel.lib.message.Message;

/**
 * A plug-in filter of a channel's messages.
 */
public interface ChannelFilter
{
  void initialize(FilterContext context) throws Exception;

  /**
   * @return True to keep the inbound message, false to drop it.
   */
  boolean afterInboundReceived(FilterContext context, Message msg) throws Exception;

  /**
   * @return True to send the outbound message, false to drop it.
   */
  boolean beforeOutboundSent(FilterContext context, Message msg) throws Exception;

  void terminate(FilterContext context) throws Exception;
}
