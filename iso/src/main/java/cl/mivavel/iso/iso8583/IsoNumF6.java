/*
 * Fixed-width numeric field of six digits holding an Integer; decoding and encoding pass straight
 * to the inherited readNumber6 and writeNumber6 helpers.
 */
package cl.mivavel.iso.iso8583;

import cl.mivavel.lib.util.ByteArray;

import java.nio.ByteBuffer;

/**
 * Numeric field: 6 digits.
 */
public class IsoNumF6<M> extends IsoField<M, Integer> {

    public IsoNumF6(int index, String name) {
        super(index, "n-6", 6, 6, Integer.class, name);
    }

    @Override
    public Integer decodeValue(ByteBuffer buffer) {
        return readNumber6(buffer);
    }

    @Override
    public void encodeValue(Integer value, ByteArray barray) {
        writeNumber6(value, barray);
    }
}
