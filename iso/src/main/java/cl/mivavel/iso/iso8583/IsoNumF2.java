/*
 * Fixed-width numeric field of two digits holding a Byte; decoding and encoding pass straight to
 * the inherited readNumber2 and writeNumber2 helpers.
 */
package cl.mivavel.iso.iso8583;

import cl.mivavel.lib.util.ByteArray;

import java.nio.ByteBuffer;

/**
 * Numeric field: 2 digits.
 */
public class IsoNumF2<M> extends IsoField<M, Byte> {

    public IsoNumF2(int index, String name) {
        super(index, "n-2", 2, 2, Byte.class, name);
    }

    @Override
    public Byte decodeValue(ByteBuffer buffer) {
        return readNumber2(buffer);
    }

    @Override
    public void encodeValue(Byte value, ByteArray barray) {
        writeNumber2(value, barray);
    }
}
