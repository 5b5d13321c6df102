/*
 * BigInteger counterpart of the Long numeric field, using the same two-digit length prefix.
 * Decoding reads the prefix, rejects lengths over the maximum and hands that many characters to
 * readBigInteger. Encoding rejects negatives and values with too many decimal digits, then writes
 * the prefix and the digits with '0' as fill up to the minimum length.
 */
package cl.mivavel.iso.amex8583;

import cl.mivavel.lib.util.ByteArray;

import java.math.BigInteger;
import java.nio.ByteBuffer;

/** Numeric field with 2 digit length indicator, having 19 or more digits. */
public class AmexNumV2X <M> extends AmexField <M, BigInteger> {

    public AmexNumV2X(int number, int maxlength, String name) {
        this(number, 0, maxlength, name);
    }
    
    public AmexNumV2X(int number, int minlength, int maxlength, String name) {
        super(number, "n.." + maxlength, minlength, maxlength, BigInteger.class, name);
        // Ninety-nine is the largest count a two-digit prefix can express, and 19 starts where the
        // Long field's 18-digit limit ends.
        if ((maxlength < 19) || (maxlength > 99)) {
            throw new IllegalArgumentException(fieldError("Length out-of-range: " + maxlength));        
        }
    }

    @Override
    public BigInteger decodeValue(ByteBuffer mbuffer) {
        int length = readNumber2(mbuffer);
        if (length > getMaxLength()) {
            throw new AmexException(fieldError("Value is too long: " + length));
        }
        BigInteger bigint = readBigInteger(mbuffer, length);
        return bigint;
    }

    @Override
    public void encodeValue(BigInteger value, ByteArray barray) {
        BigInteger vbig = value;
        if (vbig.signum() < 0) {
            throw new AmexException(fieldError("Value is negative: " + vbig));
        }
        String sNum = vbig.toString(10);
        int length = sNum.length();
        // The check compares digit count, not magnitude: with maximum 19, 10^19 - 1 passes with 19
        // digits while 10^19 fails with 20.
        if (length > getMaxLength()) {
            throw new AmexException(fieldError("Value is too large: " + vbig));
        }
        length = Math.max(length, getMinLength());
        writeNumber2((byte) length, barray);
        writeString('0', sNum, length, barray);
    }

}
