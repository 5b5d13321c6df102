/*
 * Converts Track-2 data between a string of digits with at most one '=' and packed nibbles, where
 * 0xD stands for '='. Encoding writes the unpadded character count in one byte, then the packed
 * bytes. Decoding reads a packed length, unpacks every nibble and keeps only as many trailing
 * characters as the header byte says, which strips the pad nibble.
 */
package cl.mivavel.iso.vip8583;

import cl.mivavel.lib.util.ByteArray;

import java.nio.ByteBuffer;

/**
 * Variable-length Track-2 field {@code tk2..nn}.
 * <p>
 * In the internal object, this field is NOT packed, it contains an String
 * with the least right most significant digits of the Track-2, with the
 * '=' character instead of 0xD up to 37 characters maximum.
 */
public class VipTk2VL<M> extends VipField<M, String> {

    public VipTk2VL(int index, int maxlen, String name) {
        this(index, 3, maxlen, name);
    }

    public VipTk2VL(int index, int minlen, int maxlen, String name) {
        super(index, "tk2.." + maxlen, minlen, maxlen, String.class, name);
        // Maximums above 37 characters are refused at construction.
        if (maxlen > 37) {
            throw new IllegalArgumentException(fieldError("Length out-of-range: " + maxlen));
        }
    }

    @Override
    public String decodeValue(ByteBuffer buf) {
        int len = readPackedLength(buf);
        // The byte just before the buffer position, after the length has been read, is taken as
        // the number of characters to keep.
        int digits = buf.get(buf.position() - 1) & 0xFF;
        // Because + binds tighter than <<, this is (len + 1) * 2: two characters per byte plus
        // slack.
        StringBuilder sb = new StringBuilder(len + 1 << 1);
        // The counter is shared by both nibbles of every byte, so a second 0xD anywhere in the
        // field fails decoding.
        int eq = 0;
        for (int i = 0; i < len; i++) {
            byte b = buf.get();
            int n = (b >> 4) & 0xF;
            if (n <= 9) {
                sb.append((char) ('0' + n));
            } else if (n == 0xD) {
                if (eq++ > 0) {
                    throw new VipException(fieldError("Too many 0xD separators"));
                }
                sb.append('=');
            } else {
                throw new VipException(fieldError("Invalid nibble: " + n));
            }
            n = b & 0xF;
            if (n <= 9) {
                sb.append((char) ('0' + n));
            } else if (n == 0xD) {
                if (eq++ > 0) {
                    throw new VipException(fieldError("Too many 0xD separators"));
                }
                sb.append('=');
            } else {
                throw new VipException(fieldError("Invalid nibble: " + n));
            }
        }

        // keep the right-most digits, dropping any leading pad nibbles
        return sb.substring(sb.length() - digits);
    }

    @Override
    public void encodeValue(String value, ByteArray barray) {
        int len = value.length();
        if (len > getMaxLength()) {
            throw new VipException(fieldError("String too long: " + len));
        } else if (len < getMinLength()) {
            throw new VipException(fieldError("String too short: " + len));
        }
        // Odd lengths get a leading '0' so characters pair into whole bytes, e.g. "12=45" becomes
        // "012=45" and packs to 0x01 0x2D 0x45. The pad is added after the length check, so it
        // never counts against the limits.
        if (len % 2 == 0) {
            // pass
        } else {
            // pad to an even number of nibbles
            value = '0' + value;
        }

        // number of digits after padding
        int plen = value.length();
        int eq = 0, j = 0;
        byte[] packed = new byte[plen / 2];
        for (int i = 0; i < plen; ) {
            // Each pass consumes two characters; plen is always even here, so charAt never runs
            // past the end.
            char c = value.charAt(i++);
            int cn;
            if ('0' <= c && c <= '9') {
                cn = c - '0';
            } else if (c == '=') {
                if (eq++ > 0) {
                    throw new VipException(fieldError("Too many '=' separators"));
                }
                cn = 0xD;
            } else {
                throw new VipException(fieldError("Invalid Track-2 character: " + c));
            }
            c = value.charAt(i++);
            if ('0' <= c && c <= '9') {
                cn = (cn << 4) + c - '0';
            } else if (c == '=') {
                if (eq++ > 0) {
                    throw new VipException(fieldError("Too many '=' separators"));
                }
                cn = (cn << 4) + 0xD;
            } else {
                throw new VipException(fieldError("Invalid Track-2 character: " + c));
            }
            packed[j++] = (byte) cn;
        }
        // The header keeps the pre-padding count (5 in the example), so the decoder's trailing
        // substring drops the leading pad nibble.
        barray.writeByte(len);  // original (uneven) length
        barray.writeBytes(packed, 0, packed.length);
    }
    
}
