/*
 * One socket session of a device connector. It decodes inbound requests, stamps routing and
 * originator labels and passes them on, and it drains the connector's shared queue by writing one
 * message at a time. A ChannelCodec from the settings is started with the session and terminated
 * on error. The session state moves between IDLE and RUNNING: startDispatch claims the session,
 * and each completed write pulls the next message until the queue is empty.
 */
package cl.mivavel.app.connection;

import cl.mivavel.app.channel.CodecContextImpl;
import cl.mivavel.app.channel.ConnectionState;
import cl.mivavel.app.channel.ConnectorChannel;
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

class DeviceConnectorSession extends ConnectorChannel {
	private final String originator, switchName, serverName, serviceName;
	
	protected final ChannelConfig settings;
	private final CodecContextImpl context;
	
	private final ChannelDecoder decoder;
	private final ChannelEncoder encoder;

	private final ChannelCodec codec;

	DeviceConnectorSession(final DeviceConnector connector, final AsynchronousSocketChannel channel, final URI channelUri) throws Exception {
		super(connector, channel, channelUri);
		this.context = getReader();
		// Connector name plus session id, such as "dev.3", so replies and logs can tell sessions
		// apart.
		this.originator = connector.getName() + "." + getId();
		this.settings = connector.getSettings();
		this.switchName = settings.getDestinationPrefix();
		this.serverName = settings.getDestinationName();
		this.serviceName = settings.getDestinationSuffix();
		this.codec = settings.newChannelCodec();
		// A configured codec serves as both decoder and encoder; without one, the built-in pair is
		// created from the same settings.
		if (codec != null) {
			this.decoder = codec;
			this.encoder = codec;
		} else {
			this.decoder = BuiltinDecoder.create(settings);
			this.encoder = BuiltinEncoder.create(settings);
		}
		// Starting in IDLE lets onStart's startDispatch claim the session and drain anything
		// already queued.
		super.setState(ConnectionState.IDLE);		
	}

	@Override
	protected final String getLogPrefix() {
		final String current = super.getLogPrefix();
		final String serverName = this.serverName;
		// Appends the configured server name when there is one, for example "prefix:srv", and
		// keeps the inherited prefix otherwise.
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
		// Runs after codec setup so that no message is encoded before the codec is initialized.
		startDispatch();
	}
	
	@Override
	protected final void onError(final Throwable error) {
		// Checked before super.onError, which may change the open state, so the codec is
		// terminated only if the session was open when the error came in.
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
		
		// Routing labels are added only when a destination is configured and the device did not
		// already name a server, so a device's own routing is kept.
		if (serverName != null && !message.hasLabel(Message.Label.ServerName)) {
			message.putLabel(Message.Label.SwitchName, switchName);
			message.putLabel(Message.Label.ServerName, serverName);
			message.putLabel(Message.Label.ServiceName, serviceName);
		}
		// Always set, replacing any originator the device sent.
		message.putLabel(Message.Label.Originator, originator);
		dispatchMessage(message);
	}

	final boolean startDispatch() throws Exception {
		// Returns false without dequeuing unless the session moves from IDLE to RUNNING, which
		// keeps two threads from writing on the same session at once.
		if (!compareAndSetState(ConnectionState.IDLE, ConnectionState.RUNNING)) return false;
		return dispatchNext();
	}
	
	boolean dispatchNext() throws Exception {
		MivaVelMessage message = settings.dequeue();
		if (message == null) {
			super.setState(ConnectionState.IDLE);
			return false;
		}
		// handleError serves as the write callback, so every completed write, failed or not, pulls
		// the next message until the queue is empty and the session goes IDLE.
		writeMessage(message, this::handleError);
		return true;
	}
	
	/**
	 * Ignores the error and keeps draining the queue.
	 */
	private boolean handleError(final Throwable error) throws Exception {
		dispatchNext();
		return true;
	}

	@Override
	protected final ByteBuffer createPollMessage() throws Exception {
		return ControlFrames.enq();
	}
}
