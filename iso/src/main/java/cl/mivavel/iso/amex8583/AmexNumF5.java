/*
 * Fixed five-character numeric field holding an Integer; decoding and encoding are delegated to
 * the inherited readNumber5 and writeNumber5 helpers.
 */
package cl.mivavel.iso.amex8583;

import cl.mivavel.lib.util.ByteArray;

import java.nio.ByteBuffer;

/**
 * 5-characters numeric AMEX field.
 * 
 *
 * @param <M> the message
 */
public class AmexNumF5<M> extends AmexField<M, Integer>
{
    public AmexNumF5(int index, String name)
    {
        // 99999 exceeds Short's maximum of 32767, so Integer is the value type.
        super(index, "n-5", 5, 5, Integer.class, name);
    }

    @Override
    public Integer decodeValue(ByteBuffer buffer)
    {
	    return readNumber5(buffer);
    }

    @Override
    public void encodeValue(final Integer value, final ByteArray barray)
    {
        writeNumber5(value, barray);
    }
}
