/*
 * Holds the channels subscribed to one multicast name in a copy-on-write set, with atomic counters
 * of successful adds, removes and dispatches that MulticastDispatcher updates and prints in its
 * status dump.
 */
package cl.mivavel.app.core;

import cl.mivavel.app.channel.Channel;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Binding group for multicast subscriptions.
 */
final class ChannelGroup {
	
	private final Set<Channel> channels;
	private final AtomicInteger addCount;
	private final AtomicInteger removeCount;
	private final AtomicInteger dispatchCount;

	ChannelGroup(String name) {
		this.channels = new CopyOnWriteArraySet<>();
		this.addCount = new AtomicInteger(0);
		this.removeCount = new AtomicInteger(0);
		this.dispatchCount = new AtomicInteger(0);
	}
	
	final Set<Channel> getChannels() {
		return channels;
	}
	
	/**
	 * Returns false and leaves the add counter alone when the channel is already a member, so a
	 * repeated subscribe counts once.
	 */
	final boolean addChannel(Channel user) {
		if (!channels.add(user))
			return false;
		addCount.incrementAndGet();
		return true;
	}
	
	final boolean removeChannel(Channel user) {
		if (!channels.remove(user))
			return false;
		removeCount.incrementAndGet();
		return true;
	}
	
	final int getAddCount() {
		return addCount.get();
	}
	
	final int getRemoveCount() {
		return removeCount.get();
	}
	
	final int getDispatchCount() {
		return dispatchCount.get();
	}
		
	final int incrementDispatchCount() {
		return dispatchCount.incrementAndGet();
	}
	
}
