/*
 * A named boolean kept in an AtomicBoolean; parse sets it from text.
 */
package cl.mivavel.lib.server;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A shared boolean value.
 */
public class SharedBoolean extends SharedValue
{
  private final AtomicBoolean value;

  public SharedBoolean(String name, boolean value)
  {
    super(name);
    this.value = new AtomicBoolean(value);
  }

  @Override
  public void parse(String text)
  {
    // Text other than "true" in any case sets false; trim lets " TRUE " count.
    value.set(Boolean.parseBoolean(text.trim()));
  }

  @Override
  public String toString()
  {
    return String.valueOf(value.get());
  }
}
