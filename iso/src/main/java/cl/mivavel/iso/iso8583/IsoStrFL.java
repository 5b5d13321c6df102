/*
 * Fixed-length String field: decoding reads exactly the maximum length and passes the rtrim flag
 * to readString; encoding rejects longer strings and pads with spaces to the full width through
 * writeString.
 */
package cl.mivavel.iso.iso8583;

import cl.mivavel.lib.util.ByteArray;

import java.nio.ByteBuffer;

/**
 * String field with fixed length.
 */
public class IsoStrFL<M> extends IsoField<M, String> {

    /**
     * True unless the four-argument constructor is given false.
     */
    private final boolean rtrim;

	public IsoStrFL(int index, int maxlen, String name) {
		this(index, maxlen, true, name);
	}

	public IsoStrFL(int index, int maxlen, boolean rtrim, String name) {
        super(index, "ans-"+maxlen, 0, maxlen, String.class, name);
		this.rtrim = rtrim;
	}

	@Override
    public String decodeValue(ByteBuffer buffer) {
        return readString(buffer, getMaxLength(), rtrim);
    }

	@Override
	public void encodeValue(String value, ByteArray barray) {
        int n = value.length();
		if (n > getMaxLength()) throw new IsoException(fieldError("String too long: "+n));
        writeString(value, getMaxLength(), ' ', barray);
    }
}
