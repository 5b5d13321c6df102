/*
 * Base state for a message: the message type indicator and three 64-bit presence bitmaps.
 * updateBitmap maps a data-element number onto one bit of one bitmap and sets or clears it
 * depending on whether a value is given; the setters that VipFields.writeClass emits call it.
 * copyFrom and copyTo hand the whole object to Beans.copy.
 */
package cl.mivavel.iso.vip8583;

import cl.mivavel.lib.util.Beans;

import java.io.Serializable;

/**
 * Root class of ISO8583 messages.
 */
public abstract class VipMessage
	implements Serializable
{
	private static final long serialVersionUID = 1L;

	private Short mti;
	private long bitmap1;
	private long bitmap2;
	private long bitmap3;

////////////////////////////////////////////////

	public final Short getMti()
	{
		return mti;
	}

	public final void setMti( Short value )
	{
		mti = value;
	}

////////////////////////////////////////////////

	public final long getBitmap1()
	{
		return bitmap1;
	}

	public final long getBitmap2()
	{
		return bitmap2;
	}

	public final long getBitmap3()
	{
		return bitmap3;
	}

	protected final void updateBitmap(int deIndex, Object fieldValue)
	{
		// DE n in 2..64 uses bit 64-n, so DE 2 is bit 62 and DE 64 is bit 0. Bit 63 of each bitmap
		// is never changed here, and indices 1, 65 and 129 fall through to the exception.
		if (2 <= deIndex && deIndex <= 64)
		{
			// A null value clears the bit, so setting a field back to null removes it from the
			// bitmap.
			if (fieldValue != null)
				bitmap1 |= (1L << (64 - deIndex));
			else
				bitmap1 &= (~(1L << (64 - deIndex)));
		}
		else if (66 <= deIndex && deIndex <= 128)
		{
			if (fieldValue != null)
				bitmap2 |= (1L << (128 - deIndex));
			else
				bitmap2 &= (~(1L << (128 - deIndex)));
		}
		else if (130 <= deIndex && deIndex <= 192)
		{
			if (fieldValue != null)
				bitmap3 |= (1L << (192 - deIndex));
			else
				bitmap3 &= (~(1L << (192 - deIndex)));
		}
		else
		{
			throw new IndexOutOfBoundsException("field index: "+deIndex);
		}
	}

	//-------------------------------------------------

	/**
	 * Copies properties and fields from other object.
	 */
	public final void copyFrom(Object from)
	{
		Beans.copy(from, this);
	}

	/**
	 * Copies properties and fields to destination object.
	 */
	public final void copyTo(Object destin)
	{
		Beans.copy(this, destin);
	}

}
