/*
 * Fixed-width numeric field of four digits holding a Short; decoding and encoding pass straight to
 * the inherited readNumber4 and writeNumber4 helpers.
 */
package cl.mivavel.iso.iso8583;

import cl.mivavel.lib.util.ByteArray;

import java.nio.ByteBuffer;

/**
 * Numeric field: 4 digits.
 */
public class IsoNumF4<M> extends IsoField<M, Short> {

    public IsoNumF4(int index, String name) {
        super(index, "n-4", 4, 4, Short.class, name);
    }

    @Override
    public Short decodeValue(ByteBuffer buffer) {
        return readNumber4(buffer);
    }

    @Override
    public void encodeValue(Short value, ByteArray barray) {
    	writeNumber4(value, barray);
    }
}
