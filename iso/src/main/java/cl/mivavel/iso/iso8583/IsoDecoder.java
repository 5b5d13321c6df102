/*
 * Reads a message from a byte array in wire order. preDecode sees the buffer first; the MTI is
 * decoded into the message; the first bitmap is read, and the second when the first's top bit is
 * set. Each field marked in the bitmaps is then decoded into the message in ascending index, and
 * postDecode runs with the buffer positioned after the last field. Fields 0, 1 and 65 must be
 * registered, which the constructor checks once.
 */
package cl.mivavel.iso.iso8583;

import java.nio.ByteBuffer;

// =============================================================================
// Decode ISO message
// =============================================================================
public class IsoDecoder<M extends IsoMessage>
{
    private final IsoFields<M> fields;
    private final IsoField<M, Short> mtiField;
    private final IsoField<M, Long> bitmap1Field;

    // ----------------------------------------------------
    // Some specs uses 128-bit bitmap.
    // ----------------------------------------------------
    private final IsoField<M, Long> bitmap2Field;

    public IsoDecoder(final IsoFields<M> fields)
    {
        if (fields == null)
            throw new NullPointerException("fields is null");
        this.fields = fields;

        // These casts are unchecked: a field of another value type at 1 or 65 is not caught here,
        // but fails with ClassCastException when its decoded value is unboxed.
        this.mtiField = (IsoField<M, Short>) fields.get(0);
        if (this.mtiField == null)
            throw new IsoException("Undefined field MTI");

        this.bitmap1Field = (IsoField<M, Long>) fields.get(1);
        if (this.bitmap1Field == null)
            throw new IsoException("Undefined field Bitmap1");

        this.bitmap2Field = (IsoField<M, Long>) fields.get(65);
        if (this.bitmap2Field == null)
            throw new IsoException("Undefined field Bitmap2");
    }

    public final void decode(final byte[] bytes, final M message)
    {
        if (bytes == null)
            throw new NullPointerException("bytes is null");

        if (message == null)
            throw new NullPointerException("message is null");

        // instance of ByteBuffer
        ByteBuffer bytes2 = ByteBuffer.wrap(bytes);

        final long bitmap1;
        long bitmap2 = 0;

        this.preDecode(bytes2, message);

        // read MTI and bitmap
        this.mtiField.decodeAndSetValue(bytes2, message);

        // bit#1 set means a second bitmap follows
        bitmap1 = this.bitmap1Field.decodeValue(bytes2);
        // A negative long has its top bit set, which marks a second bitmap after the first;
        // otherwise bitmap2 stays 0 and its loop is skipped.
        if (bitmap1 < 0)
            bitmap2 = this.bitmap2Field.decodeValue(bytes2);

        // read fields of Bitmap1
        if (bitmap1 != 0L)
        {
            // The loop starts at bit 1, so the second-bitmap flag never selects a field. For
            // 0x4000000000000001, the bit scan sets i to 1 (field 2) and then 63 (field 64), after
            // which i passes 63 and the loop ends.
            for (int i = 1; i < 64; i++)
            {
                if ((i = Long.numberOfLeadingZeros(bitmap1 & 0xFFFFFFFFFFFFFFFFL >>> i)) >= 64)
                    break;
                final int fieldIndex = i + 1;
                IsoField<M, ?> field;
                // A set bit with no registered field throws, leaving the message with the fields
                // decoded so far.
                if ((field = this.fields.get(fieldIndex)) == null)
                    throw new IsoException("Undefined field: " + fieldIndex);
                field.decodeAndSetValue(bytes2, message);
            }
        }

        // read fields of Bitmap2
        if (bitmap2 != 0L)
        {
            for (int i = 1; i < 64; i++)
            {
                if ((i = Long.numberOfLeadingZeros(bitmap2 & 0xFFFFFFFFFFFFFFFFL >>> i)) >= 64)
                    break;
                // Bit i of the second bitmap, counted from its top bit, is field 64 + i + 1, so
                // this loop covers fields 66 to 128.
                final int fieldIndex = 64 + i + 1;
                IsoField<M, ?> field;
                if ((field = this.fields.get(fieldIndex)) == null)
                    throw new IsoException("Undefined field: " + fieldIndex);
                field.decodeAndSetValue(bytes2, message);
            }
        }

        this.postDecode(bytes2, message);
    }

    @SuppressWarnings("unused")
    protected void preDecode(final ByteBuffer bytes, final M message)
    {
    }

    @SuppressWarnings("unused")
    protected void postDecode(final ByteBuffer bytes, final M message)
    {
    }
}
