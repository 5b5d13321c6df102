package cl.mivavel.iso.amex8583;

import cl.mivavel.lib.util.Beans;

import java.io.Serializable;

/**
 * Base class for AMEX ISO-8583 messages.
 * <p>
 * This class is required by the {@code AmexEncoder} & {@code AmexDecoder}
 * classes.  Messages will extend this class and include the fields defined
 * by the customer specification.
 * <p>
 * The class tracks the field changes performed during encoding/decoding which
 * makes the encoder prunning the un-modified bitmap fields.  When new fields
 * are added to the message the method {@code updateBitmap} must be called to
 * change the current bitmap.
 */
public abstract class AmexMessage implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	/*
	 * The MTI value.
	 */
	private Short mti;
	
	/*
	 * The primary bitmap.
	 */
	private long bitmap;
	
	/**
	 * Ctor
	 */
	public AmexMessage()
	{
	}

	/**
	 * Obtains the message's MTI.
	 * @return the MTI value
	 */
	public final Short getMti()
	{
		return mti;
	}

	/**
	 * Changes the message's MTI.
	 * @param mti the new MTI value
	 */
	public final void setMti(Short mti)
    {
	    this.mti = mti;
    }

	/**
	 * Obtains the current bitmap value.
	 * @return the bitmap value
	 */
	public final long getBitmap()
	{
		return this.bitmap;
	}

	/**
	 * Updates the current bitmap value.
	 * <p>
	 * This method must be called when the field value is being changed.
	 * 
	 * @param index the field index
	 * @param value the new field value
	 */
	protected final void updateBitmap(int index, Object value)
	{
		// Indices 0 and 1 (MTI and bitmap) are rejected, so the top bit stays clear and the bitmap
		// never goes negative.
		if (index < 2 || index > 64) {
			throw new IndexOutOfBoundsException("field index: " + index);
		}
		if (value != null) {
			// Field n maps to bit 64 - n. Field 2 sets 0x4000000000000000 and field 64 sets 0x1.
			bitmap |= 1L << (64 - index);
		} else {
			// A null value clears the bit, so unset fields drop out of the encoded bitmap.
			bitmap &= ~(1L << (64 - index));
		}
	}
	
	/*
	 * Bean property copy methods
	 */
	public final void copyFrom(Object src)
	{
	    Beans.copy(src, this);
	}
	
	public final void copyTo(Object dst)
	{
	    Beans.copy(this, dst);
	}
}
