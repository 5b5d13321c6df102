/*
 * Dispatch strategy for a DeviceListener that offers queued work to each of its sessions in turn,
 * and builds the session object for every new channel the listener accepts.
 */
package cl.mivavel.app.connection;

import cl.mivavel.app.channel.Channel;

import java.net.URI;
import java.nio.channels.AsynchronousSocketChannel;

/**
 * Starts every idle session. Its sessions never clear their reply path.
 */
final class BroadcastListenerStrategy extends ConnectionStrategy<ListenerSession> {
	private final DeviceListener listener;
	
	BroadcastListenerStrategy(final DeviceListener listener) {
		this.listener = listener;
	}

	@Override
	public final boolean dispatch(final boolean force) throws Exception {
		boolean dispatched = false;
		for (final ListenerSession channel : listener.getChannels()) {
			// No early return here: every session is tried even after one starts, and the force
			// flag is not consulted.
			if (channel.startDispatch()) dispatched = true;
		}
		return dispatched;
	}

	@Override
	public final ListenerSession createSession(final AsynchronousSocketChannel channel, final URI channelUri) throws Exception {
		return new ListenerNoReplySession(listener, channel, channelUri);
	}
}
