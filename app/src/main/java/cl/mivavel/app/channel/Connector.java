/*
 * Keeps outbound TCP connections open from a channel set to one or more configured addresses, up
 * to a per-address connection limit. start requires at least one address and enters CONNECTING,
 * and connect then calls startConnect for each address below its limit. startConnect opens an
 * asynchronous socket and registers this object as the completion handler, with a ConnectAttempt
 * as the attachment. completed turns the connected socket into a channel, sends the optional
 * onConnect multicast and calls connect again to fill the remaining slots. failed and any error in
 * completed go through handleConnectError. applyOption writes the volatile configuration fields,
 * and completion handler threads read them.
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
import java.net.StandardSocketOptions;
import java.net.URI;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;
import java.nio.channels.UnresolvedAddressException;
import java.nio.channels.UnsupportedAddressTypeException;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;

public abstract class Connector<C extends ConnectorChannel> extends ChannelSet<C>
	implements CompletionHandler {
	
	/**
	 * Connect targets in the order they were configured. Duplicates are skipped on insert, and the
	 * list is never emptied here. Its first entry is getUri.
	 */
	private final CopyOnWriteArrayList<URI> addresses = new CopyOnWriteArrayList<>();

	/**
	 * Each nullable override falls back to a default in its getter: the configured logging
	 * default, or 1 connection.
	 */
	private volatile Boolean logConnectErrors;
	private volatile Integer maxConnections;
	private volatile String onConnect;
	private volatile String onConnectError;
	private volatile InetSocketAddress localAddress;

	protected Connector(SwitchRunner app, String componentType, String name, int startOrder)
		throws Exception {
		super(app, componentType, name, startOrder);
	}

	/**
	 * Get description (connect addresses).
	 */
	@Override
	public final String getDescription() {
		StringBuilder s = new StringBuilder(100);
		for (URI uri : addresses) {
			if (s.length() > 0)
				s.append(' ');
			s.append(uriToString(uri));
		}
		if (s.isEmpty())
			return "tcp://?:?";
		return s.toString();
	}

	/**
	 * Get the first connect address.
	 */
	@Override
	protected final URI getUri() {
		// Throws if no address is configured, which start prevents for a started connector.
		return addresses.get(0);
	}

	private boolean isLogConnectErrors() {
		Boolean y;
		if ((y = logConnectErrors) != null)
			return y;
		return getConfig().isLogConnectErrors();
	}

	/** {@inheritDoc} */
	@Override
	public final int getMaxConnections() {
		Integer y;
		if ((y = maxConnections) != null)
			return y;
		// Without an override the limit is 1 connection per address.
		return 1;
	}

	/** {@inheritDoc} */
	@Override
	public final void setMaxConnections(Integer maxConnections) {
		// A value of 1 or less is stored as null, so the getter reports the default 1. For
		// example, 0 becomes 1 and 3 stays 3.
		this.maxConnections = (maxConnections == null || maxConnections > 1) ? maxConnections : null;
	}

	/**
	 * Create the client SSL engine for the given address.
	 */
	@Override
	final SSLEngine createSslEngine(URI uri) throws Exception {
		return this.tlsStores.createClientEngine(uri);
	}

	/**
	 * With several addresses it counts only the channels whose getUri returns this same URI
	 * instance, because == compares references. With one address every channel belongs to it, so
	 * the total channel count is used.
	 */
	private int countConnections(URI uri) {
		if (addresses.size() > 1) {
			int n = 0;
			for (ConnectorChannel ch : getChannels()) {
				if (ch.getUri() == uri)
					n++;
			}
			return n;
		}
		return getChannelCount();
	}

	/**
	 * Connect channels to every address that is below its connection limit.
	 */
	public void connect() throws Exception {
		// Does nothing outside CONNECTING, so no new attempts start once the connector is stopped.
		// With a limit of 2 and one open channel, one more startConnect is issued for that
		// address. An attempt still pending is not counted, so repeated calls can start extra
		// attempts, which completed then rejects.
		if (getState() == ManagedState.CONNECTING)
			for (URI uri : this.addresses) {
				// Get the count of open connections for this address.
				if (countConnections(uri) < getMaxConnections())
					startConnect(uri);
			}
	}

	private void handleConnectError(Throwable t, ConnectAttempt connectAttempt) {
		// Errors after stop are dropped without logging, counting or multicast.
		if (getState() == ManagedState.STOPPED)
			return;
		
		if (isLogConnectErrors()) {
			AppLogger.severe(t, "Connection error in %s %s", getComponentType(), getName());
		}
		else {
			// Without full logging, plain IOExceptions are silent, while SSLException (an
			// IOException subclass) and any non-I/O throwable get a one-line message.
			if (t instanceof SSLException || ! (t instanceof IOException)) {
				String msg = describeThrowable(t);
				AppLogger.severe("Connection error in %s %s: %s", getComponentType(), getName(), msg);
			}
		}

		// Closes the socket of the failed attempt so it does not leak, then counts the error.
		closeChannel(connectAttempt.getChannel());
		incrementConnectionErrors();

		String multicast = onConnectError;
		// The error multicast is sent whenever the service name is non-null, even if it is empty.
		// A failure to submit it is logged, not thrown.
		if (multicast != null) {
			MivaVelMessage msg = new MivaVelMessage();
			msg.setType(Message.Type.Multicast);
			msg.putLabel(Message.Label.ServiceName, multicast);
			msg.putText("ConnectorName", this.getName());
			msg.putText("ConnectorType", this.getComponentType());
			msg.putText("ErrorMessages", describeThrowable(t));
			
			try {
				this.getServerApp().submitRequest(msg);
			}
			catch (Throwable ignore) {
				String msg2 = describeThrowable(ignore);
				AppLogger.severe("Error dispatching onConnectError multicast: %s", msg2);
			}
		}
	}
	
	private void closeChannel(AsynchronousSocketChannel channel) {
		try {
			channel.close();
		}
		catch (Throwable ex) {
			String msg = describeThrowable(ex);
			AppLogger.severe("Close error in %s %s: %s", getComponentType(), getName(), msg);
		}
	}

	// Requires at least one connect address; enters the connecting state.
	@Override
	public void start() throws Exception {
		// Rejects a start with no addresses before the parent starts.
		if (this.addresses.size() == 0)
			throw new IllegalStateException(getName() + " has no connect address");

		super.start();
		this.setState(ManagedState.CONNECTING);
	}

	@Override
	public final void stop(String reason) throws Exception {
		// A repeated stop returns early after the parent call, so stopChannels runs only once.
		super.stop(reason);

		if (this.getState() == ManagedState.STOPPED)
			return;

		this.setState(ManagedState.STOPPED);
		stopChannels(reason);
	}

	@Override
	protected void describe(Map<String, Object> map) {
		super.describe(map);
		// Shows effective values, so logging falls back to its default. describeFields shows the
		// raw nullable fields.
		map.put("Address", this.addresses);
		map.put("Local Address", this.localAddress);
		map.put("Log Connect Errors", isLogConnectErrors());
		map.put("On Connect", this.onConnect);
		map.put("On Connect Error", this.onConnectError);
	}

	@Override
	protected void describeFields(Map<String, Object> map) {
		super.describeFields(map);
		map.put("address", this.addresses);
		map.put("localAddress", this.localAddress);
		map.put("logConnectErrors", this.logConnectErrors);
		map.put("maxConnections", this.maxConnections);
		map.put("onConnect", this.onConnect);
		map.put("onConnectError", this.onConnectError);
	}

	@Override
	public final void fillInfo(ObjectInfo info) {
		super.fillInfo(info);
		info.put("address", this.addresses);
		info.put("localAddress", this.localAddress);
	}

	@Override
	public boolean applyOption(ScriptParser p) throws Exception {
		switch (p.getUpperText()) {
			case "ADDRESS": {
				String text = p.expectString("Address");
				// Takes one or more URIs separated by spaces. Repeating the option adds to the
				// list rather than replacing it, and blank tokens from doubled spaces are skipped.
				for (String t : text.split(" ")) {
					if (t == null || t.isEmpty())
						continue;

					URI uri = new URI(t);
					String host = uri.getHost();
					if (host == null || host.isEmpty())
						throw new ScriptException("Connector address host is empty: " + t);
					int port = uri.getPort();
					if (port < 0 || port > 65535)
						throw new ScriptException("Connector address port is out-of-range: " + t);
					this.addresses.addIfAbsent(uri);
				}
				return true;
			}

			case "LOCALADDRESS": {
				String text = p.expectString("LocalAddress");
				URI uri = new URI("tcp://" + text);
				String host = uri.getHost();
				if (host == null || host.isEmpty())
					throw new ScriptException("Local address host is empty: " + text);
				int port = uri.getPort();
				if (port < 0 || port > 65535)
					throw new ScriptException("Local address port is out-of-range: " + text);
				this.localAddress = new InetSocketAddress(host, port);
				return true;
			}

			case "LOGCONNECTERRORS":
				this.logConnectErrors = p.expectBoolean("LogConnectErrors");
				return true;

			case "ONCONNECT":
				this.onConnect = p.expectString("OnConnect");
				return true;

			case "ONCONNECTERROR":
				this.onConnectError = p.expectString("OnConnectError");
				return true;
		}

		return super.applyOption(p);
	}

	// Open a socket channel and start an asynchronous connect to the address.
	void startConnect(URI uri) throws Exception {
		// Each attempt opens its own socket, so one call per free slot gives one socket per slot.
		InetSocketAddress socketAddress = toSocketAddress(uri);

		AsynchronousSocketChannel channel = AsynchronousSocketChannel.open();

		if (this.isReuseAddress())
			channel.setOption(StandardSocketOptions.SO_REUSEADDR, true);

		InetSocketAddress local;
		// The optional local bind happens before connect. A failing bind closes the socket and
		// rethrows.
		try {
			if ((local = this.localAddress) != null)
				channel.bind(local);
		}
		catch(IOException ex) {
			// The socket of a failed attempt is closed, as below.
			channel.close();
			throw ex;
		}

		try {
			// The ConnectAttempt carries the socket and its address into completed or failed,
			// which both receive it as the attachment.
			channel.connect(socketAddress, new ConnectAttempt(channel, uri), this);
		}
		catch(UnresolvedAddressException ex) {
			// These exceptions are thrown synchronously, before any handler runs, so the socket is
			// closed here and the error is rethrown with the address.
			channel.close();
			throw new IllegalArgumentException(getName() + " can't connect to unresolved address " + socketAddress);
		}
		catch(UnsupportedAddressTypeException ex) {
			channel.close();
			throw new IllegalArgumentException(getName() + " can't connect to unsupported address " + socketAddress);
		}
	}

	// Invoked when a connect-to-address operation completes.
	@Override
	public void completed(Object result, Object attachment) {
		ConnectAttempt connectAttempt = (ConnectAttempt) attachment;
		AsynchronousSocketChannel asyncChannel = connectAttempt.getChannel();

		try {
			URI uri = connectAttempt.getUri();

			// Get the count of open connections for this address.
			if (this.countConnections(uri) >= this.getMaxConnections()) {
				this.closeChannel(asyncChannel);
				this.incrementConnectionRejects();
				return;
			}

			if (this.isKeepAlive()) {
				asyncChannel.setOption(StandardSocketOptions.SO_KEEPALIVE, true);
			}

			if (this.isTcpNoDelay()) {
				asyncChannel.setOption(StandardSocketOptions.TCP_NODELAY, true);
			}

			// Registers the channel before onStart and counting, so countConnections already sees
			// it during the connect call below.
			C channel = this.createChannel(asyncChannel, uri);
			this.addChannel(channel);
			channel.onStart();

			this.incrementConnectionCount();

			String multicast = this.onConnect;
			// Unlike the error multicast, an empty onConnect name sends nothing.
			if (multicast != null && !multicast.isEmpty()) {
				MivaVelMessage msg = new MivaVelMessage();
				msg.setType(Message.Type.Multicast);
				msg.putLabel(Message.Label.ServiceName, multicast);
				msg.putText("ConnectorName", this.getName());
				msg.putText("ConnectorType", this.getComponentType());

				try {
					this.getServerApp().submitRequest(msg);
				}
				catch (Throwable ignore) {
					String m = describeThrowable(ignore);
					AppLogger.severe("Error dispatching onConnect multicast: %s", m);
				}
			}

			// Connect again.
			this.connect();
		}
		catch (Throwable t) {
			// Any failure here, including one from connect, is handled as a connect error, which
			// closes this attempt's socket.
			this.handleConnectError(t, connectAttempt);
		}
	}

	// Invoked when a connect-to-address fails to complete.
	@Override
	public void failed(Throwable t, Object attachment) {
		handleConnectError(t, (ConnectAttempt) attachment);
	}

	/**
	 * Pairs a pending socket with the address it is connecting to, so the shared handler knows
	 * which address and socket a completion belongs to.
	 */
	static final class ConnectAttempt {
		private final AsynchronousSocketChannel channel;
		private final URI uri;

		private ConnectAttempt(AsynchronousSocketChannel channel, URI uri) {
			this.channel = channel;
			this.uri = uri;
		}

		private AsynchronousSocketChannel getChannel() {
			return channel;
		}

		private URI getUri() {
			return uri;
		}
	}
}
