/*
 * Variable-length Long field: a two-digit length header followed by that many decimal digits.
 * Decoding reads the header, rejects lengths above the maximum, reads the digits untrimmed and
 * parses them after checkNumericString. Encoding rejects negative values and values with too many
 * digits, and raises the written length to the minimum by padding with '0'.
 */
package cl.mivavel.iso.iso8583;

import cl.mivavel.lib.util.ByteArray;

import java.nio.ByteBuffer;

/**
 * Long number with 2 digit length header.
 */
public class IsoNumV2L<M> extends IsoField<M, Long> {

    public IsoNumV2L(int index, int maxDigits, String name) {
        this(index, 0, maxDigits, name);
    }

    public IsoNumV2L(int index, int minDigits, int maxDigits, String name) {
		super(index,  "n.." + maxDigits, minDigits, maxDigits, Long.class, name);
        // Eighteen digits at most, so any accepted value fits in a long.
        if (maxDigits < 10 || maxDigits > 18) {
            throw new IllegalArgumentException(fieldError("Length out-of-range: "+maxDigits));
        }
	}

    @Override
    public Long decodeValue(ByteBuffer buffer) {
        byte size = readNumber2(buffer);
        if (size > getMaxLength()) throw new IsoException(fieldError("Value is too long: "+size));
        String str = readString(buffer, size, false); // no rtrim
        checkNumericString(str);
        return Long.parseLong(str, 10);
    }

    @Override
    public void encodeValue(Long value, ByteArray barray) {
        long n = value;
        if (n < 0) throw new IsoException(fieldError("Value is negative: "+n));
        String str = Long.toString(n);
        int size = str.length();
        if (size > getMaxLength()) throw new IsoException(fieldError("Value is too large: "+n));
        // Example: minimum 12 and value 7 give header 12 and twelve digits, padded with '0'.
        size = Math.max(size, getMinLength());
        // length header (2 digits)
        writeNumber2((byte) size, barray);
        writeString('0', str, size, barray);
    }
}
