/*
 * Groups timing records into one ExecutionStatsImpl per server and execution name pair, creating
 * each entry on first use in a concurrent map. Callers pass a start time from System.nanoTime to
 * recordExecution. getExecStatsList later copies every entry, stamps the collector's meta name,
 * type and name on each copy, and sorts the result by server and then execution name. clearStats
 * drops all entries, so counting starts afresh.
 */
package cl.mivavel.app.control;

import cl.mivavel.lib.dto.ExecStats;
import cl.mivavel.lib.dto.ExecStatsList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Collects execution statistics per server and execution name.
 * 
 */
final class ExecStatsCollector {
   /**
    * Keyed by server name, a slash, then execution name; each value updates under its own lock, so
    * the map only guards creating and finding entries.
    */
   private final ConcurrentHashMap<String, ExecutionStatsImpl> statsByKey;
   private final String metaName;
   private final String statsType;
   private final String statsName;

   ExecStatsCollector(final String metaName, final String statsType, final String statsName) {
      super();
      if (metaName == null || metaName.isEmpty())
         throw new NullPointerException("metaName is null or empty");
      if (statsType.isEmpty())
         throw new NullPointerException("statsType is null or empty");

      this.metaName = metaName;
      this.statsType = statsType;
      this.statsName = statsName;
      this.statsByKey = new ConcurrentHashMap<>(64);
   }

   final void clearStats() {
      this.statsByKey.clear();
   }

   final void recordExecution(final String servName, final String execName, final long startNanos) {
      if (execName == null || execName.isEmpty())
         return;
      // For example server web1 and execution login give key web1/login. A null server becomes the
      // text null here, and the entry constructor then throws on the null name, so no entry is
      // stored.
      final String key = servName + '/' + execName;
      final ExecutionStatsImpl est = this.statsByKey.computeIfAbsent(key,
            k -> new ExecutionStatsImpl(servName, execName));
      est.updateStats(startNanos);
   }

   public final ExecStatsList getExecStatsList() {
      final int capacity = this.statsByKey.size() + 2;
      final ArrayList<ExecStats> list = new ArrayList<ExecStats>(capacity);
      // Each entry is copied under its own lock, one after another, so the list is not one atomic
      // view of all entries.
      for (final ExecutionStatsImpl est : this.statsByKey.values()) {
         final ExecStats ese = est.getExecStats();
         ese.setMetaName(this.metaName);
         ese.setStatsType(this.statsType);
         ese.setStatsName(this.statsName);
         list.add(ese);
      }
      Collections.sort(list, ExecStatsCollector::compareStats);
      return new ExecStatsList(list);
   }

   private static int compareStats(final ExecStats s1, final ExecStats s2) {
      int diff = s1.getServerName().compareTo(s2.getServerName());
      if (diff != 0)
         return diff;
      return s1.getExecName().compareTo(s2.getExecName());
   }
}
