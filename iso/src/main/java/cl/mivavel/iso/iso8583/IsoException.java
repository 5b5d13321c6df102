/*
 * Unchecked exception thrown by the ISO field and codec classes for definition and data errors, so
 * callers need not declare it.
 */
package cl.mivavel.iso.iso8583;

public class IsoException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public IsoException()
    {
        super();
    }

    public IsoException(String message)
    {
        super(message);
    }

    public IsoException(Throwable cause)
    {
        super(cause);
    }

    public IsoException(String message, Throwable cause)
    {
        super(message, cause);
    }

}
