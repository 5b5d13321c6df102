/*
 * Fixed-width numeric field of three digits holding a Short; decoding and encoding pass straight
 * to the inherited readNumber3 and writeNumber3 helpers.
 */
package cl.mivavel.iso.iso8583;

import cl.mivavel.lib.util.ByteArray;

import java.nio.ByteBuffer;

/**
 * Numeric field: 3 digits.
 */
public class IsoNumF3<M> extends IsoField<M, Short> {

    public IsoNumF3(int index, String name) {
        super(index, "n-3", 3, 3, Short.class, name);
    }

    @Override
    public Short decodeValue(ByteBuffer buffer) {
        return readNumber3(buffer);
    }

    @Override
    public void encodeValue(Short value, ByteArray barray) {
    	writeNumber3(value, barray);
    }
}
