/*
 * Variable-length numeric field of 10 to 18 digits held as a Long, written as a digit-count byte
 * followed by the digits packed two per byte. Encoding writes the fewest bytes the value needs,
 * but no fewer than the minimum length requires. Decoding reads the byte count from
 * readPackedLength and accumulates each two-digit group in long arithmetic.
 */
package cl.mivavel.iso.vip8583;

import cl.mivavel.lib.util.ByteArray;

import java.math.BigInteger;
import java.nio.ByteBuffer;

public class VipNumVL<M>
	extends VipField<M, Long>
{
	private final long limit; // exclusive upper-limit: max+1
	private final int byteCount;

	public VipNumVL(int index, int maxlen, String name)
	{
		this(index, 0, maxlen, name);
	}

	public VipNumVL(int index, int minlen, int maxlen, String name)
	{
		super(index, "n.."+maxlen,
				minlen, maxlen, Long.class, name);
		
		if (maxlen < 10 || maxlen > 18)
			throw new IllegalArgumentException(fieldError("Length out-of-range: "+maxlen));
		
		// Even at maxlen 18 the limit of 10^18 fits a long.
		limit = BigInteger.TEN.pow(maxlen).longValue();
		// Room for the largest value; e.g. maxlen 12 gives 6 bytes.
		byteCount = (maxlen+1) / 2; // Max byte-count.
	}
	
	//-------------------------------------------------
	
	@Override
	public Long decodeValue(ByteBuffer byteBuffer)
	{
		long value = 0;
		int bytesLen = readPackedLength(byteBuffer);

		for (int k=0; k<bytesLen; k++)
		{
			int b = readNumber2(byteBuffer);
			// The long literal keeps the multiply in 64-bit arithmetic, since values pass the int
			// range.
			value = value*100l + b;
		}
		return value;
	}
	
	@Override
	public void encodeValue(Long value, ByteArray barray)
	{
		long number = value;
		
		if (number < 0)
			throw new VipException(fieldError("Value is negative: "+number));
		
		if (number >= limit)
			throw new VipException(fieldError("Value is too large: "+number));
		
		byte[] bytes = new byte[byteCount];
		int bytesOffset = byteCount;
		int msd;
		
		// The loop runs at least once so zero yields one byte, then pads with zero bytes until
		// (minlen+1)/2 bytes exist.
		do
		{
			int pair = (int)(number%100l);
			msd = pair/10;
			bytes[--bytesOffset] = (byte)((msd<<4) + pair%10);
			number/=100l;
		}
		while (number > 0 || byteCount - bytesOffset < (getMinLength()+1) / 2);
		
		int bytesLen = byteCount - bytesOffset;
		// E.g. 1234567890 with minlen 0 gives the bytes 12 34 56 78 90; the top pair's msd is 1,
		// so the length byte is 10. A zero msd would give an odd count of 9.
		int digits = bytesLen << 1;
		// Odd digit count when the leading nibble is zero; zeros pad it to the minimum length.
		barray.writeByte(Math.max(msd != 0 ? digits : digits - 1, getMinLength()));
		barray.writeBytes(bytes, bytesOffset, bytesLen);
	}


}
