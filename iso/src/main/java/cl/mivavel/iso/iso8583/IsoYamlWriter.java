package cl.mivavel.iso.iso8583;

/**
 * Message writer for ISO-8583 messages that formats it in a YAML format,
 * which is similar to JSON but easier to read.
 */
public class IsoYamlWriter<M> implements IsoWriter<M>
{
	private final StringBuilder out;
	private final StringBuilder indent;
	private int depth;
	
	/**
	 * Creates a YAML writer with a default StringBuilder capacity of 128 characters.
	 */
	public IsoYamlWriter() 
	{
		this(128);
	}

	/**
	 * Creates a YAML writer and specifies the StringBuilder capacity.
	 * 
	 * @param capacity The StringBuilder capacity. This is used by the internal
	 *        string buffer.
	 */
	public IsoYamlWriter(int capacity) 
	{
		this.out = new StringBuilder(capacity);
		this.indent = new StringBuilder();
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
	   		out.append(indent).append(group).append(':');
		}
	   	// The newline and the extra indent happen even when group is null, so an unnamed group
	   	// still nests what follows by one level.
	   	out.append('\n');
	   	indent.append("    ");
	   	depth ++;
	    return group;
	}

	@Override
	public void closeGroup(String group)
	{
	    depth --;
		// The indent is four spaces per level: at depth 2 it is cut back to 8 characters. Each
		// closeGroup must pair with an openGroup.
		indent.setLength(depth << 2);
	}

	@Override
	public void writeField(IsoField<M, ?> field, M message)
	{
		String name;
	   	out.append(indent).append(name = field.getName())
	   	   .append(" (").append(field.getIndex()).append(',')
	   	   .append(field.getFormat()).append("): ");
		// No newline is written here. The value written through writeValue ends the line.
		field.writeMessageValue(message, this);
	}

	@Override
	public void writeProperty(IsoField<?, ?> field, String name, Object value, String details) 
	{
	   	out.append(indent).append(name);
	   	if (details != null) {
	   		out.append(" (").append(details).append(')');
	   	}
	   	out.append(": ");
	   	writeValue(field, value);
	}

	@Override
	public void writeValue(IsoField<?, ?> field, Object value) 
	{
 		String text = field.getObfuscate().obfuscate(value);
		// The brackets make leading and trailing spaces in the value visible.
		out.append('[').append(text).append("]\n");
	}

	@Override
	public void reset()
	{
		out.setLength(0);
		indent.setLength(0);
		depth = 0;
	}
}
