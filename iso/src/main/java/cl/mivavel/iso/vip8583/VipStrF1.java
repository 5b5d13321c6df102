package cl.mivavel.iso.vip8583;

import cl.mivavel.lib.util.ByteArray;

import java.nio.ByteBuffer;

/**
 * VipField for single character strings {@code ans-1}.
 * 
 * @param <M> message context type 
 */
public class VipStrF1<M> extends VipField<M, Character> {

    public VipStrF1(int index, String name) {
        // Minimum and maximum are both 1, so the field is always exactly one character.
        super(index, "ans-1", 1, 1, Character.class, name);
    }

    @Override
    public Character decodeValue(ByteBuffer buf) {
        return readChar(buf);
    }

    @Override
    public void encodeValue(Character value, ByteArray barray) {
        writeChar(value, barray);
    }
    
    
}
