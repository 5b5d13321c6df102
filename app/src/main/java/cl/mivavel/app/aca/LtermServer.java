/*
 * Listens for inbound connections, passing 20101 to the base listener, and wraps each accepted
 * socket in an LtermServerSession that carries this listener's name as its base name.
 */
package cl.mivavel.app.aca;

import cl.mivavel.app.channel.Channel;
import cl.mivavel.app.channel.Listener;
import cl.mivavel.app.core.SwitchRunner;

import java.net.URI;
import java.nio.channels.AsynchronousSocketChannel;

public final class LtermServer extends Listener<LtermServerSession> {

  public LtermServer(final SwitchRunner app, final String name,
      final int startOrder) throws Exception {
    super(app, name, startOrder, 20101);
  }

  @Override
  protected LtermServerSession createChannel(final AsynchronousSocketChannel channel,
      final URI address) throws Exception {
    return new LtermServerSession(this, getName(), channel, address);
  }
}
