package cl.mivavel.iso.iso8583;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of elements in an ISO TLV (tag, length, value). It has an optional
 * tag identifier with a value between A-Z or space (32), and allows up to 999 elements
 * inside, with each element having a 3-digit numeric identifier between 0-999.
 */
public class IsoTlvElements implements Serializable
{
	private static final long serialVersionUID = 1L;
	/**
	 * The map is created on the first non-null setElement and dropped by clearElements, so every
	 * reader must allow it to be null.
	 */
	private Map<Integer, String> idToValue;  // key=element id, value=data  
	/**
	 * A value of 0 means no TCC was set. setTcc cannot set it back to 0.
	 */
	private int tcc;                         // tag code character
	
	/**
	 * Creates an empty ISO TLV elements collection.
	 */
	public IsoTlvElements()
	{
		super();
	}
	
	/**
	 * Returns the TCC (tag code character) of the TLV elements, or 0 if not set.
	 *  
	 * @return The code of the TCC.
	 */
	public int getTcc()
	{
		return tcc;
	}
	
	/**
	 * Sets the TCC. Allowed values are [A-Z] or ' ' (32).
	 * 
	 * @param tcc The tcc to set.
	 * @throws IllegalArgumentException If the value is not a space or between A-Z.
	 */
	public void setTcc(int tcc)
	{
		// Digits are refused here, matching decodeTLV2, which reads a leading digit as an element
		// id rather than a TCC.
		if (tcc != ' ' && (tcc < 'A' || tcc > 'Z'))
			throw new IllegalArgumentException("Invalid TCC: " + tcc);
		this.tcc = tcc;
	}

	/**
	 * Returns the number of elements in the collection.
	 * 
	 * @return The current element count.
	 */
	public int getElementCount()
	{
		return idToValue != null ? idToValue.size() : 0;
	}
	
	/**
	 * Returns true if the collection contains a value with the specified 
	 * element id.
	 * 
	 * @param id The element id to lookup (0-999).
	 * @return True if the element exists in the collection, false if not.
	 * @throws IndexOutOfBoundsException If the element id is invalid.
	 */
	public boolean hasElement(int id)
	{
		if (id < 0 || id > 999)
			throw new IndexOutOfBoundsException("id is out-of-bounds: " + id);
		return idToValue != null && idToValue.containsKey(id);
	}
	
	/**
	 * Returns an element from the collection with the specified id.
	 * 
	 * @param id The element identifier. This must be a value between 0-999.
	 * @return The value of the element at the specified id.
	 * @throws IndexOutOfBoundsException If the id is invalid.
	 */
	public String getElement(int id)
	{
		if (id < 0 || id > 999)
			throw new IndexOutOfBoundsException("id is out-of-bounds: " + id);
		return idToValue != null ? idToValue.get(id) : null;
	}
	
	/** Sets the value of a specific element in the collection.
	 * 
	 * @param id The element identifier. This must be a value between 0-999.
	 * @param value The value to put in the collection. This value is not
	 *        copied internally.
	 * @throws IndexOutOfBoundsException If the id is invalid.
	 */
	public void setElement(int id, String value)
	{
		if (id < 0 || id > 999)
			throw new IndexOutOfBoundsException("id is out-of-bounds: " + id);

		Map<Integer, String> idToValue = this.idToValue;
		// A null value removes the element instead of storing null, so a null from getElement
		// always means the id is absent.
		if (value == null) {
			if (idToValue != null) {
				idToValue.remove(id);
			}
		} else {
			if (idToValue == null) {
				// Creates the map lazily with an initial
				// capacity of 64. 
				this.idToValue = idToValue = new HashMap<Integer, String>(64);
			}
			idToValue.put(id, value);
		}
	}
	
	/**
	 * Removes an element from the collection with the specified id.
	 * 
	 * @param id The element identifier. This must be a value between 0-999.
	 * @throws IndexOutOfBoundsException If the id is invalid.
	 */
	public void removeElement(int id)
	{
		if (id < 0 || id > 999)
			throw new IndexOutOfBoundsException("id is out-of-bounds: " + id);
		if (idToValue != null) {
			idToValue.remove(id);
		}
	}
	
	/**
	 * Clears out all the elements in the collection.
	 */
	public void clearElements()
	{
		// The map is dropped rather than emptied. The next non-null setElement creates a new one.
		this.idToValue = null;
	}
}
