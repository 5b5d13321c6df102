/*
 * Fixed-length numeric field of any length held as a BigInteger and packed two decimal digits per
 * byte, one digit per nibble, into (length+1)/2 bytes. Encoding fills a byte array from the right
 * and leaves the leading bytes zero. Decoding reads the same number of bytes and folds each
 * two-digit group in by multiplying by 100.
 */
package cl.mivavel.iso.vip8583;

import cl.mivavel.lib.util.ByteArray;

import java.math.BigInteger;
import java.nio.ByteBuffer;

public class VipNumFL<M>
	extends VipField<M, BigInteger>
{
	private final BigInteger limit; // exclusive upper-limit: max+1
	private final int byteCount;

	public VipNumFL(
			int index,
			int length,
			String name)
	{
		super(index, "n-"+length,
				length, length, BigInteger.class, name);
		
		limit = BigInteger.TEN.pow(length); // upper-exclusive; max+1
		// An odd length rounds up, e.g. length 5 takes 3 bytes, and the first high nibble is then
		// always zero.
		byteCount = (length+1) / 2; // BCD byte-count.
	}
	
	//-------------------------------------------------
	
	@Override
	public BigInteger decodeValue(ByteBuffer byteBuffer)
	{
		BigInteger res = BigInteger.ZERO;
		for (int k=0; k<byteCount; k++)
		{
			int b = readNumber2(byteBuffer);
			res = res.multiply(ONE100).add(BigInteger.valueOf(b));
		}
		return res;
	}
	
	@Override
	public void encodeValue(BigInteger value, ByteArray barray)
	{
		if (value.signum() < 0)
			throw new VipException(fieldError("Value is negative: "+value));
		
		if (value.compareTo(limit) >= 0)
			throw new VipException(fieldError("Value is too large: "+value));
		
		// The array starts zeroed, so bytes the loop never reaches become the leading zero
		// padding.
		byte[] bytes = new byte[byteCount];
		
		for (int k=byteCount; k>0; )
		{
			BigInteger bis[] = value.divideAndRemainder(ONE100);
			int pair = bis[1].intValue();
			int msd = pair/10%10;
			int lsd = pair%10;
			// E.g. 1234 with length 5: pair 34 becomes 0x34 at the end, then 12 becomes 0x12, then
			// the quotient is zero and the loop stops, leaving 00 12 34.
			bytes[--k] = (byte)(msd<<4 | lsd);
			
			value = bis[0]; // Dividend.
			if (value.signum() == 0)
				break;
		}
		
		barray.writeBytes(bytes, 0, bytes.length);
	}

}
