/*
 * Parses a byte array into a message in wire order: MTI, primary bitmap, optional secondary and
 * tertiary bitmaps, then each data field whose bit is set, all read in sequence from one shared
 * ByteBuffer. The constructor needs fields 0, 1, 65 and 129. Its casts are unchecked, so a field
 * of another value type fails only when its value is used.
 */
package cl.mivavel.iso.vip8583;

import java.nio.ByteBuffer;

public abstract class VipDecoder<M extends VipMessage> {
	private final VipField<M, Short> mtiField;
	private final VipField<M, Long> bitmap1Field;
	private final VipField<M, Long> bitmap2Field;
	private final VipField<M, Long> bitmap3Field;
	private final VipFields<M> fields;

	@SuppressWarnings("unchecked")
	public VipDecoder(VipFields<M> fields) {
		if (fields == null) {
			throw new NullPointerException("fields is null");
		}
		this.fields = fields;
		mtiField = (VipField<M, Short>) fields.get(0);
		if (mtiField == null) {
			throw new VipException("Undefined field MTI");
		}
		bitmap1Field = (VipField<M, Long>) fields.get(1);
		if (bitmap1Field == null) {
			throw new VipException("Undefined field Bitmap1");
		}
		bitmap2Field = (VipField<M, Long>) fields.get(65);
		if (bitmap2Field == null) {
			throw new VipException("Undefined field Bitmap2");
		}
		bitmap3Field = (VipField<M, Long>) fields.get(129);
		if (bitmap3Field == null) {
			throw new VipException("Undefined field Bitmap3");
		}
	}

	public final void decode(byte[] bytes, M message) {
		if (bytes == null) {
			throw new NullPointerException("bytes is null");
		}
		if (message == null) {
			throw new NullPointerException("message is null");
		}

		// wrap starts at position 0 in big-endian order, and every field advances that same
		// position, so the read order here must match the wire.
		ByteBuffer buf = ByteBuffer.wrap(bytes);

		preDecode(buf, message);

		// Field MTI
		mtiField.decodeAndSetValue(buf, message);

		// Bitmap1
		long bitmap1 = bitmap1Field.decodeValue(buf);

		// Bitmap2
		long bitmap2 = (bitmap1 < 0) ? bitmap2Field.decodeValue(buf) : 0L;

		// Bitmap3
		long bitmap3 = (bitmap2 < 0) ? bitmap3Field.decodeValue(buf) : 0L;

		// Field 1 - 64 (main bitmap)
		if (bitmap1 != 0L) {
			// Bitmaps 2 and 3 were read only when the previous bitmap was negative, meaning its
			// high bit was set. This scan skips that flag bit: for bitmap1 = 0x8000000000000000 |
			// 1L << 61, index becomes 2, field 3 is decoded, and the empty remainder gives 64 and
			// stops the loop.
			for (int index = 1;
					index < 64 && (index = Long.numberOfLeadingZeros((-1L >>> index) & bitmap1)) < 64;
					index += 1) {
				int number = index + 1;
				VipField<M, ?> field = fields.get(number);
				if (field == null) {
					throw new VipException("Undefined field: " + number);
				}
				field.decodeAndSetValue(buf, message);
			}
		}

		// Field 65 - 128 (secundary bitmap)
		if (bitmap2 != 0L) {
			// index < 64 is tested first because Java takes shift counts modulo 64, so -1L >>> 64
			// would equal -1L and rescan from the top.
			for (int index = 1;
					index < 64 && (index = Long.numberOfLeadingZeros((-1L >>> index) & bitmap2)) < 64;
					index += 1) {
				int number = index + 64 + 1;
				VipField<M, ?> field = fields.get(number);
				if (field == null) {
					throw new VipException("Undefined field: " + number);
				}
				field.decodeAndSetValue(buf, message);
			}
		}

		// Field 129 - 192 (ternary bitmap)
		if (bitmap3 != 0L) {
			for (int index = 1;
					index < 64 && (index = Long.numberOfLeadingZeros((-1L >>> index) & bitmap3)) < 64;
					index += 1) {
				int number = index + 128 + 1;
				VipField<M, ?> field = fields.get(number);
				if (field == null) {
					throw new VipException("Undefined field: " + number);
				}
				field.decodeAndSetValue(buf, message);
			}
		}

		// Finalization
		postDecode(buf, message);
	}

	/**
	 * Runs before the MTI is read, so advancing buf here skips a prefix.
	 */
	protected void preDecode(ByteBuffer buf, M message) {
	}

	/**
	 * Runs with buf positioned after the last decoded field, leaving any trailing bytes to the
	 * subclass.
	 */
	protected void postDecode(ByteBuffer buf, M message) {
	}
}
