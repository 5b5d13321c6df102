/*
 * Fixed-width numeric field of ten digits holding a Long; decoding and encoding pass straight to
 * the inherited readNumber10 and writeNumber10 helpers.
 */
package cl.mivavel.iso.iso8583;

import cl.mivavel.lib.util.ByteArray;

import java.nio.ByteBuffer;

/**
 * Numeric field: 10 digits.
 */
public class IsoNumF10<M> extends IsoField<M, Long> {

    public IsoNumF10(int index, String name) {
        super(index, "n-10", 10, 10, Long.class, name);
    }

    @Override
    public Long decodeValue(ByteBuffer buffer) {
        return readNumber10(buffer);
    }

    @Override
    public void encodeValue(Long value, ByteArray barray) {
    	writeNumber10(value, barray);
    }
}
