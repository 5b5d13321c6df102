package cl.mivavel.iso.vip8583;

/**
 * Dumps message to XML.
 *
 */
public class VipXmlWriter<M> implements VipWriter<M> {

    private final StringBuilder out;

    public VipXmlWriter() {
        this(128);
    }
    
    public VipXmlWriter(int capacity) {
        out = new StringBuilder(capacity);
        reset();
    }

    public String toString() {
        return out.toString();
    }

    @Override
    public String openGroup(String group) {
        if (group != null) {
            out.append('<');
            appendName(group);
            out.append('>');
        }
        return group;
    }
    
    @Override
    public void closeGroup(String group) {
        if (group != null) {
            out.append("</");
            appendName(group);
            out.append('>');
        }
    }
    
    @Override
    public void writeField(VipField<M, ?> field, M message) {
        String name = field.getName();
        out.append('<');
        appendName(name);
        out.append(" de=\"");
        out.append(field.getIndex());
        out.append(',');
        appendEscaped(field.getFormat());
        out.append("\">");
        // The field writes its own content between the tags, and closeGroup is reused for the end
        // tag so it gets the same name mangling as the start tag.
        field.writeMessageValue(message, this);
        closeGroup(name);
    }

    @Override
    public void writeProperty(VipField<?, ?> field, String name, Object value, String comment) {
        out.append('<');
        appendName(name);
        if (comment != null) {
            out.append(" de=\"");
            appendEscaped(comment);
            out.append("\"");
        }
        out.append('>');
        writeValue(field, value);
        closeGroup(name);
    }

    @Override
    public void writeValue(VipField<?, ?> field, Object value) {
        appendEscaped(field.getObfuscate().obfuscate(value));
    }
    
    @Override
    public void reset() {
        out.setLength(0);
    }
    
    /**
     * Escapes &, <, > and " as numeric character references, e.g. a<b becomes a&#60;b; a null
     * string is written as the text null.
     */
    private void appendEscaped(String s) {
        if (s == null) {
            out.append("null");
            return;
        }
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&':
                    out.append("&#38;");
                    break;
                case '<':
                    out.append("&#60;");
                    break;
                case '>':
                    out.append("&#62;");
                    break;
                case '"':
                    out.append("&#34;");
                    break;
                default:
                    out.append(c);
            }
        }
    }

    /**
     * Only spaces are replaced, e.g. "Card Number" becomes Card_Number; every other character is
     * appended as it is.
     */
    private void appendName(String s) {
        if (s == null) {
            out.append("null");
            return;
        }
        // XML elements name cannot have spaces
        out.append(s.replace(' ', '_'));
    }
}
