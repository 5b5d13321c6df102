/*
 * Listener strategy that offers queued messages to its sessions in turn, using a shared atomic
 * index over a cached session list. The list is built on first use and cleared by reset when the
 * listener's channels change.
 */
package cl.mivavel.app.connection;

import cl.mivavel.app.channel.Channel;

import java.net.URI;
import java.nio.channels.AsynchronousSocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

final class RoundRobinListenerStrategy extends ConnectionStrategy<ListenerSession> {
	private final DeviceListener listener;
	
	private final AtomicInteger roundRobinIndex;
	private final ReentrantLock lock;
	private List<ListenerSession> sessions;

	RoundRobinListenerStrategy(final DeviceListener listener) {
		this.listener = listener;
		this.roundRobinIndex = new AtomicInteger(-1);
		this.lock = new ReentrantLock();
	}
	
	@Override
	public final boolean dispatch(final boolean force) throws Exception {
		// force is ignored here; every call tries, even when the queue is empty.
		final List<ListenerSession> list = snapshotSessions();
		final int size = list.size();
		if (size <= 0) return false;
		
		for (int i = 0; i < size; i++) {
			// The index wraps by the current size, so with 2 sessions the picks alternate 0, 1, 0,
			// and each call makes at most size attempts.
			final int selected = roundRobinIndex.updateAndGet(v -> (v + 1) % size);
			if (list.get(selected).startDispatch()) return true;
		}
		return false;
	}
	
	private List<ListenerSession> snapshotSessions() {
		lock.lock();
		try {
			// Built lazily after reset so the next dispatch sees the current channels.
			if (sessions == null) {
				sessions = new ArrayList<>(listener.getChannels());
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
	public final ListenerSession createSession(final AsynchronousSocketChannel channel, final URI channelUri) throws Exception {
		return new ListenerSession(listener, channel, channelUri);
	}
}
