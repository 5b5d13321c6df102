/*
 * Maps an Integer field value to four raw binary bytes, decoded from a ByteBuffer and encoded into
 * a ByteArray.
 */
package cl.mivavel.iso.amex8583;

import cl.mivavel.lib.util.ByteArray;

import java.nio.ByteBuffer;

/**
 * 4-byte binary AMEX field.
 * 
 *
 * @param <M> the message
 */
public class AmexBinF4<M> extends AmexField<M, Integer>
{
    public AmexBinF4(int index, String name)
    {
        super(index, "b-4", 4, 4, Integer.class, name);
    }

    @Override
    public Integer decodeValue(ByteBuffer buffer)
    {
        // Consumes four bytes in the buffer's byte order.
        return buffer.getInt();
    }

    @Override
    public void encodeValue(final Integer value, final ByteArray barray)
    {
        barray.writeInt(value);
    }
}
