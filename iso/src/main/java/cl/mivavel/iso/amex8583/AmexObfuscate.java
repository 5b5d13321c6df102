/*
 * Masking modes that turn a field value into display text. The shared base method renders a byte
 * array as its length, a colon and comma-separated signed byte values, and anything else through
 * String.valueOf. OFF returns that text as is, KL4 replaces all but the last four characters with
 * '*', and ALL replaces every character.
 */
package cl.mivavel.iso.amex8583;

public enum AmexObfuscate {
    
    OFF {
        @Override
        public final String obfuscate(Object object) {
            return super.obfuscate(object);
        }
    },
    
    KL4 {
        @Override
        public final String obfuscate(Object object) {
            String ssValue = super.obfuscate(object);
            final int length = ssValue.length();
            // Text of four characters or fewer is shown whole, so KL4 masks nothing for it.
            if (length <= 4) {
                return ssValue;
            }
            // Example: "123456789" has length 9, giving five stars then "6789".
            return stars(length - 4) + ssValue.substring(length - 4);
        }
    },
    
    ALL {
        @Override
        public final String obfuscate(Object object) {
            // Only the length of the rendered text survives, so for a byte array the length prefix
            // and commas are masked too.
            return stars(super.obfuscate(object).length());
        }
    };
    
    public String obfuscate(Object object) {
        if (object instanceof byte[]) {
            final byte[] bytes = (byte[])object;
            final int length = bytes.length;
            final StringBuilder builder;
            // The capacity allows four characters per byte plus the prefix; the builder still
            // grows if values like -128 need more.
            builder = new StringBuilder(4 + (length << 2));
            builder.append(length).append(':');
            for (int i = 0; i < length; i++) {
                if (i > 0) {
                    builder.append(',');
                }
                builder.append(bytes[i]);
            }
            return builder.toString();
        }
        return String.valueOf(object);
    }
    
    private static String stars(int count) {
        if (count <= 0) {
            return "";
        }
        final StringBuilder builder;
        builder = new StringBuilder(count);
        while (count-- > 0) {
            builder.append('*');
        }
        return builder.toString();
    }
        
}    // enum AmexObfuscate
