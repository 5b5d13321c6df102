/*
 * Fixed-length numeric field of 11 to 14 digits held as a Long, with format n-length and minimum
 * and maximum length both equal to length. Decoding and encoding go to the inherited readNumber14
 * and writeNumber14, the latter after a bound check.
 */
package cl.mivavel.iso.vip8583;

import cl.mivavel.lib.util.ByteArray;

import java.math.BigInteger;
import java.nio.ByteBuffer;

public class VipNumF14<M>
	extends VipField<M, Long>
{
	private final long limit; // exclusive upper-limit: max+1

	public VipNumF14(
			int index,
			int length,
			String name)
	{
		super(index, "n-"+length,
				length, length, Long.class, name);
		
		if (length < 11 || length > 14)
			throw new IllegalArgumentException(fieldError("Length out-of-range: "+length));
		
		// E.g. length 13 gives a limit of 10,000,000,000,000, so every value up to thirteen nines
		// is accepted.
		limit = BigInteger.TEN.pow(length).longValue();
	}
	
	//-------------------------------------------------
	
	@Override
	public Long decodeValue(ByteBuffer byteBuffer)
	{
		return readNumber14(byteBuffer);
	}
	
	@Override
	public void encodeValue(Long value, ByteArray barray)
	{
		if (value >= limit)
			throw new VipException(fieldError("Value is too large: "+value));
		
		writeNumber14(value, barray);
	}

}
