package cl.mivavel.iso.amex8583;

import cl.mivavel.lib.util.ByteArray;

/**
 * Encodes AMEX message fields.
 * <p>
 * The AMEX message fields are defined via a {@code AmexFields} instance.
 * The encoder process is achieved as follows:
 * <ol>
 * <li>Creates an instance for the encoder passing the field definitions.
 * <li>Invoking method {@code encode} for each message to be encoded.
 * </ol>
 * The encoder can be re-used for any number of messages created from the
 * field definitions passed to the encoder.
 * 
 *
 * @param <M> the message type
 */
public class AmexEncoder<M extends AmexMessage>
{
    private final AmexField<M,Short> mtiField;
    private final AmexField<M,Long>  bitmapField;
    private final AmexFields<M>      fields;
    
    public AmexEncoder(AmexFields<M> fields)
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
     * Encodes the fields of an AMEX message.
     */
    public final byte[] encode(final M message, final boolean addMac)
    {
        if (message == null) {
            throw new NullPointerException("message is null");
        }

        var barray = new ByteArray(1024);
        
        this.preEncode(message, barray);
        
        // Serialize field MTI and Bitmap
        mtiField.getValueAndEncode(message, barray);
        
		final long bitmap;
		// The bitmap comes only from updateBitmap, which rejects indices below 2, so the top bit
		// stays clear.
		if ((bitmap = message.getBitmap()) < 0L) {
			throw new AmexException("Primary bitmap is negative");
		}
		// addMac sets bit 0, which announces field 64 in the encoded bitmap. The loop below still
		// uses the unmodified bitmap, so it does not write field 64 unless the message itself set
		// it.
		bitmapField.encodeValue((addMac ? bitmap|1L : bitmap), barray);
		
		if (bitmap != 0L) {
			// Same walk as the decoder: field n sits at bit 64 - n, and fields are visited from
			// field 2 upward.
			for (int idx = 1; idx < 64; idx++) {
				if ((idx = Long.numberOfLeadingZeros(bitmap & (-1L >>> idx))) >= 64) {
					break; // Exit loop
				}
				final int fidx = idx + 1; // Field indices are 1-relative
				final AmexField<M,?> field;
				if ((field = fields.get(fidx)) == null) {
					throw new AmexException("Undefined field: " + fidx);
				}
				field.getValueAndEncode(message, barray);
			}

		}
		// postEncode can still append to barray before the bytes are copied out.
		this.postEncode(message, barray);
	
		return barray.toBytes();
    }

    /**
     * Pre-encoding hook.  Called before message encoding.
     * <p>
     * The method implementation does nothing.
     * @param message the message
     * @param barray the target byte-array
     */
    protected void preEncode(final M message, final ByteArray barray)
    {
    }
    
    /**
     * Post-encoding hook.  Called after message encoding.
     * <p>
     * The method implementation does nothing.
     * @param message the message
     * @param barray the target byte-array
     */
    protected void postEncode(final M message, final ByteArray barray)
    {
    }
}
