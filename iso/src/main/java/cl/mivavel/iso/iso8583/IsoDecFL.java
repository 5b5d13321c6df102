/*
 * Maps a fixed-length, unsigned digit field to a BigDecimal with an implied number of fraction
 * digits. Decoding reads all digits as an integer and moves the point left by the scale. Encoding
 * moves it right and writes the integer part, padded with '0' to the full length.
 */
package cl.mivavel.iso.iso8583;

import cl.mivavel.lib.util.ByteArray;

import java.math.BigDecimal;
import java.nio.ByteBuffer;

public class IsoDecFL<M> extends IsoField<M, BigDecimal>
{
    private final int scale;

    public IsoDecFL(final int index, final int length, final String name)
    {
        this(index, length, 0, name);
    }

    public IsoDecFL(final int index, final int length, final int scale, final String name)
    {
        super(index, "n-" + length + "," + scale, length, length, BigDecimal.class, name);

        // The scale must leave at least one integer digit: for length 3, only scales 0 to 2 pass.
        if (scale < 0 || scale >= length)
            throw new IllegalArgumentException(this.fieldError("Scale out-of-range: " + scale));

        this.scale = scale;
    }

    @Override
    public BigDecimal decodeValue(final ByteBuffer bytes)
    {
        BigDecimal value;

        value = this.readBigDecimal(bytes, this.getMaxLength());
        // Digits read as 12345 with scale 2 become 123.45.
        if (this.scale > 0)
            value = value.movePointLeft(this.scale);

        return value;
    }

    @Override
    public void encodeValue(final BigDecimal value, final ByteArray bytes)
    {
        BigDecimal number;
        String numberText;

        if (value.signum() < 0)
            throw new IsoException(this.fieldError("Value is negative: " + value));

        number = this.scale > 0 ? value.movePointRight(this.scale) : value;
        // toBigInteger drops any digits beyond the scale: with scale 2, 1.239 becomes 123.9 and
        // then 123.
        numberText = number.toBigInteger().toString(10);

        final int length = this.getMaxLength();

        // The check counts digits after scaling, so with length 5 and scale 2, 999.99 fits but
        // 1000.00 needs 6 digits and throws.
        if (numberText.length() > length)
            throw new IsoException(this.fieldError("Value is too large: " + value));

        this.writeString('0', numberText, length, bytes);
    }
}
