package cl.mivavel.iso.iso8583;

import cl.mivavel.lib.util.ByteArray;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Abstract ISO-8583 message field. Each field of an ISO-8583 message has a
 * pair of abstract methods to read/write the field value from/to a binary
 * message format.
 * <p>
 * Decoding a field requires extracting bytes from the buffer and delegating
 * the decoding of the content into a Java value to the appropriate sub-class
 * of this class: {@code decodeValue()}.
 * <p>
 * Encoding a field requires providing a non-null Java value and encoding the
 * value in binary format to be written into the array: {@code encodeValue()}.
 *
 * @param <M> message type
 * @param <T> field type
 */
public abstract class IsoField<M, T> {
    /** <code>DE-0..DE-128</code> */
    private final int index;
    /** ISO-8583 field format */
    private final String format;
    /** Minimum length; fixed for fixed-length field */
    private final int minLength;
    /** Maximum length; actual length for fixed-length field */
    private final int maxLength;
    /** Field name excluding numeric index */
    private final String name;
    /** Java value type */
    private final Class<T> vtype;
    /** Obfuscation setting */
    private IsoObfuscate obfuscate;
    /** String prefix written before every error message */
    private final String prefix;
    /** Field value getter */
    private Method getter;
    /** Field value setter */
    private Method setter;

    /**
     * Constructor with field attributes.
     *
     * @param index     ISO-8583 field index
     * @param format    ISO-8583 field format
     * @param minLength field min length
     * @param maxLength field max length
     * @param vtype     field value type
     * @param name      field name (excluding number)
     */
    public IsoField(int index, String format, int minLength, int maxLength,
            Class<T> vtype, String name) {
        // The valid range is DE-0..DE-128 inclusive.
        if ((index < 0) || (index > 128))
            throw new IllegalArgumentException("Field index is out-of-range: " + index);
        // An empty format or name is reported as a NullPointerException, just like null.
        if ((format == null) || format.isEmpty())
            throw new NullPointerException("Field format is null or empty");
        // This check runs before the maxLength check, so min 5 with max 0 fails here on the
        // minimum. Min 0 with max 0 passes here and fails below.
        if ((minLength < 0) || (minLength > maxLength))
            throw new IllegalArgumentException("Minimum length is out-of-range: " + minLength);
        if (maxLength <= 0)
            throw new IllegalArgumentException("Maximum length is non-positive: " + maxLength);
        if (vtype == null)
            throw new NullPointerException("Field value type is null");
        if ((name == null) || name.isEmpty())
            throw new NullPointerException("Field name is null or empty");

        this.index = index;
        this.format = format;
        this.minLength = minLength;
        this.maxLength = maxLength;
        this.vtype = vtype;
        this.name = name;
        this.obfuscate = IsoObfuscate.OFF;
        // The prefix is built once for all error messages. For name "Amount" and index 4 it is
        // "Amount [DE-4]: ".
        this.prefix = name + " [DE-" + index + "]: ";
    }

    /** Returns the ISO-8583 field index. <code>DE-0..DE-128</code> */
    public final int getIndex() {
        return index;
    }

    /** Returns the ISO-8583 field format. */
    public final String getFormat() {
        return format;
    }

    /**
     * Returns the minimum field length. For fixed-length fields, it returns
     * the same value as {@link #getMaxLength()}.
     *
     * @return minimum field length
     */
    public final int getMinLength() {
        return minLength;
    }

    /**
     * Returns the maximum field length. For fixed-length fields, it returns
     * the field length.
     *
     * @return maximum field length
     */
    public final int getMaxLength() {
        return maxLength;
    }

    /**
     * Returns the field name. Does not include the field number.
     *
     * @return field name
     */
    public final String getName() {
        return name;
    }

    /**
     * Returns the field type.
     *
     * @return field type
     */
    public final Class<T> getType() {
        return vtype;
    }

    /**
     * Returns the field's obfuscation setting.
     *
     * @return obfuscation
     */
    public final IsoObfuscate getObfuscate() {
        return obfuscate;
    }

    /**
     * Changes the field's obfuscation setting.
     *
     * @param obfuscate obfuscation setting
     */
    public final void setObfuscate(IsoObfuscate obfuscate) {
        if (obfuscate == null)
            throw new NullPointerException("obfuscate is null");
        this.obfuscate = obfuscate;
    }

    /*---- ISO-8583 Field Decoding ----*/

    /**
     * Reads the field {@code buffer} bytes and returns a Java value.
     *
     * @param buffer byte buffer
     * @return value read from the buffer
     *
     * @throws IsoException if the field content is invalid
     */
    public abstract T decodeValue(ByteBuffer buffer);

    /**
     * Reads the field {@code buffer} bytes, sets the resulting Java value into
     * the message and returns it.
     *
     * @param buffer  byte buffer
     * @param message ISO8583 message
     * @return value read from the buffer
     *
     * @throws IsoException if the message field content is invalid or the
     *                      decoded value is null
     */
    @SuppressWarnings("unchecked")
    public final T decodeAndSetValue(ByteBuffer buffer, M message) {
        if (buffer == null)
            throw new NullPointerException(this.fieldError("byte buffer is null"));
        if (message == null)
            throw new NullPointerException(this.fieldError("message is null"));

        final T value;
        try {
            // A subclass that runs past the end of the buffer is reported as an IsoException that
            // carries the field prefix.
            value = decodeValue(buffer);
        } catch (BufferUnderflowException e) {
            throw new IsoException(this.fieldError("field value is missing bytes"), e);
        }
        // A null decoded value is rejected before setValue, so the message setter never receives
        // null from decoding.
        if (value == null)
            throw new IsoException(this.fieldError("decoded field value is null"));
        setValue(message, value);
        return value;
    }

    /**
     * Sets the value into the message.
     *
     * @param message message
     * @param value   value
     */
    public final void setValue(M message, T value) {
        try {
            Method setter = findSetter(message);
            // Method.invoke raises IllegalArgumentException if the message class does not declare
            // the cached setter; that exception is not caught here.
            setter.invoke(message, value);
        } catch (IllegalAccessException e) {
            throw new IsoException(this.fieldError("Setter is not accessible"), e);
        } catch (InvocationTargetException e) {
            final Throwable cause = e.getCause();
            // The reflective wrapper is dropped, so the cause is the exception the setter itself
            // threw.
            throw new IsoException(this.fieldError("Setter threw an error"), cause);
        }
    }

    private Method findSetter(M message) {
        // The setter is looked up once, on the class of the first message, and reused for every
        // later message.
        if (setter == null) {
            // retrieve the setter method
            final String name = "set" + getName();
            try {
                // getMethod finds only public methods, including inherited ones. The parameter
                // type must equal vtype, so name "Amount" needs a public setAmount taking that
                // exact class, and a primitive parameter will not match a boxed vtype.
                setter = message.getClass().getMethod(name, vtype);
            } catch (NoSuchMethodException | SecurityException e) {
                throw new IsoException(this.fieldError("Setter not found: " + name), e);
            }
        }
        return setter;
    }

    /*---- ISO-8583 Field Encoding ----*/

    /**
     * Writes the {@code value} as bytes into {@code barray}.
     *
     * @param value  Java value
     * @param barray byte buffer
     *
     * @throws IsoException if the field content is invalid
     */
    public abstract void encodeValue(T value, ByteArray barray);

    /**
     * Reads the value from the message and writes it as bytes into
     * {@code barray}.
     *
     * @param message iso message
     * @param barray  byte buffer
     * @return the obtained field value
     *
     * @throws IsoException if the field content is invalid or the value is null
     */
    @SuppressWarnings("unchecked")
    public final T getValueAndEncode(M message, ByteArray barray) {
        final T value;
        if (message == null)
            throw new NullPointerException(this.fieldError("message is null"));
        if (barray == null)
            throw new NullPointerException(this.fieldError("byte array is null"));
        // A null field value is rejected before encodeValue, so nothing is written to barray in
        // that case.
        if ((value = getValue(message)) == null)
            throw new IsoException(this.fieldError("field value is null"));
        encodeValue(value, barray);
        return value;
    }

    /**
     * Returns value from the message using the reflection API.
     *
     * @param message iso message
     * @return value
     */
    @SuppressWarnings("unchecked")
    public final T getValue(M message) {
        try {
            Method getter = findGetter(message);
            // The cast is unchecked because of erasure. A getter returning another type fails only
            // later, with ClassCastException at the caller.
            return (T) getter.invoke(message);
        } catch (IllegalAccessException e) {
            throw new IsoException(this.fieldError("Getter is not accessible"), e);
        } catch (InvocationTargetException e) {
            final Throwable cause = e.getCause();
            throw new IsoException(this.fieldError("Getter threw an error"), cause);
        }
    }

    /**
     * Returns the getter method for the field name.
     *
     * @param message iso message
     * @return getter
     */
    private Method findGetter(M message) {
        // Like the setter, the getter is cached from the first message's class. It must be public
        // and take no parameters.
        if (getter == null) {
            // retrieve the getter method
            final String name = "get" + getName();
            try {
                getter = message.getClass().getMethod(name);
            } catch (NoSuchMethodException | SecurityException e) {
                throw new IsoException(this.fieldError("Getter not found: " + name), e);
            }
        }
        return getter;
    }

    /**
     * Writes a message value into an iso-writer.
     *
     * @param message iso message
     * @param barray  iso writer
     */
    @SuppressWarnings("unchecked")
    public final void writeMessageValue(M message, IsoWriter<M> barray) {
        // No null check is made here. A null getter result is passed on to the writer as is.
        final T value = getValue(message);
        writeValue(value, barray);
    }

    /**
     * Writes a Java value into an iso-writer.
     *
     * @param value   Java value
     * @param barray  iso writer
     */
    @SuppressWarnings("unchecked")
    protected void writeValue(T value, IsoWriter<M> barray) {
        // The cast lets this field match the writer's Object-typed field parameter. Erasure means
        // no runtime check happens.
        barray.writeValue((IsoField<M, Object>) this, value);
    }

    /**
     * Returns a field prefix string that prepends every exception.
     *
     * @param text message to append
     * @return prefixed string for exception log messages
     */
    public final String fieldError(String text) {
        return prefix + text;
    }

    /*---- ISO-8583 Field Internal Methods ----*/

    /**
     * Right-trim spaces from string.
     *
     * @param s string
     * @return right-trimmed string
     */
    public final String rightTrim(final String s) {
        int i = s.length();
        // Only ' ' is trimmed, not tabs or other whitespace. An all-space string becomes "", and a
        // null string throws NullPointerException.
        while (i > 0 && s.charAt(i - 1) == ' ')
            i--;
        return s.substring(0, i);
    }

    /*---- ISO-8583 Field Buffer Reading ----*/

    /**
     * Reads the number of bytes into a new buffer and shrinks the
     * original buffer.
     *
     * @param buffer byte buffer
     * @param count  bytes to read
     * @return slice buffer
     */
    public final ByteBuffer readFieldBuffer(ByteBuffer buffer, int count) {
        // The check comes first, so neither buffer changes on underflow. decodeAndSetValue turns
        // this exception into an IsoException.
        if (count > buffer.remaining())
            throw new BufferUnderflowException();

        // 1. slice buffer till limit (count after position)
        final ByteBuffer slice = buffer.slice();
        slice.limit(count);
        // 2. increase read position (shrink buffer)
        buffer.position(buffer.position() + count);
        // The slice shares content with buffer. It begins where buffer stood before the call and
        // holds exactly count bytes, while buffer has already moved past them.
        return slice;
    }

    /*---- ISO-8583 Numeric Fields ----*/

    /**
     * Reads a digit <code>0..9</code> from the byte buffer's current position
     * and advances the position by one.
     *
     * @param buffer byte buffer
     * @return byte value 0,1,...,9
     */
    public final byte readDigit(ByteBuffer buffer) {
        final byte b;
        // Bytes 0x80 and above are negative as Java bytes, so they fail the first comparison. The
        // message masks with 0xFF so the offending byte prints as 0..255.
        if (((b = buffer.get()) >= '0') && (b <= '9'))
            return (byte) (b - '0');
        throw new IsoException(fieldError("Invalid digit: " + (b & 0xFF)));
    }

    /**
     * Reads a number number of fixed-length 1.
     *
     * @param buffer byte buffer
     * @return byte value
     */
    public final byte readNumber1(ByteBuffer buffer) {
        return readDigit(buffer);
    }

    /**
     * Writes a 1-digit number as byte <code>0..9</code> into the byte array.
     *
     * @param value 0..9
     * @param barray byte array
     */
    public final void writeNumber1(byte value, ByteArray barray) {
        // The digit is written as a single ASCII byte, so 7 becomes '7'.
        if (value < 0)
            throw new IsoException(fieldError("Value is negative: " + value));
        if (value > 9)
            throw new IsoException(fieldError("Value is too large: " + value));
        barray.writeByte(value + '0');
    }

    /**
     * Reads a number of fixed-length 2.
     *
     * @param buffer byte buffer
     * @return byte value
     */
    public final byte readNumber2(ByteBuffer buffer) {
        // Java evaluates operands left to right, so the first digit read is always the tens digit;
        // "07" gives 7. The same holds for every chained readDigit expression below.
        return (byte) ((readDigit(buffer) * 10) + readDigit(buffer));
    }

    /**
     * Writes a 2-digit number <code>00..99</code> into the byte array. It
     * returns the array index where the number starts.
     *
     * @param value number {@literal <= 99}
     * @param barray byte array
     * @return number start index
     */
    public final int writeNumber2(byte value, ByteArray barray) {
        if (value < 0)
            throw new IsoException(fieldError("Value is negative: " + value));
        // A byte can hold up to 127, so this check rejects 100..127.
        if (value > 99)
            throw new IsoException(fieldError("Value is too large: " + value));
        // The start index is returned so a caller can write placeholder length digits, then the
        // content, then back-patch the real length with writeNumberLL.
        final int index = barray.getWriteIndex();
        barray.writeByte('0' + ((value / 10) % 10));
        barray.writeByte('0' + (value % 10));
        return index;
    }

    /**
     * Writes an LL-field length to the current position into the byte array.
     * The actual length written as int at some {@code index} is computed as:
     * {@code $numberStart_after - $index - 2}.
     *
     * @param barray byte array
     * @param numbase start index of the length digits
     */
    public final void writeNumberLL(ByteArray barray, int numbase) {
        final int value;
        // The placeholder digits from writeNumber2 sit at numbase and numbase+1, and the content
        // follows them. For example, numbase 10 with 15 content bytes leaves the write index at
        // 27, giving a length of 15.
        if ((value = barray.getWriteIndex() - numbase - 2) < 0)
            throw new IsoException(fieldError("Length is negative: " + value));
        if (value > 99)
            throw new IsoException(fieldError("Length is too large: " + value));
        // This rewrites the two placeholder digits at numbase in place. For length 15 it writes
        // '1' at numbase and '5' at numbase+1.
        barray.writeByte(numbase, '0' + ((value / 10) % 10));
        barray.writeByte(numbase + 1, '0' + (value % 10));
    }

    /**
     * Reads a number of fixed-length 3.
     *
     * @param buffer byte buffer
     * @return short value
     */
    public final short readNumber3(ByteBuffer buffer) {
        return (short) (((((readDigit(buffer) * 10) + readDigit(buffer)) * 10) + readDigit(buffer)));
    }

    /**
     * Writes a number <code>000..999</code> into the byte array. It
     * returns the array index where the number starts.
     *
     * @param value number {@literal <= 999}
     * @param barray byte array
     * @return number start index
     */
    public final int writeNumber3(short value, ByteArray barray) {
        if (value < 0)
            throw new IsoException(fieldError("Value is negative: " + value));
        // A short can hold up to 32767, so values 1000..32767 are rejected here.
        if (value > 999)
            throw new IsoException(fieldError("Value is too large: " + value));
        // The returned start index serves as numbase for writeNumberLLL.
        final int index = barray.getWriteIndex();
        barray.writeByte('0' + ((value / 100) % 10));
        barray.writeByte('0' + ((value / 10) % 10));
        barray.writeByte('0' + (value % 10));
        return index;
    }

    /**
     * Writes an LLL-field length to the current position into the {@code barray}.
     * The actual length written as int at some {@code index} is computed as:
     * {@code $numberStart_after - $index - 3}.
     *
     * @param barray byte array
     * @param numbase start index of the length digits
     */
    public final void writeNumberLLL(ByteArray barray, int numbase) {
        final int value;
        // Same back-patch with three digits. Numbase 0 plus 120 content bytes leaves the write
        // index at 123, which becomes "120".
        if ((value = barray.getWriteIndex() - numbase - 3) < 0)
            throw new IsoException(fieldError("Length is negative: " + value));
        if (value > 999)
            throw new IsoException(fieldError("Length is too large: " + value));
        barray.writeByte(numbase, '0' + ((value / 100) % 10));
        barray.writeByte(numbase + 1, '0' + ((value / 10) % 10));
        barray.writeByte(numbase + 2, '0' + (value % 10));
    }

    /**
     * Reads a number of fixed-length 4.
     *
     * @param buffer byte buffer
     * @return short value
     */
    public final short readNumber4(ByteBuffer buffer) {
        return (short) (((((readDigit(buffer) * 10) + readDigit(buffer)) * 10) + readDigit(buffer)) * 10 + readDigit(buffer));
    }

    /**
     * Writes a number <code>0000..9999</code> into the byte array. It
     * returns the array index where the number starts.
     *
     * @param value number {@literal <= 9999}
     * @param barray byte array
     * @return number start index
     */
    public final int writeNumber4(short value, ByteArray barray) {
        if (value < 0)
            throw new IsoException(fieldError("Value is negative: " + value));
        // This rejects 10000..32767, which fit a short but need five digits.
        if (value > 9999)
            throw new IsoException(fieldError("Value is too large: " + value));
        // The returned start index serves as numbase for writeNumberLLLL.
        final int index = barray.getWriteIndex();
        barray.writeByte('0' + ((value / 1000) % 10));
        barray.writeByte('0' + ((value / 100) % 10));
        barray.writeByte('0' + ((value / 10) % 10));
        barray.writeByte('0' + (value % 10));
        return index;
    }

    /**
     * Writes an LLLL-field length to the current position into the {@code barray}.
     * The actual length written as int at some {@code index} is computed as:
     * {@code $numberStart_after - $index - 4}.
     *
     * @param barray byte array
     * @param numbase start index of the length digits
     */
    public final void writeNumberLLLL(ByteArray barray, int numbase) {
        final int value;
        // Same back-patch with four digits. The length may be at most 9999.
        if ((value = barray.getWriteIndex() - numbase - 4) < 0)
            throw new IsoException(fieldError("Length is negative: " + value));
        if (value > 9999)
            throw new IsoException(fieldError("Length is too large: " + value));
        barray.writeByte(numbase, '0' + ((value / 1000) % 10));
        barray.writeByte(numbase + 1, '0' + ((value / 100) % 10));
        barray.writeByte(numbase + 2, '0' + ((value / 10) % 10));
        barray.writeByte(numbase + 3, '0' + (value % 10));
    }

    /**
     * Reads a number of fixed-length 5.
     *
     * @param buffer byte buffer
     * @return int value
     */
    public final int readNumber5(ByteBuffer buffer) {
        // Two digits are folded first and three more are appended on return, so "00042" gives 42.
        final int val;
        val = ((readDigit(buffer) * 10) + readDigit(buffer));
        return (((val * 10) + readDigit(buffer)) * 10 + readDigit(buffer)) * 10
                + readDigit(buffer);
    }

    /**
     * Writes a 5-digit number into the byte array.
     *
     * @param value value
     * @param barray byte array
     */
    public final void writeNumber5(int value, ByteArray barray) {
        if (value < 0)
            throw new IsoException(fieldError("Value is negative: " + value));
        if (value > 99999)
            throw new IsoException(fieldError("Value out-of-range: " + value));
        barray.writeByte('0' + ((value / 10000) % 10));
        barray.writeByte('0' + ((value / 1000) % 10));
        barray.writeByte('0' + ((value / 100) % 10));
        barray.writeByte('0' + ((value / 10) % 10));
        barray.writeByte('0' + (value % 10));
    }

    /**
     * Reads a number of fixed-length 6.
     *
     * @param buffer byte buffer
     * @return int value
     */
    public final int readNumber6(ByteBuffer buffer) {
        final int val;
        val = (((readDigit(buffer) * 10) + readDigit(buffer)) * 10)
                + readDigit(buffer);
        return (((val * 10) + readDigit(buffer)) * 10 + readDigit(buffer)) * 10
                + readDigit(buffer);
    }

    /**
     * Writes a 6-digit number into the byte array.
     *
     * @param value numeric value
     * @param barray byte array
     */
    public final void writeNumber6(int value, ByteArray barray) {
        if (value < 0)
            throw new IsoException(fieldError("Value is negative: " + value));
        if (value > 999999)
            throw new IsoException(fieldError("Value is too large: " + value));
        barray.writeByte('0' + ((value / 100000) % 10));
        barray.writeByte('0' + ((value / 10000) % 10));
        barray.writeByte('0' + ((value / 1000) % 10));
        barray.writeByte('0' + ((value / 100) % 10));
        barray.writeByte('0' + ((value / 10) % 10));
        barray.writeByte('0' + (value % 10));
    }

    /**
     * Reads a number of fixed-length 7.
     *
     * @param buffer byte buffer
     * @return int value
     */
    public final int readNumber7(ByteBuffer buffer) {
        final int val;
        val = (((((readDigit(buffer) * 10) + readDigit(buffer)) * 10) + readDigit(buffer)) * 10)
                + readDigit(buffer);
        return (((val * 10) + readDigit(buffer)) * 10 + readDigit(buffer)) * 10
                + readDigit(buffer);
    }

    /**
     * Writes a 7-digit number into the byte array.
     *
     * @param value numeric value
     * @param barray byte array
     */
    public final void writeNumber7(int value, ByteArray barray) {
        if (value < 0)
            throw new IsoException(fieldError("Value is negative: " + value));
        if (value > 9999999)
            throw new IsoException(fieldError("Value is too large: " + value));
        barray.writeByte('0' + ((value / 1000000) % 10));
        barray.writeByte('0' + ((value / 100000) % 10));
        barray.writeByte('0' + ((value / 10000) % 10));
        barray.writeByte('0' + ((value / 1000) % 10));
        barray.writeByte('0' + ((value / 100) % 10));
        barray.writeByte('0' + ((value / 10) % 10));
        barray.writeByte('0' + (value % 10));
    }

    /**
     * Reads a number of fixed-length 8.
     *
     * @param buffer byte buffer
     * @return int value
     */
    public final int readNumber8(ByteBuffer buffer) {
        final int val;
        val = ((((((readDigit(buffer) * 10) + readDigit(buffer)) * 10) + readDigit(buffer)) * 10)
                + readDigit(buffer)) * 10 + readDigit(buffer);
        return (((val * 10) + readDigit(buffer)) * 10 + readDigit(buffer)) * 10
                + readDigit(buffer);
    }

    /**
     * Writes an 8-digit number into the byte array.
     *
     * @param value numeric value
     * @param barray byte array
     */
    public final void writeNumber8(int value, ByteArray barray) {
        if (value < 0)
            throw new IsoException(fieldError("Value is negative: " + value));
        if (value > 99999999)
            throw new IsoException(fieldError("Value out-of-range: " + value));
        barray.writeByte('0' + ((value / 10000000) % 10));
        barray.writeByte('0' + ((value / 1000000) % 10));
        barray.writeByte('0' + ((value / 100000) % 10));
        barray.writeByte('0' + ((value / 10000) % 10));
        barray.writeByte('0' + ((value / 1000) % 10));
        barray.writeByte('0' + ((value / 100) % 10));
        barray.writeByte('0' + ((value / 10) % 10));
        barray.writeByte('0' + (value % 10));
    }

    /**
     * Reads exactly 9 digits. The maximum, 999999999, still fits an int. Seven digits are folded
     * first and the return line appends two more.
     */
    public final int readNumber9(ByteBuffer buffer) {
        final int val;
        val = (((((readDigit(buffer) * 10 + readDigit(buffer)) * 10 + readDigit(buffer)) * 10
                + readDigit(buffer)) * 10 + readDigit(buffer)) * 10 + readDigit(buffer)) * 10 + readDigit(buffer);
        return ((val * 10) + readDigit(buffer)) * 10 + readDigit(buffer);
    }

    public final void writeNumber9(int value, ByteArray barray) {
        if (value < 0)
            throw new IsoException(fieldError("Value is negative: " + value));
        if (value > 999999999)
            throw new IsoException(fieldError("Value out-of-range: " + value));
        barray.writeByte('0' + ((value / 100000000) % 10));
        barray.writeByte('0' + ((value / 10000000) % 10));
        barray.writeByte('0' + ((value / 1000000) % 10));
        barray.writeByte('0' + ((value / 100000) % 10));
        barray.writeByte('0' + ((value / 10000) % 10));
        barray.writeByte('0' + ((value / 1000) % 10));
        barray.writeByte('0' + ((value / 100) % 10));
        barray.writeByte('0' + ((value / 10) % 10));
        barray.writeByte('0' + (value % 10));
    }

    /**
     * Reads exactly 10 digits as a long, since 9999999999 exceeds int. Eight digits are folded
     * first and the return line appends the last two.
     */
    public final long readNumber10(ByteBuffer buffer) {
        final long val;
        val = ((((((readDigit(buffer) * 10L + readDigit(buffer)) * 10L + readDigit(buffer)) * 10L
                + readDigit(buffer)) * 10L + readDigit(buffer)) * 10L + readDigit(buffer)) * 10L
                + readDigit(buffer)) * 10L + readDigit(buffer);
        return ((val * 10) + readDigit(buffer)) * 10 + readDigit(buffer);
    }

    public final void writeNumber10(long value, ByteArray barray) {
        if (value < 0)
            throw new IsoException(fieldError("Value is negative: " + value));
        if (value > 9999999999L)
            throw new IsoException(fieldError("Value out-of-range: " + value));
        // Each digit is reduced modulo 10 before the int cast, so the cast cannot lose
        // information.
        barray.writeByte(('0' + (int) ((value / 1000000000L) % 10)));
        barray.writeByte('0' + (int) ((value / 100000000L) % 10));
        barray.writeByte('0' + (int) ((value / 10000000L) % 10));
        barray.writeByte('0' + (int) ((value / 1000000L) % 10));
        barray.writeByte('0' + (int) ((value / 100000L) % 10));
        barray.writeByte('0' + (int) ((value / 10000L) % 10));
        barray.writeByte('0' + (int) ((value / 1000L) % 10));
        barray.writeByte('0' + (int) ((value / 100L) % 10));
        barray.writeByte('0' + (int) ((value / 10L) % 10));
        barray.writeByte('0' + (int) (value % 10L));
    }

    /**
     * Reads exactly 12 ASCII digits. Eleven are folded first and the return line appends the
     * twelfth; long is needed because 999999999999 exceeds int.
     */
    public final long readNumber12(ByteBuffer buffer) {
        final long val;
        val = (((((((((readDigit(buffer) * 10L + readDigit(buffer)) * 10L + readDigit(buffer)) * 10L
                + readDigit(buffer)) * 10L + readDigit(buffer)) * 10L + readDigit(buffer)) * 10L
                + readDigit(buffer)) * 10L + readDigit(buffer)) * 10L + readDigit(buffer)) * 10L
                + readDigit(buffer)) * 10L + readDigit(buffer);
        return (val * 10L) + readDigit(buffer);
    }

    public final void writeNumber12(long value, ByteArray barray) {
        if (value < 0)
            throw new IsoException(fieldError("Value is negative: " + value));
        if (value > 999999999999L)
            throw new IsoException(fieldError("Value out-of-range: " + value));
        barray.writeByte('0' + (int) ((value / 100000000000L) % 10));
        barray.writeByte('0' + (int) ((value / 10000000000L) % 10));
        barray.writeByte('0' + (int) ((value / 1000000000L) % 10));
        barray.writeByte('0' + (int) ((value / 100000000L) % 10));
        barray.writeByte('0' + (int) ((value / 10000000L) % 10));
        barray.writeByte('0' + (int) ((value / 1000000L) % 10));
        barray.writeByte('0' + (int) ((value / 100000L) % 10));
        barray.writeByte('0' + (int) ((value / 10000L) % 10));
        barray.writeByte('0' + (int) ((value / 1000L) % 10));
        barray.writeByte('0' + (int) ((value / 100L) % 10));
        barray.writeByte('0' + (int) ((value / 10L) % 10));
        barray.writeByte('0' + (int) ((value) % 10));
    }

    /**
     * Reads exactly 14 ASCII digits as a long. The maximum, 99999999999999, does not fit an int,
     * so every multiply uses 10L.
     */
    public final long readNumber14(ByteBuffer buffer) {
        final long val;
        // Twelve digits are folded here, and the trailing multiply makes room for the thirteenth.
        // The return line adds it and the fourteenth, so "00000000012345" gives 12345.
        val = (((((((((((readDigit(buffer) * 10L + readDigit(buffer)) * 10L + readDigit(buffer)) * 10L
                + readDigit(buffer)) * 10L + readDigit(buffer)) * 10L + readDigit(buffer)) * 10L
                + readDigit(buffer)) * 10L + readDigit(buffer)) * 10L + readDigit(buffer)) * 10L
                + readDigit(buffer)) * 10L + readDigit(buffer)) * 10L + readDigit(buffer)) * 10L;
        return (val + readDigit(buffer)) * 10L + readDigit(buffer);
    }

    public final void writeNumber14(long value, ByteArray barray) {
        if (value < 0)
            throw new IsoException(fieldError("Value is negative: " + value));
        if (value > 99999999999999L)
            throw new IsoException(fieldError("Value out-of-range: " + value));
        barray.writeByte('0' + (int) ((value / 10000000000000L) % 10));
        barray.writeByte('0' + (int) ((value / 1000000000000L) % 10));
        barray.writeByte('0' + (int) ((value / 100000000000L) % 10));
        barray.writeByte('0' + (int) ((value / 10000000000L) % 10));
        barray.writeByte('0' + (int) ((value / 1000000000L) % 10));
        barray.writeByte('0' + (int) ((value / 100000000L) % 10));
        barray.writeByte('0' + (int) ((value / 10000000L) % 10));
        barray.writeByte('0' + (int) ((value / 1000000L) % 10));
        barray.writeByte('0' + (int) ((value / 100000L) % 10));
        barray.writeByte('0' + (int) ((value / 10000L) % 10));
        barray.writeByte('0' + (int) ((value / 1000L) % 10));
        barray.writeByte('0' + (int) ((value / 100L) % 10));
        barray.writeByte('0' + (int) ((value / 10L) % 10));
        barray.writeByte('0' + (int) ((value) % 10));
    }

    public final BigDecimal readBigDecimal(ByteBuffer buffer, int len) {
        // rtrim is false, so padding spaces reach the digit check and are rejected. The result has
        // no sign, point or exponent, so "00120" becomes 120 with scale 0.
        String s = readString(buffer, len, false);
        this.checkNumericString(s);
        return new BigDecimal(s);
    }

    public final BigInteger readBigInteger(ByteBuffer buffer, int len) {
        String s = readString(buffer, len, false);
        this.checkNumericString(s);
        return new BigInteger(s);
    }

    /**
     * Only ASCII '0'..'9' pass. An empty string passes this loop, but the BigDecimal and
     * BigInteger constructors then throw NumberFormatException.
     */
    public final void checkNumericString(final String s) {
        for (int l = s.length(), i = 0; i < l; ++i) {
            final char ch;
            if (((ch = s.charAt(i)) < '0') || (ch > '9'))
                throw new IsoException(fieldError("Invalid digit: " + ch));
        }
    }

    /*---- ISO-8583 Character Fields ----*/

    /**
     * Reads a character value from one byte. Analogous to C language
     * <code>(char) bytes.get(offset)</code>. Also used to read <code>n8</code>
     * fields.
     *
     * @param buffer byte buffer
     * @return char value <code>%00-%FF</code>
     */
    public final char readChar(ByteBuffer buffer) {
        return (char) ((buffer.get() & 0xFF));
    }

    /**
     * Writes a character into the byte array. The value must fit a single
     * byte.
     * <p>
     * Used also to write <code>n8</code> fields.
     *
     * @param value char value <code>%00-%FF</code>
     * @param barray byte array
     */
    public final void writeChar(char value, ByteArray barray) {
        barray.writeByte(value);
    }

    /**
     * Writes a mandatory character into the byte array.
     *
     * @param value char value <code>%00-%FF</code>
     * @param defval default value if the field value is null
     * @param barray byte array
     */
    public final void writeChar(Character value, char defval, ByteArray barray) {
        // A null value writes defval. For example, null with ' ' writes a single space.
        writeChar(value != null ? value.charValue() : defval, barray);
    }

    /**
     * Reads a string value from the byte buffer.
     *
     * @param buffer byte buffer
     * @param count  number of characters to read referred to as length
     * @param rtrim  should the right-trim spaces
     * @return string value decoded as ISO-8859-1
     */
    public final String readString(ByteBuffer buffer, int count, boolean rtrim) {
        final ByteBuffer slice = readFieldBuffer(buffer, count);
        // ISO-8859-1 maps each byte to exactly one char, so the string length always equals count.
        final String s = StandardCharsets.ISO_8859_1.decode(slice).toString();
        return rtrim ? rightTrim(s) : s;
    }

    /**
     * Writes a string value into the byte array. It appends the {@code fill}-character
     * if the supplied {@code value} is shorter than {@code count} bytes. If the
     * {@code value} is longer than {@code count} bytes, it throws an
     * {@link IsoException}. Each Java {@code <char>} is converted
     * to its equivalent ISO-8859-1 byte value.
     *
     * @param value string value
     * @param count maximum bytes to write
     * @param fill fill-character
     * @param barray byte array
     */
    public final void writeString(String value, int count, char fill, ByteArray barray) {
        // A null or empty value writes count fill bytes. A count of 0 writes nothing.
        if ((value == null) || value.isEmpty()) {
            for (int i = count; i-- > 0;)
                barray.writeByte(fill);
        } else {
            // getBytes replaces chars outside ISO-8859-1 with '?', so the length check counts
            // output bytes and not UTF-16 chars.
            final byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
            final int len = bytes.length;
            if (count < len)
                throw new IsoException(fieldError("String too long: " + len));
            if (len > 0)
                barray.writeBytes(bytes, 0, len);
            // The value is left-justified: "AB" with count 5 and fill ' ' gives "AB   ".
            for (int i = count - len; i-- > 0;)
                barray.writeByte(fill);
        }
    }

    /**
     * Writes a string value into the byte array. It prepends the {@code fill}-character
     * if the supplied {@code value} is shorter than {@code count} bytes. If the
     * {@code value} is longer than {@code count} bytes, it throws an
     * {@link IsoException}.
     * <p>
     * This method is meant to be used with the numeric {@code n ...} fields, where
     * the default {@code fill}-character is '0'.
     *
     * @param value string value
     * @param count number of <code>n {...}</code> digits
     * @param fill fill-character
     * @param barray byte array
     */
    public final void writeString(char fill, String value, int count, ByteArray barray) {
        if ((value == null) || value.isEmpty()) {
            for (int i = count; i-- > 0;)
                barray.writeByte(fill);
        } else {
            // The only difference from the other overload is the order of fill and value on
            // output.
            final byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
            final int len = bytes.length;
            if (count < len)
                throw new IsoException(fieldError("String too long: " + len));
            // The value is right-justified: "42" with count 6 and fill '0' gives "000042".
            for (int i = count - len; i-- > 0;)
                barray.writeByte(fill);
            if (len > 0)
                barray.writeBytes(bytes, 0, len);
        }
    }

    /*---- ISO-8583 HEX String Fields ----*/

    /**
     * Reads a hexadeciman string from the buffer. The resulting array of bytes
     * has exactly half the size of {@code length}.
     *
     * @param buffer byte buffer
     * @param length hex bytes length
     * @return byte array
     *
     * @throws IsoException if the length is negative or odd
     */
    public final byte[] readHexBytes(ByteBuffer buffer, int length) {
        // length counts hex characters, not bytes. "0A1f" with length 4 gives {0x0A, 0x1F}, and a
        // length of 0 returns an empty array without reading.
        if ((length < 0) || ((length % 2) != 0))
            throw new IsoException(fieldError("Hex length not even: " + length));
        int j = 0;
        final byte[] dst = new byte[length / 2];
        for (int i = 0; i < length; i += 2) {
            final int a;
            final int b;
            a = hexValue(buffer.get());
            b = hexValue(buffer.get());
            // The first character is the high nibble. Reading goes straight through buffer.get(),
            // so a short buffer throws BufferUnderflowException after partial consumption.
            dst[j++] = (byte) (a << 4 | b);
        }
        return dst;
    }

    /**
     * Writes an array of src {@code bytes} to the current position in
     * hexadeciman format into the target {@code barray}. Each src byte is
     * converted into a hex string of two characters '0'-'9' or 'A'-'F', and
     * the output is padded with '0' up to {@code length} characters.
     *
     * @param bytes input byte array
     * @param length fixed length
     * @param barray byte array
     *
     * @throws NullPointerException if the src array is {@literal null}
     * @throws IsoException         if twice the src array length is greater than the {@code length}
     */
    public final void writeHexBytes(byte[] bytes, int length, ByteArray barray) {
        final int srcLength;
        int dstLength;
        // The output takes two characters per source byte. A null bytes array throws
        // NullPointerException here.
        if ((dstLength = ((srcLength = bytes.length) << 1)) > length)
            throw new IsoException(fieldError("Bytes too long: " + srcLength));
        for (int si = 0; si < srcLength; ++si) {
            final int b = bytes[si] & 0xFF;
            // Output is always uppercase, although hexValue also accepts lowercase on read.
            barray.writeByte(HEX_DIGITS[b >>> 4 & 0x0F]);
            barray.writeByte(HEX_DIGITS[b & 0x0F]);
        }
        // Padding '0' is appended after the hex digits, so {0x0A} with length 4 gives "0A00". An
        // odd length such as 3 gives "0A0".
        for (; dstLength < length; ++dstLength)
            barray.writeByte('0');
    }

    // ASCII CODE HEX DIGITS: 0123456789ABCDEF
    private static final byte[] HEX_DIGITS = {(byte) '0', (byte) '1', (byte) '2',
            (byte) '3', (byte) '4', (byte) '5', (byte) '6', (byte) '7', (byte) '8',
            (byte) '9', (byte) 'A', (byte) 'B', (byte) 'C', (byte) 'D', (byte) 'E',
            (byte) 'F'};

    /**
     * Reads the next 16 hexadecimal characters from the buffer and returns
     * them as a big-endian long value.
     *
     * @param buffer byte buffer
     * @return 8-byte value
     */
    public final long readHex16(ByteBuffer buffer) {
        // Sixteen 4-bit shifts fill exactly 64 bits, and the first character ends in the top
        // nibble. "00000000000000FF" gives 255 and "FFFFFFFFFFFFFFFF" gives -1.
        long val = 0X00000000_00000000L;
        val = val << 4 | hexValue(buffer.get());
        val = val << 4 | hexValue(buffer.get());
        val = val << 4 | hexValue(buffer.get());
        val = val << 4 | hexValue(buffer.get());
        val = val << 4 | hexValue(buffer.get());
        val = val << 4 | hexValue(buffer.get());
        val = val << 4 | hexValue(buffer.get());
        val = val << 4 | hexValue(buffer.get());
        val = val << 4 | hexValue(buffer.get());
        val = val << 4 | hexValue(buffer.get());
        val = val << 4 | hexValue(buffer.get());
        val = val << 4 | hexValue(buffer.get());
        val = val << 4 | hexValue(buffer.get());
        val = val << 4 | hexValue(buffer.get());
        val = val << 4 | hexValue(buffer.get());
        val = val << 4 | hexValue(buffer.get());
        return val;
    }

    /**
     * Writes an 8-byte long as a 16-digit big-endian hex string.
     *
     * @param v 8-byte long
     * @param barray byte buffer
     */
    public final void writeHex16(long v, ByteArray barray) {
        final byte b64 = (byte) (v >> 56);
        final byte b48 = (byte) (v >> 48);
        final byte b40 = (byte) (v >> 40);
        final byte b32 = (byte) (v >> 32);
        final byte b24 = (byte) (v >> 24);
        final byte b16 = (byte) (v >> 16);
        final byte b08 = (byte) (v >> 8);
        final byte b00 = (byte) (v);
        // Shifting a negative byte right sign-extends, but masking with 0xF keeps only the nibble.
        // v = -1 therefore gives sixteen 'F' characters.
        barray.writeByte(HEX_DIGITS[(b64 >> 4) & 0xF]);
        barray.writeByte(HEX_DIGITS[(b64) & 0xF]);
        barray.writeByte(HEX_DIGITS[(b48 >> 4) & 0xF]);
        barray.writeByte(HEX_DIGITS[(b48) & 0xF]);
        barray.writeByte(HEX_DIGITS[(b40 >> 4) & 0xF]);
        barray.writeByte(HEX_DIGITS[(b40) & 0xF]);
        barray.writeByte(HEX_DIGITS[(b32 >> 4) & 0xF]);
        barray.writeByte(HEX_DIGITS[(b32) & 0xF]);
        barray.writeByte(HEX_DIGITS[(b24 >> 4) & 0xF]);
        barray.writeByte(HEX_DIGITS[(b24) & 0xF]);
        barray.writeByte(HEX_DIGITS[(b16 >> 4) & 0xF]);
        barray.writeByte(HEX_DIGITS[(b16) & 0xF]);
        barray.writeByte(HEX_DIGITS[(b08 >> 4) & 0xF]);
        barray.writeByte(HEX_DIGITS[(b08) & 0xF]);
        barray.writeByte(HEX_DIGITS[(b00 >> 4) & 0xF]);
        barray.writeByte(HEX_DIGITS[(b00) & 0xF]);
    }

    /**
     * Converts the ASCII byte to HEX int value<br>
     * <code>'0'..'9'(48..57) => 0..9</code>,<br>
     * <code>'A'..'F'(65..70) => 10..15</code>,<br>
     * <code>'a'..'f'(97..102) => 10..15</code>,<br>
     * otherwise throws an {@link IsoException} error.
     *
     * @param b byte value
     * @return 0..15
     */
    private int hexValue(byte b) {
        // '0'..'9' => 0..9
        if (('0' <= b) && (b <= '9'))
            return b - '0';
        // 'A'..'F' => 10..15
        if (('A' <= b) && (b <= 'F'))
            return b - 'A' + 10;
        // 'a'..'f' => 10..15
        if (('a' <= b) && (b <= 'f'))
            return b - 'a' + 10;
        // invalid
        throw new IsoException(this.fieldError("Invalid hexadecimal: " + b));
    }
}
