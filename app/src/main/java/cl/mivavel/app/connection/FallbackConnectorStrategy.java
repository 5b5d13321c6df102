/*
 * Connector strategy that offers queued messages to every session and, when a forced dispatch
 * finds none able to send, asks the connector to connect. Its sessions send one request each and
 * reconnect after the read closes.
 */
package cl.mivavel.app.connection;

import cl.mivavel.app.channel.Channel;

import java.net.URI;
import java.nio.channels.AsynchronousSocketChannel;

final class FallbackConnectorStrategy extends ConnectionStrategy<DeviceConnectorSession> {
	private final DeviceConnector connector;
	
	FallbackConnectorStrategy(final DeviceConnector connector) {
		this.connector = connector;
	}

	@Override
	public final boolean dispatch(final boolean force) throws Exception {
		boolean dispatched = false;
		for (final DeviceConnectorSession channel : connector.getChannels()) {
			if (channel.startDispatch()) dispatched = true;
		}
		
		// connect dispatches unforced, so the call below cannot lead back here and loop.
		if (force && !dispatched) {
			connector.connect();
		}
		return dispatched;
	}

	@Override
	public final DeviceConnectorSession createSession(final AsynchronousSocketChannel channel, final URI channelUri) throws Exception {
		return new DeviceConnectorConnectSession(connector, channel, channelUri);
	}
}
