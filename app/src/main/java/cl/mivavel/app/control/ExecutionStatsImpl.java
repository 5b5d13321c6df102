/*
 * Accumulates the count, total, minimum and maximum elapsed nanoseconds for one execution on one
 * server. One ReentrantLock guards all four values, so updates and snapshots never see a
 * half-written set. updateStats measures from a start time the caller supplies, getExecStats turns
 * the figures into an ExecStats DTO in milliseconds, and clear resets them to sentinel values.
 */
package cl.mivavel.app.control;

import cl.mivavel.lib.dto.ExecStats;
import cl.mivavel.lib.server.ExecutionStats;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Execution time statistics of one execution on one server.
 * 
 */
final class ExecutionStatsImpl implements ExecutionStats {
   private final ReentrantLock lock;
   private final String serverName;
   private final String execName;
   private long totalNanos;
   private long minNanos;
   private long maxNanos;
   private int executions;

   ExecutionStatsImpl(final String servName, final String execName) {
      if (servName == null || servName.isBlank())
         throw new NullPointerException("server name is null or blank");
      if (execName == null || execName.isBlank())
         throw new NullPointerException("execution name is null or blank");

      this.serverName = servName;
      this.execName = execName;
      this.lock = new ReentrantLock();
      this.clear();
   }

   @Override
   public final void clear() {
      this.lock.lock();
      try {
         // Sentinels let the first sample replace both extremes; they are reported as zero while
         // executions is zero.
         this.maxNanos = Long.MIN_VALUE;
         this.minNanos = Long.MAX_VALUE;
         this.totalNanos = 0;
         this.executions = 0;
      } finally {
         this.lock.unlock();
      }
   }

   @Override
   public final void updateStats(final long startNanos) {
      this.lock.lock();
      try {
         // Measured after the lock is taken, so any time spent waiting for the lock counts toward
         // the sample.
         final long ns = System.nanoTime() - startNanos;
         if (this.maxNanos < ns)
            this.maxNanos = ns;
         if (this.minNanos > ns)
            this.minNanos = ns;
         this.totalNanos += ns;
         // Restart the statistics on overflow
         if (this.totalNanos < 0 || ++this.executions < 0) {
            // Because of short-circuit evaluation the count is only incremented when the total has
            // not gone negative; either overflow keeps just the current sample as a fresh start.
            this.totalNanos = ns;
            this.maxNanos = ns;
            this.minNanos = ns;
            this.executions = 1;
         }
      } finally {
         this.lock.unlock();
      }
   }

   @Override
   public final ExecStats getExecStats() {
      this.lock.lock();
      try {
         final ExecStats dto = new ExecStats();
         dto.setServerName(this.serverName);
         dto.setExecName(this.execName);
         // For example 2,500,000 total nanoseconds become 2.5 ms.
         dto.setTimeMS(this.totalNanos / 1000000d);
         if (this.executions > 0) {
            dto.setMaxMS(this.maxNanos / 1000000d);
            dto.setMinMS(this.minNanos / 1000000d);
         } else {
            dto.setMaxMS(0d);
            dto.setMinMS(0d);
         }
         dto.setExecutions(this.executions);
         return dto;
      } finally {
         this.lock.unlock();
      }
   }
}
