/*
 * Fixed-length numeric field of at most 2 digits held as a Byte, with minimum and maximum length
 * both equal to length. Decoding goes to the inherited readNumber2, and encoding goes to
 * writeNumber2 after a bound check.
 */
package cl.mivavel.iso.vip8583;

import cl.mivavel.lib.util.ByteArray;

import java.math.BigInteger;
import java.nio.ByteBuffer;

public class VipNumF2<M>
	extends VipField<M, Byte>
{
	private final byte limit; // exclusive upper-limit: max+1

	public VipNumF2(
			int index,
			int length,
			String name)
	{
		super(index, "n-"+length,
				length, length, Byte.class, name);
		
		if (length > 2)
			throw new IllegalArgumentException(fieldError("Length out-of-range: "+length));
		
		// 10^length fits a byte here: length 1 gives a limit of 10 and length 2 gives 100, so 99
		// is the largest two-digit value.
		limit = BigInteger.TEN.pow(length).byteValue();
	}
	
	//-------------------------------------------------
	
	@Override
	public Byte decodeValue(ByteBuffer byteBuffer)
	{
		return readNumber2(byteBuffer);
	}

	@Override
	public void encodeValue(Byte value, ByteArray barray)
	{
		if (value >= limit)
			throw new VipException(fieldError("Value is too large: "+value));
		
		writeNumber2(value, barray);
	}
	
}
