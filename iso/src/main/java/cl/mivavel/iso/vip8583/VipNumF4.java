/*
 * Fixed-length numeric field of 3 or 4 digits held as a Short, with minimum and maximum length
 * both equal to length. Decoding uses the inherited readNumber4, and encoding uses writeNumber4
 * once the value is below the limit.
 */
package cl.mivavel.iso.vip8583;

import cl.mivavel.lib.util.ByteArray;

import java.math.BigInteger;
import java.nio.ByteBuffer;

public class VipNumF4<M>
	extends VipField<M, Short>
{
	private final short limit; // exclusive upper-limit: max+1

	public VipNumF4(
			int index,
			int length,
			String name)
	{
		super(index, "n-"+length,
				length, length, Short.class, name);
		
		if (length < 3 || length > 4)
			throw new IllegalArgumentException(fieldError("Length out-of-range: "+length));
		
		// Length 3 gives a limit of 1000 and length 4 gives 10000, both within the short range.
		limit = BigInteger.TEN.pow(length).shortValue();
	}
	
	//-------------------------------------------------
	
	@Override
	public Short decodeValue(ByteBuffer byteBuffer)
	{
		return readNumber4(byteBuffer);
	}
	
	@Override
	public void encodeValue(Short value, ByteArray barray)
	{
		// Unboxing here needs a non-null value.
		if (value >= limit)
			throw new VipException(fieldError("Value is too large: "+value));
		
		writeNumber4(value, barray);
	}

}
