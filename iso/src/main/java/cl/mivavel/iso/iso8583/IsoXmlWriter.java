package cl.mivavel.iso.iso8583;

/**
 * Message writer for ISO-8583 messages that generates XML format.
 */
public class IsoXmlWriter<M> implements IsoWriter<M>
{
	private final StringBuilder out;
	
	/**
	 * Creates a message writer that outputs an XML message format.
	 */
	public IsoXmlWriter() 
	{
		this(128);
	}

	/**
	 * Creates a message writer that outputs an XML message format
	 * with a specified capacity.
	 * @param capacity The capacity of the writer.
	 */
	public IsoXmlWriter(int capacity) 
	{
		this.out = new StringBuilder(capacity);
		reset();
	}

	@Override
	public String toString()
	{
		return out.toString();
	}
	
	@Override
	public String openGroup(String group) 
	{
		if (group != null) {
 			out.append('<'); 
 			appendName(group); 
 			out.append('>');
		}
		return group;
	}

	@Override
	public void closeGroup(String group) 
	{
        if (group != null) {
 			out.append("</");
 			appendName(group); 
 			out.append('>');
		}
	}
	
	@Override
	public void writeField(IsoField<M, ?> field, M message)
	{
		String name;
		out.append('<');
		// A null name is written as "null" by appendName.
		appendName(name = field.getName());
		out.append(" de=\"")
		   .append(field.getIndex()).append(',');
		appendEscaped(field.getFormat()); out.append("\">");		
		field.writeMessageValue(message, this);
		// The end tag goes through closeGroup with the same name, so both tags pass through
		// appendName and match.
		closeGroup(name);
	}
	
	@Override
	public void writeProperty(IsoField<?, ?> field, String name, Object value, String details) 
	{
       	out.append('<');
        appendName(name);
        if (details != null) {
        	out.append(" de=\"");
        	appendEscaped(details);
        	out.append("\"");
        }
		out.append('>');
		writeValue(field, value);
		closeGroup(name);
	}

	@Override
	public void writeValue(IsoField<?, ?> field, Object value) 
	{
		appendEscaped(field.getObfuscate().obfuscate(value));
	}

	@Override
	public void reset()
	{
		out.setLength(0);
	}
	
	/**
	 * Appends a string to the StringBuilder and escapes the XML entities.
	 * 
	 * @param text The text to write.
	 */
	private void appendEscaped(String text)
	{
		if (text == null) 
			out.append("null");
		else {
			for(char code : text.toCharArray()) {
				switch(code) {
					// Numeric character references stop markup characters in values from opening
					// or closing elements.
					case '<' : out.append("&#60;"); break;
					case '>' : out.append("&#62;"); break;
					case '&' : out.append("&#38;"); break;
					case '"' : out.append("&#34;"); break;
					default  : out.append(code); break;
				}
			}
		}
	}
	
	/**
	 * Appends an element name to the StringBuilder.
	 * 
	 * @param name The name to write. Spaces are converted to underscore '_'.
	 */
	private void appendName(String name)
	{
		if (name == null) 
			out.append("null");
		else {
			// Spaces become underscores so the name stays a single element name. No other
			// characters are changed.
			out.append(name.replace(' ', '_'));
		}
	}
}
