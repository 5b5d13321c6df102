/*
 * Builds the wire bytes of a message in one ByteArray, whose contents are returned. preEncode may
 * write first, then come the MTI, the bitmaps taken from the message, each field marked in them in
 * ascending index, and whatever postEncode adds. The bitmaps written can differ from the
 * message's: the second-bitmap flag is set when bitmap2 is nonzero, and mac sets the last bit of
 * the final bitmap.
 */
package cl.mivavel.iso.iso8583;

import cl.mivavel.lib.util.ByteArray;

// =============================================================================
// Encoder ISO message to byte array
// =============================================================================

public class IsoEncoder<M extends IsoMessage>
{
    private final IsoFields<M> fields;
    private final IsoField<M, Short> mtiField;
    private final IsoField<M, Long> bitmap1Field;

    // ----------------------------------------------------
    // Some specs uses 128-bit bitmap.
    // ----------------------------------------------------
    private final IsoField<M, Long> bitmap2Field;

    public IsoEncoder(final IsoFields<M> fields)
    {
        if (fields == null)
            throw new NullPointerException("fields is null");
        this.fields = fields;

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

    public final byte[] encode(final M message, boolean mac)
    {
        if (message == null)
            throw new NullPointerException("message is null");

        final ByteArray bytes = new ByteArray(1024);

        final long bitmap1;
        final long bitmap2;

        this.preEncode(message, bytes);

        // write MTI and bitmap
        this.mtiField.getValueAndEncode(message, bytes);

        bitmap1 = message.getBitmap1();
        if ((bitmap2 = message.getBitmap2()) != 0L)
        {
            // The top bit tells a reader such as IsoDecoder that a second bitmap follows; the
            // field loops still use the unmodified bitmap1.
            this.bitmap1Field.encodeValue(bitmap1 | 0x8000000000000000L, bytes);

            // if MAC is setted, active bitmap#128
            this.bitmap2Field.encodeValue(mac ? bitmap2 | 1L : bitmap2, bytes);
        } else
        // if MAC is setted, active bitmap#64
        {
            // With no second bitmap, mac sets bit 0, field 64, in the only bitmap written; the
            // loop again scans the original bitmap1.
            this.bitmap1Field.encodeValue(mac ? bitmap1 | 1L : bitmap1, bytes);
        }

        // write fields of Bitmap1
        if (bitmap1 != 0L)
        {
            // Fields are emitted by the same bit scan as IsoDecoder, starting at field 2, so the
            // bitmap field written above is not encoded again.
            for (int i = 1; i < 64; i++)
            {
                if ((i = Long.numberOfLeadingZeros(bitmap1 & 0xFFFFFFFFFFFFFFFFL >>> i)) >= 64)
                    break;
                final int fieldIndex = i + 1;
                IsoField<M, ?> field;
                // A set bit with no registered field throws, and nothing is returned for the
                // partly written message.
                if ((field = this.fields.get(fieldIndex)) == null)
                    throw new IsoException("Undefined field: " + fieldIndex);

                field.getValueAndEncode(message, bytes);
            }
        }

        // write fields of Bitmap2
        if (bitmap2 != 0L)
        {
            for (int i = 1; i < 64; i++)
            {
                if ((i = Long.numberOfLeadingZeros(bitmap2 & 0xFFFFFFFFFFFFFFFFL >>> i)) >= 64)
                    break;
                // Bits 1 to 63 of the second bitmap give fields 66 to 128.
                final int fieldIndex = 64 + i + 1;
                IsoField<M, ?> field;
                if ((field = this.fields.get(fieldIndex)) == null)
                    throw new IsoException("Undefined field: " + fieldIndex);

                field.getValueAndEncode(message, bytes);
            }
        }

        this.postEncode(message, bytes);

        // return all bytes encoded
        return bytes.toBytes();
    }

    @SuppressWarnings("unused")
    protected void preEncode(final M message, final ByteArray bytes)
    {
    }

    @SuppressWarnings("unused")
    protected void postEncode(final M message, final ByteArray bytes)
    {
    }

}
