/*
 * Fixed-length numeric field of 15 or 16 digits held as a Long, with format n-length and minimum
 * and maximum length both equal to length. It delegates to the inherited readNumber16 and
 * writeNumber16 and bounds the value before writing.
 */
package cl.mivavel.iso.vip8583;

import cl.mivavel.lib.util.ByteArray;

import java.math.BigInteger;
import java.nio.ByteBuffer;

public class VipNumF16<M>
	extends VipField<M, Long>
{
	private final long limit; // exclusive upper-limit: max+1

	public VipNumF16(
			int index,
			int length,
			String name)
	{
		super(index, "n-"+length,
				length, length, Long.class, name);
		
		if (length < 15 || length > 16)
			throw new IllegalArgumentException(fieldError("Length out-of-range: "+length));
		
		// E.g. length 15 gives a limit of 10^15, so the largest accepted value is fifteen nines;
		// 10^16 still fits a long.
		limit = BigInteger.TEN.pow(length).longValue();
	}
	
	//-------------------------------------------------
	
	@Override
	public Long decodeValue(ByteBuffer byteBuffer)
	{
		return readNumber16(byteBuffer);
	}
	
	@Override
	public void encodeValue(Long value, ByteArray barray)
	{
		if (value >= limit)
			throw new VipException(fieldError("Value is too large: "+value));
		
		writeNumber16(value, barray);
	}

}
