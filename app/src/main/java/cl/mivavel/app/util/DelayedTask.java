/*
 * A timed action that implements Delayed, so delay-based queues can order it and release it when
 * due. Its expiry is the current time plus a fixed delay, and restart recomputes it. restart also
 * reports whether the task repeats, which lets the caller decide whether to schedule it again
 * after run.
 */
package cl.mivavel.app.util;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

final public class DelayedTask implements Delayed
{
  private final Runnable action;

  private final boolean repeating;

  private final long delayMillis;

  private final String name;

  /**
   * Epoch in milliseconds at which this task expires.
   */
  private volatile long expireAt;

  public DelayedTask(String name)
  {
    // Zero delay and a no-op action, so this task never repeats even though repeating is
    // requested.
    this(name, 0, () -> {}, true);
  }

  public DelayedTask(String name, long delayMillis, Runnable action)
  {
    this(name, delayMillis, action, true);
  }

  public DelayedTask(String name, long delayMillis, Runnable action, boolean repeating)
  {
    if(name == null || name.isEmpty())
      throw new NullPointerException("delay name is null or empty");
    if(delayMillis < 0)
      throw new IllegalArgumentException("delay is negative: " + delayMillis);
    if(action == null)
      throw new NullPointerException("delay runnable is null");
    this.name = name;
    this.delayMillis = (delayMillis); 
    // A task repeats only when its delay is positive; a zero delay forces repeating to false.
    this.repeating = (delayMillis > 0 && repeating);
    this.action = action;

    this.restart( );
  }

  final public String getName( )
  {
    return name;
  }

  /**
   * @return <code>true</code> if this task repeats. 
   */
  public final boolean restart( )
  {
    expireAt = System.currentTimeMillis( ) + delayMillis;
    return repeating;
  }

  @Override
  public final long getDelay(TimeUnit unit)
  {
    // The result turns negative once expireAt has passed, which is how a queue sees the task as
    // due.
    return unit.convert(expireAt - System.currentTimeMillis( ), TimeUnit.MILLISECONDS);
  }

  @Override
  public final int hashCode( )
  {
    return Long.hashCode(expireAt);
  }

  @Override
  public final boolean equals(Object obj)
  {
    if(this == obj)
      return true;
    if(! (obj instanceof DelayedTask))
      return false;
    DelayedTask other = (DelayedTask)obj;
    return (expireAt == other.expireAt);
  }

  public final void run( )
  {
    action.run( );
  }

	@Override
  public final int compareTo(Delayed other)
  {
	  if (this == other)
	    return 0;
	  // Tasks of this class are ordered by expiry time, earliest first. Other Delayed values are
	  // compared by their remaining delay.
	  if (other instanceof DelayedTask) {
	    DelayedTask x = (DelayedTask)other;
	    return  Long.compare(expireAt, x.expireAt);
	  }
	  return  Long.compare(getDelay(TimeUnit.MILLISECONDS),
				other.getDelay(TimeUnit.MILLISECONDS));
  }
}
