/*
 * Output sink for rendering a message field by field: groups nest through openGroup and closeGroup
 * pairs, fields and named properties emit values, and reset clears the output.
 */
package cl.mivavel.iso.amex8583;

public interface AmexWriter <M> {

    public String openGroup(String name);
    
    public void closeGroup(String group);
    
    public void writeField(AmexField <M, ?> amexField, M message);
    
    public void writeProperty(AmexField <?, ?> amexField, String name, Object value, String comment);
    
    public void writeValue(AmexField <?, ?> amexField, Object value);
    
    public abstract void reset();

}    // interface AmexWriter
