/*
 * Walks a message in field order and hands each present field to an IsoWriter. The writer is
 * reset, preConvert runs, and the MTI at index 0 is written. Next come the fields whose bits are
 * set in the message's two bitmaps, in ascending index, and then postConvert. Subclasses can
 * override the two empty hooks to add output around the fields.
 */
package cl.mivavel.iso.iso8583;

public class IsoConverter<M extends IsoMessage>
{
    private final IsoFields<M> fields;
    private final IsoField<M, ?> mtiField;

    public IsoConverter(final IsoFields<M> fields)
    {
        if (fields == null)
            throw new NullPointerException("ISO fields is null");

        this.fields = fields;

        // Index 0 must hold the MTI field, so a missing one fails at construction rather than on
        // each conversion.
        this.mtiField = fields.get(0);
        if (this.mtiField == null)
            throw new IsoException("Undefined field MTI");
    }

    public final void convert(final M message, final IsoWriter<M> writer)
    {
        if (message == null)
            throw new NullPointerException("message is null");

        if (writer == null)
            throw new NullPointerException("writer is null");

        writer.reset();

        this.preConvert(message, writer);

        writer.writeField(this.mtiField, message);

        final long bitmap1;
        final long bitmap2;

        // read bitmaps
        bitmap1 = message.getBitmap1();
        bitmap2 = message.getBitmap2();

        // write fields of Bitmap1
        if (bitmap1 != 0L)
        {
            // Because >>> binds tighter than &, each pass masks off the top i bits, and
            // numberOfLeadingZeros jumps i to the next set bit. Bit 0, index 1, is never written.
            // For 0x6000000000000000, i lands on 1 and 2, giving fields 2 and 3; then the masked
            // value is 0, the count is 64 and the loop ends.
            for (int i = 1; i < 64; i++)
            {
                if ((i = Long.numberOfLeadingZeros(bitmap1 & 0xFFFFFFFFFFFFFFFFL >>> i)) >= 64)
                    break;
                final int fieldIndex = i + 1;
                IsoField<M, ?> field;
                if ((field = this.fields.get(fieldIndex)) == null)
                    throw new IsoException("Undefined field: " + fieldIndex);
                writer.writeField(field, message);
            }
        }

        // write fields of Bitmap2
        if (bitmap2 != 0L)
        {
            for (int i = 1; i < 64; i++)
            {
                // Bits 1 to 63 of the second bitmap give fields 66 to 128; its top bit, index 65,
                // is skipped like that of the first.
                if ((i = Long.numberOfLeadingZeros(bitmap2 & 0xFFFFFFFFFFFFFFFFL >>> i)) >= 64)
                    break;
                final int fieldIndex = 64 + i + 1;
                IsoField<M, ?> field;
                if ((field = this.fields.get(fieldIndex)) == null)
                    throw new IsoException("Undefined field: " + fieldIndex);
                writer.writeField(field, message);
            }
        }

        this.postConvert(message, writer);
    }

    @SuppressWarnings("unused")
    protected void preConvert(final M message, final IsoWriter<M> writer)
    {
    }

    @SuppressWarnings("unused")
    protected void postConvert(final M message, final IsoWriter<M> writer)
    {
    }
}
