/*
 * Carries a fixed-length binary field as a hex string: decoding reads exactly the configured byte
 * count and renders it as hex, and encoding parses the hex back into bytes.
 */
package cl.mivavel.iso.vip8583;

import cl.mivavel.lib.util.Buffers;
import cl.mivavel.lib.util.ByteArray;
import cl.mivavel.lib.util.Convert;

import java.nio.ByteBuffer;

public class VipBinFH<M> extends VipField<M, String> {
	public VipBinFH(int number, int length, String desc) {
		super(number, "b-" + length, length, length, String.class, desc);
	}

	@Override
	public String decodeValue(ByteBuffer buf) {
		byte[] bytes = Buffers.readBytes(buf, getMaxLength());
		return Convert.bytesToHexStr(bytes);
	}

	@Override
	public void encodeValue(String value, ByteArray barray) {
		byte[] bytes = Convert.hexToBytes(value);
		int blen = bytes.length;
		if (blen > getMaxLength()) {
			throw new VipException(fieldError("Bytes too long: " + blen));
		}
		barray.writeBytes(bytes, 0, blen);
		// Shorter input is padded with zero bytes, so with length 4 the value "ABCD" comes back
		// with four extra hex zero digits.
		int padd = getMaxLength() - blen;
		for (int n = 0; n < padd; n++) {
			barray.writeByte(0);
		}
	}
}
