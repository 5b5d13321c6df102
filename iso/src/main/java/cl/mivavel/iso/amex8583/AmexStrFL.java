/*
 * Fixed-width text field whose width is both the maximum and the exact size read or written.
 * Decoding reads exactly that many characters and passes the rtrim flag, true by default, to
 * readString. Encoding rejects longer strings and writes the value with ' ' as fill to the full
 * width.
 */
package cl.mivavel.iso.amex8583;

import cl.mivavel.lib.util.ByteArray;

import java.nio.ByteBuffer;

public class AmexStrFL <M> extends AmexField <M, String> {

    private final boolean rtrim;
    
    public AmexStrFL(int number, int length, String name) {
        this(number, length, true, name);
    }
    
    public AmexStrFL(int number, int length, boolean rtrim, String name) {
        // The minimum is 0 and the maximum is the fixed width, so getMaxLength() is the field
        // size.
        super(number, "ans-" + length, 0, length, String.class, name);
        this.rtrim = rtrim;
    }

    @Override
    public String decodeValue(ByteBuffer mbuffer) {
        return readString(mbuffer, getMaxLength(), rtrim);
    }

    @Override
    public void encodeValue(String value, ByteArray barray) {
        int length = value.length();
        if (length > getMaxLength()) {
            throw new AmexException(fieldError("String too long: " + length));
        }
        writeString(value, getMaxLength(), ' ', barray);
    }

}
