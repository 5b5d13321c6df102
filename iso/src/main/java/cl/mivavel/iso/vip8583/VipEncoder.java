/*
 * Serializes a message into bytes in wire order: MTI, only the bitmaps needed, then each data
 * field whose bit is set, all appended to one ByteArray whose contents encode returns. Like the
 * decoder, it requires fields 0, 1, 65 and 129 at construction. preEncode can write a prefix
 * before the MTI, and postEncode a suffix after the last field.
 */
package cl.mivavel.iso.vip8583;

import cl.mivavel.lib.util.ByteArray;

public abstract class VipEncoder<M extends VipMessage> {
	private final VipField<M, Short> mtiField;
	private final VipField<M, Long> bitmap1Field;
	private final VipField<M, Long> bitmap2Field;
	private final VipField<M, Long> bitmap3Field;
	private final VipFields<M> fields;

	@SuppressWarnings("unchecked")
	public VipEncoder(VipFields<M> fields) {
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

	public final byte[] encode(M message) {
		if (message == null) {
			throw new NullPointerException("message is null");
		}

		ByteArray barray = new ByteArray(1024);

		preEncode(message, barray);

		// Field MTI
		mtiField.getValueAndEncode(message, barray);

		// These message bitmaps drive both the bitmap headers and the field loops below.
		long bitmap1 = message.getBitmap1();
		long bitmap2 = message.getBitmap2();
		long bitmap3 = message.getBitmap3();

		// The high bit of a bitmap flags that the next bitmap follows
		if (bitmap3 != 0L) {
			// A non-zero bitmap3 forces the continuation flag on both earlier bitmaps. With
			// bitmap2 == 0, the secondary bitmap is still written as 0x8000000000000000, so the
			// decoder reaches the tertiary one.
			bitmap1Field.encodeValue(bitmap1 | 0x8000000000000000L, barray);
			bitmap2Field.encodeValue(bitmap2 | 0x8000000000000000L, barray);
			bitmap3Field.encodeValue(bitmap3, barray);
		} else if (bitmap2 != 0L) {
			bitmap1Field.encodeValue(bitmap1 | 0x8000000000000000L, barray);
			bitmap2Field.encodeValue(bitmap2, barray);
		} else {
			bitmap1Field.encodeValue(bitmap1, barray);
		}

		// Field 1 - 64 (main bitmap)
		if (bitmap1 != 0L) {
			// Same scan as the decoder: starting at index 1 skips bit 63, so the flags OR-ed in
			// above never cause field 1, 65 or 129 to be encoded as data.
			for (int index = 1;
					index < 64 && (index = Long.numberOfLeadingZeros((-1L >>> index) & bitmap1)) < 64;
					index += 1) {
				int number = index + 1;
				VipField<M, ?> field = fields.get(number);
				if (field == null) {
					throw new VipException("Undefined field: " + number);
				}
				field.getValueAndEncode(message, barray);
			}
		}

		// Field 65 - 128 (secundary bitmap)
		if (bitmap2 != 0L) {
			for (int index = 1;
					index < 64 && (index = Long.numberOfLeadingZeros((-1L >>> index) & bitmap2)) < 64;
					index += 1) {
				int number = index + 64 + 1;
				VipField<M, ?> field = fields.get(number);
				if (field == null) {
					throw new VipException("Undefined field: " + number);
				}
				field.getValueAndEncode(message, barray);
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
				field.getValueAndEncode(message, barray);
			}
		}

		// Finalization
		postEncode(message, barray);

		// postEncode has already run, so anything it appended is part of the result.
		return barray.toBytes();
	}

	protected void preEncode(M message, ByteArray barray) {
	}

	protected void postEncode(M message, ByteArray barray) {
	}
}
