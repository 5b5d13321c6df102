/*
 * Fixed nine-character numeric field holding an Integer; decoding and encoding are delegated to
 * the inherited readNumber9 and writeNumber9 helpers.
 */
package cl.mivavel.iso.amex8583;

import cl.mivavel.lib.util.ByteArray;

import java.nio.ByteBuffer;

/**
 * 9-characters numeric AMEX field.
 * 
 *
 * @param <M> the message
 */
public class AmexNumF9<M> extends AmexField<M, Integer>
{
    public AmexNumF9(int index, String name)
    {
        // 999999999 still fits Integer's maximum of 2147483647; one more digit would not.
        super(index, "n-9", 9, 9, Integer.class, name);
    }

    @Override
    public Integer decodeValue(ByteBuffer buffer)
    {
	    return readNumber9(buffer);
    }

    @Override
    public void encodeValue(final Integer value, final ByteArray barray)
    {
        writeNumber9(value, barray);
    }
}
