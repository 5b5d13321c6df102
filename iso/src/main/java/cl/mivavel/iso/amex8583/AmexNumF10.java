/*
 * Fixed ten-character numeric field holding a Long; decoding and encoding are delegated to the
 * inherited readNumber10 and writeNumber10 helpers.
 */
package cl.mivavel.iso.amex8583;

import cl.mivavel.lib.util.ByteArray;

import java.nio.ByteBuffer;

/**
 * 10-characters Long numeric AMEX field.
 * 
 *
 * @param <M> the message
 */
public class AmexNumF10<M> extends AmexField<M, Long>
{
    public AmexNumF10(int index, String name)
    {
        // 9999999999 exceeds Integer's maximum of 2147483647, so Long is the value type.
        super(index, "n-10", 10, 10, Long.class, name);
    }

    @Override
    public Long decodeValue(ByteBuffer buffer)
    {
	    return readNumber10(buffer);
    }

    @Override
    public void encodeValue(final Long value, final ByteArray barray)
    {
        writeNumber10(value, barray);
    }
}
