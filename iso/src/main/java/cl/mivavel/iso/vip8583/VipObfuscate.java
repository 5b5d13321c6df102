/*
 * Turns a field value into display text and can mask it. The base method renders byte arrays as a
 * length prefix plus comma-separated signed byte values, and anything else via String.valueOf. The
 * KL4 and ALL constants then overwrite that text with asterisks.
 */
package cl.mivavel.iso.vip8583;

/**
 * Obfuscation constants, used in {@link VipField}.
 * 
 */
public enum VipObfuscate {
    OFF,
    KL4 {
        @Override
        public final String obfuscate(Object value) {
            String s = super.obfuscate(value);
            int len = s.length();
            // Keeps the last four characters and stars the rest, e.g. "1234567890" becomes
            // "******7890"; text of four characters or fewer is returned unchanged.
            return (len <= 4) ? s : mask(len - 4) + s.substring(len - 4);
        }
    },
    ALL {
        @Override
        public final String obfuscate(Object value) {
            String s = super.obfuscate(value);
            return mask(s.length());
        }
    };
    
    /**
     * Apply obfuscation.
     * @param value the value to obfuscate
     * @return obfuscated value, or {@code OFF} version if not overridden
     */
    public String obfuscate(Object value) {
        if (value instanceof byte[]) {
            byte[] barray = (byte[]) value;
            int len = barray.length;
            StringBuilder sb = new StringBuilder(4 + (len << 2));
            // For the bytes {1, -2} the result is "2:1,-2".
            sb.append(len).append(':');
            for (int i = 0; i < len; i++) {
                if (i > 0) {
                    sb.append(',');
                }
                sb.append(barray[i]);
            }
            return sb.toString();
        } else {
            return String.valueOf(value);
        }
    }

    private static String mask(int len) {
        // A zero or negative count yields an empty mask.
        if (len <= 0) {
            return "";
        }
        StringBuilder m = new StringBuilder(len);
        while (len-- > 0) {
            m.append('*');
        }
        return m.toString();
    }
}
