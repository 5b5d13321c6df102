/*
 * Fixed seven-character numeric field holding an Integer; decoding and encoding are delegated to
 * the inherited readNumber7 and writeNumber7 helpers.
 */
package cl.mivavel.iso.amex8583;

import cl.mivavel.lib.util.ByteArray;

import java.nio.ByteBuffer;

/**
 * 7-characters numeric AMEX field.
 * 
 *
 * @param <M> the message
 */
public class AmexNumF7<M> extends AmexField<M, Integer>
{
    public AmexNumF7(int index, String name)
    {
        // 9999999 exceeds Short's maximum of 32767 but fits Integer.
        super(index, "n-7", 7, 7, Integer.class, name);
    }

    @Override
    public Integer decodeValue(ByteBuffer buffer)
    {
	    return readNumber7(buffer);
    }

    @Override
    public void encodeValue(final Integer value, final ByteArray barray)
    {
        writeNumber7(value, barray);
    }
}
