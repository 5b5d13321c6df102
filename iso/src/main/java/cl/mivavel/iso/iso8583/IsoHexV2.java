/*
 * Maps a variable-length field to a byte array, with a length prefix read by readNumber2 and
 * written by writeNumber2, where the length counts two positions per byte.
 */
package cl.mivavel.iso.iso8583;

import cl.mivavel.lib.util.ByteArray;

import java.nio.ByteBuffer;

public class IsoHexV2<M> extends IsoField<M, byte[]>
{
    public IsoHexV2(final int index, final int maxLength, final String name)
    {
        super(index, "h.." + maxLength, 0, maxLength, byte[].class, name);

        // 98 is the largest even value within the two-digit limit of 99, and a minimum of 2 allows
        // at least one byte.
        if (maxLength < 2 || maxLength > 98)
            throw new IllegalArgumentException(this.fieldError("Length out-of-range: " + maxLength));
        if (maxLength % 2 != 0)
            throw new IllegalArgumentException(this.fieldError("Length is not even: " + maxLength));
    }

    @Override
    public byte[] decodeValue(final ByteBuffer bytes)
    {
        final int length = this.readNumber2(bytes);

        // The prefix is compared with the maximum before any data is consumed.
        if (length > this.getMaxLength())
            throw new IsoException(this.fieldError("Value is too long: " + length));

        return this.readHexBytes(bytes, length);
    }

    @Override
    public void encodeValue(final byte[] value, final ByteArray bytes)
    {
        // Each byte takes two positions: a 5-byte value gives length 10, which is written as the
        // prefix before the bytes, while 50 bytes give 100 and exceed any allowed maximum.
        final int length = value.length << 1;
        if (length > this.getMaxLength())
            throw new IsoException(this.fieldError("Bytes too long: " + length));
        this.writeNumber2((byte) length, bytes);
        this.writeHexBytes(value, length, bytes);
    }
}
