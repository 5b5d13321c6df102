/*
 * Keeps a named long in an AtomicLong, set from text by parse and read back as decimal text.
 */
package cl.mivavel.lib.server;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A shared long value.
 */
public class SharedLong extends SharedValue
{
  private final AtomicLong value;

  public SharedLong(String name, long value)
  {
    super(name);
    this.value = new AtomicLong(value);
  }

  @Override
  public void parse(String text)
  {
    // Trimming lets "42\n" parse; other bad text throws NumberFormatException.
    value.set(Long.parseLong(text.trim()));
  }

  @Override
  public String toString()
  {
    return String.valueOf(value.get());
  }
}
