/*
 * Holds an unsigned BigDecimal in a fixed number of digit characters with an implied decimal
 * point: the scale shifts the point left after decoding and right before encoding.
 */
package cl.mivavel.iso.amex8583;

import cl.mivavel.lib.util.ByteArray;

import java.math.BigDecimal;
import java.nio.ByteBuffer;

/**
 * Fixed-length decimal AMEX field.
 * 
 *
 * @param <M> the messagge
 */
public class AmexDecFL<M> extends AmexField<M, BigDecimal>
{
    private final int decimals;
    
	public AmexDecFL(int index, int length, String name)
    {
        this(index, length, 0, name);
    }
    
	public AmexDecFL(int index, int length, int scale, String name)
    {
        super(index, "n-" + length + "," + scale, length, length, BigDecimal.class, name);
        // Scale must leave at least one integer digit; with length 5, scales 0 to 4 pass and 5 is
        // rejected.
        if (scale < 0 || scale >= length) {
            throw new IllegalArgumentException(fieldError("Scale out-of-range: " + scale));
        }
        this.decimals = scale;
    }

    @Override
    public BigDecimal decodeValue(ByteBuffer buffer)
    {
        BigDecimal value = readBigDecimal(buffer, getMaxLength());
        // With scale 2, a decoded 12345 becomes 123.45.
        return (decimals > 0 ? value.movePointLeft(decimals) : value);
    }

    @Override
    public void encodeValue(final BigDecimal value0, final ByteArray barray)
    {
        if (value0.signum() < 0) {
            throw new AmexException(fieldError("Value is negative: " + value0));
        }
        var value = (decimals > 0 ? value0.movePointRight(decimals) : value0);
        // toBigInteger drops any fraction left after shifting, so 1.239 at scale 2 becomes 123.9
        // and is written as 123.
        String value1 = value.toBigInteger().toString(10);
        int len = getMaxLength();
        if (value1.length() > len) {
            throw new AmexException(fieldError("Value is too large: " + value0));
        }
        writeString('0', value1, len, barray);
    }
}
