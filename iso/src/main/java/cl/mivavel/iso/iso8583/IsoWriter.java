package cl.mivavel.iso.iso8583;

/**
 * Interface for an ISO message formatter. When writing ISO messages
 * to strings or files, an instance of this object will be used. 
 * There are several implementations of this, such as IsoXmlWriter and
 * IsoYamlWriter, but custom implementations can be built as well.
 * @param <M> The message type for the writer.
 */
public interface IsoWriter<M> 
{
	/**
	 * Called when an ISO group is to be created. This may happen at the start
	 * of the message, or when fields that are to be grouped are written.
	 * 
	 * @param group The optional group name. This value may be null if no group 
	 *        was defined.
	 * @return The group name.
	 * @throws IsoException If the writer cannot open a new group.
	 */
  	public String openGroup(String group);
	  
  	/**
  	 * Called when an ISO group is to be closed. This should reset the state
  	 * of the writer to the previous one, if there was any.
  	 * 
  	 * @param group The name of the group to close.
  	 * @throws IsoException If the writer cannot close the group.
  	 */
	public void closeGroup(String group);

	/**
	 * Writes an ISO field to its underlying format.
	 * 
	 * @param field The field metadata.
	 * @param message The message instance that contains the field.
	 * @throws IsoException If the field cannot be written.
	 */
	public void writeField(IsoField<M, ?> field, M message);

	/**
	 * Writes an ISO property to its underlying format.
	 * 
	 * @param field The field metadata associated with the property.
	 * @param name The property name.
	 * @param value The property value.
	 * @param details Optional information about the property. This can be null.
	 * @throws IsoException If the property cannot be written.
	 */
	public void writeProperty(IsoField<?, ?> field, String name, Object value, String details);

	/**
	 * Writes a raw value associated with a field. Some field protocols can
	 * have extra properties or subelements that need to be written with
	 * a different name or with no name at all.
	 * 
	 * @param field The field that contains the value.
	 * @param value The value to write.
	 * @throws IsoException If the value cannot be written.
	 */
	public void writeValue(IsoField<?, ?> field, Object value);
	
	
	/**
	 * Resets the writer state for the next message. By default, each
	 * writer will start with an empty collection of groups. However, the
	 * writer can be called using reset() to write the next message.
	 * 
	 * @throws IsoException If the writer state cannot be reset.
	 */
	public void reset();
}
