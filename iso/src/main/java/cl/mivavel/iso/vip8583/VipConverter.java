/*
 * Walks a message's bitmaps and hands the MTI and each flagged data field, in ascending field
 * number, to a VipWriter. convert resets the writer, runs preConvert, writes field 0, then fields
 * 2-64, 66-128 and 130-192 as flagged by the three bitmaps, and ends with postConvert. Only the
 * MTI definition is required up front; other fields are looked up as their bits are met.
 */
package cl.mivavel.iso.vip8583;

public class VipConverter<M extends VipMessage> {
	private final VipField<M, ?> mtiField;
	private final VipFields<M> fields;

	public VipConverter(VipFields<M> fields) {
		if (fields == null) {
			throw new NullPointerException("VIP fields is null");
		}
		this.fields = fields;
		mtiField = fields.get(0);
		if (mtiField == null) {
			throw new VipException("Undefined field MTI");
		}
	}

	public final void convert(M message, VipWriter<M> writer) {
		if (message == null) {
			throw new NullPointerException("message is null");
		}
		if (writer == null) {
			throw new NullPointerException("writer is null");
		}

		writer.reset();

		preConvert(message, writer);

		// Field 0: MTI
		writer.writeField(mtiField, message);

		long bitmap1 = message.getBitmap1();
		long bitmap2 = message.getBitmap2();
		long bitmap3 = message.getBitmap3();

		// Field 1 - 64 (main bitmap)
		if (bitmap1 != 0L) {
			// Starting at index 1 masks off the top bit, which stands for field 1, 65 or 129, so
			// that bit is never written as data. numberOfLeadingZeros then jumps straight to the
			// next set bit, and a zero remainder yields 64 and ends the loop.
			for (int index = 1;
					index < 64 && (index = Long.numberOfLeadingZeros((-1L >>> index) & bitmap1)) < 64;
					index += 1) {
				int number = index + 1;
				VipField<M, ?> field = fields.get(number);
				if (field == null) {
					throw new VipException("Undefined field: " + number);
				}
				writer.writeField(field, message);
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
				writer.writeField(field, message);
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
				writer.writeField(field, message);
			}
		}

		postConvert(message, writer);
	}

	protected void preConvert(M message, VipWriter<M> writer) {
	}

	protected void postConvert(M message, VipWriter<M> writer) {
	}
}
