package cl.mivavel.iso.vip8583;

import java.io.PrintStream;

public class VipFields<M>
{
	/**
	 * Slot i holds the field whose getIndex() is i; unused slots stay null.
	 */
	private final VipField<?,?>[] fields;

	public VipFields(int maxFieldIndex)
	{
		if (maxFieldIndex < 0)
			throw new IllegalArgumentException("max field index is negative");
		// One extra slot so that maxFieldIndex itself is a valid index; slot 0 is addressable too,
		// so 128 gives 129 slots.
		fields = new VipField<?,?>[maxFieldIndex+1];
	}

	/**
	 * Returns the VipField with a specified index.
	 * @return the VipField; or null is the field is not defined.
	 */
	public final VipField<M,?> get(int index)
	{
		if (index < 0 || index >= fields.length)
			throw new IndexOutOfBoundsException("field index: "+index);
		return (VipField<M,?>) fields[index];
	}

	/**
	 * Adds a new field, with no obfuscate.
	 */
	public final void add(VipField<M, ?> field)
	{
		add(field, VipObfuscate.OFF);
	}

	/**
	 * Adds a new field.
	 * @throws IllegalArgumentException if there are is another field for the specified index.
	 * @throws NullPointerException if {@code field} or {@code obfuscate} is null.
	 * @throws IndexOutOfBoundsException if {@code field.getIndex()} is out of range. 
	 */
	public final void add(VipField<M, ?> field, VipObfuscate obfuscate)
	{
		if (field == null)
			throw new NullPointerException("field is null");
		if (obfuscate == null)
			throw new NullPointerException("obfuscate is null");
		int index;
		// The field's own index picks the slot, so a field can only be registered at the position
		// it reports.
		if ((index=field.getIndex()) < 0 || index >= fields.length)
			throw new IndexOutOfBoundsException("field index: "+index);
		// A duplicate index is rejected instead of replacing the earlier definition.
		if (fields[index] != null)
			throw new IllegalArgumentException("field index is defined: "+index);
		fields[index] = field;
		field.setObfuscate(obfuscate);
	}

////////////////////////////////////////////////

	public final void writeClass(String nameOfClass, PrintStream out)
	{
		writeClass(nameOfClass, null, out);
	}

	public final void writeClass(String nameOfClass, String dePrefix, PrintStream out)
	{
		// A null prefix prints as nothing, giving comments such as (DE-3,Format=...).
		if (dePrefix == null)
			dePrefix = "";
		
		out.printf("public class %s%n", nameOfClass);
		out.printf("{%n");
		
		// Comment separator line.
		StringBuilder sb = new StringBuilder(100).append("    //");
		// Pads with dashes until the line is 80 characters long, counting the indent and slashes.
		while (sb.length() < 80)
			sb.append('-');
		String starLine = sb.toString();
		
		int lineNr = 0;
		
		for (int dei = 0; dei < fields.length; dei++)
		{
			VipField<?, ?> field;
			// dei equals field.getIndex() because add stores each field at its own index; empty
			// slots produce no output.
			if ((field=this.get(dei)) == null)
				continue; // NULL

			String vipFieldType = field.getType().getSimpleName();
			String vipFieldName = field.getName();
			// Lower-cases only the first letter, e.g. ProcessingCode becomes processingCode; an
			// empty name makes charAt throw.
			String varName = Character.toLowerCase(
								vipFieldName.charAt(0))
								+vipFieldName.substring(1);

			// Field Name Comment.
			String fieldComment;
			sb.setLength(0);
			sb.append(vipFieldName);
			// With dePrefix "P" and index 3 this reads DE-P3.
			sb.append(" (DE-").append(dePrefix).append(field.getIndex());
			sb.append(",Format=").append(field.getFormat());
			sb.append(')');
			fieldComment = sb.toString();

			// Comment dashes line 1.
			sb.setLength(0);
			sb.append("    //-- ").append(fieldComment).append(' ');
			// A header longer than 80 characters gets no dashes and is printed as it is.
			while (sb.length() < 80)
				sb.append('-');
			String dashLine1 = sb.toString();
			
			// Prints a blank line between field blocks, but not before the first one.
			if (++lineNr > 1)
				out.println();
			out.println(starLine);
			out.println(dashLine1);
			out.println(starLine);

			out.println();
			// Class field.
			out.printf("    private %s %s;%n", vipFieldType, varName);

			out.println();
			// Getter.
			out.printf("    /**%n"); 
			out.printf("     * Returns the value of %s.%n", fieldComment);
			out.printf("     *%n"); 
			out.printf("     * @return the value or {@code null} if not defined.%n"); 
			out.printf("     */%n"); 
			out.printf("    public %s get%s()%n", vipFieldType, vipFieldName);
			out.printf("    {%n"); 
			out.printf("        return %s;%n" , varName);
			out.printf("    }%n"); 

			out.println();
			// Setter.
			out.printf("    /**%n"); 
			out.printf("     * Changes the value of %s.%n", fieldComment);
			out.printf("     *%n"); 
			out.printf("     * @param %s the new value of the field (can be null).%n", varName); 
			out.printf("     */%n"); 
			out.printf("    public void set%s(final %s %s)%n", vipFieldName, vipFieldType, varName);
			out.printf("    {%n"); 
			// The emitted setter updates the bitmap before assigning, with dei as the data-element
			// number, so a null argument clears the bit and any other value sets it.
			out.printf("        updateBitmap(%d, %s);%n", dei , varName);
			out.printf("        this.%s = %s;%n", varName, varName);
			out.printf("    }%n"); 
		}
		out.printf("}%n");
	}
}
