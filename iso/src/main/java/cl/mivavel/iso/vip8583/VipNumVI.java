/*
 * Variable-length numeric field of up to 9 digits held as an Integer, written as a length byte
 * with the digit count followed by the digits packed two per byte. Encoding writes only as many
 * bytes as the value needs, but at least enough for the minimum length. Decoding takes the byte
 * count from readPackedLength and folds the bytes in by multiplying by 100.
 */
package cl.mivavel.iso.vip8583;

import cl.mivavel.lib.util.ByteArray;

import java.math.BigInteger;
import java.nio.ByteBuffer;

public class VipNumVI<M>
	extends VipField<M, Integer>
{
	private final int limit; // exclusive upper-limit: max+1
	private final int byteCount;

	public VipNumVI(int index, int maxlen, String name)
	{
		this(index, 0, maxlen, name);
	}

	public VipNumVI(int index, int minlen, int maxlen, String name)
	{
		super(index, "n.."+maxlen,
				minlen, maxlen, Integer.class, name);
		
		if (maxlen > 9)
			throw new IllegalArgumentException(fieldError("Length out-of-range: "+maxlen));
		
		// maxlen 9 gives a limit of 1,000,000,000, which still fits an int.
		limit = BigInteger.TEN.pow(maxlen).intValue();
		// Room for the largest value; e.g. maxlen 6 gives 3 bytes.
		byteCount = (maxlen+1) / 2; // Max byte-count.
	}
	
	//-------------------------------------------------
	
	@Override
	public Integer decodeValue(ByteBuffer byteBuffer)
	{
		int value = 0;
		int bytesLen = readPackedLength(byteBuffer);

		for (int k=0; k<bytesLen; k++)
		{
			int b = readNumber2(byteBuffer);
			value = value*100 + b;
		}
		return value;
	}
	
	@Override
	public void encodeValue(Integer value, ByteArray barray)
	{
		int number = value;
		
		if (number < 0)
			throw new VipException(fieldError("Value is negative: "+number));
		
		if (number >= limit)
			throw new VipException(fieldError("Value is too large: "+number));
		
		byte[] bytes = new byte[byteCount];
		int bytesOffset = byteCount;
		int msd;
		
		// The loop runs at least once, so zero still produces one byte, and it keeps adding zero
		// bytes while fewer than (minlen+1)/2 have been written.
		do
		{
			int pair = number%100;
			msd = pair/10;
			bytes[--bytesOffset] = (byte)((msd<<4) + pair%10);
			number/=100;
		}
		while (number > 0 || byteCount - bytesOffset < (getMinLength()+1) / 2);
		
		int bytesLen = byteCount - bytesOffset;
		// E.g. 123 with minlen 0 gives the bytes 01 23; the top pair's msd is 0, so 4 digits
		// become 3. With minlen 4 and value 5 the loop adds a zero byte, giving 00 05 and a length
		// of max(3,4)=4.
		int digits = bytesLen << 1;
		// Odd digit count when the leading nibble is zero; zeros pad it to the minimum length.
		barray.writeByte(Math.max(msd != 0 ? digits : digits - 1, getMinLength()));
		barray.writeBytes(bytes, bytesOffset, bytesLen);
	}


}
