/*
 * Maps a Long field value to eight raw binary bytes, decoded from a ByteBuffer and encoded into a
 * ByteArray.
 */
package cl.mivavel.iso.amex8583;

import cl.mivavel.lib.util.ByteArray;

import java.nio.ByteBuffer;

/**
 * 8-byte binary AMEX field.
 * 
 *
 * @param <M> the message
 */
public class AmexBinF8<M> extends AmexField<M, Long>
{
    public AmexBinF8(int index, String name)
    {
        super(index, "b-8", 8, 8, Long.class, name);
    }

    @Override
    public Long decodeValue(ByteBuffer buffer)
    {
        // Consumes eight bytes in the buffer's byte order.
        return buffer.getLong();
    }

    @Override
    public void encodeValue(final Long value, final ByteArray barray)
    {
        barray.writeLong(value);
    }
}
