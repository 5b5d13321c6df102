/*
 * Outbound side of an LMCAST link. It registers with the runner under the "LMCAST" label, and
 * whenever the Connector base asks for a channel it builds an LmcastClientSession tied back to
 * this connector.
 */
package cl.mivavel.app.lmcast;

import cl.mivavel.app.channel.Channel;
import cl.mivavel.app.channel.Connector;
import cl.mivavel.app.core.SwitchRunner;

import java.net.URI;
import java.nio.channels.AsynchronousSocketChannel;

public final class LmcastClient extends Connector<LmcastClientSession> {

	public LmcastClient(SwitchRunner runner, String name, int startOrder) throws Exception {
		super(runner, "LMCAST", name, startOrder);
	}

	@Override
	protected final LmcastClientSession createChannel(AsynchronousSocketChannel asyncChannel, URI peerUri) throws Exception {
		return new LmcastClientSession(this, asyncChannel, peerUri);
	}

}
