/*
 * Listener session that keeps one request in flight. It writes a queued message, remembers its
 * reply path and optional deadline, and then treats the next inbound message as the reply. It
 * routes that reply before it dequeues the next message.
 */
package cl.mivavel.app.connection;

import cl.mivavel.app.channel.ConnectionState;
import cl.mivavel.app.channel.WriteCallback;
import cl.mivavel.app.codec2.MivaVelMessage;
import cl.mivavel.lib.message.Message;

import java.net.URI;
import java.nio.channels.AsynchronousSocketChannel;

class ListenerReplySession extends ListenerSession {
	private volatile String replyPath;
	private volatile long replyDeadline;

	ListenerReplySession(final DeviceListener listener, final AsynchronousSocketChannel channel, final URI channelUri) throws Exception {
		super(listener, channel, channelUri);
	}
	
	@Override
	final boolean dispatchNext() throws Exception {
		// While a reply is pending nothing is dequeued; the session either reports a timeout or
		// goes IDLE so that a later startDispatch checks again.
		if (replyPath != null) {
			final long deadline = replyDeadline;
			// A deadline of 0 means no timeout, and with a past deadline the state is left
			// unchanged.
			if (0 < deadline && deadline < System.currentTimeMillis()) {
				sendNotice("Timeout while waiting for reply");
			} else {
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
		// Example: status 3000 at time T gives deadline T+3000, and 0 or a negative value means
		// wait without limit.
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
		if (requestPath == null) throw new IllegalStateException("Received message for no request");
		
		message.setType(Message.Type.Reply);
		message.putLabel(Message.Label.ReplyPath, requestPath);
		routeReply(message);
		// The request is cleared before dispatchNext, otherwise dispatchNext would find the
		// pending reply and send nothing.
		clearRequest();
		dispatchNext();
	}
	
	protected void clearRequest() {
		this.replyPath = null;
	}
}
