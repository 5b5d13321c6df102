package cl.mivavel.iso.iso8583;

/**
 * Logging obfuscation of field values.
 */
public enum IsoObfuscate {

	/**
	 * No obfuscation. Values are shown entirely.
	 */
	OFF,

	/**
	 * Only the last 4 characters are shown, the rest is replaced by stars.
	 */
	KL4,

	/**
	 * Complete obfuscation (no characters are shown), but the number of characters is shown.
	 */
	ALL;

    private static String stars(int n) {
        if (n <= 0) return "";
        StringBuilder s = new StringBuilder(n);
        while (n-- > 0) s.append('*');
        return s.toString();
    }

    public String obfuscate(Object value) {
    	String str;
    	if (value instanceof byte[]) {
    		// byte data are shown in decimal numbers, separated by comma
    		byte[] bytes = (byte[]) value;
    		int len = bytes.length;
    		// The capacity is only an estimate of about four characters per byte, and the builder
    		// grows as needed.
    		StringBuilder buf = new StringBuilder(4 + (len << 2));
    		// The byte count comes first, so {1,-2} renders as "2:1,-2" and KL4 then yields
    		// "**1,-2".
    		buf.append(len).append(':');
    		for (int i = 0; i < bytes.length; i++) {
    	        if (i > 0) buf.append(',');
    	        buf.append(bytes[i]);
    		}
    		str = buf.toString();
    	} else {
    		// A null value becomes the text "null" and is masked like any other string.
    		str = String.valueOf(value);
    	}
    	int n = str.length();
        switch (this) {
        case OFF:
            return str;
        case KL4:
            // Four characters or fewer are shown unmasked even under KL4.
            return (n <= 4)? str : (stars(n-4) + str.substring(n-4));
        case ALL:
            return stars(n);
        default: throw new AssertionError(this);
        }
    }
}
