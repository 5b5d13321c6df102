package cl.mivavel.iso.vip8583;

/**
 * Dumps message to YAML.
 *
 */
public class VipYamlWriter<M> implements VipWriter<M> {

    private final StringBuilder out;
    private final StringBuilder indent;
    /**
     * Tracks the number of open groups. closeGroup recomputes the indent as depth times four, so
     * every closeGroup must follow a matching openGroup; at depth zero, setLength gets a negative
     * value and throws.
     */
    private int depth;

    public VipYamlWriter() {
        this(128);
    }
    
    public VipYamlWriter(int capacity) {
        out = new StringBuilder(capacity);
        indent = new StringBuilder();
        reset();
    }

    public String toString() {
        return out.toString();
    }

    @Override
    public String openGroup(String group) {
        if (group != null) {
            out.append(indent).append(group).append(':');
        }
        // A null group still ends the line and adds a level, so its contents are indented even
        // without a heading.
        out.append('\n');
        indent.append("    ");
        depth++;
        return group;
    }

    @Override
    public void closeGroup(String group) {
        depth--;
        indent.setLength(depth << 2);
    }

    @Override
    public void writeField(VipField<M, ?> field, M message) {
        out.append(indent);
        out.append(field.getName());
        out.append(" (");
        out.append(field.getIndex());
        out.append(',');
        out.append(field.getFormat());
        out.append("): ");

        field.writeMessageValue(message, this);
    }

    @Override
    public void writeProperty(VipField<?, ?> field, String name, Object value, String comment) {
        out.append(indent);
        out.append(name);
        if (comment != null) {
            out.append(" (");
            out.append(comment);
            out.append(')');
        }
        out.append(": ");
        writeValue(field, value);
    }

    @Override
    public void writeValue(VipField<?, ?> field, Object value) {
        String s = field.getObfuscate().obfuscate(value);
        // The brackets delimit the value, and the newline ends the line begun by writeField or
        // writeProperty.
        out.append('[').append(s).append("]\n");
    }

    @Override
    public void reset() {
        out.setLength(0);
        indent.setLength(0);
        depth = 0;
    }
}
