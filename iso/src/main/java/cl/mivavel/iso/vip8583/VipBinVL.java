/*
 * Codes a variable-length binary field as a one-byte length followed by that many bytes, so
 * {1,2,3} is written as 03 01 02 03.
 */
package cl.mivavel.iso.vip8583;

import cl.mivavel.lib.util.Buffers;
import cl.mivavel.lib.util.ByteArray;

import java.nio.ByteBuffer;

public class VipBinVL<M> extends VipField<M, byte[]> {
	public VipBinVL(int number, int length, String desc) {
		this(number, 0, length, desc);
	}

	public VipBinVL(int number, int minLength, int length, String desc) {
		super(number, "b.." + length, minLength, length, byte[].class, desc);
		// The prefix is a single byte, so a maximum above 255 could not be represented.
		if (length > 255) {
			throw new IllegalArgumentException(fieldError("Length out-of-range: " + length));
		}
	}

	@Override
	public byte[] decodeValue(ByteBuffer buf) {
		int dlen = readLengthHeader1(buf);
		return Buffers.readBytes(buf, dlen);
	}

	@Override
	public void encodeValue(byte[] value, ByteArray barray) {
		int blen = value.length;
		// Both bounds are checked before the length byte goes out, so a rejected value writes
		// nothing.
		if (blen < getMinLength()) {
			throw new VipException(fieldError("Bytes too short: " + blen));
		}
		if (blen > getMaxLength()) {
			throw new VipException(fieldError("Bytes too long: " + blen));
		}
		barray.writeByte(blen);
		barray.writeBytes(value, 0, blen);
	}
}
