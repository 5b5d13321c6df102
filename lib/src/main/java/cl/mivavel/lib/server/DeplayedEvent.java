package cl.mivavel.lib.server;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

/**
 * An event that a server's host dispatches once its delay has passed.
 */
public abstract class DeplayedEvent implements Delayed
{
  /**
   * Epoch in milliseconds at which this event is due.
   */
  private final long dueAt;

  protected DeplayedEvent(long delayMillis)
  {
    this.dueAt = System.currentTimeMillis() + delayMillis;
  }

  /**
   * Runs the event when it is due.
   */
  public abstract void dispatch() throws Exception;

  @Override
  public long getDelay(TimeUnit unit)
  {
    return unit.convert(dueAt - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
  }

  @Override
  public int compareTo(Delayed other)
  {
    return Long.compare(getDelay(TimeUnit.MILLISECONDS), other.getDelay(TimeUnit.MILLISECONDS));
  }
}
