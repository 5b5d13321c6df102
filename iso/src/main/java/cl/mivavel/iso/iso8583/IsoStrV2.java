/*
 * Variable-length String field with a two-digit length header. Decoding reads the header, rejects
 * lengths above the maximum and reads that many characters untrimmed. Encoding rejects longer
 * strings, raises the written length to the minimum and pads with spaces through writeString.
 */
package cl.mivavel.iso.iso8583;

import cl.mivavel.lib.util.ByteArray;

import java.nio.ByteBuffer;

/**
 * String field with 2 digit length header.
 */
public class IsoStrV2<M> extends IsoField<M, String>  {

    public IsoStrV2(int index, int maxlen, String name) {
        this(index, 0, maxlen, name);
    }

    public IsoStrV2(int index, int minlen, int maxlen, String name) {
        super(index, "ans.."+maxlen, minlen, maxlen, String.class, name);
        // The two-digit header cannot express more than 99.
        if (maxlen > 99) {
            throw new IllegalArgumentException(fieldError("Length out-of-range: "+maxlen));
        }
    }

    @Override
    public String decodeValue(ByteBuffer buffer) {
        byte size = readNumber2(buffer);
        if (size > getMaxLength()) throw new IsoException(fieldError("Value is too long: "+size));
        return readString(buffer, size, false); // no rtrim
    }

	@Override
    public void encodeValue(String value, ByteArray barray) {
    	int n = value.length();
		if (n > getMaxLength()) throw new IsoException(fieldError("String too long: "+n));
        // Example: minimum 4 and value "ab" give header 04 and four characters, padded with
        // spaces.
        n = Math.max(n, getMinLength());
        // length header (2 digits)
        writeNumber2((byte) n, barray);
        writeString(value, n, ' ', barray);
    }
}
