/*
 * Maps a two-byte binary field to a Short; decoding uses the buffer's byte order, which is
 * big-endian for the buffer IsoDecoder builds with ByteBuffer.wrap.
 */
package cl.mivavel.iso.iso8583;

import cl.mivavel.lib.util.ByteArray;

import java.nio.ByteBuffer;

public class IsoBinF2<M> extends IsoField<M, Short>
{
    public IsoBinF2(final int index, final String name)
    {
        super(index, "b-2", 2, 2, Short.class, name);
    }

    @Override
    public Short decodeValue(final ByteBuffer bytes)
    {
        return bytes.getShort();
    }

    @Override
    public void encodeValue(final Short value, final ByteArray bytes)
    {
        bytes.writeShort(value.shortValue());
    }
}
