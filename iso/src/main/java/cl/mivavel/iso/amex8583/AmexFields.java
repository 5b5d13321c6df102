package cl.mivavel.iso.amex8583;

import java.io.PrintStream;

//-------------------------------------------------------
/**
 * Defines a set of AMEX 8583 fields.
 * <p>
 * After construction, the fields are initialized using method {@code add}.
 *
 *
 * @param <M> The message class
 */
public class AmexFields<M>
{
    private final AmexField<?,?>[] fields;
    
    public AmexFields(final int maxFieldIndex)
    {
        if (maxFieldIndex < 0) {
            throw new IllegalArgumentException("max field index is negative");
        }
        // One slot per index from 0 to maxFieldIndex, so index 0 (MTI) and index 1 (bitmap) have
        // slots. A maxFieldIndex of 64 gives 65 slots.
        fields = new AmexField<?,?>[maxFieldIndex + 1];
    }
    
    /**
     * Obtains a field definition.
     * <p>
     * Fields are indexed using one-relative numbers.  Notice that the ISO-8583
     * specification uses one-relative indices as well.
     * @param index the index of the field to be searched  
     * @return the field or {@code null} it no field found
     * @throws IndexOutOfBoundsException
     */
    @SuppressWarnings("unchecked")
    public final AmexField<M,?> get(final int index)
    {
        // Out-of-range indices throw rather than return null. A null result only means that an
        // in-range slot is empty.
        if (index < 0 || index >= fields.length) {
            throw new IndexOutOfBoundsException("field index: " + index);
        }
        return (AmexField<M,?>) fields[index];
    }
    
    /**
     * Adds a field definition.
     * Short-hand for {@code add(field, AmexObfuscate.OFF)}.
     * @param field the field definition to add.
     * @throws NullPointerException
     * @throws IndexOutOfBoundsException
     **/
    public final void add(final AmexField<M,?> field)
    {
        this.add(field, AmexObfuscate.OFF);
    }
    
    /**
     * Adds a field definition.
     * <p>
     * Each field is identified by an index (starting with position 1).
     * @param field the field definition to add.
     * @param obfuscate the obfuscation strategy for the field
     * @throws NullPointerException
     * @throws IndexOutOfBoundsException
     **/
    public final void add(final AmexField<M,?> field, AmexObfuscate obfuscate)
    {
        if (field == null) {
            throw new NullPointerException("field is null");
        }
        if (obfuscate == null) {
            throw new NullPointerException("obfuscate is null");
        }
        int idx;
        if ((idx = field.getIndex()) < 0 || idx >= fields.length) {
            throw new IndexOutOfBoundsException("field index: " + idx);
        }
        // Each index can be defined once. A second field at the same index is rejected.
        if (fields[idx] != null) {
            throw new IllegalArgumentException("field index is defined: " + idx);
        }
        fields[idx] = field;
        field.setObfuscate(obfuscate);
    }
    
    /**
     * Prints the Java code for a message class to the provided output.
     * <p>
     * This method is intended to help the building of message classes.
     * 
     * @param classname the name of the class to create
     * @param writer the output writer
     */
    public final void writeClass(String classname, PrintStream writer)
    {
        this.writeClass(classname, null, writer);
    }
    
    /**
     * Prints the Java code for a message class to the provided output.
     * <p>
     * This method is intended to help the building of message classes.
     * 
     * @param classname the name of the class to create
     * @param pfx the prefix for the field indices (e.g. P(ri) or S(ec))
     * @param writer the output writer
     */
    public final void writeClass(String classname, String pfx, PrintStream writer)
    {
        final String prefix = (pfx != null ? pfx : "");
        
        writer.printf("public class %s%n", classname);
        writer.printf("{%n");
        
        final StringBuilder sb;
        sb = new StringBuilder(100);
        sb.append("    //");
        // Pads the separator line with '-' to 80 characters.
        while (sb.length() < 80) {
            sb.append('-');
        }
        final String line0 = sb.toString();
        
        int fcount = 0; 
        
        // Walks every slot, including 0 and 1, and skips empty ones, so the output follows index
        // order.
        for (int idx = 0; idx < fields.length; idx++) {
            final AmexField<?,?> _field;
            if ((_field = get(idx)) == null) {
                continue;
            }
            @SuppressWarnings("unchecked")
            final AmexField<M,?> field = (AmexField<M,?>) _field;

            final String varType = field.getType().getSimpleName();
            final String fieldName = field.getName();
            // Field names must be non-empty, because charAt(0) throws otherwise. Example: the name
            // "Amount" gives the variable amount and the methods getAmount and setAmount.
            final String memberName = Character.toLowerCase(fieldName.charAt(0)) + fieldName.substring(1);
            
            sb.setLength(0);
            sb.append(fieldName);
            // Example: prefix "P", index 2 and format n-3 give "(DE-P2,Format=n-3)".
            sb.append(" (DE-").append(prefix).append(field.getIndex());
            sb.append(",Format=").append(field.getFormat());
            sb.append(')');
            final String varComment = sb.toString();
            
            sb.setLength(0);
            sb.append("    //-- ").append(varComment).append(' ');
            while (sb.length() < 80) {
                sb.append('-');
            }
            String line1 = sb.toString();
            
            // A blank line separates each field block from the previous one, but none comes before
            // the first.
            if (++fcount > 1) {
                writer.println();
            }
            writer.println(line0);
            writer.println(line1);
            writer.println(line0);
            
            writer.println();
            writer.printf("    private %s %s;%n", varType, memberName);

            writer.println();
            writer.printf("    /**%n");
            writer.printf("     * Returns the value of %s.%n", varComment);
            writer.printf("     *%n");
            writer.printf("     * @return the value or {@code null} if not defined.%n");
            writer.printf("     */%n");
            writer.printf("    public %s get%s()%n", varType, fieldName);
            writer.printf("    {%n");
            writer.printf("        return %s;%n", memberName);
            writer.printf("    }%n");

            writer.println();
            writer.printf("    /**%n");
            writer.printf("     * Changes the value of %s.%n", varComment);
            writer.printf("     *%n");
            writer.printf("     * @param %s the new value of the field (can be null).%n", memberName);
            writer.printf("     */%n");
            writer.printf("    public void set%s(final %s %s)%n", fieldName, varType, memberName);
            writer.printf("    {%n");
            // Generated setters keep the bitmap in step by passing the field index to updateBitmap
            // before storing the value.
            writer.printf("        updateBitmap(%d, %s);%n", idx, memberName);
            writer.printf("        this.%s = %s;%n", memberName, memberName);
            writer.printf("    }%n");
        }
        writer.printf("}%n");
    }
}
