/*
 * Runs delayed events on one daemon thread: callers schedule or cancel events in a shared
 * DelayQueue, and run takes each event once its delay has expired and dispatches it, logging any
 * failure through the app and carrying on. shutdown empties the queue and interrupts the thread,
 * which ends the loop.
 */
package cl.mivavel.app.control;

import cl.mivavel.lib.server.DeplayedEvent;

import java.util.concurrent.DelayQueue;

final class DelayedEventThread extends Thread {
    private final MetaServer app;
    private final DelayQueue<DeplayedEvent> events;

    DelayedEventThread(MetaServer app) {
        this.app = app;
        setName(app.getName() + " Delayed Events");
        setDaemon(true);
        events = new DelayQueue<>();
    }

    final void schedule(DeplayedEvent evt) {
        if (evt == null) {
            throw new NullPointerException("delay event is null");
        }
        events.offer(evt);
    }

    /**
     * Returns false when the event was never scheduled or has already been taken for dispatch.
     */
    final boolean cancel(DeplayedEvent evt) {
        if (evt == null) {
            throw new NullPointerException("delay event is null");
        }
        return events.remove(evt);
    }

    final void shutdown() {
        events.clear();
        interrupt();
    }

    @Override
    public final void run() {
        for (;;) {
            try {
                if (isInterrupted()) {
                    break;
                }
                // take blocks until the head event's delay has expired; an interrupt during this
                // wait throws and ends the loop.
                final DeplayedEvent evt = events.take();
                try {
                    evt.dispatch();
                } catch (Throwable e) {
                    app.severe(e, "Error dispatching delayed event");
                }
            } catch (InterruptedException e) {
                break;
            }
        }
    }
}
