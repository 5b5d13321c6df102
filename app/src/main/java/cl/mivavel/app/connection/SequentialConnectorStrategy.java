/*
 * Connector strategy that hands queued messages to the first idle session in channel order, so
 * earlier sessions are always preferred.
 */
package cl.mivavel.app.connection;

import cl.mivavel.app.channel.Channel;

import java.net.URI;
import java.nio.channels.AsynchronousSocketChannel;

final class SequentialConnectorStrategy extends ConnectionStrategy<DeviceConnectorSession> {
	private final DeviceConnector connector;
	private final ChannelConfig settings;
	
	SequentialConnectorStrategy(final DeviceConnector connector) {
		this.connector = connector;
		this.settings = connector.getSettings();
	}

	@Override
	public final boolean dispatch(final boolean force) throws Exception {
		// Unforced calls with an empty device queue return at once, but a forced call tries the
		// sessions anyway.
		if (!force && settings.getDeviceQueueCount() <= 0) return false;
		
		for (final DeviceConnectorSession channel : connector.getChannels()) {
			// Stops at the first session that starts sending; later sessions are tried only when
			// earlier ones are busy.
			if (channel.startDispatch()) return true;
		}
		return false;
	}

	@Override
	public final DeviceConnectorSession createSession(final AsynchronousSocketChannel channel, final URI channelUri) throws Exception {
		return new DeviceConnectorSession(connector, channel, channelUri);
	}
}
