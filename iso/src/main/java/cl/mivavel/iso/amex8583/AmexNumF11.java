/*
 * Fixed eleven-character numeric field holding a Long; decoding and encoding are delegated to the
 * inherited readNumber11 and writeNumber11 helpers.
 */
package cl.mivavel.iso.amex8583;

import cl.mivavel.lib.util.ByteArray;

import java.nio.ByteBuffer;

/**
 * 11-characters Long numeric AMEX field.
 * 
 *
 * @param <M> the message
 */
public class AmexNumF11<M> extends AmexField<M, Long>
{
    public AmexNumF11(int index, String name)
    {
        // 99999999999 exceeds Integer's maximum of 2147483647 but fits Long.
        super(index, "n-11", 11, 11, Long.class, name);
    }

    @Override
    public Long decodeValue(ByteBuffer buffer)
    {
	    return readNumber11(buffer);
    }

    @Override
    public void encodeValue(final Long value, final ByteArray barray)
    {
        writeNumber11(value, barray);
    }
}
