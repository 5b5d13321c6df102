/*
 * Keeps a named String in an AtomicReference, set verbatim by parse and read back by toString.
 */
package cl.mivavel.lib.server;

import java.util.concurrent.atomic.AtomicReference;

/**
 * A shared String value.
 */
public class SharedString extends SharedValue
{
  private final AtomicReference<String> value;

  public SharedString(String name, String value)
  {
    super(name);
    this.value = new AtomicReference<String>(value);
  }

  @Override
  public void parse(String text)
  {
    value.set(text);
  }

  @Override
  public String toString()
  {
    // A null value reads back as the text "null".
    return String.valueOf(value.get());
  }
}
