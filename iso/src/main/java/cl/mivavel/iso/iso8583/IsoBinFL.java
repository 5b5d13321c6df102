/*
 * Handles a fixed-length raw byte field: decoding always takes exactly the declared number of
 * bytes, and encoding writes the value, then zero bytes up to that length.
 */
package cl.mivavel.iso.iso8583;

import cl.mivavel.lib.util.Buffers;
import cl.mivavel.lib.util.ByteArray;

import java.nio.ByteBuffer;

public class IsoBinFL<M> extends IsoField<M, byte[]>
{
    public IsoBinFL(final int index, final int length, final String name)
    {
        super(index, "b-" + length, 0, length, byte[].class, name);
    }

    @Override
    public byte[] decodeValue(final ByteBuffer bytes)
    {
        return Buffers.readBytes(bytes, this.getMaxLength());
    }

    @Override
    public void encodeValue(final byte[] value, final ByteArray bytes)
    {
        final int length = value.length;
        if (length > this.getMaxLength())
            throw new IsoException(this.fieldError("Bytes too long: " + length));
        final int paddedLength = Math.max(length, this.getMinLength());
        bytes.writeBytes(value, 0, length);
        // The minimum length is 0 here, so paddedLength equals length and the pad is maxLength -
        // length; with length 8 and a 5-byte value, 3 zero bytes follow, and decoding returns them
        // as part of the value.
        for (int i = this.getMaxLength() - paddedLength; i-- > 0;)
            bytes.writeByte(0x00);
    }
}
