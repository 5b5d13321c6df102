package cl.mivavel.app.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Final queue of managed elements to configure and start 
 * after initial configuration.
 */
public final class StartLaterQueue {
	
	private final SwitchRunner switchRunner;
	private final ReentrantLock lock;
	/**
	 * Becomes null after startAll, and enqueue then throws IllegalStateException.
	 */
	private List<ManagedRef> pendingEntries;
	/**
	 * Null until the first startAll; after that it is an unmodifiable list sorted by start order,
	 * then name.
	 */
	private List<ManagedRef> sortedEntries;
	
	/**
	 * Creates a new queue
	 * @param switchRunner The switch that starts the elements
	 */
	public StartLaterQueue(SwitchRunner switchRunner) {
		if (switchRunner == null)
			throw new NullPointerException("serverApp is null");
		this.switchRunner = switchRunner;
		this.lock = new ReentrantLock();
		this.pendingEntries = new ArrayList<>(32);
	}
	
	public final List<ManagedRef> getSortedEntries() {
		lock.lock();
		try {
			var result = sortedEntries;
			if (result == null)
				throw new IllegalStateException("Start Later List is null");
			return result;
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Adds the specified element to this queue.
	 * @param managed The element to add
	 * @param delay Starting delay in seconds
	 */
	public final void enqueue(ManagedComponent managed, int delay) {
		if (managed == null)
			throw new NullPointerException("managed is null");
		lock.lock();
		try {
			// VALIDATE
			var listToAdd = pendingEntries;
			if (listToAdd == null)
				throw new IllegalStateException("Start Later List is null");
			// ADD
			listToAdd.add(new ManagedRef(managed, delay));
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Starts all enqueued and later added managed objects
	 */
	public final void startAll() {
		lock.lock();
		try {
			// CREATE SORTED LIST FROM FILE ONLY
			if (sortedEntries == null) {
				// Only the first call freezes the pending list; a later call schedules the same
				// sorted entries again.
				List<ManagedRef> listToAdd;
				// VALIDATE
				if ((listToAdd = pendingEntries) == null)
					throw new IllegalStateException("Start Later List is null");
				// MOVE PENDING TO SORTED
				pendingEntries = null;
				// Orders 2, 0, 2 with names b, a, a sort to (0,a), (2,a), (2,b).
				Collections.sort(listToAdd, StartLaterQueue::compareEntries);
				sortedEntries = Collections.unmodifiableList(listToAdd);
			}
			// START SERVERS
			List<ManagedRef> sortedEntryList;
			if ((sortedEntryList = sortedEntries) != null && !sortedEntryList.isEmpty()) {
				// Elements with a start order of 0 or less are scheduled first, then server copies
				// are adjusted, then elements with a positive order.
				for (var entry : sortedEntryList) {
					var managed = entry.getManaged();
					if (managed.getStartOrder() > 0)
						continue;
					// getIndex is passed on as the start delay in seconds.
					var delay = entry.getIndex();
					switchRunner.scheduleStart(managed, delay);
				}
			}
			// CREATE COPIES AND SEND LATER
			switchRunner.adjustServerCopies();
			// START TASKS
			if (sortedEntryList != null && !sortedEntryList.isEmpty()) {
				for (var entry : sortedEntryList) {
					var managed = entry.getManaged();
					if (managed.getStartOrder() <= 0)
						continue;
					var delay = entry.getIndex();
					switchRunner.scheduleStart(managed, delay);
				}
			}
		} finally {
			lock.unlock();
		}
	}
	
	private static int compareEntries(ManagedRef t0, ManagedRef t1) {
		var c0 = t0.getManaged();
		var c1 = t1.getManaged();
		int compare;
		if ((compare = Integer.compare(c0.getStartOrder(), c1.getStartOrder())) == 0)
			compare = c0.getName().compareTo(c1.getName());
		return compare;
	}
}
