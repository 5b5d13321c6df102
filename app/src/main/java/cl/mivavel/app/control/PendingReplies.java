/*
 * Tracks replies the server is still waiting for, keyed by reply key in a concurrent map. Listener
 * threads can add and remove entries while the timer purges those that report themselves stale.
 */
package cl.mivavel.app.control;

import cl.mivavel.lib.server.PendingReply;

import java.util.concurrent.ConcurrentHashMap;

final class PendingReplies {
	
	private final MetaServer server;
	private final ConcurrentHashMap<String, PendingReply> replies;

	PendingReplies(final MetaServer server) {
		this.server = server;
		this.replies = new ConcurrentHashMap<String, PendingReply>();
	}
	
	final void add(final PendingReply reply) {
		
		if (reply == null)
			throw new NullPointerException("pending reply is null");
		
		final String replyKey;
		
		// putIfAbsent makes the duplicate check atomic: the first reply under a key stays
		// registered, and a second one is rejected with IllegalArgumentException.
		if (this.replies.putIfAbsent(replyKey = reply.getReplyKey(), reply) != null) {
			throw new IllegalArgumentException("reply key already defined: " + replyKey);
		}
	}

	final PendingReply remove(final String replyKey) {
		
		if (replyKey == null || replyKey.isEmpty()) {
			throw new NullPointerException("reply key is null or empty");
		}
		
		// Returns null when no reply is waiting under the key, for example after removeStale has
		// purged it.
		return this.replies.remove(replyKey);
	}

	/**
	 * Called from MetaServer.handleTimer with cleanupTimeout, and each reply decides its own
	 * staleness from the current time and the timeout. Removing through the iterator is supported
	 * on ConcurrentHashMap views and does not block concurrent add or remove.
	 */
	final void removeStale(long timeout) {
		
		final long timestamp = System.currentTimeMillis();
		
		for (final var iterator = this.replies.values().iterator(); iterator.hasNext();) {
			final PendingReply reply;
			if ((reply = iterator.next()).isStale(timestamp, timeout)) {
				iterator.remove();
				this.server.info("Removed stale pending reply: " + reply.getReplyKey());
			}
		}
	}
	
	final void clear() {
		this.replies.clear();
	}

}
