/*
 * Reuses Waiter objects: poll hands out a released one when available and otherwise creates a new
 * one, while release puts one back on an unbounded queue.
 */
package cl.mivavel.app.control;

import cl.mivavel.lib.aio.Waiter;

import java.util.concurrent.ConcurrentLinkedQueue;

final class WaiterPool {
    private final ConcurrentLinkedQueue<Waiter> waiters;

    WaiterPool() {
        waiters = new ConcurrentLinkedQueue<>();
    }

    final Waiter poll() {
        Waiter w = waiters.poll();
        if (w != null) {
            return w;
        }
        return new Waiter();
    }

    final void release(Waiter w) {
        if (w == null) {
            throw new NullPointerException("waiter is null");
        }
        waiters.add(w);
    }
}
