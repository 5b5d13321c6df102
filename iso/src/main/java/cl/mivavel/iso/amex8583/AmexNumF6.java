/*
 * Fixed six-character numeric field holding an Integer; decoding and encoding are delegated to the
 * inherited readNumber6 and writeNumber6 helpers.
 */
package cl.mivavel.iso.amex8583;

import cl.mivavel.lib.util.ByteArray;

import java.nio.ByteBuffer;

/**
 * 6-characters numeric AMEX field.
 * 
 *
 * @param <M> the message
 */
public class AmexNumF6<M> extends AmexField<M, Integer>
{
    public AmexNumF6(int index, String name)
    {
        // 999999 exceeds Short's maximum of 32767 but fits Integer.
        super(index, "n-6", 6, 6, Integer.class, name);
    }

    @Override
    public Integer decodeValue(ByteBuffer buffer)
    {
	    return readNumber6(buffer);
    }

    @Override
    public void encodeValue(final Integer value, final ByteArray barray)
    {
        writeNumber6(value, barray);
    }
}
