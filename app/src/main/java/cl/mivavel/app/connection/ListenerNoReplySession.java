/*
 * Reply session that never clears its pending request, so it sends at most one queued message
 * during its lifetime.
 */
package cl.mivavel.app.connection;

import java.net.URI;
import java.nio.channels.AsynchronousSocketChannel;

final class ListenerNoReplySession extends ListenerReplySession {
	
	ListenerNoReplySession(final DeviceListener listener, final AsynchronousSocketChannel channel, final URI channelUri) throws Exception {
		super(listener, channel, channelUri);
	}
	
	@Override
	protected final void clearRequest() {
	}
}
