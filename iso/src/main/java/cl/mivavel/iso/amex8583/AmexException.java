/*
 * Unchecked exception thrown by the AMEX encoder, decoder, converter and field classes for
 * negative bitmaps, undefined fields and out-of-range values; the constructors mirror
 * RuntimeException's.
 */
package cl.mivavel.iso.amex8583;

//------------------------------------------------------- 
/**
 * Error processing AMEX ISO-8583 messages.
 * 
 */
public class AmexException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public AmexException()
    {
        super();
    }
    
    public AmexException(String message)
    {
        super(message);
    }
    
    public AmexException(Throwable cause)
    {
        super(cause);
    }

    public AmexException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
