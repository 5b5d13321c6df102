/*
 * Offers queued messages to every session of a device connector at once. Each session it creates
 * waits for a reply to one request before it sends the next.
 */
package cl.mivavel.app.connection;

import cl.mivavel.app.channel.Channel;

import java.net.URI;
import java.nio.channels.AsynchronousSocketChannel;

final class BroadcastConnectorStrategy extends ConnectionStrategy<DeviceConnectorSession> {
	private final DeviceConnector connector;
	
	BroadcastConnectorStrategy(final DeviceConnector connector) {
		this.connector = connector;
	}

	@Override
	public final boolean dispatch(final boolean force) throws Exception {
		boolean dispatched = false;
		// Every session is tried, not only the first, and the result is true if at least one of
		// them moved out of IDLE and began sending.
		for (final DeviceConnectorSession channel : connector.getChannels()) {
			if (channel.startDispatch()) dispatched = true;
		}
		return dispatched;
	}

	@Override
	public final DeviceConnectorSession createSession(final AsynchronousSocketChannel channel, final URI channelUri) throws Exception {
		return new DeviceConnectorRequestSession(connector, channel, channelUri);
	}
}
