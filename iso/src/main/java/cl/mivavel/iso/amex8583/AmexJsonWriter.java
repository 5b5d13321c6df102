package cl.mivavel.iso.amex8583;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * JSON format writer for ISO-8583 messages.
 * 
 *
 * @param <M> the message
 */
public class AmexJsonWriter<M> implements AmexWriter<M>
{
    private final StringBuilder out;
    /**
     * One entry per open nesting level. It becomes true once that level has written an item, so
     * later items need a separator.
     */
    private final Deque<Boolean> levels;
    
    public AmexJsonWriter()
    {
        this(128);
    }
    
    public AmexJsonWriter(int size)
    {
        out = new StringBuilder(size);
        levels = new ArrayDeque<>();
        this.reset();
    }
    
    /**
     * Return the output as a string.
     */
    @Override
    public String toString()
    {
        // The root level has no openGroup call, so the outer braces are added here.
        return "{" + out.toString() + "}";
    }

    /**
     * Opens a group node.
     * @param nodeID a node display name, if required
     */
    @Override
    public String openGroup(String nodeID)
    {
    	separate(); 
        if (nodeID != null) {
            writeName(nodeID);
            out.append(": ");
        }
        out.append("{");
        levels.push(Boolean.FALSE);
        return nodeID;
    }

    /**
     * Closes a group node.
     * @param parent the group-node object identifier
     */
    @Override
    public void closeGroup(String parent)
    {
        levels.pop();
        out.append("}");
    }

    /**
     * Writes an ISO message field.
     * @param field the field to write
     * @param msg the source message
     */
    @Override
    public void writeField(AmexField<M,?> field, M msg)
    {
        separate();
    	String comment = field.getIndex() + "," + field.getFormat();
        writeName(field.getName() + " (" + comment + ")");
        out.append(": ");
        // The field's value gets its own level, so its first item is written without a leading
        // separator.
        levels.push(Boolean.FALSE); // Handles ":field" or ":[message]"
        field.writeMessageValue(msg, this);
        levels.pop();
    }
    
    /**
     * Writes a field property.
     * @param field the field to write
     * @param pname property name
     * @param value property value
     * @param comment optional property comment
     */
    @Override
    public void writeProperty(AmexField<?,?> field, String pname, Object value, String comment)
    {
        separate();
    	if (comment == null) {
    		writeName(pname);
        } else {
            writeName(pname + " (" + comment + ")");
        }
        out.append(": ");
        writeValue(field, value);
    }
    
    /**
     * Writes the an object value.
     * @param field the field to write
     * @param value object value
     */
    @Override
    public void writeValue(AmexField<?,?> field, Object value)
    {
        if (value instanceof Number && field.getObfuscate() == AmexObfuscate.OFF) {
            out.append(field.getObfuscate().obfuscate(value));
        } else {
            String v = field.getObfuscate().obfuscate(value);
            writeName(v);
        }
    }

    /**
     * Resets the writer.
     */
    @Override
	public void reset()
    {
        out.setLength(0);
        levels.clear();
        // Root level, matching the braces added by toString.
        levels.push(Boolean.FALSE);
    }
    
    /*
     * Utility methods
     */
    private void separate()
    {
        // Example: of two fields, the first only marks the level as used. The second is preceded
        // by a comma and a newline.
        if (levels.peek().booleanValue()) {
            out.append(",\n");
        } else {
            levels.pop();
            levels.push(Boolean.TRUE);
        }
    }

    private void writeName(String name)
    {
        // Quotes and backslashes are escaped, and control characters written as four hex digits.
        out.append('"');
        for (char c : name.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < ' ') {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        out.append('"');
    }
}
