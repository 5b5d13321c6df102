package cl.mivavel.iso.iso8583;

import cl.mivavel.lib.util.ByteArray;

import java.nio.ByteBuffer;

/**
 * A string field whose data length is represented by 3 bytes.
 * This allows a string field to have up to 999 characters.
 * 
 * @param <M> The message type for the field.
 */
public class IsoStrV3<M> extends IsoField<M, String> 
{
	/**
	 * Creates a string field with variable bytes, with up to 999 values and minimum length of 0.
	 * 
	 * @param index The index of the field.
	 * @param maxlen The maximum length of the field.
	 * @param name The name of the field.
	 */
	public IsoStrV3(int index, int maxlen, String name) 
	{
		this(index, 0, maxlen, name);
	}
	
	/**
	 * Creates a string field with variable bytes, with up to 999 values.
	 * 
	 * @param index The index of the field.
	 * @param minlen The minimum length of the field.
	 * @param maxlen The maximum length of the field.
	 * @param name The name of the field.
	 */
	public IsoStrV3(int index, int minlen, int maxlen, String name) 
	{
		super(index, "ans..." + maxlen, minlen, maxlen, String.class, name);
		// Checked after super() because Java requires that call first. A 3-digit length prefix
		// cannot express more than 999.
		if (maxlen > 999)
			throw new IllegalArgumentException(fieldError("Length out-of-range: " + maxlen));
	}

	@Override
	public String decodeValue(ByteBuffer buffer)
	{
		int length;
		// The prefix is checked before any value data is read, so an oversized length fails first.
		// The minimum length is not enforced on decode.
		if ((length = readNumber3(buffer)) > getMaxLength())
			throw new IsoException(fieldError("Value is too long: " + length));
		return readString(buffer, length, false);
	}

	@Override
	public void encodeValue(String value, ByteArray barray) 
	{
        int length;
        if ((length = value.length()) > getMaxLength())
    		throw new IsoException(fieldError("String too long: " + length));
	
		// Short values are sent at the minimum length: "AB" with a minimum of 5 is written with
		// length 5 and three fill spaces.
		length = Math.max(length, getMinLength());
    	writeNumber3((short) length, barray);
    	writeString(value, length, ' ', barray);
    }
}
