/*
 * Encodes and decodes a variable-length string as EBCDIC bytes behind a single length byte,
 * checking the declared minimum and maximum against the encoded byte count.
 */
package cl.mivavel.iso.vip8583;

import cl.mivavel.lib.util.ByteArray;

import java.nio.ByteBuffer;

/**
 * Variable-length string field {@code ans..nn}.
 * <p>
 * Encoded as EBCDIC bytes preceded by a one-byte length header.
 */
public class VipStrVL<M> extends VipField<M, String> {

    private final boolean rtrim;

    public VipStrVL(int index, int maxlen, String name) {
        this(index, 0, maxlen, false, name);
    }

    public VipStrVL(int index, int minlen, int maxlen, boolean rtrim, String name) {
        super(index, "ans.." + maxlen, minlen, maxlen, String.class, name);
        // A one-byte header can only express lengths up to 255, so larger maximums are rejected
        // when the field is built.
        if (maxlen > 255) {
            throw new IllegalArgumentException(fieldError("Length out-of-range: " + maxlen));
        }
        this.rtrim = rtrim;
    }


    @Override
    public String decodeValue(ByteBuffer buf) {
        // The header byte says how many bytes readString consumes; the three-argument constructor
        // leaves rtrim false.
        return readString(buf, readLengthHeader1(buf), rtrim);
    }


    @Override
    public void encodeValue(String value, ByteArray barray) {
        byte[] eb = strToEBCDIC(value);
        int len = eb.length;
        // Bounds are checked on the converted byte count, which is what the header records.
        if (len > getMaxLength()) {
            throw new VipException(fieldError("String too long: " + len));
        } else if (len < getMinLength()) {
            throw new VipException(fieldError("String too short: " + len));
        }
        barray.writeByte(len);
        barray.writeBytes(eb, 0, len);
    }
}
