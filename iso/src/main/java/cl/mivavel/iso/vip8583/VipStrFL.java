package cl.mivavel.iso.vip8583;

import cl.mivavel.lib.util.ByteArray;

import java.nio.ByteBuffer;

/**
 * Fixed length string field {@code ans-L}.
 * <p>
 * When encoding, the string is right-padded with spaces, if shorter than expected.
 */
public class VipStrFL<M> extends VipField<M, String> {

    private final boolean rtrim;

    public VipStrFL(int index, int len, String name) {
        // By default, trailing spaces are trimmed when decoding.
        this(index, len, true, name);
    }
    
    public VipStrFL(int index, int len, boolean rtrim, String name) {
        super(index, "ans-" + len, len, len, String.class, name);
        this.rtrim = rtrim;
    }

    @Override
    public String decodeValue(ByteBuffer buf) {
        // Always reads the full fixed length. Whether trailing padding is dropped depends on
        // rtrim.
        return readString(buf, getMaxLength(), rtrim);
    }

    @Override
    public void encodeValue(String value, ByteArray barray) {
        // Values shorter than the field length are padded with spaces up to it.
        writeString(value, getMaxLength(), ' ', barray);
    }
    
}
