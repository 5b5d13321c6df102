/*
 * Fixed two-character numeric field holding a Byte; decoding and encoding are delegated to the
 * inherited readNumber2 and writeNumber2 helpers.
 */
package cl.mivavel.iso.amex8583;

import cl.mivavel.lib.util.ByteArray;

import java.nio.ByteBuffer;

/**
 * 2-characters numeric AMEX field.
 * 
 *
 * @param <M> the message
 */
public class AmexNumF2<M> extends AmexField<M, Byte>
{
    public AmexNumF2(int index, String name)
    {
        // The largest two-digit value, 99, fits Byte, whose maximum is 127.
        super(index, "n-2", 2, 2, Byte.class, name);
    }

    @Override
    public Byte decodeValue(ByteBuffer buffer)
    {
	    return readNumber2(buffer);
    }

    @Override
    public void encodeValue(final Byte value, final ByteArray barray)
    {
        writeNumber2(value, barray);
    }
}
