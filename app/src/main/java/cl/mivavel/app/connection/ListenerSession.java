/*
 * One accepted socket of a device listener. It decodes inbound requests, labels them with routing
 * and originator and passes them on. It also drains the listener's shared outbound queue, writing
 * one message at a time and acting as its own write callback. A configured ChannelCodec is
 * initialized on start and terminated on error. The state goes from IDLE to RUNNING when a send
 * starts and back to IDLE when the queue is empty.
 */
package cl.mivavel.app.connection;

import cl.mivavel.app.channel.CodecContextImpl;
import cl.mivavel.app.channel.ConnectionState;
import cl.mivavel.app.channel.ListenerChannel;
import cl.mivavel.app.channel.WriteCallback;
import cl.mivavel.app.codec.BuiltinDecoder;
import cl.mivavel.app.codec.BuiltinEncoder;
import cl.mivavel.app.codec2.ControlFrames;
import cl.mivavel.app.codec2.MivaVelMessage;
import cl.mivavel.app.core.SwitchException;
import cl.mivavel.lib.channel.ChannelCodec;
import cl.mivavel.lib.channel.ChannelDecoder;
import cl.mivavel.lib.channel.ChannelEncoder;
import cl.mivavel.lib.message.Message;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;

class ListenerSession extends ListenerChannel implements WriteCallback {
	private final String originator, switchName, serverName, serviceName;
	
	protected final ChannelConfig settings;
	private final CodecContextImpl context;

	private final ChannelDecoder decoder;
	private final ChannelEncoder encoder;
	private final ChannelCodec codec;
	
	ListenerSession(final DeviceListener listener, final AsynchronousSocketChannel channel, final URI channelUri) throws Exception {
		super(listener, "DEVICE", channel, channelUri);
		this.context = getReader();
		// Listener name plus session id, such as "lst.7", identifying this session in the
		// originator label.
		this.originator = listener.getName() + "." + getId();
		this.settings = listener.getSettings();
		this.switchName = settings.getDestinationPrefix();
		this.serverName = settings.getDestinationName();
		this.serviceName = settings.getDestinationSuffix();
		this.codec = settings.newChannelCodec();
		// A codec from the settings handles both directions; otherwise the built-in decoder and
		// encoder are created from the same settings.
		if (codec != null) {
			this.decoder = codec;
			this.encoder = codec;
		} else {
			this.decoder = BuiltinDecoder.create(settings);
			this.encoder = BuiltinEncoder.create(settings);
		}
		// Starting in IDLE lets the startDispatch in onStart claim the session and send whatever
		// is already queued.
		super.setState(ConnectionState.IDLE);
	}

	@Override
	protected final String getLogPrefix() {
		final String current = super.getLogPrefix();
		final String serverName = this.serverName;
		return (serverName == null)? current: current + ":" + serverName;
	}

	@Override
	protected final void onStart() throws Exception {
		super.onStart();
		
		if (codec != null) {
			try {
				codec.initialize(context);
			} catch (Throwable error) {
				final String name = codec.getClass().getName();
				throw new SwitchException("Error initializing ChannelCodec " + name, error);
			}
		}
		// Placed after codec initialization so that queued messages are encoded only by a ready
		// codec.
		startDispatch();
	}
	
	@Override
	protected final void onError(final Throwable error) {
		// Read before super.onError changes the state, so terminate runs only for a session that
		// was still open.
		final boolean isOpen = isOpen();
		super.onError(error);
		
		if (isOpen && codec != null) {
			try {
				codec.terminate(context);
			} catch (Throwable ex) {
				final String name = codec.getClass().getName();
				logException(ex, "Error terminating ChannelCodec %s", name);
			}
		}
	}
	
	@Override
	protected final Message decode(final ByteBuffer source) throws Exception {
		return decoder.decodeInbound(context, source);
	}

	@Override
	protected final ByteBuffer encode(final MivaVelMessage message) throws Exception {
		return encoder.encodeOutbound(context, message);
	}
	
	@Override
	protected void onMessage(final MivaVelMessage message) throws Exception {
		final Message.Type type = message.getType();
		if (type != Message.Type.Request) throw new SwitchException("Invalid inbound message type: " + type);
		
		// Destination labels are filled in only when a server name is configured and the message
		// carries none, so labels set by the device are kept.
		if (serverName != null && !message.hasLabel(Message.Label.ServerName)) {
			message.putLabel(Message.Label.SwitchName, switchName);
			message.putLabel(Message.Label.ServerName, serverName);
			message.putLabel(Message.Label.ServiceName, serviceName);
		}
		// Overwrites any originator sent by the device.
		message.putLabel(Message.Label.Originator, originator);
		dispatchMessage(message);
	}

	final boolean startDispatch() throws Exception {
		// Only the caller that moves the session from IDLE to RUNNING goes on to dequeue, so one
		// session never has two sends in progress.
		if (!compareAndSetState(ConnectionState.IDLE, ConnectionState.RUNNING)) return false;
		return dispatchNext();
	}
	
	boolean dispatchNext() throws Exception {
		MivaVelMessage message = settings.dequeue();
		if (message == null) {
			super.setState(ConnectionState.IDLE);
			return false;
		}
		// Passing this as the callback chains the writes: each completion calls writeCompleted,
		// which dequeues again until the queue is empty.
		writeMessage(message, this);
		return true;
	}
	
	@Override
	public final boolean writeCompleted(final Throwable error) throws Exception {
		dispatchNext();
		return true;
	}

	@Override
	protected final ByteBuffer createPollMessage() throws Exception {
		return ControlFrames.enq();
	}
}
