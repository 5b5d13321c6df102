package cl.mivavel.app.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Generates unique microsecond timestamps within the current JVM.
 *
 * <p>If two calls produce the same microsecond value, the value is
 * moved one microsecond past the last one handed out to preserve
 * monotonic uniqueness.</p>
 */
public final class UniqueMicros
{
   /**
    * Last value handed out; it only grows.
    */
   private static final AtomicLong lastMicros = new AtomicLong(0L);


   public static long nextMicros()
   {
      long micros = System.currentTimeMillis() * 1000L;

      for (;;)
      {
         long last = lastMicros.get();

         // A stalled or backward clock still yields increasing values: last 5000 and clock 4000
         // gives 5001.
         if (micros <= last)
         {
            // add a microsecond to guarantee uniqueness
            micros = last + 1L;
         }

         // Retries if another thread moved the value first.
         if (lastMicros.compareAndSet(last, micros))
            return micros;
      }
   }
}
