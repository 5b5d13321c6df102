/*
 * Maps an eight-byte binary field to a Long, read with getLong in the buffer's byte order and
 * written through writeLong.
 */
package cl.mivavel.iso.iso8583;

import cl.mivavel.lib.util.ByteArray;

import java.nio.ByteBuffer;

public class IsoBinF8<M> extends IsoField<M, Long>
{
    public IsoBinF8(final int index, final String name)
    {
        super(index, "b-8", 8, 8, Long.class, name);
    }

    @Override
    public Long decodeValue(final ByteBuffer bytes)
    {
        return bytes.getLong();
    }

    @Override
    public void encodeValue(final Long value, final ByteArray bytes)
    {
        bytes.writeLong(value);
    }
}
