/*
 * Variable-length text field with a three-digit length prefix and at most 999 characters. Decoding
 * reads the prefix, rejects lengths beyond the maximum and reads that many characters with no
 * trimming. Encoding writes the prefix, then the value with ' ' as fill up to the minimum length.
 */
package cl.mivavel.iso.amex8583;

import cl.mivavel.lib.util.ByteArray;

import java.nio.ByteBuffer;

public class AmexStrV3 <M> extends AmexField <M, String> {

    public AmexStrV3(int number, int maxlength, String name) {
        this(number, 0, maxlength, name);
    }
    
    public AmexStrV3(int number, int minlength, int maxlength, String name) {
        super(number, "ans..." + maxlength, minlength, maxlength, String.class, name);
        // A three-digit prefix cannot express more than 999.
        if (maxlength > 999) {
            throw new IllegalArgumentException(fieldError("Length out-of-range: " + maxlength));        
        }
    }

    @Override
    public String decodeValue(ByteBuffer mbuffer) {
        int length = readNumber3(mbuffer);
        if (length > getMaxLength()) {
            throw new AmexException(fieldError("Value is too long: " + length));
        }
        return readString(mbuffer, length, false);
    }

    @Override
    public void encodeValue(String value, ByteArray barray) {
        int length = value.length();
        if (length > getMaxLength()) {
            throw new AmexException(fieldError("String too long: " + length));
        }
        // Example: a 120-character value with minimum 150 gives a prefix of 150 and 30 fill
        // spaces.
        length = Math.max(length, getMinLength());
        writeNumber3((short) length, barray);
        writeString(value, length, ' ', barray);
    }

}
