/*
 * Unsigned BigInteger field whose fixed digit count, 19 or more, is chosen at construction.
 * Decoding reads exactly that many digits through readBigInteger. Encoding rejects negative values
 * and decimal strings longer than the width, then pads with '0' up to the full width through
 * writeString.
 */
package cl.mivavel.iso.iso8583;

import cl.mivavel.lib.util.ByteArray;

import java.math.BigInteger;
import java.nio.ByteBuffer;

/**
 * Big numeric field with fixed length of at least 19 digits.
 */
public class IsoNumFX<M> extends IsoField<M, BigInteger> {

	public IsoNumFX(int index, int digits, String name) {
        super(index,  "n-"+digits, digits, digits, BigInteger.class, name);
        if (digits < 19) {
            throw new IllegalArgumentException(fieldError("Length out-of-range: "+digits));
        }
	}

    @Override
    public BigInteger decodeValue(ByteBuffer buffer) {
        return readBigInteger(buffer, getMaxLength());
    }

	@Override
	public void encodeValue(BigInteger value, ByteArray barray) {
        // Checked first so a minus sign never reaches the digit string or its length check.
        if (value.signum() < 0) throw new IsoException(fieldError("Value is negative: "+value));
        int maxLen = getMaxLength();
        String str = value.toString(10);
        if (str.length() > maxLen) throw new IsoException(fieldError("Value is too large: "+value));
        writeString('0', str, maxLen, barray);
	}
}
