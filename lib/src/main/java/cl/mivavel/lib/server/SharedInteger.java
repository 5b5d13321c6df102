/*
 * A named int kept in an AtomicInteger; parse sets it from text.
 */
package cl.mivavel.lib.server;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A shared int value.
 */
public class SharedInteger extends SharedValue
{
  private final AtomicInteger value;

  public SharedInteger(String name, int value)
  {
    super(name);
    this.value = new AtomicInteger(value);
  }

  @Override
  public void parse(String text)
  {
    // Text that is not an int throws NumberFormatException and leaves the value unchanged.
    value.set(Integer.parseInt(text.trim()));
  }

  @Override
  public String toString()
  {
    return String.valueOf(value.get());
  }
}
