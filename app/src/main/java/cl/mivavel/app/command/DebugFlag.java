package cl.mivavel.app.command;

/**
 * Debug flags used to control optional messages printed by objects during
 * message processing. The flags are combined in a bit map.
 * 
 */
public enum DebugFlag {
    /**
     * No debug flag; adding it clears all other flags.
     */
    OFF(0),
    /**
     * General debug messages.
     */
    ON(1),
    /**
     * Debug messages about polls.
     */
    POLL(2),
    /**
     * Debug messages about input bytes.
     */
    IBYTES(4);
    
    /**
     * One bit per flag; OFF has no bit at all.
     */
    private final int bit;
    DebugFlag(int bit) {
        this.bit = bit;
    }
    /**
     * Determine if the specified flag is set.
     * 
     * @param flags bit map with multiple flags
     * @param flag the flag to test
     * @return true if the respective bit is set
     */
    public static boolean isSet(int flags,DebugFlag flag) {
        // Example: isSet(3, POLL) is true, and isSet(4, ON) is false.
        return (flags & flag.bit) != 0;
    }
    
    /**
     * Adds a single flag to an existing bit map.
     * 
     * @param flags the existing bit map
     * @param flag a flag to add, setting this flag to OFF removes all others
     *     and sets the bit map to zero
     * @return the updated bit map
     */
    public static int withFlag(int flags,DebugFlag flag) {
        // Example: withFlag(1, POLL) is 3, and withFlag(3, OFF) is 0.
        return flag == OFF ? 0 : flags | flag.bit;
    }
    
    /**
     * Returns a string with the flags set in the specified bit map.
     * 
     * @param flags the bit map to describe
     * @return "OFF" when flags has a zero value, or a comma-separated list of
     *     the names of the known flags that are set; other bits are ignored
     */
    public static String describe(int flags) {
        if (flags == 0) {
            return "OFF";
        }
        // Names follow the order IBYTES, ON, POLL, so 7 gives IBYTES,ON,POLL. A value with only
        // unknown bits, such as 8, gives an empty string.
        StringBuilder buffer = new StringBuilder();
        if (isSet(flags, IBYTES)) {
            if (buffer.length() > 0) {
                buffer.append(',');
            }
            buffer.append("IBYTES");
        }
        if (isSet(flags, ON)) {
            if (buffer.length() > 0) {
                buffer.append(',');
            }
            buffer.append("ON");
        }
        if (isSet(flags, POLL)) {
            if (buffer.length() > 0) {
                buffer.append(',');
            }
            buffer.append("POLL");
        }
        return buffer.toString();
    }
}
