/*
 * Numeric field of 10 to 18 digits with a two-digit length prefix, held as a Long. Decoding reads
 * the prefix, rejects lengths over the maximum, checks that the characters are digits and parses
 * them in base 10. Encoding rejects negative or too-long values, then writes the prefix and the
 * digits with '0' as the fill character.
 */
package cl.mivavel.iso.amex8583;

import cl.mivavel.lib.util.ByteArray;

import java.nio.ByteBuffer;

public class AmexNumV2L <M> extends AmexField <M, Long> {

    public AmexNumV2L(int number, int maxlength, String name) {
        this(number, 0, maxlength, name);
    }
    
    public AmexNumV2L(int number, int minlength, int maxlength, String name) {
        super(number, "n.." + maxlength, minlength, maxlength, Long.class, name);
        // Eighteen digits always fit in a long (999999999999999999 is below Long.MAX_VALUE, about
        // 9.22e18), while nineteen would not.
        if ((maxlength < 10) || (maxlength > 18)) {
            throw new IllegalArgumentException(fieldError("Length out-of-range: " + maxlength));        
        }
    }

    @Override
    public Long decodeValue(ByteBuffer mbuffer) {
        int length = readNumber2(mbuffer);
        if (length > getMaxLength()) {
            throw new AmexException(fieldError("Value is too long: " + length));
        }
        String sNum = readString(mbuffer, length, false);
        checkNumericString(sNum);
        return Long.parseLong(sNum, 10);
    }

    @Override
    public void encodeValue(Long value, ByteArray barray) {
        // Unboxing a null value throws NullPointerException here.
        long vlong = value;
        if (vlong < 0) {
            throw new AmexException(fieldError("Value is negative: " + vlong));
        }
        String sNum = Long.toString(vlong);
        int length = sNum.length();
        if (length > getMaxLength()) {
            throw new AmexException(fieldError("Value is too large: " + vlong));
        }
        // Example: value 42 with minimum 4 gives a prefix of 4 and two digits filled out to four
        // with '0'.
        length = Math.max(length, getMinLength());
        writeNumber2((byte) length, barray);
        writeString('0', sNum, length, barray);
    }

}
