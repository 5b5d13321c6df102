/*
 * Builds JSON text in a StringBuilder as groups, fields and properties are written, one call after
 * another. A stack holds one flag per open nesting level, true once that level has an entry, and
 * separator() reads it to decide whether a comma is needed. openGroup/closeGroup and writeField
 * push and pop levels in pairs, reset() clears the text and restores the single root level, and
 * toString() adds the outer braces around the text.
 */
package cl.mivavel.iso.iso8583;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Message writer to generate JSON output.
 */
public class IsoJsonWriter<M> implements IsoWriter<M> {
    private final StringBuilder json;
    /**
     * Must never be empty while writing, because separator() unboxes peek(); reset() leaves one
     * root entry for that reason.
     */
    private final Deque<Boolean> groupStack; // LIFO (Last-In-First-Out) stack

    public IsoJsonWriter() {
        this(128);
    }

    public IsoJsonWriter(int capacity) {
        json = new StringBuilder(capacity);
        groupStack = new ArrayDeque<>();
        reset();
    }

    @Override
    public String toString() {
        return '{' + json.toString() + '}';
    }

    @Override
    public String openGroup(String groupName) {
        separator();
        if (groupName != null) {
            quote(groupName);
            json.append(": ");
        }
        json.append('{');
        // The group's first entry must not be preceded by a comma.
        groupStack.push(false); // new level
        return groupName;
    }

	@Override
    public void closeGroup(String groupName) {
        groupStack.pop();
        json.append('}');
    }

	@Override
	public void writeField(IsoField<M,?> field, M message) {
        separator();
        String scope = field.getIndex() + "," + field.getFormat();
        quote(field.getName() + " ("+scope+')');
        json.append(": ");
        groupStack.push(false); // new level
		field.writeMessageValue(message, this);
		// Restores the enclosing level, whose flag is already true, so the next sibling gets its
		// comma.
		groupStack.pop();
	}

	@Override
	public void writeProperty(IsoField<?,?> field, String name, Object value, String details) {
        separator();
        if (details == null) {
            quote(name);
        } else {
            quote(name+" ("+details+')');
        }
        json.append(": ");
        writeValue(field, value);
	}

    @Override
    public void writeValue(IsoField<?,?> field, Object value) {
        // note: unmasked number values are not quoted (i.e. number type)
        if (value instanceof Number && field.getObfuscate() == IsoObfuscate.OFF) {
            // Example: 42 under OFF is written bare as 42; under KL4 it becomes the quoted string
            // "42".
            json.append(field.getObfuscate().obfuscate(value));
        } else {
            String str = field.getObfuscate().obfuscate(value);
            quote(str);
        }
    }

    @Override
    public void reset() {
        json.setLength(0);
        groupStack.clear();
        groupStack.push(false); // root level
    }

    private void separator()  {
        if (groupStack.peek()) {
            json.append(",\n");
        } else {
            // current level contains at least one value
            groupStack.pop();
            groupStack.push(true);
        }
    }

    private void quote(String str) {
        // Quotes and backslashes are escaped, and control characters written as four hex digits.
        json.append('"');
        for (char c : str.toCharArray()) {
            if (c == '"' || c == '\\') {
                json.append('\\').append(c);
            } else if (c < ' ') {
                json.append(String.format("\\u%04x", (int) c));
            } else {
                json.append(c);
            }
        }
        json.append('"');
    }
}
