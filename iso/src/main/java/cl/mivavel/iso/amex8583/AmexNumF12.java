/*
 * Fixed twelve-character numeric field holding a Long; decoding and encoding are delegated to the
 * inherited readNumber12 and writeNumber12 helpers.
 */
package cl.mivavel.iso.amex8583;

import cl.mivavel.lib.util.ByteArray;

import java.nio.ByteBuffer;

/**
 * 12-characters Long numeric AMEX field.
 * 
 *
 * @param <M> the message
 */
public class AmexNumF12<M> extends AmexField<M, Long>
{
    public AmexNumF12(int index, String name)
    {
        // 999999999999 exceeds Integer's maximum of 2147483647 but fits Long.
        super(index, "n-12", 12, 12, Long.class, name);
    }

    @Override
    public Long decodeValue(ByteBuffer buffer)
    {
	    return readNumber12(buffer);
    }

    @Override
    public void encodeValue(final Long value, final ByteArray barray)
    {
        writeNumber12(value, barray);
    }
}
