package cl.mivavel.iso.vip8583;

/**
 * Field writer interface.
 * <p>
 * You can use this interface to generate your own custom formats.
 * 
 * @param <M> message context type
 */
public interface VipWriter<M> {

    /**
     * Open a collection group.
     * @param name group name
     * @return group name
     */
    public String openGroup(String name);
    
    /**
     * Close collection group.
     * @param name group name
     */
    public void closeGroup(String name);
    
    /**
     * Write a field within the group.
     * @param field VipField instance
     * @param message the message context
     */
    public void writeField(VipField<M, ?> field, M message);
    
    /**
     * Write a property within the group.
     * @param field VipField instance
     * @param name property name
     * @param value property value
     * @param comment additional info, could be {@code null}
     */
    public void writeProperty(VipField<?, ?> field, String name, Object value, String comment);

    /**
     * Write a field's internal value.
     * @param field VipField instance 
     * @param value the field's value
     */
    public void writeValue(VipField<?, ?> field, Object value);

    /**
     * Reset writer internal state (clear internal buffers).
     */
    public void reset();
}
