package cl.mivavel.lib.server;

import cl.mivavel.lib.dto.ExecStats;

/**
 * Execution count and times of one named piece of work.
 */
public interface ExecutionStats
{
  void clear();

  /**
   * Records one execution that started at the given {@link System#nanoTime()}.
   */
  void updateStats(long startNanos);

  ExecStats getExecStats();
}
