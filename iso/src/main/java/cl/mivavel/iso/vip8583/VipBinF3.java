/*
 * Codes an Integer field as exactly three raw bytes, most significant first, with encodeValue
 * emitting the same shifts that decodeValue reassembles.
 */
package cl.mivavel.iso.vip8583;

import cl.mivavel.lib.util.ByteArray;

import java.nio.ByteBuffer;

public class VipBinF3<M> extends VipField<M, Integer> {
	public VipBinF3(int number, String desc) {
		super(number, "b-3", 3, 3, Integer.class, desc);
	}

	@Override
	public Integer decodeValue(ByteBuffer buf) {
		// Masking with 0xFF stops sign extension, so bytes 01 02 03 give 0x010203 = 66051.
		int val = buf.get() & 0xFF;
		val = (val << 8) | (buf.get() & 0xFF);
		val = (val << 8) | (buf.get() & 0xFF);
		return val;
	}

	@Override
	public void encodeValue(Integer value, ByteArray barray) {
		barray.writeByte(value >> 16);
		barray.writeByte(value >> 8);
		barray.writeByte(value);
	}
}
