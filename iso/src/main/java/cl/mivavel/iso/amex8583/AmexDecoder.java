package cl.mivavel.iso.amex8583;

import java.nio.ByteBuffer;

/**
 * Decodes AMEX message fields.
 * <p>
 * The AMEX message fields are defined via a {@code AmexFields} instance.
 * The decoder process is achieved as follows:
 * <ol>
 * <li>Creates an instance for the decoder passing the field definitions.
 * <li>Invoking method {@code decode} for each message to be decoded.
 * </ol>
 * The decoder can be re-used for any number of messages created from the
 * field definitions passed to the decoder.
 * 
 *
 * @param <M> the message type
 */
public class AmexDecoder<M extends AmexMessage>
{
    private final AmexField<M,Short> mtiField;
    private final AmexField<M,Long>  bitmapField;
    private final AmexFields<M> fields;
    
    public AmexDecoder(AmexFields<M> fields)
    {
        if (fields == null) {
            throw new NullPointerException("fields is null");
        }
        this.fields = fields;
        
        this.mtiField = (AmexField<M,Short>) fields.get(0);
        if (this.mtiField == null) {
            throw new AmexException("Undefined field MTI");
        }
        
        this.bitmapField = (AmexField<M,Long>) fields.get(1);
        if (this.bitmapField == null) {
            throw new AmexException("Undefined field Bitmap");
        }
    }
    
    /*
     * Decodes the fields of an AMEX message.
     */
    public final void decode(byte[] bytes, M message)
    {
        if (bytes == null) {
            throw new NullPointerException("bytes is null");
        }
        if (message == null) {
            throw new NullPointerException("message is null");
        }
        
        // Buffers made by ByteBuffer.wrap start at position 0 and are big-endian. Each field read
        // advances the position.
        final ByteBuffer buffer = ByteBuffer.wrap(bytes);
        
        this.preDecode(buffer, message);
        
        this.mtiField.decodeAndSetValue(buffer, message);
        
		final long bitmap;
		// The bitmap only drives the loop below and is not stored in the message here. A set top
		// bit is rejected.
		if ((bitmap = bitmapField.decodeValue(buffer).longValue()) < 0L) {
			throw new AmexException("Primary bitmap is negative");
		}
		if (bitmap != 0L) {
			for (int idx = 1; idx < 64; idx++) {
				// Example: fields 2 and 4 give 0x5000000000000000. With idx 1 the count is 1,
				// which selects field 2. With idx 2 it is 3, which selects field 4. With idx 4 the
				// masked value is 0, the count is 64, and the loop exits.
				if ((idx = Long.numberOfLeadingZeros(bitmap & (-1L >>> idx))) >= 64) {
					break; // Exit loop
				}
				final int fidx = idx + 1; // Field indices are 1-relative
				final AmexField<M,?> field;
				if ((field = fields.get(fidx)) == null) {
					throw new AmexException("Undefined field: " + fidx);
				}
				field.decodeAndSetValue(buffer, message);
			}

		}
		// Bytes left after the last field are not checked. postDecode gets the buffer at that
		// position.
		this.postDecode(buffer, message);
    }

    /**
     * Pre-decoding hook.  Called before message decoding.
     * <p>
     * The method implementation does nothing.
     * @param buffer the source byte-buffer
     * @param message the message
     */
    protected void preDecode(final ByteBuffer buffer, final M message)
    {
    }
    
    /**
     * Post-deconding hook.  Called after message decoding.
     * <p>
     * The method implementation does nothing.
     * @param buffer the source byte-buffer
     * @param message the message
     */
    protected void postDecode(final ByteBuffer buffer, final M message)
    {
    }
}
