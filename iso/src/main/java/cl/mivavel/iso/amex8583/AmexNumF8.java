/*
 * Fixed eight-character numeric field holding an Integer; decoding and encoding are delegated to
 * the inherited readNumber8 and writeNumber8 helpers.
 */
package cl.mivavel.iso.amex8583;

import cl.mivavel.lib.util.ByteArray;

import java.nio.ByteBuffer;

/**
 * 8-characters numeric AMEX field.
 * 
 *
 * @param <M> the message
 */
public class AmexNumF8<M> extends AmexField<M, Integer>
{
    public AmexNumF8(int index, String name)
    {
        // 99999999 exceeds Short's maximum of 32767 but fits Integer.
        super(index, "n-8", 8, 8, Integer.class, name);
    }

    @Override
    public Integer decodeValue(ByteBuffer buffer)
    {
	    return readNumber8(buffer);
    }

    @Override
    public void encodeValue(final Integer value, final ByteArray barray)
    {
        writeNumber8(value, barray);
    }
}
