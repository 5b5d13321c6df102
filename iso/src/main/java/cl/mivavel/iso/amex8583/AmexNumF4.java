/*
 * Fixed four-character numeric field holding a Short; decoding and encoding are delegated to the
 * inherited readNumber4 and writeNumber4 helpers.
 */
package cl.mivavel.iso.amex8583;

import cl.mivavel.lib.util.ByteArray;

import java.nio.ByteBuffer;

/**
 * 4-characters numeric AMEX field.
 * 
 *
 * @param <M> the message
 */
public class AmexNumF4<M> extends AmexField<M, Short>
{
    public AmexNumF4(int index, String name)
    {
        // The largest four-digit value, 9999, fits Short, whose maximum is 32767.
        super(index, "n-4", 4, 4, Short.class, name);
    }

    @Override
    public Short decodeValue(ByteBuffer buffer)
    {
	    return readNumber4(buffer);
    }

    @Override
    public void encodeValue(final Short value, final ByteArray barray)
    {
        writeNumber4(value, barray);
    }
}
