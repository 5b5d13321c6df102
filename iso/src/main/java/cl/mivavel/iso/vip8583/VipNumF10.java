/*
 * Fixed-length numeric field of 9 or 10 digits held as a Long, with format n-length and minimum
 * and maximum length both equal to length. Reading and writing go to the inherited readNumber10
 * and writeNumber10, after a bound check on encode.
 */
package cl.mivavel.iso.vip8583;

import cl.mivavel.lib.util.ByteArray;

import java.math.BigInteger;
import java.nio.ByteBuffer;

public class VipNumF10<M>
	extends VipField<M, Long>
{
	private final long limit; // exclusive upper-limit: max+1

	public VipNumF10(
			int index,
			int length,
			String name)
	{
		super(index, "n-"+length,
				length, length, Long.class, name);
		
		if (length < 9 || length > 10)
			throw new IllegalArgumentException(fieldError("Length out-of-range: "+length));
		
		// E.g. length 9 gives a limit of 1,000,000,000, so 999,999,999 is the largest value
		// encodeValue accepts.
		limit = BigInteger.TEN.pow(length).longValue();
	}
	
	//-------------------------------------------------
	
	@Override
	public Long decodeValue(ByteBuffer byteBuffer)
	{
		return readNumber10(byteBuffer);
	}
	
	@Override
	public void encodeValue(Long value, ByteArray barray)
	{
		if (value >= limit)
			throw new VipException(fieldError("Value is too large: "+value));
		
		writeNumber10(value, barray);
	}

}
