/*
 * Fixed-width numeric field of twelve digits holding a Long; decoding and encoding pass straight
 * to the inherited readNumber12 and writeNumber12 helpers.
 */
package cl.mivavel.iso.iso8583;

import cl.mivavel.lib.util.ByteArray;

import java.nio.ByteBuffer;

/**
 * Numeric field: 12 digits.
 */
public class IsoNumF12<M> extends IsoField<M, Long> {

    public IsoNumF12(int index, String name) {
        super(index, "n-12", 12, 12, Long.class, name);
    }

    @Override
    public Long decodeValue(ByteBuffer buffer) {
        return readNumber12(buffer);
    }

    @Override
    public void encodeValue(Long value, ByteArray barray) {
    	writeNumber12(value, barray);
    }
}
