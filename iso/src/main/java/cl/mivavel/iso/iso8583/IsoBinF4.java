/*
 * Maps a four-byte binary field to an Integer with a fixed length of 4.
 */
package cl.mivavel.iso.iso8583;

import cl.mivavel.lib.util.ByteArray;

import java.nio.ByteBuffer;

public class IsoBinF4<M> extends IsoField<M, Integer>
{
    public IsoBinF4(final int index, final String name)
    {
        super(index, "b-4", 4, 4, Integer.class, name);
    }

    @Override
    public Integer decodeValue(final ByteBuffer bytes)
    {
        return bytes.getInt();
    }

    @Override
    public void encodeValue(final Integer value, final ByteArray bytes)
    {
        // Auto-unboxing makes a null value throw NullPointerException before anything is written.
        bytes.writeInt(value);
    }
}
