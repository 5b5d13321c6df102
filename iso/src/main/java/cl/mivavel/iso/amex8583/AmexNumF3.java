/*
 * Fixed three-character numeric field holding a Short; decoding and encoding are delegated to the
 * inherited readNumber3 and writeNumber3 helpers.
 */
package cl.mivavel.iso.amex8583;

import cl.mivavel.lib.util.ByteArray;

import java.nio.ByteBuffer;

/**
 * 3-characters numeric AMEX field.
 * 
 *
 * @param <M> the message
 */
public class AmexNumF3<M> extends AmexField<M, Short>
{
    public AmexNumF3(int index, String name)
    {
        // 999 exceeds Byte's maximum of 127, so Short is the value type.
        super(index, "n-3", 3, 3, Short.class, name);
    }

    @Override
    public Short decodeValue(ByteBuffer buffer)
    {
	    return readNumber3(buffer);
    }

    @Override
    public void encodeValue(final Short value, final ByteArray barray)
    {
        writeNumber3(value, barray);
    }
}
