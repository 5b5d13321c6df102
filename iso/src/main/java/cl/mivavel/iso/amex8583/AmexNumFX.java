/*
 * Fixed-length numeric field of 19 or more digit characters holding an unsigned BigInteger,
 * decoded by the inherited readBigInteger and encoded as a decimal string handed to writeString
 * with '0' as the fill character.
 */
package cl.mivavel.iso.amex8583;

import cl.mivavel.lib.util.ByteArray;

import java.math.BigInteger;
import java.nio.ByteBuffer;

/**
 * Fixed-length numeric (at least 19 characters) AMEX field.
 * 
 *
 * @param <M> the message
 */
public class AmexNumFX<M> extends AmexField<M, BigInteger>
{
    public AmexNumFX(int index, int maxlen, String name)
    {
        super(index, "n-" + maxlen, maxlen, maxlen, BigInteger.class, name);
        
        // Nineteen digits can exceed Long's maximum of 9223372036854775807, which is the range
        // BigInteger covers here; narrower widths are refused.
        if (maxlen < 19) {
            throw new IllegalArgumentException(fieldError("Length out-of-range: " + maxlen));
        }
    }

    @Override
    public BigInteger decodeValue(ByteBuffer buffer)
    {
        return readBigInteger(buffer, getMaxLength());
    }

    @Override
    public void encodeValue(final BigInteger value0, final ByteArray barray)
    {
        if (value0.signum() < 0) {
            throw new AmexException(fieldError("Value is negative: " + value0));
        }
        String value = value0.toString(10);
        int len = getMaxLength();
        // With maxlen 19, the value 10^19 has 20 digits and is rejected.
        if (value.length() > len) {
            throw new AmexException(fieldError("Value is too large: " + value0));
        }
        writeString('0', value, len, barray);
    }
}
