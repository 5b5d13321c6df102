/*
 * Maps a one-byte binary field to a Byte, with a fixed length of 1: decoding takes one byte from
 * the buffer and encoding writes one byte.
 */
package cl.mivavel.iso.iso8583;

import cl.mivavel.lib.util.ByteArray;

import java.nio.ByteBuffer;

public class IsoBinF1<M> extends IsoField<M, Byte>
{
    public IsoBinF1(final int index, final String name)
    {
        super(index, "b-1", 1, 1, Byte.class, name);
    }

    @Override
    public Byte decodeValue(final ByteBuffer bytes)
    {
        return bytes.get();
    }

    @Override
    public void encodeValue(final Byte value, final ByteArray bytes)
    {
        bytes.writeByte(value.byteValue());
    }
}
