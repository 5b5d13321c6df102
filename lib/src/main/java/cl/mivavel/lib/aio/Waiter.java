package cl.mivavel.lib.aio;

/**
 * A reusable object that a server waits on for an asynchronous reply; its host pools them.
 */
public class Waiter
{
  public Waiter()
  {
  }
}
