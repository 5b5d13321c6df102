package cl.mivavel.iso.iso8583;

import java.io.PrintStream;

// =============================================================================
/**
 * This class represents a collection of fields.
 * <p>
 * Index of field goes from 0 to the max field index given at construction.
 * Using specifications that have 128 fields, the max field index will be 128.
 * 
 */
public class IsoFields<M>
{
    // ----------------------------------------------------
    // Array to store all fields
    // ----------------------------------------------------
    private final IsoField<?, ?>[] fields;

    /**
     * A maximum of 128 gives 129 slots, indices 0 to 128; a maximum of 0 gives a single slot,
     * index 0.
     */
    public IsoFields(final int maxFieldIndex)
    {
        if (maxFieldIndex < 0)
            throw new IllegalArgumentException("max field index is negative");

        // ----------------------------------------------------
        // Create ISO field array
        // ----------------------------------------------------
        this.fields = new IsoField<?, ?>[maxFieldIndex + 1];
    }

    @SuppressWarnings("unchecked")
    public final IsoField<M, ?> get(final int fieldIndex)
    {
        // Out-of-range indices throw, while an in-range index with no field returns null, which
        // the codec classes report as an undefined field.
        if (fieldIndex < 0 || fieldIndex >= this.fields.length)
            throw new IndexOutOfBoundsException("field index: " + fieldIndex);

        return (IsoField<M, ?>) this.fields[fieldIndex];
    }

    public final void add(final IsoField<M, ?> field)
    {
        this.add(field, IsoObfuscate.OFF);
    }

    public final void add(final IsoField<M, ?> field, IsoObfuscate obfuscate)
    {
        // ----------------------------------------------------
        // check field not null
        // ----------------------------------------------------
        if (field == null)
            throw new NullPointerException("field is null");

        // ----------------------------------------------------
        // check obfuscate
        // ----------------------------------------------------
        if (obfuscate == null)
            throw new NullPointerException("obfuscate is null");

        final int fieldIndex;
        // The field decides its own slot through getIndex, so adding index 130 to a table built
        // for 128 throws here.
        if ((fieldIndex = field.getIndex()) < 0 || fieldIndex >= this.fields.length)
            throw new IndexOutOfBoundsException("field index: " + fieldIndex);

        // Redefining an index throws rather than replacing the field, so each slot is filled at
        // most once.
        if (this.fields[fieldIndex] != null)
            throw new IllegalArgumentException("field index is defined: " + fieldIndex);

        this.fields[fieldIndex] = field;
        field.setObfuscate(obfuscate);
    }

    public final void writeClass(final String className, final PrintStream writer)
    {
        this.writeClass(className, null, writer);
    }

    public final void writeClass(final String className, final String deFormat, final PrintStream writer)
    {
        // prefix for the DE numbers
        String de = deFormat != null ? deFormat : "";

        // ----------------------------------------------------
        // Write class statement
        // ----------------------------------------------------
        writer.printf("public class %s%n", className);
        writer.printf("{%n");

        // ----------------------------------------------------
        // Write class fields and accessors
        // ----------------------------------------------------
        int fieldCount = 0;
        // subSepLine is four spaces and // followed by dashes out to 80 characters, printed above
        // and below each field's header line.
        StringBuilder sb = new StringBuilder(100);
        sb.append("    //");
        while (sb.length() < 80)
            sb.append('-');
        final String subSepLine = sb.toString();
        // Every index is visited, so the MTI at 0 and the bitmap fields also get members, in
        // ascending index.
        for (int i = 0; i < this.fields.length; ++i)
        {
            IsoField<?, ?> field;
            if ((field = this.get(i)) != null)
            {
                final String fieldError;
                final String fieldType = field.getType().getSimpleName();
                final String fieldName, memberName;

                fieldName = field.getName();
                // Only the first character is lowercased: a field named TransactionAmount gives
                // member transactionAmount with getTransactionAmount and setTransactionAmount. An
                // empty name throws StringIndexOutOfBoundsException.
                memberName = Character.toLowerCase(fieldName.charAt(0)) + fieldName.substring(1);

                sb.setLength(0);
                sb.append(fieldName);
                sb.append(" (DE-").append(de).append(field.getIndex());
                sb.append(",Format=").append(field.getFormat());
                sb.append(')');
                // For a field named Amount at index 4 with format n-12,2 and deFormat 0, this
                // gives Amount (DE-04,Format=n-12,2); deFormat is inserted as text before the
                // index, not used as a pattern.
                fieldError = sb.toString();

                sb.setLength(0);
                sb.append("    //-- ").append(fieldError).append(' ');
                // Dashes pad the header line to 80 characters; a header already that long gets
                // none.
                while (sb.length() < 80)
                    sb.append('-');
                String sepLine = sb.toString();

                fieldCount++;

                // ----------------------------------------------------
                // add new line and subsepator to field when not first
                // ----------------------------------------------------
                if (fieldCount > 1)
                    writer.println();

                writer.println(subSepLine);
                writer.println(sepLine);
                writer.println(subSepLine);

                // ----------------------------------------------------
                // Write the field definition
                // ----------------------------------------------------
                writer.println();
                writer.printf("    private %s %s;%n", fieldType, memberName);

                // ----------------------------------------------------
                // Write the getter
                // ----------------------------------------------------
                writer.println();
                writer.printf("    /**%n");
                writer.printf("     * Returns the value of %s.%n", fieldError);
                writer.printf("     *%n");
                writer.printf("     * @return the value or {@code null} if not defined.%n");
                writer.printf("     */%n");
                writer.printf("    public %s get%s()%n", fieldType, fieldName);
                writer.printf("    {%n");
                writer.printf("        return %s;%n", memberName);
                writer.printf("    }%n");

                // ----------------------------------------------------
                // Write the setter
                // ----------------------------------------------------
                writer.println();
                writer.printf("    /**%n");
                writer.printf("     * Changes the value of %s.%n", fieldError);
                writer.printf("     *%n");
                writer.printf("     * @param %s the new value of the field (can be null).%n", memberName);
                writer.printf("     */%n");
                writer.printf("    public void set%s(final %s %s)%n", fieldName, fieldType, memberName);
                writer.printf("    {%n");
                // The generated setter calls updateBitmap with the field index and the new value
                // before assigning it; i equals the field's index because add stores each field at
                // getIndex.
                writer.printf("        updateBitmap(%d, %s);%n", i, memberName);
                writer.printf("        this.%s = %s;%n", memberName, memberName);
                writer.printf("    }%n");
            }
        }
        // ----------------------------------------------------
        // Finishes the class
        // ----------------------------------------------------
        writer.printf("}%n");
    }

}
