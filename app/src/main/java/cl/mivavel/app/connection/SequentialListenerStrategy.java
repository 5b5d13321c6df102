/*
 * Listener strategy that gives queued messages to the first idle session in channel order,
 * ignoring force.
 */
package cl.mivavel.app.connection;

import cl.mivavel.app.channel.Channel;

import java.net.URI;
import java.nio.channels.AsynchronousSocketChannel;

final class SequentialListenerStrategy extends ConnectionStrategy<ListenerSession> {
	private final DeviceListener listener;

	SequentialListenerStrategy(final DeviceListener listener) {
		this.listener = listener;
	}

	@Override
	public final boolean dispatch(final boolean force) throws Exception {
		// Returns on the first session that leaves IDLE and starts sending, so later sessions are
		// used only when all earlier ones are busy.
		for (final ListenerSession channel : listener.getChannels()) {
			if (channel.startDispatch()) return true;
		}
		return false;
	}

	@Override
	public final ListenerSession createSession(final AsynchronousSocketChannel channel, final URI channelUri) throws Exception {
		return new ListenerSession(listener, channel, channelUri);
	}
}
