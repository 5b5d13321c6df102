/*
 * Accepts inbound TCP connections on one address and turns each accepted socket into a channel of
 * the set. start binds an asynchronous server socket once and arms accept with the listen URI as
 * the attachment. completed re-arms accept first, then applies the allow filter and the connection
 * limit before creating the channel and sending the optional onAccept multicast. Failures go
 * through handleAcceptError, which counts and reports the error and re-arms accept. stop nulls
 * serverChannel before closing it, and the handlers read that field to tell that the listener has
 * stopped.
 */
package cl.mivavel.app.channel;

import static cl.mivavel.app.util.CodecUtils.describeThrowable;
import static cl.mivavel.app.util.CodecUtils.toSocketAddress;
import static cl.mivavel.app.util.CodecUtils.uriToString;

import cl.mivavel.app.command.ScriptException;
import cl.mivavel.app.command.ScriptParser;
import cl.mivavel.app.core.ManagedState;
import cl.mivavel.app.core.SwitchRunner;
import cl.mivavel.app.codec2.MivaVelMessage;
import cl.mivavel.app.util.AppLogger;
import cl.mivavel.lib.dto.ObjectInfo;
import cl.mivavel.lib.message.Message;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.StandardSocketOptions;
import java.net.URI;
import java.nio.channels.AcceptPendingException;
import java.nio.channels.AlreadyBoundException;
import java.nio.channels.AsynchronousServerSocketChannel;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;
import java.nio.channels.UnsupportedAddressTypeException;
import java.util.Map;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;

public abstract class Listener<C extends ListenerChannel> extends ChannelSet<C> implements CompletionHandler {
	private volatile URI address;
	/**
	 * Non-null only between a successful bind and stop. Handlers treat null as stopped.
	 */
	private volatile AsynchronousServerSocketChannel serverChannel;

	/**
	 * The nullable overrides below fall back in their getters: backlog 0, no connection limit, and
	 * false for both client auth flags.
	 */
	private volatile AddressList allowFilter;
	private volatile Boolean logClientAuth;
	private volatile Boolean needClientAuth;
	private volatile Integer maxConnections;
	private volatile String onAccept;
	private volatile String onAcceptError;

	private volatile Integer backLog;
	private volatile Boolean logAcceptErrors;

	protected Listener(SwitchRunner app, String name, int startOrder, int listenPort) throws Exception {
		super(app, "LISTENER", name, startOrder);
		this.address = new URI("tcp://0.0.0.0:" + listenPort);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String getDescription() {
		return uriToString(address);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected final URI getUri() {
		return address;
	}

	private int getBackLog() {
		Integer y;
		if ((y = backLog) != null)
			return y;
		// 0 asks bind for the implementation-specific default backlog.
		return 0;
	}

	private boolean isLogAcceptErrors() {
		Boolean y;
		if ((y = logAcceptErrors) != null)
			return y;
		return getConfig().isLogAcceptErrors();
	}

	@Override
	final boolean isLogClientAuth() {
		Boolean y;
		if ((y = logClientAuth) != null)
			return y;
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public final int getMaxConnections() {
		Integer y;
		if ((y = maxConnections) != null)
			return y;
		// 0 means no connection limit, as completed checks only a positive limit.
		return 0;
	}

	/** {@inheritDoc} */
	@Override
	public final void setMaxConnections(Integer maxConnections) {
		// Zero or negative is stored as null, meaning unlimited. For example, -1 gives 0 from the
		// getter.
		this.maxConnections = (maxConnections == null || maxConnections > 0) ? maxConnections : null;
	}

	private boolean isNeedClientAuth() {
		Boolean y;
		if ((y = needClientAuth) != null)
			return y;
		return false;
	}

	/**
	 * Create the server SSL engine for the given address, requiring client
	 * authentication when configured.
	 */
	@Override
	final SSLEngine createSslEngine(URI uri) throws Exception {
		SSLEngine e = this.tlsStores.createServerEngine(uri);
		if (this.isNeedClientAuth())
			e.setNeedClientAuth(true);

		return e;
	}

	// Log the error, send the error multicast and start accepting again.
	private void handleAcceptError(Throwable t, URI serverUri) {
		AsynchronousServerSocketChannel channel;
		// A null server socket means stop has closed the listener, so nothing is re-armed.
		if ((channel = this.serverChannel) == null)
			return;
		if (getState() == ManagedState.STOPPED)
			return;

		if (isLogAcceptErrors()) {
			AppLogger.severe(t, "Accept error in %s %s", getComponentType(), getName());
		}
		else {
			// Without full logging, plain IOExceptions are silent, while SSL and non-I/O errors
			// get a one-line message.
			if (t instanceof SSLException || ! (t instanceof IOException)) {
				String msg = describeThrowable(t);
				AppLogger.severe("Accept error in %s %s: %s", getComponentType(), getName(), msg);
			}
		}

		incrementConnectionErrors();
		
		String multicast = onAcceptError;
		// The error multicast is sent for any non-null service name, and a submit failure is only
		// logged.
		if (multicast != null) {
			MivaVelMessage msg = new MivaVelMessage();
			msg.setType(Message.Type.Multicast);
			msg.putLabel(Message.Label.ServiceName, multicast);
			msg.putText("ListenerName", this.getName());
			msg.putText("ListenerType", this.getComponentType());
			msg.putText("ErrorMessages", describeThrowable(t));
			
			try {
				this.getServerApp().submitRequest(msg);
			}
			catch (Throwable ignore) {
				String msg2 = describeThrowable(ignore);
				AppLogger.severe("Error dispatching onAcceptError multicast: %s", msg2);
			}
		}

		try {
			// When the error came from completed, accept was already re-armed there, so
			// AcceptPendingException is expected and ignored.
			channel.accept(serverUri, this);
		}
		catch (AcceptPendingException ignore) {
			;
		}
		catch (Throwable ex) {
			String msg = describeThrowable(ex);
			AppLogger.severe("Accept error in %s %s: %s", getComponentType(), getName(), msg);
		}
	}
	
	private void closeChannel(AsynchronousSocketChannel channel) {
		try {
			channel.close();
		}
		catch (Throwable ex) {
			String msg = describeThrowable(ex);
			AppLogger.severe("Error closing async socket in %s %s: %s", getComponentType(), getName(), msg);
		}
	}

	/**
	 * Bind the listener to service port.
	 */
	@Override
	public void start() throws Exception {
		super.start();
		// A second start while bound returns after super.start without binding again.
		if (this.serverChannel != null)
			return;

		this.serverChannel = AsynchronousServerSocketChannel.open();

		if (this.isReuseAddress())
			this.serverChannel.setOption(StandardSocketOptions.SO_REUSEADDR, true);

		URI uri = this.address;
		InetSocketAddress socketAddress = toSocketAddress(uri);

		try {
			this.serverChannel.bind(socketAddress, getBackLog());
		}
		catch(UnsupportedAddressTypeException ex) {
			// This path leaves serverChannel set, so a later start returns early without binding.
			throw new IllegalArgumentException(getName() + " can't bind to unsupported address " + socketAddress);
		}
		catch(AlreadyBoundException ex) {
			SocketAddress localAddress = serverChannel.getLocalAddress();
			throw new IllegalArgumentException(getName() + " is already bound to address " + localAddress);
		}
		catch(IOException ex) {
			// A bind that fails, e.g. on a port in use, closes the socket, so a later start binds
			// again.
			this.serverChannel.close();
			this.serverChannel = null;
			throw ex;
		}

		// The state is set before the first accept is armed.
		this.setState(ManagedState.LISTENING);

		try {
			this.serverChannel.accept(uri, this);
		}
		catch(AcceptPendingException ex) {
			// The listen URI is the attachment, so completed and failed know which address the
			// event belongs to.
			throw new IllegalStateException(getName() + " is already accepting connections");
		}

		AppLogger.info("%s is now accepting connections on %s", getName(), uri);
	}

	@Override
	public final void stop(String reason) throws Exception {
		super.stop(reason);
		// Setting STOPPED and nulling serverChannel before the close makes the handlers drop
		// whatever the close causes, including the pending accept that fails.
		this.setState(ManagedState.STOPPED);

		AsynchronousServerSocketChannel ch = this.serverChannel;
		this.serverChannel = null;
		if (ch != null) {
			try {
				ch.close();
			}
			catch (Throwable ex) {
				String msg = describeThrowable(ex);
				AppLogger.severe("Error closing listener socket %s: %s", getName(), msg);
			}
		}
		
		// Open client channels are stopped after the server socket, so no new ones arrive
		// meanwhile.
		stopChannels(reason);
	}

	@Override
	protected void describe(Map<String, Object> map) {
		super.describe(map);
		map.put("Address", this.address);
		map.put("Allow Connection From", this.allowFilter);
		map.put("Back Log", getBackLog());
		map.put("Log Accept Errors", isLogAcceptErrors());
		map.put("Log Client Auth", isLogClientAuth());
		map.put("Need Client Auth", isNeedClientAuth());
		map.put("On Accept", this.onAccept);
		map.put("On Accept Error", this.onAcceptError);
	}

	@Override
	protected void describeFields(Map<String, Object> map) {
		super.describeFields(map);

		AddressList filter;
		// The filter is listed only when it has entries.
		if ((filter = this.allowFilter) != null && filter.size() > 0)
			map.put("allowConnectionFrom", filter.toString());
		map.put("address", this.address);
		map.put("backLog", this.backLog);
		map.put("logAcceptErrors", this.logAcceptErrors);
		map.put("logClientAuth", this.logClientAuth);
		map.put("needClientAuth", this.needClientAuth);
		map.put("maxConnections", this.maxConnections);
		map.put("onAccept", this.onAccept);
		map.put("onAcceptError", this.onAcceptError);
	}

	@Override
	public final void fillInfo(ObjectInfo info) {
		super.fillInfo(info);
		info.put("address", this.address);
		info.put("backLog", getBackLog());
		info.put("maxConnections", getMaxConnections());
	}

	@Override
	public boolean applyOption(ScriptParser p) throws Exception {
		switch (p.getUpperText()) {
			case "ADDRESS": {
				String text = p.expectString("Address");
				// Unlike the connector, this takes a single full URI and replaces the address. A
				// change applies only at the next bind.
				URI uri = new URI(text);
				String host = uri.getHost();
				if (host == null || host.isEmpty())
					throw new ScriptException("Listener address host is empty: " + text);
				int port = uri.getPort();
				if (port < 0 || port > 65535)
					throw new ScriptException("Listener address port is out-of-range: " + text);
				this.address = uri;
				return true;
			}

			case "ALLOWCONNECTIONFROM": {
				String text = p.expectString("AllowConnectionFrom");
				AddressList v = new AddressList();
				v.parse(text);

				// An empty parsed list stores null, which turns filtering off instead of rejecting
				// everyone.
				this.allowFilter = (v.size() > 0) //
					? v	//
					: null;

				return true;
			}

			case "BACKLOG": {
				Integer v = p.expectInteger("BackLog");
				// Zero, negative or null returns to the default backlog.
				this.backLog = (v != null && v > 0) ? v : null;
				return true;
			}

			case "LOGACCEPTERRORS":
				this.logAcceptErrors = p.expectBoolean("LogAcceptErrors");
				return true;

			case "LOGCLIENTAUTH":
				this.logClientAuth = p.expectBoolean("LogClientAuth");
				return true;

			case "NEEDCLIENTAUTH":
				this.needClientAuth = p.expectBoolean("NeedClientAuth");
				return true;

			case "ONACCEPT":
				this.onAccept = p.expectString("OnAccept");
				return true;

			case "ONACCEPTERROR":
				this.onAcceptError = p.expectString("OnAcceptError");
				return true;
		}

		return super.applyOption(p);
	}

	@Override
	public void completed(Object a, Object attachment) {
		AsynchronousSocketChannel asyncChannel = (AsynchronousSocketChannel) a;
		URI uri = (URI) attachment;

		try {
			AsynchronousServerSocketChannel acceptSocket;
			// Ignore when stopped.
			if ((acceptSocket = this.serverChannel) == null) {
				this.incrementConnectionRejects();
				this.closeChannel(asyncChannel);
				return;
			}
			
			// Continue accepting clients.
			acceptSocket.accept(uri, this);

			// Apply address filter if available.
			AddressList filter = this.allowFilter;
			if (filter != null) {
				if (! filter.isAllowed(asyncChannel)) {
					this.incrementConnectionRejects();
					this.closeChannel(asyncChannel);
					return;
				}
			}
			
			int limit;
			// With a limit of 2 and two open channels, a third client is closed and counted as a
			// reject.
			if ((limit = this.getMaxConnections()) > 0) {
				if (this.getChannelCount() >= limit) {
					this.incrementConnectionRejects();
					this.closeChannel(asyncChannel);
					return;
				}
			}

			if (this.isKeepAlive())
				asyncChannel.setOption(StandardSocketOptions.SO_KEEPALIVE, true);

			if (this.isTcpNoDelay())
				asyncChannel.setOption(StandardSocketOptions.TCP_NODELAY, true);

			C channel = this.createChannel(asyncChannel, uri);
			// The channel is added before onStart and before counting, so the limit check for
			// later clients already includes it.
			this.addChannel(channel);
			channel.onStart();
			
			this.incrementConnectionCount();
			
			String multicast = this.onAccept;
			// The accept multicast is sent for any non-null name, including an empty one.
			if (multicast != null) {
				MivaVelMessage msg = new MivaVelMessage();
				msg.setType(Message.Type.Multicast);
				msg.putLabel(Message.Label.ServiceName, multicast);
				msg.putText("ListenerName", this.getName());
				msg.putText("ListenerType", this.getComponentType());

				try {
					this.getServerApp().submitRequest(msg);
				}
				catch (Throwable ignore) {
					String m = describeThrowable(ignore);
					AppLogger.severe("Error dispatching onAccept multicast: %s", m);
				}
			}
		}
		catch (Throwable t) {
			// Closes the half-set-up client before the shared error path, which then finds accept
			// already pending.
			this.closeChannel(asyncChannel);
			this.handleAcceptError(t, uri);
		}
	}

    @Override
    public void failed(Throwable t, Object attachment) {
		// The attachment is the listen URI set in start or on re-arm.
		handleAcceptError(t, (URI) attachment);
    }
}
