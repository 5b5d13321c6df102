/*
 * Fixed-width numeric field of eight digits holding an Integer; decoding and encoding pass
 * straight to the inherited readNumber8 and writeNumber8 helpers.
 */
package cl.mivavel.iso.iso8583;

import cl.mivavel.lib.util.ByteArray;

import java.nio.ByteBuffer;

/**
 * Numeric field: 8 digits.
 */
public class IsoNumF8<M> extends IsoField<M, Integer> {

    public IsoNumF8(int index, String name) {
        super(index, "n-8", 8, 8, Integer.class, name);
    }

    @Override
    public Integer decodeValue(ByteBuffer buffer) {
        return readNumber8(buffer);
    }

    @Override
    public void encodeValue(Integer value, ByteArray barray) {
        writeNumber8(value, barray);
    }
}
