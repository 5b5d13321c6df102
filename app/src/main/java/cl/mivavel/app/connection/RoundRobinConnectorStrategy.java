/*
 * Connector strategy that spreads queued messages over sessions in turn. It keeps a cached copy of
 * the session list, built on first use and dropped by reset when channels change. A shared index
 * moves one step per attempt, so successive dispatches start at different sessions.
 */
package cl.mivavel.app.connection;

import cl.mivavel.app.channel.Channel;

import java.net.URI;
import java.nio.channels.AsynchronousSocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

final class RoundRobinConnectorStrategy extends ConnectionStrategy<DeviceConnectorSession> {
	private final DeviceConnector connector;
	private final ChannelConfig settings;
	
	private final AtomicInteger roundRobinIndex;
	private final ReentrantLock lock;
	private List<DeviceConnectorSession> sessions;

	RoundRobinConnectorStrategy(final DeviceConnector connector) {
		this.connector = connector;
		this.settings = connector.getSettings();
		// Starting at -1 makes the first selection index 0.
		this.roundRobinIndex = new AtomicInteger(-1);
		this.lock = new ReentrantLock();
	}

	@Override
	public final boolean dispatch(final boolean force) throws Exception {
		// An unforced call with an empty device queue does nothing; a forced call from dispatch
		// always tries.
		if (!force && settings.getDeviceQueueCount() <= 0) return false;
		final List<DeviceConnectorSession> list = snapshotSessions();
		final int size = list.size();
		if (size <= 0) return false;
		
		for (int i = 0; i < size; i++) {
			// Advances and wraps in one atomic step; with 3 sessions the picks run 0, 1, 2, 0. The
			// loop makes at most one try per session, and wrapping by the current size keeps the
			// index in range after the list shrinks.
			final int selected = roundRobinIndex.updateAndGet(v -> (v + 1) % size);
			if (list.get(selected).startDispatch()) return true;
		}
		return false;
	}
	
	private List<DeviceConnectorSession> snapshotSessions() {
		lock.lock();
		try {
			// Rebuilt lazily under the lock after reset, so it picks up channel changes on the
			// next dispatch.
			if (sessions == null) {
				sessions = new ArrayList<>(connector.getChannels());
			}
			return sessions;
		} finally {
			lock.unlock();
		}
	}
	
	@Override
	final void reset() {
		lock.lock();
		try {
			sessions = null;
		} finally {
			lock.unlock();
		}
	}

	@Override
	public final DeviceConnectorSession createSession(final AsynchronousSocketChannel channel, final URI channelUri) throws Exception {
		return new DeviceConnectorSession(connector, channel, channelUri);
	}
}
