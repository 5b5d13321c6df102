/*
 * Listener that accepts LMCAST peers and fans relayed data out to them. Client sessions call
 * broadcast for each data frame they receive, which writes the same message to every channel this
 * listener currently holds. createChannel wraps each accepted socket in an LmcastServerSession.
 */
package cl.mivavel.app.lmcast;

import cl.mivavel.app.channel.Listener;
import cl.mivavel.app.channel.Channel;
import cl.mivavel.app.codec2.MivaVelMessage;
import cl.mivavel.app.core.SwitchRunner;

import java.net.URI;
import java.nio.channels.AsynchronousSocketChannel;

public final class LmcastServer extends Listener<LmcastServerSession> {

	public LmcastServer(SwitchRunner runner, String name, int startOrder) throws Exception {
		super(runner, name, startOrder, 20109);
	}

	public final void broadcast(MivaVelMessage dataIn) throws Exception {
		// A null message is rejected before any session is written to. With no channels the call
		// does nothing.
		if (dataIn == null)
			throw new NullPointerException("outbound message is null");

		// broadcast data to client facing sessions
		for (LmcastServerSession session : this.getChannels()) {
			session.writeMessage(dataIn, null);
		}
	}

	@Override
	protected final LmcastServerSession createChannel(AsynchronousSocketChannel channel, URI peerUri) throws Exception {
		return new LmcastServerSession(this, channel, peerUri);
	}

}
