/*
 * Connector session that keeps one request in flight. It writes a queued message, records where
 * the reply must go and an optional deadline, and labels the next inbound message as that reply.
 * Only after routing the reply does it pull the next message.
 */
package cl.mivavel.app.connection;

import cl.mivavel.app.channel.ConnectionState;
import cl.mivavel.app.channel.WriteCallback;
import cl.mivavel.app.codec2.MivaVelMessage;
import cl.mivavel.lib.message.Message;

import java.net.URI;
import java.nio.channels.AsynchronousSocketChannel;

class DeviceConnectorRequestSession extends DeviceConnectorSession {
	/**
	 * Non-null while a request awaits its reply; dispatchNext checks it so that a second request
	 * is never sent before the first reply arrives.
	 */
	private volatile String replyPath;
	private volatile long replyDeadline;

	DeviceConnectorRequestSession(final DeviceConnector connector, final AsynchronousSocketChannel channel, final URI channelUri) throws Exception {
		super(connector, channel, channelUri);
	}
	
	@Override
	final boolean dispatchNext() throws Exception {
		if (replyPath != null) {
			final long deadline = replyDeadline;
			// A deadline of 0 means no timeout, and a pending request only produces a timeout
			// notice once its deadline is in the past; the state is then left as it is.
			if (0 < deadline && deadline < System.currentTimeMillis()) {
				sendNotice("Timeout while waiting for reply");
			} else {
				// Still waiting and not expired, so the session goes back to IDLE so that a later
				// startDispatch can check again.
				super.setState(ConnectionState.IDLE);
			}
			return false;
		}
		
		MivaVelMessage message = settings.dequeue();
		if (message == null) {
			super.setState(ConnectionState.IDLE);
			return false;
		}
		replyPath = buildReplyPath(message);
		
		final int timeout = message.getStatus();	// status carries the reply timeout in milliseconds
		// Example: status 5000 at time T gives deadline T+5000, and a status of 0 or less disables
		// the timeout.
		if (timeout > 0) {
			replyDeadline = System.currentTimeMillis() + timeout;
		} else {
			replyDeadline = 0;
		}
		// There is no write callback: the reply, not write completion, pulls the next message.
		writeMessage(message, (WriteCallback) null);
		return true;
	}

	@Override
	protected final void onMessage(final MivaVelMessage message) throws Exception {
		String requestPath = this.replyPath;
		if (requestPath == null) throw new IllegalStateException("Received reply for no request");
		
		message.setType(Message.Type.Reply);
		message.putLabel(Message.Label.ReplyPath, requestPath);
		routeReply(message);
		// The request must be cleared before dispatchNext, otherwise dispatchNext would still see
		// a pending reply and dequeue nothing.
		clearRequest();
		dispatchNext();
	}
	
	protected void clearRequest() {
		this.replyPath = null;
	}
}
