/*
 * Accepts inbound connections and wraps each socket in a TwinSession tied to this listener; the
 * superclass does the listening and channel bookkeeping.
 */
package cl.mivavel.app.link;

import cl.mivavel.app.channel.Channel;
import cl.mivavel.app.channel.Listener;
import cl.mivavel.app.core.SwitchRunner;

import java.net.URI;
import java.nio.channels.AsynchronousSocketChannel;

/**
 * Listener for LTWIN connections.
 */
public final class TwinServer extends Listener<TwinSession>
{
   public TwinServer(SwitchRunner parent, String name, int startOrder)
      throws Exception
   {
      super(parent, name, startOrder, 20108);
   }

   //**************************************************************

   @Override
   protected final TwinSession createChannel(AsynchronousSocketChannel socket,
      URI remoteUri) throws Exception
   {
      return new TwinSession(this, socket, remoteUri);
   }
}
