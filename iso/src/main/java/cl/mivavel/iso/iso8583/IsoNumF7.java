/*
 * Fixed-width numeric field of seven digits holding an Integer; decoding and encoding pass
 * straight to the inherited readNumber7 and writeNumber7 helpers.
 */
package cl.mivavel.iso.iso8583;

import cl.mivavel.lib.util.ByteArray;

import java.nio.ByteBuffer;

/**
 * Numeric field: 7 digits.
 */
public class IsoNumF7<M> extends IsoField<M, Integer> {

    public IsoNumF7(int index, String name) {
        super(index, "n-7", 7, 7, Integer.class, name);
    }

    @Override
    public Integer decodeValue(ByteBuffer buffer) {
        return readNumber7(buffer);
    }

    @Override
    public void encodeValue(Integer value, ByteArray barray) {
        writeNumber7(value, barray);
    }
}
