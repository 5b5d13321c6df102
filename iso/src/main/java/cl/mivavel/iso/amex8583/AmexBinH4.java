package cl.mivavel.iso.amex8583;

import cl.mivavel.lib.util.ByteArray;

import java.nio.ByteBuffer;

/**
 * 4-byte binary AMEX field (presented as 8-character hex value).
 * 
 *
 * @param <M> the message
 */
public class AmexBinH4<M> extends AmexField<M, Integer>
{
    public AmexBinH4(int index, String name)
    {
        // Wire length is 8 characters, two hex digits per byte of the int, not the 4 raw bytes.
        super(index, "h-8", 8, 8, Integer.class, name);
    }

    @Override
    public Integer decodeValue(ByteBuffer buffer)
    {
        return readHex8(buffer);
    }

    @Override
    public void encodeValue(final Integer value, final ByteArray barray)
    {
        writeHex8(value, barray);
    }
}
