/*
 * Fixed one-character numeric field holding a Byte; decoding and encoding are delegated to the
 * inherited readNumber1 and writeNumber1 helpers.
 */
package cl.mivavel.iso.amex8583;

import cl.mivavel.lib.util.ByteArray;

import java.nio.ByteBuffer;

/**
 * 1-character numeric AMEX field.
 * 
 *
 * @param <M> the message
 */
public class AmexNumF1<M> extends AmexField<M, Byte>
{
    public AmexNumF1(int index, String name)
    {
        // Byte easily covers the largest one-digit value, 9.
        super(index, "n-1", 1, 1, Byte.class, name);
    }

    @Override
    public Byte decodeValue(ByteBuffer buffer)
    {
	    return readNumber1(buffer);
    }

    @Override
    public void encodeValue(final Byte value, final ByteArray barray)
    {
        writeNumber1(value, barray);
    }
}
