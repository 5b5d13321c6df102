/*
 * Fixed-length numeric field of 7 or 8 digits held as an Integer, with minimum and maximum length
 * both equal to length. The inherited readNumber8 and writeNumber8 do the codec work, and encoding
 * first rejects values at or above the limit.
 */
package cl.mivavel.iso.vip8583;

import cl.mivavel.lib.util.ByteArray;

import java.math.BigInteger;
import java.nio.ByteBuffer;

public class VipNumF8<M>
	extends VipField<M, Integer>
{
	private final int limit; // exclusive upper-limit: max+1

	public VipNumF8(
			int index,
			int length,
			String name)
	{
		super(index, "n-"+length,
				length, length, Integer.class, name);
		
		if (length < 7 || length > 8)
			throw new IllegalArgumentException(fieldError("Length out-of-range: "+length));
		
		// Length 7 gives a limit of 10,000,000 and length 8 gives 100,000,000, both within the int
		// range.
		limit = BigInteger.TEN.pow(length).intValue();
	}
	
	//-------------------------------------------------
	
	@Override
	public Integer decodeValue(ByteBuffer byteBuffer)
	{
		return readNumber8(byteBuffer);
	}
	
	@Override
	public void encodeValue(Integer value, ByteArray barray)
	{
		if (value >= limit)
			throw new VipException(fieldError("Value is too large: "+value));
		
		writeNumber8(value, barray);
	}

}
