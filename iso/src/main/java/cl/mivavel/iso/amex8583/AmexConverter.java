package cl.mivavel.iso.amex8583;

/**
 * Converts AMEX message fields.
 * <p>
 * The AMEX message fields are defined via a {@code AmexFields} instance.
 * The converter process is achieved as follows:
 * <ol>
 * <li>Creates an instance for the converter passing the field definitions.
 * <li>Invoking method {@code convert} for each message to be converted.
 * </ol>
 * The converter can be re-used for any number of messages created from the
 * field definitions passed to the converter.
 * 
 *
 * @param <M> the message type
 */
public class AmexConverter<M extends AmexMessage>
{
    private final AmexField<M,?> mtiField;
    private final AmexFields<M> fields;
    
    public AmexConverter(AmexFields<M> fields)
    {
    	if (fields == null) {
            throw new NullPointerException("AMEX fields is null");
        }
    	this.fields = fields;
    	
    	this.mtiField = fields.get(0);
    	if (this.mtiField == null) {
            throw new AmexException("Undefined field MTI");
        }
    }
    
    public final void convert(M message, AmexWriter<M> writer)
    {
        if (message == null) {
            throw new NullPointerException("message is null");
        }
        if (writer == null) {
            throw new NullPointerException("writer is null");
        }
        // Clears output left by an earlier message so one writer can be reused. preConvert runs
        // after this, so its output is kept.
        writer.reset();
        this.preConvert(message, writer);
        // The MTI is written first. The bitmap field itself is not written; its bits only select
        // the fields below.
        writer.writeField(mtiField, message);
        
		final long bitmap;
		// A set top bit would map to field 1, which the loop never visits, so it is rejected.
		if ((bitmap = message.getBitmap()) < 0L) {
			throw new AmexException("Primary bitmap is negative");
		}
		if (bitmap != 0L) {
			for (int idx = 1; idx < 64; idx++) {
				// Masking with -1L >>> idx hides the bits already handled. The count is the
				// zero-based position of the next set bit, or 64 when none remain.
				if ((idx = Long.numberOfLeadingZeros(bitmap & (-1L >>> idx))) >= 64) {
					break; // Exit loop
				}
				final int fidx = idx + 1; // Field indices are 1-relative
				final AmexField<M,?> field;
				if ((field = fields.get(fidx)) == null) {
					throw new AmexException("Undefined field: " + fidx);
				}
				writer.writeField(field, message);
			}

		}
		this.postConvert(message, writer);
    }

    /**
     * Pre-conversion hook.  Called before message conversion.
     * <p>
     * The method implementation does nothing.
     * @param message the message
     * @param writer the writer
     */
    protected void preConvert(final M message, final AmexWriter<M> writer)
    {
    }
    
    /**
     * Post-conversion hook.  Called after message conversion.
     * <p>
     * The method implementation does nothing.
     * @param message the message
     * @param writer the writer
     */
    protected void postConvert(final M message, final AmexWriter<M> writer)
    {
    }
}
