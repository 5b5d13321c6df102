/*
 * Handles a variable-length raw byte field whose length, read with readNumber3 and written with
 * writeNumber3, comes before the data. Encoding pads values shorter than the minimum with zero
 * bytes, and the prefix counts that padding.
 */
package cl.mivavel.iso.iso8583;

import cl.mivavel.lib.util.Buffers;
import cl.mivavel.lib.util.ByteArray;

import java.nio.ByteBuffer;

public class IsoBinV3<M> extends IsoField<M, byte[]>
{
    public IsoBinV3(final int index, final int maxLength, final String name)
    {
        this(index, 0, maxLength, name);
    }

    public IsoBinV3(final int index, final int minLength, final int maxLength, final String name)
    {
        super(index, "b..." + maxLength, minLength, maxLength, byte[].class, name);

        // 999 is the largest three-digit count, and the cap also makes the short cast of the
        // prefix in encodeValue lossless.
        if (maxLength > 999)
            throw new IllegalArgumentException(this.fieldError("Length out-of-range: " + maxLength));
    }

    @Override
    public byte[] decodeValue(final ByteBuffer bytes)
    {
        final int length = this.readNumber3(bytes);

        // A prefix above the maximum throws before any data bytes are consumed.
        if (length > this.getMaxLength())
            throw new IsoException(this.fieldError("Value is too long: " + length));

        return Buffers.readBytes(bytes, length);
    }

    @Override
    public void encodeValue(final byte[] value, final ByteArray bytes)
    {
        final int length = value.length;
        if (length > this.getMaxLength())
            throw new IsoException(this.fieldError("Bytes too long: " + length));
        final int paddedLength = Math.max(length, this.getMinLength());
        this.writeNumber3((short) paddedLength, bytes);
        bytes.writeBytes(value, 0, length);
        // Example: minimum 200 and a 150-byte value give prefix 200, the 150 bytes, then 50 zero
        // bytes.
        for (int i = paddedLength - length; i-- > 0;)
            bytes.writeByte(0x00);
    }
}
