package cl.mivavel.iso.iso8583;

import cl.mivavel.lib.util.ByteArray;

import java.nio.ByteBuffer;

/**
 * Hex field (bytes with two hex digits per byte) with variable length up to 3 digits.
 */
public class IsoHexV3<M> extends IsoField<M, byte[]> {

    public IsoHexV3(int index, int maxlen, String name) {
        super(index, "h..." + maxlen, 0, maxlen, byte[].class, name);
        // The 3-digit length header counts hex digits, not bytes, so 998 is the largest even count
        // it can carry.
        if (maxlen < 2 || maxlen > 998) {
            throw new IllegalArgumentException(fieldError("Length out-of-range: "+maxlen));
        }
        if ((maxlen % 2) != 0) {
            throw new IllegalArgumentException(fieldError("Length is not even: "+maxlen));
        }
    }

    @Override
    public byte[] decodeValue(ByteBuffer buffer) {
        // number of hex-digits
        short len = readNumber3(buffer);
        if (len > getMaxLength()) throw new IsoException(fieldError("Value is too long: "+len));
        // bytes
        return readHexBytes(buffer, len);
    }

    @Override
    public void encodeValue(byte[] value, ByteArray barray) {
        // number of hex-digits
        int len = 2 * value.length;
        // The limit is in hex digits: a 3-byte value is written as length 006 followed by six
        // digits.
        if (len > getMaxLength()) throw new IsoException(fieldError("Bytes too long: "+len));
        // hex bytes
        writeNumber3((short) len, barray);
        writeHexBytes(value, len, barray);
    }
}
