/*
 * Variable-length BigInteger field: a two-digit length header followed by that many decimal
 * digits. Decoding reads the header, rejects lengths above the maximum and hands the length to
 * readBigInteger. Encoding rejects negative values and values with too many digits, and raises the
 * written length to the minimum by padding with '0'.
 */
package cl.mivavel.iso.iso8583;

import cl.mivavel.lib.util.ByteArray;

import java.math.BigInteger;
import java.nio.ByteBuffer;

/**
 * Big numeric field with prefix size 2.
 */
public class IsoNumV2X<M> extends IsoField<M, BigInteger> {
    public IsoNumV2X(int index, int maxDigits, String name) {
        this(index, 0, maxDigits, name);
    }

    public IsoNumV2X(int index, int minDigits, int maxDigits, String name) {
        super(index, "n.."+maxDigits, minDigits, maxDigits, BigInteger.class, name);
        // The two-digit header cannot express more than 99 digits.
        if (maxDigits < 19 || maxDigits > 99) {
            throw new IllegalArgumentException(fieldError("Length out-of-range: "+maxDigits));
        }
    }

    @Override
    public BigInteger decodeValue(ByteBuffer buffer) {
        byte size = readNumber2(buffer);
        if (size > getMaxLength()) throw new IsoException(fieldError("Value is too long: "+size));
        return readBigInteger(buffer, size);
    }

    @Override
    public void encodeValue(BigInteger value, ByteArray barray) {
        if (value.signum() < 0) throw new IsoException(fieldError("Value is negative: "+value));
        String str = value.toString(10);
        int size = str.length();
        if (size > getMaxLength()) throw new IsoException(fieldError("Value is too large: "+value));
        // Example: minimum 20 and value 5 give header 20 and twenty digits.
        size = Math.max(size, getMinLength());
        // length description in 2 digits
        writeNumber2((byte) size, barray);
        writeString('0', str, size, barray);
    }
}
