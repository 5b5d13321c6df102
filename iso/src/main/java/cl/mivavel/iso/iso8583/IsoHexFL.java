/*
 * Maps a fixed-length field to a byte array through the readHexBytes and writeHexBytes helpers,
 * always passing the full declared length.
 */
package cl.mivavel.iso.iso8583;

import cl.mivavel.lib.util.ByteArray;

import java.nio.ByteBuffer;

public class IsoHexFL<M> extends IsoField<M, byte[]>
{
    public IsoHexFL(final int index, final int length, final String name)
    {
        super(index, "h-" + length, 2, length, byte[].class, name);

        // The length must be even, matching the two positions per byte that IsoHexV2 counts;
        // length 16 corresponds to 8 bytes.
        if (length % 2 != 0)
            throw new IllegalArgumentException(this.fieldError("Length is not even: " + length));
    }

    @Override
    public byte[] decodeValue(final ByteBuffer bytes)
    {
        return this.readHexBytes(bytes, this.getMaxLength());
    }

    @Override
    public void encodeValue(final byte[] value, final ByteArray bytes)
    {
        this.writeHexBytes(value, this.getMaxLength(), bytes);
    }
}
