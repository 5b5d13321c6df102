/*
 * Variable-length numeric field of 19 to 255 digits held as a BigInteger, written as a digit-count
 * byte followed by the digits packed two per byte. Encoding splits off two digits at a time with
 * divideAndRemainder, filling bytes from the right, and stops once the value is used up and the
 * minimum length is met. Decoding reads the byte count from readPackedLength and folds each
 * two-digit group in by multiplying by 100.
 */
package cl.mivavel.iso.vip8583;

import cl.mivavel.lib.util.ByteArray;

import java.math.BigInteger;
import java.nio.ByteBuffer;

public class VipNumVX<M>
	extends VipField<M, BigInteger>
{
	private final BigInteger limit; // exclusive upper-limit: max+1
	private final int byteCount;

	public VipNumVX(int index, int maxlen, String name)
	{
		this(index, 0, maxlen, name);
	}

	public VipNumVX(int index, int minlen, int maxlen, String name)
	{
		super(index, "n.."+maxlen,
				minlen, maxlen, BigInteger.class, name);
		
		// An upper bound of 255 keeps the digit count written into the single length byte at most
		// 255.
		if (maxlen < 19 || maxlen > 255)
			throw new IllegalArgumentException(fieldError("Length out-of-range: "+maxlen));
		
		limit = BigInteger.TEN.pow(maxlen);
		// Room for the largest value; e.g. maxlen 19 gives 10 bytes.
		byteCount = (maxlen+1) / 2; // Max byte-count.
	}
	
	//-------------------------------------------------
	
	@Override
	public BigInteger decodeValue(ByteBuffer byteBuffer)
	{
		BigInteger res = BigInteger.ZERO;
		int bytesLen = readPackedLength(byteBuffer);

		for (int k=0; k<bytesLen; k++)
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
		
		byte[] bytes = new byte[byteCount];
		int bytesOffset = byteCount;
		int msd;
		
		// The loop runs at least once, so zero yields one byte, and it continues with zero bytes
		// while fewer than (minlen+1)/2 have been written.
		do
		{
			BigInteger bis[] = value.divideAndRemainder(ONE100);
			int pair = bis[1].intValue();
			msd = pair/10;
			bytes[--bytesOffset] = (byte)((msd<<4) + pair%10);
			
			// Dividend
			value = bis[0];
		}
		while (value.signum() > 0 || byteCount - bytesOffset < (getMinLength()+1) / 2);
		
		int bytesLen = byteCount - bytesOffset;
		// E.g. nineteen nines with maxlen 19: nine 0x99 bytes plus a leading 0x09, so the top
		// pair's msd is 0 and the length byte becomes 20-1=19.
		int digits = bytesLen << 1;
		// Odd digit count when the leading nibble is zero; zeros pad it to the minimum length.
		barray.writeByte(Math.max(msd != 0 ? digits : digits - 1, getMinLength()));
		barray.writeBytes(bytes, bytesOffset, bytesLen);
	}


}
