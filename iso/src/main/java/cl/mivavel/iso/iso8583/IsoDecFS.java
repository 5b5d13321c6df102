/*
 * Maps a fixed-length decimal field whose first digit carries its own scale. Decoding reads that
 * digit, then the remaining length - 1 digits as an integer, and moves the point left. Encoding
 * takes the scale from the BigDecimal itself and writes it as one ASCII digit before the digits.
 */
package cl.mivavel.iso.iso8583;

import cl.mivavel.lib.util.ByteArray;

import java.math.BigDecimal;
import java.nio.ByteBuffer;

public class IsoDecFS<M> extends IsoField<M, BigDecimal>
{
    private final int maxScale;

    public IsoDecFS(final int index, final int length, final String name)
    {
        super(index, "n-" + length, length, length, BigDecimal.class, name);
        if (length < 2)
            throw new IllegalArgumentException(this.fieldError("Length out-of-range: " + length));
        // One digit holds at most 9, and the scale cannot exceed the length - 1 digits that follow
        // it; length 2 gives a maximum scale of 1.
        this.maxScale = Math.min(length - 1, 9);
    }

    @Override
    public BigDecimal decodeValue(final ByteBuffer bytes)
    {
        final int length = this.getMaxLength();

        final byte scale;

        // A scale digit out of range throws before the remaining digits are consumed.
        if ((scale = this.readDigit(bytes)) < 0 || scale > this.maxScale)
            throw new IsoException(this.fieldError("Scale out-of-range: " + scale));

        final BigDecimal value = this.readBigDecimal(bytes, length - 1);

        return scale > 0 ? value.movePointLeft(scale) : value;
    }

    @Override
    public void encodeValue(final BigDecimal value, final ByteArray bytes)
    {
        BigDecimal number;
        String numberText;

        if (value.signum() < 0)
            throw new IsoException(this.fieldError("Value is negative: " + value));

        final int scale;

        // A negative scale, as in 1E+3, is rejected, and trailing zeros count: 1.50 has scale 2
        // and is sent as scale 2 with the number 150.
        if ((scale = value.scale()) < 0 || scale > this.maxScale)
            throw new IsoException(this.fieldError("Scale out-of-range: " + scale));

        number = scale > 0 ? value.movePointRight(scale) : value;
        numberText = number.toBigInteger().toString(10);

        final int length = this.getMaxLength() - 1;
        if (numberText.length() > length)
            throw new IsoException(this.fieldError("Value is too large: " + value));

        // 0x30 is the ASCII code of '0', so scale 2 is written as the character '2'.
        bytes.writeByte(0x30 + scale);
        this.writeString('0', numberText, length, bytes);
    }
}
