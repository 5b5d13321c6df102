/*
 * Request session for the fallback strategy that never clears its pending request and reopens
 * connector channels whenever reading closes. Because the reply path stays set, dispatchNext on
 * this session never dequeues a second message.
 */
package cl.mivavel.app.connection;

import cl.mivavel.app.util.AppLogger;
import cl.mivavel.app.util.CodecUtils;

import java.net.URI;
import java.nio.channels.AsynchronousSocketChannel;

final class DeviceConnectorConnectSession extends DeviceConnectorRequestSession {
	private final DeviceConnector connector;

	DeviceConnectorConnectSession(final DeviceConnector connector, final AsynchronousSocketChannel channel, final URI channelUri) throws Exception {
		super(connector, channel, channelUri);
		this.connector = connector; 
	}
	
	@Override
	protected final void onReadClose() {
		super.onReadClose();
		
		try {
			// Connect failures are logged rather than thrown, because this runs inside the
			// read-close handler.
			connector.connect();
		} catch (Throwable ex) {
			final String reason = CodecUtils.describeThrowable(ex);
			AppLogger.severe("Error connecting channels after read: %s", reason);
		}
	}
	
	/**
	 * Left empty on purpose: the reply path stays set, so after its first reply this session sends
	 * nothing more from the queue.
	 */
	@Override
	protected final void clearRequest() {
	}
}
