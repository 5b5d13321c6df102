/*
 * Carries a fixed-length binary field as a raw byte array: decoding always returns exactly
 * getMaxLength bytes, and encoding writes a shorter array followed by zero bytes.
 */
package cl.mivavel.iso.vip8583;

import cl.mivavel.lib.util.Buffers;
import cl.mivavel.lib.util.ByteArray;

import java.nio.ByteBuffer;

public class VipBinFL<M> extends VipField<M, byte[]> {
	public VipBinFL(int number, int length, String desc) {
		super(number, "b-" + length, length, length, byte[].class, desc);
	}

	@Override
	public byte[] decodeValue(ByteBuffer buf) {
		return Buffers.readBytes(buf, getMaxLength());
	}

	@Override
	public void encodeValue(byte[] value, ByteArray barray) {
		int blen = value.length;
		// Checked before any byte is written, so an oversize array adds nothing to the output.
		if (blen > getMaxLength()) {
			throw new VipException(fieldError("Bytes too long: " + blen));
		}
		barray.writeBytes(value, 0, blen);
		int padd = getMaxLength() - blen;
		for (int n = 0; n < padd; n++) {
			barray.writeByte(0);
		}
	}
}
