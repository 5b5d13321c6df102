package cl.mivavel.iso.iso8583;

/**
 * The ISO TLV decoder. Messages that require TLV subelements can extend this class
 * and use its helper methods to decode the TLV data.
 * 
 * @param <M> The message type for the decoder.
 */
public abstract class IsoTlvDecoder<M extends IsoMessage> extends IsoDecoder<M>
{
	/**
	 * Constructs the field decoder.
	 * 
	 * @param fields The collection of fields in the message.
	 */
	public IsoTlvDecoder(IsoFields<M> fields) 
	{
		super(fields);
	}
	
	/**
	 * Decodes a 2-digit TLV. The TCC is optional.
	 * 
	 * @param tlv The string with the TLV data.
	 * @param hasTCC Specifies if the TCC is present.
	 * @param tlvelements The object to update with the decoded TLV elements.
	 * @throws IsoException If the id or length digits contain invalid data,
	 *         or if the amount of data does not cover for the length of the 
	 *         last subelement.
	 */
	protected void decodeTLV2(String tlv, boolean hasTCC, IsoTlvElements tlvelements)
	{
		if (tlv == null || tlv.isEmpty())
			throw new NullPointerException("tlv is null or empty");
		if (tlvelements == null)
			throw new NullPointerException("tlv elements is null");
		
		int offset = 0;
		
		// The TCC is taken only when the first character is not a digit, so hasTCC allows a TCC
		// but does not require one. A non-digit other than A-Z or space makes setTcc throw
		// IllegalArgumentException.
		if (hasTCC) {
			char tcc;
			if ((tcc = tlv.charAt(offset)) < '0' || tcc > '9') {
				tlvelements.setTcc(tcc);
				offset++;
			}
		}
		
		int tlvlen = tlv.length();
		
		// Each subelement is two id digits, two length digits, then the value: "0103ABC" stores
		// "ABC" under id 1. A repeated id replaces the earlier value. Elements decoded before an
		// error stay in tlvelements.
		for(int id, len, temp; offset < tlvlen; ) {
			if (tlvlen - offset < 2)
				throw new IsoException("Missing subelement id digits: 2");
			if ((id = tlv.charAt(offset++) - '0') < 0 || id > 9)
				throw new IsoException("Invalid subelement id digit: " + id);
			if ((temp = tlv.charAt(offset++) - '0') < 0 || temp > 9)
				throw new IsoException("Invalid subelement id digit: " + temp);
			id = id * 10 + temp;
			if (tlvlen - offset < 2)
				throw new IsoException("Missing subelement length digits: 2");
			if ((len = tlv.charAt(offset++) - '0') < 0 || len > 9)
				throw new IsoException("Invalid subelement length digit: " + len);
			if ((temp = tlv.charAt(offset++) - '0') < 0 || temp > 9)
				throw new IsoException("Invalid subelement length digit: " + temp);
			// A length of 00 is rejected here, unlike in decodeTLV3.
			if ((len = len * 10 + temp) <= 0)
				throw new IsoException("Invalid subelement length: " + len);
			if (tlvlen - offset < len)
				throw new IsoException("Missing subelement value bytes: " + len);
			tlvelements.setElement(id, tlv.substring(offset, offset + len));
			offset += len;
		}
	}

	/**
	 * Decodes a 3-digit TLV element.
	 * 
	 * @param tlv The string with the TLV data.
	 * @param tlvelements The object to update with the decoded TLV elements.
	 * @throws IsoException If the id or length digits contain invalid data,
	 *         or if the amount of data does not cover for the length of the 
	 *         last subelement.
	 */
	protected void decodeTLV3(String tlv, IsoTlvElements tlvelements)
	{
		if (tlv == null || tlv.isEmpty())
			throw new NullPointerException("tlv is null or empty");
		if (tlvelements == null)
			throw new NullPointerException("tlv elements is null");
		
		int offset = 0; 
		
		int digit1;
		int digit2;
		int digit3;
		int tlvlen = tlv.length();
		
		// This uses the same layout with a three-digit id and length: "001003XYZ" stores "XYZ"
		// under id 1. Three digits keep every id within setElement's 0-999 range, and a length of
		// 000 stores an empty string.
		for(int id, len; offset < tlvlen; ) {
			if (tlvlen - offset < 3)
				throw new IsoException("Missing subelement id digits: 3");
			if ((digit1 = tlv.charAt(offset++) - '0') < 0 || digit1 > 9)
				throw new IsoException("Invalid subelement id digit: " + digit1);
			if ((digit2 = tlv.charAt(offset++) - '0') < 0 || digit2 > 9)
				throw new IsoException("Invalid subelement id digit: " + digit2);
			if ((digit3 = tlv.charAt(offset++) - '0') < 0 || digit3 > 9)
				throw new IsoException("Invalid subelement id digit: " + digit3);
			id = (digit1 * 10 + digit2) * 10 + digit3;
			if (tlvlen - offset < 3)
				throw new IsoException("Missing subelement length digits: 3");
			if ((digit1 = tlv.charAt(offset++) - '0') < 0 || digit1 > 9)
				throw new IsoException("Invalid subelement length digit: " + digit1);
			if ((digit2 = tlv.charAt(offset++) - '0') < 0 || digit2 > 9)
				throw new IsoException("Invalid subelement length digit: " + digit2);
			if ((digit3 = tlv.charAt(offset++) - '0') < 0 || digit3 > 9)
				throw new IsoException("Invalid subelement length digit: " + digit3);
			len = (digit1 * 10 + digit2) * 10 + digit3;
			if (tlvlen - offset < len)
				throw new IsoException("Missing subelement value bytes: " + len);
			tlvelements.setElement(id, tlv.substring(offset, offset + len));
			offset += len;
		}
	}
}
