/*
 * Fixed-width numeric field of nine digits holding an Integer; decoding and encoding pass straight
 * to the inherited readNumber9 and writeNumber9 helpers.
 */
package cl.mivavel.iso.iso8583;

import cl.mivavel.lib.util.ByteArray;

import java.nio.ByteBuffer;

/**
 * Numeric field: 9 digits.
 */
public class IsoNumF9<M> extends IsoField<M, Integer> {

    public IsoNumF9(int index, String name) {
        super(index, "n-9", 9, 9, Integer.class, name);
    }

    @Override
    public Integer decodeValue(ByteBuffer buffer) {
        return readNumber9(buffer);
    }

    @Override
    public void encodeValue(Integer value, ByteArray barray) {
        writeNumber9(value, barray);
    }
}
