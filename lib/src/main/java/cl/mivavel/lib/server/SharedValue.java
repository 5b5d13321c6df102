package cl.mivavel.lib.server;

/**
 * A named value that the servers of one host share; its text form is {@link #toString()}.
 */
public abstract class SharedValue
{
  private final String name;

  protected SharedValue(String name)
  {
    this.name = name;
  }

  public String getName()
  {
    return name;
  }

  /**
   * Sets the value from its text.
   *
   * @throws IllegalArgumentException The text is not a value of this type.
   */
  public abstract void parse(String text);
}
