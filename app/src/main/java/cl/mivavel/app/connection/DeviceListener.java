/*
 * Device listener whose accepted sessions share one outbound queue in its ChannelConfig. start
 * reads the options and picks a ConnectionStrategy, which both builds each session through
 * createChannel and chooses which sessions send the queued messages. dispatch enqueues a message
 * and always forces the strategy to try. The strategy must be chosen in start before any channel
 * is created.
 */
package cl.mivavel.app.connection;

import cl.mivavel.app.channel.Channel;
import cl.mivavel.app.channel.Listener;
import cl.mivavel.app.codec2.MivaVelMessage;
import cl.mivavel.app.command.ScriptParser;
import cl.mivavel.app.core.SwitchException;
import cl.mivavel.app.core.SwitchRunner;

import java.net.URI;
import java.nio.channels.AsynchronousSocketChannel;
import java.util.Map;

public final class DeviceListener extends Listener<ListenerSession> {
	private volatile boolean closeAfterRead, closeAfterWrite;
	private volatile ConnectionStrategy<ListenerSession> strategy;
	
	private final ChannelConfig settings;
	
	public DeviceListener(final SwitchRunner switchRunner, final String name, final int startOrder) throws Exception {
		super(switchRunner , name, startOrder, 20103);
		this.settings = new ChannelConfig(switchRunner, this);
		// isCloseAfterRead and isCloseAfterWrite report these flags; start reads them again.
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
		
		// When replies are awaited, the closeAfterRead flag decides between the two broadcast
		// strategies.
		if (settings.isWaitReadReply()) {
			strategy = (closeAfterRead? new BroadcastListenerStrategy(this): new BroadcastReplyListenerStrategy(this));
		} else if (settings.getOutboundSchedulerMode() != 0 && getMaxConnections() > 1) {
			strategy = new RoundRobinListenerStrategy(this);
		} else {
			strategy = new SequentialListenerStrategy(this);
		}
		super.start();
	}
	
	@Override
	protected final void onChannelsChanged() {
		ConnectionStrategy current = strategy;
		if (current != null) current.reset();
	}

	@Override
	public final void dispatch(final MivaVelMessage message) throws Exception {
		// Queue only while a session exists or offline queueing is enabled; otherwise the error is
		// reported without an exception.
		if (settings.isEnqueueWhenOffline() || getChannelCount() != 0) {
			final boolean accepted = settings.enqueue(message);
			
			final ConnectionStrategy current = strategy;
			// Always forced, even if the enqueue was refused, so a sending session can free space
			// before the retry below.
			if (current != null) current.dispatch(true);
			
			// Throws only if the retried enqueue is refused as well.
			if (!accepted && !settings.enqueue(message)) {
				settings.dispatchEnqueueError(message, getName(), "QueueIsFull");
				throw new SwitchException("Queue of device listener " + getName() + " is full");
			}
		} else {
			// Reported but not thrown, so callers carry on when no session is connected.
			settings.dispatchEnqueueError(message, getName(), "EnqueueWhenOffline");
		}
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
	protected final ListenerSession createChannel(final AsynchronousSocketChannel channel, final URI channelUri) throws Exception {
		// The strategy chosen in start decides the session class, so start must run first.
		return strategy.createSession(channel, channelUri);
	}
}
