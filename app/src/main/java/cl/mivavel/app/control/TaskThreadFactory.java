/*
 * Runs submitted tasks on a ThreadPoolExecutor whose threads it creates itself, as numbered daemon
 * threads in a child group of the constructing thread's group. Core size and keep-alive come from
 * app properties.
 */
package cl.mivavel.app.control;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

final class TaskThreadFactory implements ThreadFactory {
    private final ThreadGroup threadGroup;
    private final AtomicInteger threadCounter = new AtomicInteger(0);
    private final String namePrefix;
    private final ThreadPoolExecutor executor;

    TaskThreadFactory(MetaServer app) {
        final Thread thread = Thread.currentThread();
        this.namePrefix = thread.getName() + " Task";
        final ThreadGroup parent = thread.getThreadGroup();
        threadGroup = new ThreadGroup(parent, "Task Threads");
        // A negative core size, including the default -1, means one core thread per available
        // processor; a non-numeric value throws NumberFormatException.
        int core = Integer.parseInt(app.getProperty("meta.threads.core.size", "-1"));
        if (core < 0) {
            core = Runtime.getRuntime().availableProcessors();
        }
        long keepAlive = Long.parseLong(app.getProperty("meta.threads.keep.alive", "120"));
        if (keepAlive < 0L) {
            keepAlive = 120L;
        }
        // With a SynchronousQueue and no thread limit nothing is queued: each task goes to an idle
        // thread or a new one, so the thread count grows with concurrent tasks, and idle threads
        // beyond core end after keepAlive seconds.
        executor = new ThreadPoolExecutor(core, Integer.MAX_VALUE, keepAlive, TimeUnit.SECONDS, new SynchronousQueue<>(),
                this);
        executor.allowCoreThreadTimeOut(false);
    }

    @Override
    public final Thread newThread(Runnable r) {
        if (r == null) {
            throw new NullPointerException("thread runnable is null");
        }
        final int num = threadCounter.incrementAndGet();
        final String name = namePrefix + ' ' + num;
        final Thread thr = new Thread(threadGroup, r, name);
        // A new thread inherits daemon status and priority from the thread that creates it, so
        // both are set here.
        if (!thr.isDaemon()) {
            thr.setDaemon(true);
        }
        if (thr.getPriority() != Thread.NORM_PRIORITY) {
            thr.setPriority(Thread.NORM_PRIORITY);
        }
        return thr;
    }

    final void submit(Runnable r) {
        if (r == null) {
            throw new NullPointerException("task runnable is null");
        }
        executor.execute(r);
    }

    final void shutdown() {
        executor.shutdownNow();
    }
}
