/*
 * Fixed-length numeric field of 5 or 6 digits held as an Integer, with minimum and maximum length
 * both equal to length. The inherited readNumber6 decodes it, and writeNumber6 encodes it after
 * the value is checked against the limit.
 */
package cl.mivavel.iso.vip8583;

import cl.mivavel.lib.util.ByteArray;

import java.math.BigInteger;
import java.nio.ByteBuffer;

public class VipNumF6<M>
	extends VipField<M, Integer>
{
	private final int limit; // exclusive upper-limit: max+1

	public VipNumF6(
			int index,
			int length,
			String name)
	{
		super(index, "n-"+length,
				length, length, Integer.class, name);
		
		if (length < 5 || length > 6)
			throw new IllegalArgumentException(fieldError("Length out-of-range: "+length));
		
		// Length 5 gives a limit of 100,000 and length 6 gives 1,000,000, so 999,999 is the
		// largest six-digit value.
		limit = BigInteger.TEN.pow(length).intValue();
	}
	
	//-------------------------------------------------
	
	@Override
	public Integer decodeValue(ByteBuffer byteBuffer)
	{
		return readNumber6(byteBuffer);
	}
	
	@Override
	public void encodeValue(Integer value, ByteArray barray)
	{
		if (value >= limit)
			throw new VipException(fieldError("Value is too large: "+value));
		
		writeNumber6(value, barray);
	}

}
