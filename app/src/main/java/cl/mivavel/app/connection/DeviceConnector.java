/*
 * Outbound device connector that queues messages in its ChannelConfig and lets a
 * ConnectionStrategy pick which session sends them. start reads the options and chooses the
 * strategy, and that strategy then builds every session through createChannel. dispatch enqueues a
 * message and asks the strategy to push it out. connect and channel changes feed back into the
 * same strategy, so start must run before channels are created or messages are dispatched.
 */
package cl.mivavel.app.connection;

import cl.mivavel.app.channel.Channel;
import cl.mivavel.app.channel.Connector;
import cl.mivavel.app.codec2.MivaVelMessage;
import cl.mivavel.app.command.ScriptParser;
import cl.mivavel.app.core.ManagedState;
import cl.mivavel.app.core.SwitchException;
import cl.mivavel.app.core.SwitchRunner;

import java.net.URI;
import java.nio.channels.AsynchronousSocketChannel;
import java.util.Map;

public final class DeviceConnector extends Connector<DeviceConnectorSession> {
	private volatile boolean closeAfterRead, closeAfterWrite;

	/**
	 * Volatile because start replaces it while other threads dispatch, and readers copy it to a
	 * local so the null check and the call use the same instance.
	 */
	private volatile ConnectionStrategy<DeviceConnectorSession> strategy;

	private final ChannelConfig settings;

	public DeviceConnector(final SwitchRunner switchRunner, final String name, final int startOrder) throws Exception {
		super(switchRunner, "DEVICE", name, startOrder);
		this.settings = new ChannelConfig(switchRunner, this);
		// isCloseAfterRead and isCloseAfterWrite report these two flags. They are set here so they
		// hold values before start, and start reads them again so later option changes apply.
		this.closeAfterRead = settings.isCloseAfterRead();
		this.closeAfterWrite = settings.isCloseAfterWrite();
	}

	final ChannelConfig getSettings() {
		return settings;
	}
	
	@Override
	protected final boolean isCloseAfterRead() {
		return closeAfterRead;
	}
	
	@Override
	protected final boolean isCloseAfterWrite() {
		return closeAfterWrite;
	}

	@Override
	public final void start() throws Exception {
		this.closeAfterRead = settings.isCloseAfterRead();
		this.closeAfterWrite = settings.isCloseAfterWrite();
		if (settings.isWaitReadReply()) {
			// Waiting for replies picks a reply-based strategy: fallback, which reconnects when no
			// session can send, if the connection closes after each read, otherwise broadcast.
			strategy = (closeAfterRead? new FallbackConnectorStrategy(this): new BroadcastConnectorStrategy(this));
		} else if (settings.getOutboundSchedulerMode() != 0 && getMaxConnections() > 1) {
			strategy = new RoundRobinConnectorStrategy(this);
		} else {
			strategy = new SequentialConnectorStrategy(this);
		}
		super.start();
	}

	@Override
	public final void connect() throws Exception {
		super.connect();
		// Unforced, so sequential and round-robin strategies skip the attempt when the device
		// queue is empty, and the fallback strategy cannot call connect again from here.
		if (getState() == ManagedState.CONNECTING) dispatchPending(false);
	}
	
	@Override
	protected final void onChannelsChanged() {
		// Lets the strategy drop any cached session list; only the round-robin strategies hold
		// one.
		ConnectionStrategy current = strategy;
		if (current != null) current.reset();
	}

	@Override
	public final void dispatch(final MivaVelMessage message) throws Exception {
		// Messages are queued only while a channel exists or offline queueing is enabled;
		// otherwise the enqueue error is reported and nothing is thrown.
		if (settings.isEnqueueWhenOffline() || getChannelCount() != 0) {
			final boolean accepted = settings.enqueue(message);
			// Forced dispatch runs even if the enqueue failed, so a session that takes a message
			// can free queue space before the second enqueue attempt below.
			dispatchPending(true);
			
			// Only when both the first and the retried enqueue fail is the message reported as
			// QueueIsFull and the caller gets an exception.
			if (!accepted && !settings.enqueue(message)) {
				settings.dispatchEnqueueError(message, getName(), "QueueIsFull");
				throw new SwitchException("Queue of device connector " + getName() + " is full");
			}
		} else {
			settings.dispatchEnqueueError(message, getName(), "EnqueueWhenOffline");
		}
	}

	private boolean dispatchPending(final boolean force) throws Exception {
		// Returns false when start has not yet chosen a strategy.
		final ConnectionStrategy current = strategy;
		return current != null? current.dispatch(force): false;
	}
	
	@Override
	protected final void describe(final Map map) {
		super.describe(map);
		settings.toDisplayMap(map);
	}

	@Override
	protected final void describeFields(final Map map) {
		super.describeFields(map);
		settings.toConfigMap(map);
	}

	@Override
	public final boolean applyOption(final ScriptParser script) throws Exception {
		return settings.applyCommand(script) || super.applyOption(script);  
	}

	@Override
	protected final DeviceConnectorSession createChannel(final AsynchronousSocketChannel channel, final URI channelUri) throws Exception {
		// Session type depends on the strategy chosen in start, so a connector with closeAfterRead
		// and waitReadReply gets connect sessions, for instance.
		return strategy.createSession(channel, channelUri);
	}
}
