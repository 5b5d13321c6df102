package cl.mivavel.lib.channel;

import java.io.Serial;

/**
 * A framing or codec error.
 */
public class CodecException extends RuntimeException
{
  @Serial
  private static final long serialVersionUID = 1L;

  public CodecException(String message)
  {
    super(message);
  }

  /**
   * @param code The position or kind of the error; the message tells it.
   */
  public CodecException(String message, int code)
  {
    super(message);
  }
}
