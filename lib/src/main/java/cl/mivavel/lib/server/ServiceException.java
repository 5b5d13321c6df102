package cl.mivavel.lib.server;

import java.io.Serial;

import cl.mivavel.lib.message.Message;

/**
 * An error that a service answers with an error reply.
 */
public class ServiceException extends Exception
{
  @Serial
  private static final long serialVersionUID = 1L;

  private final int errorCode;

  public ServiceException(String message)
  {
    this(0, message);
  }

  /**
   * @param errorCode The error's code, positive (the reply carries it as a negative status).
   */
  public ServiceException(int errorCode, String message)
  {
    super(message);
    this.errorCode = errorCode;
  }

  public int getErrorCode()
  {
    return errorCode;
  }

  /**
   * Throws when the reply has an error status (below 0), with the reply's text and the status
   * as a positive error code.
   */
  public static void throwOnError(Message reply) throws ServiceException
  {
    if(reply.getStatus() < 0)
      throw new ServiceException(-reply.getStatus(), reply.getText());
  }
}
