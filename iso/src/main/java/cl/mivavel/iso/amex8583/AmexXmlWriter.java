package cl.mivavel.iso.amex8583;

public class AmexXmlWriter <M> implements AmexWriter <M> {
    
    private final StringBuilder builder;
    
    public AmexXmlWriter() {
        this(128);
    }
    
    public AmexXmlWriter(int capacity) {
        this.builder = new StringBuilder(capacity);
        reset();
    }
    
    @Override
    public String toString() {
        return builder.toString();
    }
    
    @Override
    public String openGroup(String name) {
        // A null name writes no tag, so an unnamed group adds nothing on open or on close.
        if (name != null) {
            builder.append('<');
            appendName(name);
            builder.append('>');
        }
        return name;
    }
    
    @Override
    public void closeGroup(String name) {
        if (name != null) {
            builder.append("</");
            appendName(name);
            builder.append('>');
        }
    }
    
    @Override
    public void writeField(AmexField <M, ?> amexField, M message) {
        final String name = amexField.getName();
        builder.append('<');
        appendName(name);
        builder.append(" de=\"").append(amexField.getIndex()).append(',');
        appendEscaped(amexField.getFormat());
        builder.append("\">");
        // Passing this writer lets the field's own output land between the start and end tags.
        amexField.writeMessageValue(message, this);
        closeGroup(name);
    }
    
    @Override
    public void writeProperty(AmexField <?, ?> amexField, String name, Object value, String comment) {
        builder.append('<');
        appendName(name);
        if (comment != null) {
            builder.append(" de=\"");
            appendEscaped(comment);
            builder.append("\"");
        }
        builder.append('>');
        // The value is masked and escaped the same way as field values.
        writeValue(amexField, value);
        closeGroup(name);
    }
    
    @Override
    public void writeValue(AmexField <?, ?> amexField, Object value) {
        appendEscaped(amexField.getObfuscate().obfuscate(value));
    }
    
    @Override
    public void reset() {
        builder.setLength(0);
    }

    private void appendEscaped(String ss) {
        if (ss == null) {
            builder.append("null");
            return;
        }
        for (char c : ss.toCharArray()) {
            switch (c) {
                // Example: "a<b" becomes "a&#60;b".
                case '<':	builder.append("&#60;");	break;
                case '>':	builder.append("&#62;");	break;
                case '&':	builder.append("&#38;");	break;
                default:	builder.append(c);			break;
            }
        }
    }
    
    private void appendName(String ss) {
        if (ss == null) {
            builder.append("null");
            return;
        }
        // Spaces become underscores so a multi-word name forms one tag name, e.g. "Card Number"
        // gives <Card_Number>.
        ss = ss.replace(' ', '_');
        builder.append(ss);
    }
        
}    // class AmexXmlWriter
