/*
 * Builds JSON text from the calls a message walker makes: groups become nested objects, and each
 * field becomes a key of the form name (index,format) whose value the field writes back through
 * this writer. A stack holds one flag per open object, telling whether that object already has an
 * entry, so a comma goes before every entry but the first. toString adds the outer braces, and
 * reset clears the text and restores the single root level.
 */
package cl.mivavel.iso.vip8583;

import java.util.ArrayDeque;
import java.util.Deque;

public class VipJsonWriter<M>
	implements VipWriter<M>
{
	
	private final StringBuilder builder;
	private final Deque<Boolean> stack; // per level: true once an entry was written

	public VipJsonWriter()
	{
		this(128);
	}

	public VipJsonWriter(int capacity)
	{
		this.builder = new StringBuilder(capacity);
		this.stack = new ArrayDeque<Boolean>();
		reset();
	}

	//-------------------------------------------------

	@Override
	public String toString()
	{
		// The outer braces are added here instead of in reset, so the builder never holds a
		// closing brace that later entries would have to go before.
		return "{" + builder.toString() + "}";
	}
	
	//-------------------------------------------------
	
	@Override
	public String openGroup(String name)
	{
		appendSeparator();
		if (name != null)
		{
			appendQuoted(name);
			builder.append(": ");
		}
		builder.append("{");
		// The new level starts empty, so the group's first entry gets no comma.
		stack.push(Boolean.FALSE);
		return name;
	}

	@Override
	public void closeGroup(String name)
	{
		// Must pair with an earlier openGroup; the name is not checked.
		stack.pop();
		builder.append("}");
	}

	@Override
	public void writeField(VipField<M, ?> field, M m)
	{
		appendSeparator();

		String comment = field.getIndex()+","+field.getFormat();
		appendQuoted(field.getName() +" ("+comment+")"); // name (index,format)
		builder.append(": ");
		// A fresh level, so a group that the field's value opens right after the colon is not
		// preceded by a comma.
		stack.push(Boolean.FALSE);
		field.writeMessageValue(m, this);
		stack.pop();
	}

	@Override
	public void writeProperty(VipField<?,?> field, String name, Object value, String info)
	{
		appendSeparator();
		if (info == null)
			appendQuoted(name);
		else
			appendQuoted(name + " (" + info + ")");

		builder.append(": ");
		writeValue(field, value);
	}

	@Override
	public void writeValue(VipField<?,?> field, Object value)
	{
		if (value instanceof Number && field.getObfuscate() == VipObfuscate.OFF)
		{
			builder.append(field.getObfuscate().obfuscate(value));
		}
		else
		{
			String s = field.getObfuscate().obfuscate(value);
			appendQuoted(s);
		}
	}

	//-------------------------------------------------

	@Override
	public void reset()
	{
		builder.setLength(0);
		stack.clear();
		// Root level for the outer object; appendSeparator peeks this stack and needs at least one
		// level on it.
		stack.push(Boolean.FALSE);
	}

	//-------------------------------------------------

	private void appendSeparator()
	{
		// The first entry on a level flips its flag to TRUE instead of writing a comma, so entries
		// a, b, c come out as a, then ",\n" b, then ",\n" c.
		if (stack.peek())
			builder.append(",\n");
		else
		{
			stack.pop();
			stack.push(Boolean.TRUE);
		}
	}

	private void appendQuoted(String text)
	{
		// Quotes and backslashes are escaped, and control characters written as four hex digits.
		builder.append('"');
		for (char c : text.toCharArray())
		{
			if (c == '"' || c == '\\')
				builder.append('\\').append(c);
			else if (c < ' ')
				builder.append(String.format("\\u%04x", (int) c));
			else
				builder.append(c);
		}
		builder.append('"');
	}

}
