/*
 * Fixed-width numeric field of five digits holding an Integer; decoding and encoding pass straight
 * to the inherited readNumber5 and writeNumber5 helpers.
 */
package cl.mivavel.iso.iso8583;

import cl.mivavel.lib.util.ByteArray;

import java.nio.ByteBuffer;

/**
 * Numeric field: 5 digits.
 */
public class IsoNumF5<M> extends IsoField<M, Integer> {

    public IsoNumF5(int index, String name) {
        super(index, "n-5", 5, 5, Integer.class, name);
    }

    @Override
    public Integer decodeValue(ByteBuffer buffer) {
        return readNumber5(buffer);
    }

    @Override
    public void encodeValue(Integer value, ByteArray barray) {
        writeNumber5(value, barray);
    }
}
