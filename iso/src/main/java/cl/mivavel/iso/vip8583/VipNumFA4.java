/*
 * Four-digit numeric field held as a Short. Each digit is written as its own byte, '0' plus the
 * digit, most significant digit first, and read back with four readDigit calls.
 */
package cl.mivavel.iso.vip8583;

import cl.mivavel.lib.util.ByteArray;

import java.nio.ByteBuffer;

public class VipNumFA4<M>
	extends VipField<M, Short>
{
	public VipNumFA4(
			int index,
			String name)
	{
		super(index, "n-4",
				4, 4, Short.class, name);
	}

	//-------------------------------------------------

	@Override
	public Short decodeValue(ByteBuffer byteBuffer)
	{
		// Each step multiplies the running total by 10 before adding the next digit, so the first
		// digit read becomes the thousands.
		return (short) (
				10*(10*(10*
				  readDigit(byteBuffer) 
				  +readDigit(byteBuffer))
				+readDigit(byteBuffer))
				+readDigit(byteBuffer));
	}

	@Override
	public void encodeValue(Short value, ByteArray barray)
	{
		if (value < 0)
			throw new VipException(fieldError("Value is negative: "+value));

		if (value > 9999)
			throw new VipException(fieldError("Value is too large: "+value));
		
		// E.g. 305 becomes the bytes '0','3','0','5'; the range checks above guarantee exactly
		// four digits.
		barray.writeByte('0'+(value/1000)%10);
		barray.writeByte('0'+(value/100)%10);
		barray.writeByte('0'+(value/10)%10);
		barray.writeByte('0'+value%10);
	}
	
}
