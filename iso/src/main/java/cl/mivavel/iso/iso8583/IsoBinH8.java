/*
 * Carries a Long in a field declared with format h-16 and length 16, delegating both directions to
 * the readHex16 and writeHex16 helpers of IsoField.
 */
package cl.mivavel.iso.iso8583;

import cl.mivavel.lib.util.ByteArray;

import java.nio.ByteBuffer;

public class IsoBinH8<M> extends IsoField<M, Long>
{
    public IsoBinH8(final int index, final String name)
    {
        super(index, "h-16", 16, 16, Long.class, name);
    }

    @Override
    public Long decodeValue(final ByteBuffer bytes)
    {
        return this.readHex16(bytes);
    }

    @Override
    public void encodeValue(final Long value, final ByteArray bytes)
    {
        this.writeHex16(value, bytes);
    }
}
