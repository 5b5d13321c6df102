/*
 * Codes a Long field as eight bytes, read with ByteBuffer.getLong and so in the buffer's byte
 * order, big-endian by default.
 */
package cl.mivavel.iso.vip8583;

import cl.mivavel.lib.util.ByteArray;

import java.nio.ByteBuffer;

public class VipBinF8<M> extends VipField<M, Long> {
	public VipBinF8(int number, String desc) {
		super(number, "b-8", 8, 8, Long.class, desc);
	}

	@Override
	public Long decodeValue(ByteBuffer buf) {
		return buf.getLong();
	}

	@Override
	public void encodeValue(Long value, ByteArray barray) {
		barray.writeLong(value);
	}
}
