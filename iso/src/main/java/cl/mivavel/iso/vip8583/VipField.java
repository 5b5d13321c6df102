/*
 * Base class for one data element of a VIP 8583 message, parameterized by message type M and value
 * type T. Subclasses supply decodeValue and encodeValue. decodeAndSetValue and getValueAndEncode
 * wrap them, moving the value into or out of the message through public set/get methods found by
 * reflection and cached on the field. The remaining helpers are shared building blocks for those
 * subclasses: length headers, bounded sub-buffers, packed two-digits-per-byte numbers, CP037 text
 * with padding, and BER-style TLV tags and lengths. Every error message is prefixed with the field
 * name and index so a failure points to the data element.
 */
package cl.mivavel.iso.vip8583;

import cl.mivavel.lib.util.ByteArray;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * Abstract VIP 8583 field.
 * <p>
 * A field is identified by its index (0-192) and its name.
 * A field decodes itself from the binary representation from a message, and encodes itself
 * to a byte array.
 * <p>
 * The object field value is read or written within the message object via a pair of methods,
 * <em>get&lt;Name&gt;()</em> and <em>set&lt;Name&gt;(FieldType)</em>, based on Java reflection.
 */
public abstract class VipField<M,T> {

    public static final BigInteger ONE100 = BigInteger.valueOf(100);

    private final int index;
    private final String format;
    private final int minLength;
    private final int maxLength;
    private final Class<T> valueType;
    private final String name;

    private final String errorPrefix;
    private VipObfuscate obfuscate;

    private Method getterMethod;
    private Method setterMethod;


    /**
     * Checks arguments in order and throws NullPointerException for missing text or type and
     * IllegalArgumentException for bad numbers. Because minlen > maxlen is tested before maxlen <=
     * 0, a pair such as (0, 0) passes the first check and fails the second. The error prefix is
     * built once here; for example index 2 gives the name followed by " [DE-2]: ".
     */
    public VipField(int index, String format, int minlen, int maxlen, Class<T> vtype, String name) {
        if (index < 0 || index > 192) {
            throw new IllegalArgumentException("Field index is out-of-range: " + index);
        }
        if (format == null || format.isEmpty()) {
            throw new NullPointerException("Field format is null or empty");
        }
        if (minlen < 0 || minlen > maxlen) {
            throw new IllegalArgumentException("Minimum length is out-of-range: " + minlen);
        }
        if (maxlen <= 0) {
            throw new IllegalArgumentException("Maximum length is non-positive: " + maxlen);
        }
        if (vtype == null) {
            throw new NullPointerException("Field value type is null");
        }
        if (name == null || name.isEmpty()) {
            throw new NullPointerException("Field name is null or empty");
        }
        this.index = index;
        this.format = format;
        this.minLength = minlen;
        this.maxLength = maxlen;
        this.valueType = vtype;
        this.name = name;
        this.obfuscate = VipObfuscate.OFF;
        this.errorPrefix = name + " [DE-" + index + "]: ";
    }


    public final int getIndex() { return this.index; }
    public final String getFormat() { return this.format; }
    public final int getMinLength() { return this.minLength; }
    public final int getMaxLength() { return this.maxLength; }
    public final String getName() { return this.name; }
    public final Class<T> getType() { return this.valueType; }

    public final VipObfuscate getObfuscate() { return this.obfuscate; }
    public final void setObfuscate(VipObfuscate obfuscate) {
        if (obfuscate == null) { throw new NullPointerException("obfuscate is null"); }
        this.obfuscate = obfuscate;
    }


    /**
     * Decodes a field from a byte buffer, and sets its value into a message.
     *
     * @return
     * The value of the field.
     *
     * @throws VipException
     * The buffer does not have enough bytes, the decoded field value is null,
     * or the field value cannot be set in the message.
     */
    public final T decodeAndSetValue(final ByteBuffer buffer, final M message) {
        // Both checks run before any byte is consumed, so a null argument leaves the buffer
        // position unchanged.
        if (buffer == null)  { throw new NullPointerException(fieldError("byte buffer is null")); }
        if (message == null) { throw new NullPointerException(fieldError("message is null")); }
        T value;
        // A subclass reading past the buffer end raises BufferUnderflowException, which is
        // converted to a VipException with the field prefix. The length-header helpers below throw
        // that same exception so they land here too.
        try {
            value = decodeValue(buffer);
        } catch (BufferUnderflowException bu) {
            throw new VipException(fieldError("field value is missing bytes"), bu);
        }
        // The null check comes after decoding, so the buffer has already advanced. The message is
        // only touched once a non-null value exists.
        if (value == null) {
            throw new VipException(fieldError("decoded field value is null"));
        }
        setValue(message, value);
        return value;
    }


    /**
     * Sets the value of the field in the specified message.
     *
     * @throws VipException
     * The setter method cannot be found, is not accessible, or throws.
     */
    public final void setValue(final M message, final T value) {
        // The reflective call is wrapped so callers see only VipException.
        // InvocationTargetException is unwrapped so the setter's own exception becomes the cause.
        try {
            findSetter(message).invoke(message, value);
        } catch (IllegalAccessException ia) {
            throw new VipException(fieldError("Setter is not accessible"), ia);
        } catch (InvocationTargetException it) {
            Throwable cause = it.getCause();
            throw new VipException(fieldError("Setter threw an error"), cause);
        }
    }


    /**
     * Looks up "set" followed by the field name exactly as given, taking one parameter of exactly
     * the declared value type; it must be a public method. The result is cached on first use
     * against the first message's class, so one field instance is meant to be used with messages
     * of that class.
     */
    private Method findSetter(final M message) {
        if (this.setterMethod == null) {
            final String setter = "set" + getName();
            try {
                this.setterMethod = message.getClass().getMethod(setter, this.valueType);
            } catch (NoSuchMethodException | SecurityException ex) {
                throw new VipException(fieldError("Setter not found: " + setter), ex);
            }
        }
        return this.setterMethod;
    }


    /**
     * Decodes the field value from a binary buffer.
     */
    public abstract T decodeValue(final ByteBuffer buffer);


    /**
     * Gets the value of the field from the specified message and encodes it.
     *
     * @return
     * The value of the field.
     *
     * @throws VipException
     * There was an error while encoding the field.
     */
    public final T getValueAndEncode(final M message, final ByteArray barray) {
        // Nulls are rejected before the getter runs. A null value from the getter stops the call
        // before encodeValue, so nothing is appended to the byte array.
        if (message == null) { throw new NullPointerException(fieldError("message is null")); }
        if (barray == null) { throw new NullPointerException(fieldError("byte array is null")); }
        T value = getValue(message);
        if (value == null) {
            throw new VipException(fieldError("field value is null"));
        }
        encodeValue(value, barray);
        return value;
    }


    /**
     * Gets the value of the field from the specified message.
     *
     * @throws VipException
     * The getter method cannot be found, is not accessible, or throws.
     */
    public final T getValue(final M message) {
        try {
            // The cast to T is unchecked; the getter's return value is not compared with the
            // declared value type here.
            return (T) findGetter(message).invoke(message);
        } catch (IllegalAccessException ia) {
            throw new VipException(fieldError("Getter is not accessible"), ia);
        } catch (InvocationTargetException it) {
            Throwable cause = it.getCause();
            throw new VipException(fieldError("Getter threw an error"), cause);
        }
    }


    /**
     * Same lookup-and-cache scheme as findSetter, using a public no-argument method named "get"
     * plus the field name.
     */
    private Method findGetter(final M message) {
        if (this.getterMethod == null) {
            final String getter = "get" + getName();
            try {
                this.getterMethod = message.getClass().getMethod(getter);
            } catch (NoSuchMethodException | SecurityException ex) {
                throw new VipException(fieldError("Getter not found: " + getter), ex);
            }
        }
        return this.getterMethod;
    }


    /**
     * Encodes a field value as a sequence of bytes.
     */
    public abstract void encodeValue(final T value, final ByteArray barray);


    /**
     * Reads the value of the specified field from a message and write it to a VIP writer.
     */
    public final void writeMessageValue(final M message, final VipWriter<M> writer) {
        // Unlike getValueAndEncode there is no null check, so a null field value reaches
        // writeValue and the writer as is.
        T value = getValue(message);
        writeValue(value, writer);
    }


    /**
     * Writes the specified value to a VIP writer.
     * <p>
     * Note: This base implementation simply passes the value to the writer.
     * A derived class may override this method to produce a more
     * human readable representation of the field value (cards, dates, amounts, etc.).
     */
    protected void writeValue(final T value, final VipWriter<M> writer) {
        writer.writeValue(this /*field*/, value);
    }


    /**
     * Used by every error path in this class so messages share the "name [DE-n]: " prefix.
     */
    public final String fieldError(final String error) {
        return this.errorPrefix + error;
    }


    /**
     * Strips only trailing ' ' characters, leaving other whitespace and leading spaces. An
     * all-space string becomes empty. A null argument fails on length().
     */
    public final String rightTrim(final String str) {
        int size = str.length();
        while (size > 0 && str.charAt(size-1) == ' ') {
            --size;
        }
        return str.substring(0, size);
    }


    /**
     * Reads a one-byte count of digits, checks it against the min/max lengths, and converts it to
     * the number of packed bytes at two digits per byte, rounding up. For example a count of 5
     * gives (5+1)/2 = 3 bytes. Only the count byte is consumed; the packed bytes are checked to be
     * present but are left in the buffer for the caller.
     */
    public final int readPackedLength(final ByteBuffer buffer) {
        final int value = (buffer.get() & 0xFF); // digit count
        if (value > getMaxLength()) {
            throw new VipException(fieldError("Digit count too large: " + value));
        }
        if (value < getMinLength()) {
            throw new VipException(fieldError("Digit count too short: " + value));
        }
        int packedLength = (value + 1) / 2;
        int missing = packedLength - buffer.remaining();
        if (missing > 0) {
            throw new VipException(fieldError("Missing packed bytes: " + missing));
        }
        return packedLength;
    }


    /**
     * One unsigned byte holds the byte length, so values 0..255 are possible before the min/max
     * check. Unlike readPackedLength, a short buffer throws BufferUnderflowException, which
     * decodeAndSetValue reports as missing bytes.
     */
    public final int readLengthHeader1(final ByteBuffer buffer) {
        final int value = (buffer.get() & 0xFF);
        if (value > getMaxLength()) {
            throw new VipException(fieldError("Length count too large: " + value));
        }
        if (value < getMinLength()) {
            throw new VipException(fieldError("Length count too short: " + value));
        }
        int missing = value - buffer.remaining();
        if (missing > 0) {
            throw new BufferUnderflowException();
        }
        return value;
    }


    public final int readLengthHeader2(final ByteBuffer buffer) {
        // Masking with 0xFFFF reads the two-byte header as unsigned, 0..65535, in the buffer's
        // byte order.
        final int value = (buffer.getShort() & 0xFFFF);
        if (value > getMaxLength()) {
            throw new VipException(fieldError("Length count too large: " + value));
        }
        if (value < getMinLength()) {
            throw new VipException(fieldError("Length count too short: " + value));
        }
        int missing = value - buffer.remaining();
        if (missing > 0) {
            throw new BufferUnderflowException();
        }
        return value;
    }


    /**
     * Returns a view of the next len bytes and advances the source past them. The slice shares
     * content with the source and has its own position and limit, so a subclass cannot read beyond
     * the field.
     */
    public final ByteBuffer readFieldBuffer(final ByteBuffer buffer, final int len) {
        if (len > buffer.remaining()) {
            throw new BufferUnderflowException();
        }
        final ByteBuffer fb = buffer.slice();
        fb.limit(len);
        buffer.position(buffer.position() + len);
        return fb;
    }


    /**
     * Convenience pairing of a one-byte length header with the bounded sub-buffer it describes.
     */
    public final ByteBuffer readFieldBuffer1(final ByteBuffer buffer) {
        int len = readLengthHeader1(buffer);
        return readFieldBuffer(buffer, len);
    }


    /**
     * Same as readFieldBuffer1 but with a two-byte length header.
     */
    public final ByteBuffer readFieldBuffer2(final ByteBuffer buffer) {
        int len = readLengthHeader2(buffer);
        return readFieldBuffer(buffer, len);
    }


    /**
     * Accepts byte values 0x30 through 0x39 and returns the digit 0..9. Any other byte is rejected
     * with its unsigned value in the message.
     */
    public final byte readDigit(final ByteBuffer buffer) {
        final byte xx = buffer.get();
        if (xx >= 0x30 && xx <= 0x39) {
            return (byte)(xx - 0x30);
        } else {
            throw new VipException(fieldError("Invalid digit: " + (xx & 0xFF)));
        }
    }


    public final byte readNumber2(final ByteBuffer buffer) {
        // The byte is sign-extended into an int, so the high nibble is masked after shifting. Each
        // nibble must be 0..9; for example 0x47 gives 4*10+7 = 47, while 0x4A is rejected.
        final int bb = buffer.get();
        final int d1 = ((bb >> 4) & 0x0F);
        if (d1 > 9) {
            throw new VipException(fieldError("Invalid nibble: " + d1));
        }
        final int d0 = (bb & 0x0F);
        if (d0 > 9) {
            throw new VipException(fieldError("Invalid nibble: " + d0));
        }
        return (byte)(d1 * 10 + d0);
    }


    /**
     * Packs 0..99 into one byte, tens in the high nibble; 47 becomes 0x47. Like all writeNumberN
     * methods it returns the write index before writing, that is, where the value starts.
     */
    public final int writeNumber2(final byte value, final ByteArray barray) {
        if (value < 0) {
            throw new VipException(fieldError("Value is negative: " + value));
        }
        if (value > 99) {
            throw new VipException(fieldError("Value is too large: " + value));
        }
        final int d1 = (value / 10 % 10);
        final int d0 = (value % 10);
        final int ix = barray.getWriteIndex();
        barray.writeByte((d1 << 4) | d0);
        return ix;
    }


    /**
     * Two packed bytes, most significant first: 0x12 0x34 gives 12*100+34 = 1234.
     */
    public final short readNumber4(final ByteBuffer buffer) {
        int v1 = readNumber2(buffer);
        int v0 = readNumber2(buffer);
        return (short)(v1 * 100 + v0);
    }


    /**
     * Inverse of readNumber4: 1234 splits into digits 1,2,3,4 and is written as 0x12 0x34. Values
     * outside 0..9999 are rejected before anything is written.
     */
    public final int writeNumber4(final short value, final ByteArray barray) {
        if (value < 0) {
            throw new VipException(fieldError("Value is negative: " + value));
        }
        if (value > 9999) {
            throw new VipException(fieldError("Value is too large: " + value));
        }
        final int d3 = (value / 1000 % 10);
        final int d2 = (value / 100 % 10);
        final int d1 = (value / 10 % 10);
        final int d0 = (value % 10);
        final int ix = barray.getWriteIndex();
        barray.writeByte((d3 << 4) | d2);
        barray.writeByte((d1 << 4) | d0);
        return ix;
    }


    /**
     * Three packed bytes, six digits; the result (at most 999999) fits an int.
     */
    public final int readNumber6(final ByteBuffer buffer) {
        int v2 = readNumber2(buffer);
        int v1 = readNumber2(buffer);
        int v0 = readNumber2(buffer);
        return (v2 * 100 + v1) * 100  + v0;
    }


    /**
     * Writes exactly three bytes with leading zero digits, so 42 becomes 0x00 0x00 0x42.
     */
    public final int writeNumber6(final int value, final ByteArray barray) {
        if (value < 0) {
            throw new VipException(fieldError("Value is negative: " + value));
        }
        if (value > 999999) {
            throw new VipException(fieldError("Value is too large: " + value));
        }
        final int d5 = (value / 100000 % 10);
        final int d4 = (value /  10000 % 10);
        final int d3 = (value /   1000 % 10);
        final int d2 = (value /    100 % 10);
        final int d1 = (value /     10 % 10);
        final int d0 = (value          % 10);
        final int ix = barray.getWriteIndex();
        barray.writeByte((d5 << 4) | d4);
        barray.writeByte((d3 << 4) | d2);
        barray.writeByte((d1 << 4) | d0);
        return ix;
    }


    /**
     * Four packed bytes; at most 99999999, which still fits an int.
     */
    public final int readNumber8(final ByteBuffer buffer) {
        int v3 = readNumber2(buffer);
        int v2 = readNumber2(buffer);
        int v1 = readNumber2(buffer);
        int v0 = readNumber2(buffer);
        return ((v3 * 100 + v2) * 100  + v1) * 100 + v0;
    }


    /**
     * Always writes four bytes; the range check keeps every digit count at eight.
     */
    public final int writeNumber8(final int value, final ByteArray barray) {
        if (value < 0) {
            throw new VipException(fieldError("Value is negative: " + value));
        }
        if (value > 99999999) {
            throw new VipException(fieldError("Value is too large: " + value));
        }
        final int d7 = (value / 10000000 % 10);
        final int d6 = (value /  1000000 % 10);
        final int d5 = (value /   100000 % 10);
        final int d4 = (value /    10000 % 10);
        final int d3 = (value /     1000 % 10);
        final int d2 = (value /      100 % 10);
        final int d1 = (value /       10 % 10);
        final int d0 = (value            % 10);
        final int ix = barray.getWriteIndex();
        barray.writeByte((d7 << 4) | d6);
        barray.writeByte((d5 << 4) | d4);
        barray.writeByte((d3 << 4) | d2);
        barray.writeByte((d1 << 4) | d0);
        return ix;
    }


    /**
     * Five packed bytes give up to ten digits, more than an int holds, hence the long
     * accumulators.
     */
    public final long readNumber10(final ByteBuffer buffer) {
        long v4 = readNumber2(buffer);
        long v3 = readNumber2(buffer);
        long v2 = readNumber2(buffer);
        long v1 = readNumber2(buffer);
        long v0 = readNumber2(buffer);
        return (((v4 * 100 + v3) * 100  + v2) * 100 + v1) * 100 + v0;
    }


    /**
     * The int-literal divisors are widened to long because value is long. Each digit is cast to
     * int only after % 10, so it is 0..9.
     */
    public final int writeNumber10(final long value, final ByteArray barray) {
        if (value < 0) {
            throw new VipException(fieldError("Value is negative: " + value));
        }
        if (value > 9999999999L) {
            throw new VipException(fieldError("Value is too large: " + value));
        }
        final int d9 = (int)(value / 1000000000 % 10);
        final int d8 = (int)(value /  100000000 % 10);
        final int d7 = (int)(value /   10000000 % 10);
        final int d6 = (int)(value /    1000000 % 10);
        final int d5 = (int)(value /     100000 % 10);
        final int d4 = (int)(value /      10000 % 10);
        final int d3 = (int)(value /       1000 % 10);
        final int d2 = (int)(value /        100 % 10);
        final int d1 = (int)(value /         10 % 10);
        final int d0 = (int)(value              % 10);
        final int ix = barray.getWriteIndex();
        barray.writeByte((d9 << 4) | d8);
        barray.writeByte((d7 << 4) | d6);
        barray.writeByte((d5 << 4) | d4);
        barray.writeByte((d3 << 4) | d2);
        barray.writeByte((d1 << 4) | d0);
        return ix;
    }


    /**
     * Six packed bytes, twelve digits, accumulated most significant pair first.
     */
    public final long readNumber12(final ByteBuffer buffer) {
        long v5 = readNumber2(buffer);
        long v4 = readNumber2(buffer);
        long v3 = readNumber2(buffer);
        long v2 = readNumber2(buffer);
        long v1 = readNumber2(buffer);
        long v0 = readNumber2(buffer);
        return ((((v5 * 100 + v4) * 100  + v3) * 100 + v2) * 100 + v1) * 100 + v0;
    }


    /**
     * Writes exactly six bytes, zero-padded on the left.
     */
    public final int writeNumber12(final long value, final ByteArray barray) {
        if (value < 0) {
            throw new VipException(fieldError("Value is negative: " + value));
        }
        if (value > 999999999999L) {
            throw new VipException(fieldError("Value is too large: " + value));
        }
        final int d11 = (int)(value /  100000000000L % 10);
        final int d10 = (int)(value /   10000000000L % 10);
        final int d9  = (int)(value /    1000000000L % 10);
        final int d8  = (int)(value /     100000000L % 10);
        final int d7  = (int)(value /      10000000L % 10);
        final int d6  = (int)(value /       1000000L % 10);
        final int d5  = (int)(value /        100000L % 10);
        final int d4  = (int)(value /         10000L % 10);
        final int d3  = (int)(value /          1000L % 10);
        final int d2  = (int)(value /           100L % 10);
        final int d1  = (int)(value /            10L % 10);
        final int d0  = (int)(value               % 10);
        final int ix = barray.getWriteIndex();
        barray.writeByte((d11 << 4) | d10);
        barray.writeByte((d9 << 4) | d8);
        barray.writeByte((d7 << 4) | d6);
        barray.writeByte((d5 << 4) | d4);
        barray.writeByte((d3 << 4) | d2);
        barray.writeByte((d1 << 4) | d0);
        return ix;
    }


    /**
     * Seven packed bytes, fourteen digits.
     */
    public final long readNumber14(final ByteBuffer buffer) {
        long v6 = readNumber2(buffer);
        long v5 = readNumber2(buffer);
        long v4 = readNumber2(buffer);
        long v3 = readNumber2(buffer);
        long v2 = readNumber2(buffer);
        long v1 = readNumber2(buffer);
        long v0 = readNumber2(buffer);
        return (((((v6 * 100 + v5) * 100  + v4) * 100 + v3) * 100 + v2) * 100 + v1) * 100 + v0;
    }


    /**
     * Writes exactly seven bytes; values above fourteen digits are rejected.
     */
    public final int writeNumber14(final long value, final ByteArray barray) {
        if (value < 0) {
            throw new VipException(fieldError("Value is negative: " + value));
        }
        if (value > 99999999999999L) {
            throw new VipException(fieldError("Value is too large: " + value));
        }
        final int d13 = (int)(value / 10000000000000L % 10);
        final int d12 = (int)(value /  1000000000000L % 10);
        final int d11 = (int)(value /   100000000000L % 10);
        final int d10 = (int)(value /    10000000000L % 10);
        final int d9  = (int)(value /     1000000000L % 10);
        final int d8  = (int)(value /      100000000L % 10);
        final int d7  = (int)(value /       10000000L % 10);
        final int d6  = (int)(value /        1000000L % 10);
        final int d5  = (int)(value /         100000L % 10);
        final int d4  = (int)(value /          10000L % 10);
        final int d3  = (int)(value /           1000L % 10);
        final int d2  = (int)(value /            100L % 10);
        final int d1  = (int)(value /             10L % 10);
        final int d0  = (int)(value                % 10);
        final int ix = barray.getWriteIndex();
        barray.writeByte((d13 << 4) | d12);
        barray.writeByte((d11 << 4) | d10);
        barray.writeByte((d9 << 4) | d8);
        barray.writeByte((d7 << 4) | d6);
        barray.writeByte((d5 << 4) | d4);
        barray.writeByte((d3 << 4) | d2);
        barray.writeByte((d1 << 4) | d0);
        return ix;
    }


    /**
     * Eight packed bytes, sixteen digits, still well inside the long range.
     */
    public final long readNumber16(final ByteBuffer buffer) {
        long v7 = readNumber2(buffer);
        long v6 = readNumber2(buffer);
        long v5 = readNumber2(buffer);
        long v4 = readNumber2(buffer);
        long v3 = readNumber2(buffer);
        long v2 = readNumber2(buffer);
        long v1 = readNumber2(buffer);
        long v0 = readNumber2(buffer);
        return ((((((v7 * 100 + v6) * 100  + v5) * 100 + v4) * 100 + v3) * 100 + v2) * 100 + v1) * 100 + v0;
    }


    /**
     * Writes exactly eight bytes, high digit pair first.
     */
    public final int writeNumber16(final long value, final ByteArray barray) {
        if (value < 0) {
            throw new VipException(fieldError("Value is negative: " + value));
        }
        if (value > 9999999999999999L) {
            throw new VipException(fieldError("Value is too large: " + value));
        }
        final int d15 = (int)(value / 1000000000000000L % 10);
        final int d14 = (int)(value /  100000000000000L % 10);
        final int d13 = (int)(value /   10000000000000L % 10);
        final int d12 = (int)(value /    1000000000000L % 10);
        final int d11 = (int)(value /     100000000000L % 10);
        final int d10 = (int)(value /      10000000000L % 10);
        final int d9  = (int)(value /       1000000000L % 10);
        final int d8  = (int)(value /        100000000L % 10);
        final int d7  = (int)(value /         10000000L % 10);
        final int d6  = (int)(value /          1000000L % 10);
        final int d5  = (int)(value /           100000L % 10);
        final int d4  = (int)(value /            10000L % 10);
        final int d3  = (int)(value /             1000L % 10);
        final int d2  = (int)(value /              100L % 10);
        final int d1  = (int)(value /               10L % 10);
        final int d0  = (int)(value                  % 10);
        final int ix = barray.getWriteIndex();
        barray.writeByte((d15 << 4) | d14);
        barray.writeByte((d13 << 4) | d12);
        barray.writeByte((d11 << 4) | d10);
        barray.writeByte((d9 << 4) | d8);
        barray.writeByte((d7 << 4) | d6);
        barray.writeByte((d5 << 4) | d4);
        barray.writeByte((d3 << 4) | d2);
        barray.writeByte((d1 << 4) | d0);
        return ix;
    }


    /**
     * len counts bytes, not digits, each byte adding two digits. The cap of 9 bytes keeps the
     * result at 18 digits, inside a long. For example 0x01 0x23 with len 2 gives 1*100+23 = 123.
     */
    public final long readNumberVL(final ByteBuffer buffer, final int len) {
        if (len <= 0 || len > 9) {
            throw new VipException(fieldError("Invalid length: " + len));
        }
        long result = 0;
        for (int pos = 0; pos < len; ++pos) {
            result = result * 100 + readNumber2(buffer);
        }
        return result;
    }


    /**
     * Produces the shortest packed form with no fixed width. The digits are filled from the end of
     * a scratch array, one pair per byte, then copied out. For example 12345 gives pairs 45, 23,
     * 01 and returns 0x01 0x23 0x45; an odd digit count leaves a leading zero nibble. The do-while
     * makes zero yield the single byte 0x00.
     */
    public final byte[] writeNumberVL(final long value) {
        if (value < 0) {
            throw new VipException(fieldError("Value is negative: " + value));
        }
        final byte[] bb = new byte[19];
        int ix = bb.length;
        long xx = value;
        do {
            int pp = (int)(xx % 100);
            int d1 = pp / 10;
            int d0 = pp % 10;
            bb[--ix] = (byte)((d1 << 4) + d0);
            xx /= 100;
        } while (xx > 0);
        final int cnt = bb.length - ix;
        final byte[] vb = new byte[cnt];
        System.arraycopy(bb, ix, vb, 0, vb.length);
        return vb;
    }


    /**
     * Text in this class is read and written with the CP037 charset, a single-byte EBCDIC code
     * page, so one character maps to one byte.
     */
    public static final Charset EBCDIC = Charset.forName("CP037");
    public static final byte EBCDIC_SPACE = 0x40;
    public static final byte EBCDIC_DIGIT0 = (byte)0xF0;


    /**
     * Decodes all remaining bytes of the buffer and consumes them; callers pass a bounded slice to
     * limit the read.
     */
    public final String strFromEBCDIC(final ByteBuffer buffer) {
        return EBCDIC.decode(buffer).toString();
    }


    public final byte[] strToEBCDIC(final String ss) {
        return ss.getBytes(EBCDIC);
    }


    /**
     * The two commonest fill characters are answered from constants without running the encoder;
     * any other character is encoded and its first byte kept.
     */
    public final byte chrToEBCDIC(final char cc) {
        return (cc == ' ') ? EBCDIC_SPACE :
               (cc == '0') ? EBCDIC_DIGIT0 :
               strToEBCDIC(String.valueOf(cc))[0];
    }


    /**
     * Reads exactly one byte through a one-byte slice. Since CP037 maps one byte to one character,
     * the decoded string has one char.
     */
    public final char readChar(final ByteBuffer buffer) {
        return strFromEBCDIC(readFieldBuffer(buffer, 1)).charAt(0);
    }


    public final void writeChar(final char cc, final ByteArray barray) {
        barray.writeByte(chrToEBCDIC(cc));
    }


    /**
     * Reads a fixed-width text of len bytes; trim removes trailing spaces only.
     */
    public final String readString(final ByteBuffer buffer, final int len, final boolean trim) {
        String ss = strFromEBCDIC(readFieldBuffer(buffer, len));
        if (trim) {
            ss = rightTrim(ss);
        }
        return ss;
    }


    /**
     * Right-justifies: the fill bytes go before the text. A null or empty string yields len fill
     * bytes. For example "7" with len 3 and fill '0' writes the codes of "007". Text longer than
     * len is rejected before anything is written.
     */
    public final void writeString(final char fillchar, final String ss, final int len, final ByteArray barray) {
        final byte fillb = chrToEBCDIC(fillchar);
        if (ss == null || ss.isEmpty()) {
            for (int count = len; count-- > 0; ) {
                barray.writeByte(fillb);
            }
        } else {
            final byte[] sb;
            final int sbl = (sb = strToEBCDIC(ss)).length;
            final int padl = len - sbl;
            if (padl < 0) {
                throw new VipException(fieldError("String too long: " + sbl));
            }
            for (int count = padl; count-- > 0; ) {
                barray.writeByte(fillb);
            }
            if (sbl > 0) {
                barray.writeBytes(sb, 0, sbl);
            }
        }
    }


    /**
     * Left-justifies: text first, then fill bytes. The argument order (string before fill char) is
     * what distinguishes this overload from the right-justifying one. For example "AB" with len 4
     * and fill ' ' writes the codes of "AB  ".
     */
    public final void writeString(final String ss, final int len, final char fillchar, final ByteArray barray) {
        final byte fillb = chrToEBCDIC(fillchar);
        if (ss == null || ss.isEmpty()) {
            for (int count = len; count-- > 0; ) {
                barray.writeByte(fillb);
            }
        } else {
            final byte[] sb;
            final int sbl = (sb = strToEBCDIC(ss)).length;
            final int padl = len - sbl;
            if (padl < 0) {
                throw new VipException(fieldError("String too long: " + sbl));
            }
            if (sbl > 0) {
                barray.writeBytes(sb, 0, sbl);
            }
            for (int count = padl; count-- > 0; ) {
                barray.writeByte(fillb);
            }
        }
    }


    public int readTlvTag(final ByteBuffer buffer) {
        // When the low five bits of the first byte are all set, more tag bytes follow. Each is
        // appended to the tag, and reading continues while the byte just read has its high bit set
        // (negative as a signed byte). For example 0x9F 0x02 gives 0x9F02, and 0x5F 0x2A gives
        // 0x5F2A.
        int tag = buffer.get() & 0xFF;
        if ((tag & 0x1F) == 0x1F) {
            int bb;
            do {
                bb = buffer.get();
                tag = (tag << 8) + (bb & 0xFF);
            } while (bb < 0);
        }
        return tag;
    }


    /**
     * Only one- or two-byte tags are accepted. A tag up to 0xFF takes one byte; up to 0xFFFF it is
     * written with writeShort; larger tags are rejected.
     */
    public void writeTlvTag(final int tag, final ByteArray barray) {
        if (tag < 0) {
            throw new VipException(fieldError("Negative TLV tag: " + tag));
        }
        if (tag <= 0xFF) {
            barray.writeByte(tag);
        } else if (tag <= 0xFFFF) {
            barray.writeShort(tag);
        } else {
            throw new VipException(fieldError("TLV tag too large: " + tag));
        }
    }


    public int readTlvLength(final ByteBuffer buffer) {
        // Read as a signed byte, so 0x00..0x7F are short-form lengths returned directly. 0x81
        // means the length is in the next byte, so 0x81 0xC8 gives 200. 0x82 means the next two
        // bytes as unsigned. Every other high-bit value, including 0x80, is rejected.
        int length = buffer.get();
        if (length < 0) {
            switch (length) {
            case -127: // 0x81
                length = (buffer.get() & 0xFF);
                break;
            case -126: // 0x82
                length = (buffer.getShort() & 0xFFFF);
                break;
            default:
                throw new VipException(fieldError("Invalid TLV length: " + length));
            }
        }
        return length;
    }


    /**
     * Mirror of readTlvLength, using the smallest form. For example 100 is written as one byte,
     * 200 as 0x81 0xC8, and 300 as 0x82 followed by writeShort(300). Lengths above 0xFFFF are
     * rejected.
     */
    public void writeTlvLength(final int length, final ByteArray barray) {
        if (length < 0) {
            throw new VipException(fieldError("Negative TLV length: " + length));
        }
        if (length <= 0x7F) {
            barray.writeByte(length);
        } else if (length <= 0xFF) {
            barray.writeByte(0x81);
            barray.writeByte(length);
        } else if (length <= 0xFFFF) {
            barray.writeByte(0x82);
            barray.writeShort(length);
        } else {
            throw new VipException(fieldError("TLV length too large: " + length));
        }
    }

}
