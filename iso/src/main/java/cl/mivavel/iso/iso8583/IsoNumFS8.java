/*
 * Signed field of nine bytes: a 'C' or 'D' sign byte followed by eight digits handled by the
 * inherited readNumber8/writeNumber8 helpers, where 'D' marks a negative value.
 */
package cl.mivavel.iso.iso8583;

import cl.mivavel.lib.util.ByteArray;

import java.nio.ByteBuffer;

/**
 * Numeric field with sign: 9 characters (1 leading sign + 8 digits).
 */
public class IsoNumFS8<M> extends IsoField<M, Integer> {

    public IsoNumFS8(int index, String name) {
        super(index, "x-9", 9, 9, Integer.class, name);
    }

    @Override
    public Integer decodeValue(ByteBuffer buffer) {
        byte sign = buffer.get();
        if (sign != 'C' && sign != 'D') {
            throw new IsoException(fieldError("Invalid numeric sign: "+sign));
        }
        int value = readNumber8(buffer);
        // Example: the bytes D00000123 decode to -123 and C00000123 to 123.
        return sign == 'D'? -value : value;
    }

    @Override
    public void encodeValue(Integer value, ByteArray barray) {
        int n = value;
        // Zero is written with the 'C' sign.
        if (n >= 0) {
            barray.writeByte('C');
            writeNumber8(n, barray);
        } else {
            barray.writeByte('D');
            writeNumber8(-n, barray);
        }
    }
}
