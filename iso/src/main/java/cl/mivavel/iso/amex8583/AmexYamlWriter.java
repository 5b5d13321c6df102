package cl.mivavel.iso.amex8583;

public class AmexYamlWriter <M> implements AmexWriter <M> {
    
    private final StringBuilder out;
    private final StringBuilder indent;
    private int depth;
    
    public AmexYamlWriter() {
        this(128);
    }
    
    public AmexYamlWriter(int capacity) {
        this.out = new StringBuilder(capacity);
        this.indent = new StringBuilder();
        reset();
    }
    
    @Override
    public String toString() {
        return out.toString();
    }
    
    @Override
    public String openGroup(String name) {
        if (name != null) {
            out.append(indent).append(name).append(':');
        }
        // The newline and deeper indent apply even for a null name, so an unnamed group still
        // nests its contents one level down.
        out.append('\n');
        indent.append("    ");
        depth++;
        return name;
    }
    
    @Override
    public void closeGroup(String group) {
        depth--;
        // The indent is rebuilt from depth instead of being trimmed; e.g. going from depth 2 to 1
        // leaves four spaces.
        indent.setLength(depth << 2);
    }
    
    @Override
    public void writeField(AmexField <M, ?> amexField, M message) {
        final String name = amexField.getName();
        out.append(indent);
        out.append(name);
        out.append(" (").append(amexField.getIndex()).append(',').append(amexField.getFormat()).append(')');
        out.append(": ");
        // No newline is written here; the field's output ends the line, as writeValue appends one.
        amexField.writeMessageValue(message, this);
    }
    
    @Override
    public void writeProperty(AmexField <?, ?> amexField, String name, Object value, String comment) {
        out.append(indent);
        out.append(name);
        if (comment != null) {
            out.append(" (").append(comment).append(')');
        }
        out.append(": ");
        writeValue(amexField, value);
    }
    
    @Override
    public void writeValue(AmexField <?, ?> amexField, Object value) {
        String ssValue = amexField.getObfuscate().obfuscate(value);

        // Brackets mark the value's bounds, so leading or trailing spaces stay visible.
        out.append('[').append(ssValue).append("]\n");
    }
    
    @Override
    public void reset() {
        out.setLength(0);
        indent.setLength(0);
        depth = 0;
    }
        
}    // class AmexYamlWriter
