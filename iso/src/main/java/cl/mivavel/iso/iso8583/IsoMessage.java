package cl.mivavel.iso.iso8583;

import cl.mivavel.lib.util.Beans;

import java.io.Serializable;

/**
 * ISO-8583 message definition.
 */
public abstract class IsoMessage implements Serializable {
	private static final long serialVersionUID = 1L;

    /**
     * Boxed, so it stays null until set.
     */
    private Short mti; // Message Type Indicator    
    private long bitmap1; // binary encoded bitmap1+2
    private long bitmap2;

	public final Short getMti() {
		return mti;
	}

	public final void setMti(Short mti) {
		this.mti = mti;
	}
	
    public final long getBitmap1() {
        return bitmap1;
    }

    public final long getBitmap2() {
        return bitmap2;
    }

    /**
     * Generated code should update the bitmap with the appropriate index.
     * If the specified index is less or equal to 64, then bitmap1 is updated. 
     * If the specified index is greater than 64, then bitmap2 is updated.
     * @param index field index (2..64 or 66..128).
     * @param value field value (the bit is set if not null, otherwise cleared).
     * @throws IndexOutOfBoundsException if index is outside the ranges 2..64 and 66..128.
     */
    protected final void updateBitmap(int index, Object value) {
        if (2 <= index && index <= 64) {
            if (value != null) {
                // Fields map most significant first: index 2 sets bit 62 and index 64 sets bit 0.
                // Bit 63 (index 1) is never touched here.
                bitmap1 |= 1L << (64-index);
            } else {
                bitmap1 &= ~(1L << (64-index));
            }
        } else if (66 <= index && index <= 128) {
            if (value != null) {
                // Same layout offset by 64: index 66 sets bit 62 and index 128 sets bit 0. Index
                // 65 is rejected.
                bitmap2 |= 1L << (128-index);
            } else {
                bitmap2 &= ~(1L << (128-index));
            }
        } else {
            throw new IndexOutOfBoundsException("field index: " + index);
        }
    }

	/**
	 * Copy all values from specified source bean. Uses same property names.
	 */
	public final void copyFrom(Object source) {
		Beans.copy(source, this);
	}

	/**
	 * Copy all values to specified destination bean. Uses same property names.
	 */
	public final void copyTo(Object destin) {
		Beans.copy(this, destin);
	}
}
