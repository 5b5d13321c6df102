package cl.mivavel.iso.amex8583;

import cl.mivavel.lib.util.ByteArray;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

/**
 * American Express 8583 Message Field
 * @param <M> Message structure type
 * @param <T> Field value type
 */
public abstract class AmexField<M,T> {

    /** EBCDIC charset */
    private static final Charset EBCDIC = Charset.forName("CP500");
    
    /** Hex digits */
    private static final byte[] HEX_DIGITS = {
        (byte)0xf0, (byte)0xf1, (byte)0xf2, (byte)0xf3,
        (byte)0xf4, (byte)0xf5, (byte)0xf6, (byte)0xf7,
        (byte)0xf8, (byte)0xf9, (byte)0xc1, (byte)0xc2,
        (byte)0xc3, (byte)0xc4, (byte)0xc5, (byte)0xc6,
    };
    
    /** Field index */
    private final int fieldNumber;
    /** Format specification */
    private final String formatSpec;
    /** Minimum length */
    private final int minLength;
    /** Maximum length */
    private final int maxLength;
    /** Field name */
    private final String fieldName;
    /** Field value type */
    private final Class<T> valueType;
    /** Field obfuscation */
    private AmexObfuscate obfuscation;
    /** Getter */
    private Method getter;
    /** Setter */
    private Method setter;
    /** Error message prefix */
    private final String errorPrefix;
    
    /**
     * AmexField Constructor
     * @param index Data element index
     * @param format Field format
     * @param minlen Minimum field length
     * @param maxlen Maximum field length
     * @param vtype Field value type
     * @param name Field name
     */
    public AmexField(int index, String format, int minlen, 
            int maxlen, Class<T> vtype, String name) {
        
        // Check field index
        if (index < 0 || index > 128) {
            // Indexes 0 through 128 are accepted, both ends included.
            throw new IllegalArgumentException("Field index is out-of-range: " +index);
        }
        // Check format
        if (format == null || format.isEmpty()) {
            throw new NullPointerException("Field format is null or empty");
        }
        // Check field minimum length
        if (minlen < 0 || minlen > maxlen) {
            // This runs before the maxlen check, so a negative maxlen with minlen 0 is reported as
            // a minimum length error.
            throw new IllegalArgumentException("Minimum length is out-of-range: " +minlen);
        }
        // Check field maximum length
        if (maxlen <= 0) {
            // Together with the check above, maxlen is at least 1 and minlen lies in 0..maxlen.
            throw new IllegalArgumentException("Maximum length is non-positive: " +maxlen);
        }
        // Check field value type
        if (vtype == null) {
            throw new NullPointerException("Field value type is null");
        }
        // Check field name
        if (name == null || name.isEmpty()) {
            throw new NullPointerException("Field name is null or empty");
        }
        
        // Set members
        this.fieldNumber = index;
        this.formatSpec = format;
        this.minLength = minlen;
        this.maxLength = maxlen;
        this.valueType = vtype;
        // The name doubles as the accessor suffix used by findGetter and findSetter, so it must
        // match the message's method names exactly.
        this.fieldName = name;
        this.obfuscation = AmexObfuscate.OFF;
        
        // Set error message prefix
        this.errorPrefix = name + " [DE-" +index + "]: ";
    }
    
    /**
     * Returns the field index
     * @return the field index
     */
    public final int getIndex() {
        return fieldNumber;
    }
    
    /**
     * Returns the field format
     * @return the field format
     */
    public final String getFormat() {
        return formatSpec;
    }
    
    /**
     * Returns the minimum field length
     * @return the minimum field length
     */
    public final int getMinLength() {
        return minLength;
    }
    
    /**
     * Returns the maximum field length
     * @return the maximum field length
     */
    public final int getMaxLength() {
        return maxLength;
    }
    
    /**
     * Returns the field name
     * @return the field name
     */
    public final String getName() {
        return fieldName;
    }
    
    /**
     * Returns field value type
     * @return field value type
     */
    public final Class<T> getType() {
        return valueType;
    }
    
    /**
     * Returns the field obfuscation mode
     * @return the field obfuscation mode
     */
    public final AmexObfuscate getObfuscate() {
        return obfuscation;
    }
    
    /**
     * Sets the field obfuscation mode
     * @param obfuscate Field obfuscation mode
     */
    public final void setObfuscate(AmexObfuscate obfuscate) {
        
        // Check obfuscation mode
        if (obfuscate == null) {
            throw new NullPointerException("obfuscate is null");
        }
        
        // Set obfuscation mode
        obfuscation = obfuscate;
    }
    
    /**
     * Decode buffer and set field value in message data structure
     * @param data Byte data buffer
     * @param message Message data structure
     * @return The decoded value
     */
    public final T decodeAndSetValue(ByteBuffer data, M message) {
        
        // Check data buffer
        if (data == null) {
            throw new NullPointerException(fieldError("byte buffer is null"));
        }
        
        // Check message
        if (message == null) {
            throw new NullPointerException(fieldError("message is null"));
        }
        
        // Decode field value
        T value;
        try {
            // decodeValue consumes bytes from data as it reads, so data stays advanced even if
            // decoding or the setter later fails. Only underflow is translated here; an
            // AmexException from a digit or hex check passes through as is.
            value = decodeValue(data);
        } catch (BufferUnderflowException ex) {
            throw new AmexException(fieldError("field value is missing bytes"), ex);
        }
        
        // Check decoded value
        if (value == null) {
            // Rejecting null here means a setter never receives null from decoding.
            throw new AmexException(fieldError("decoded field value is null"));
        }
        
        // Set message value
        setValue(message, value);
        return value;
    }
    
    /**
     * Set field value in message data structure
     * @param message Message data structure
     * @param value Field value
     */
    public final void setValue(M message, T value) {
        try {
            findSetter(message).invoke(message, value);
        } catch (IllegalAccessException ex) {
            throw new AmexException(fieldError("Setter is not accessible"), ex);
        } catch (InvocationTargetException ex) {
            // Unwrapping makes the setter's own exception the cause, rather than the reflective
            // wrapper.
            final Throwable cause = ex.getCause();
            throw new AmexException(fieldError("Setter threw an error"), cause);
        }
    }
    
    /**
     * Find setter method and cache for subsequent calls
     * @param message Message data structure
     * @return The setter method
     */
    private Method findSetter(M message) {
        if (setter == null) {
            // The field name is the property suffix: a name of Amount requires setAmount on the
            // message.
            final String name = "set" + getName();
            try {
                // The lookup uses the first message's runtime class and finds only public methods,
                // inherited ones included, whose parameter is exactly valueType. A setter taking
                // int for an Integer field is not found. The cached Method is reused for every
                // later message, so all messages given to one field must be of that class.
                // Otherwise invoke throws IllegalArgumentException, which setValue does not wrap.
                setter = message.getClass().getMethod(name, valueType);
            } catch (NoSuchMethodException | SecurityException ex) {
                throw new AmexException(fieldError("Setter not found: " +name), ex);
            }
        }
        return setter;
    }
    
    /**
     * Decode buffer into field value
     * @param data Byte data buffer
     * @return The decoded value
     * @throws BufferUnderflowException If data buffer does not contain enough data
     */
    public abstract T decodeValue(ByteBuffer data);
    
    /**
     * Get field value from message data structure and encode it
     * @param message Message data structure
     * @param barray Encoding byte array
     * @return The encoded value
     */
    public final T getValueAndEncode(M message, ByteArray barray) {
        
        // Check message
        if (message == null) {
            throw new NullPointerException(fieldError("message is null"));
        }
        
        // Check byte array
        if (barray == null) {
            throw new NullPointerException(fieldError("byte array is null"));
        }
        
        // Get message value
        final T value;
        // A null value is rejected before encoding, so encodeValue never sees null.
        if ((value = getValue(message)) == null) {
            throw new AmexException(fieldError("field value is null"));
        }
        
        // Encode field value
        encodeValue(value, barray);
        return value;
    }
    
    /**
     * Get field value from message data structure
     * @param message Message data structure
     * @return Field value
     */
    public final T getValue(M message) {
        try {
            @SuppressWarnings("unchecked")
            T value = (T)findGetter(message).invoke(message);
            return value;
        } catch (IllegalAccessException ex) {
            throw new AmexException(fieldError("Getter is not accessible"), ex);
        } catch (InvocationTargetException ex) {
            final Throwable cause = ex.getCause();
            throw new AmexException(fieldError("Getter threw an error"), cause);
        }
    }
    
    /**
     * Find getter method and cache for subsequent calls
     * @param message Message data structure
     * @return The getter method
     */
    private Method findGetter(M message) {
        if (getter == null) {
            final String name = "get" + getName();
            try {
                // Same caching rule as findSetter: a public no-argument getter named get plus the
                // field name, resolved from the first message's class and reused afterwards.
                getter = message.getClass().getMethod(name);
            } catch (NoSuchMethodException | SecurityException ex) {
                throw new AmexException(fieldError("Getter not found: " +name), ex);
            }
        }
        return getter;
    }
    
    /**
     * Encode field value into byte array
     * @param value Field value
     * @param barray Encoding byte array
     */
    public abstract void encodeValue(T value, ByteArray barray);
    
    /**
     * Get field value from message data structure and write it to output
     * @param message Message data structure
     * @param writer Message writer
     */
    public final void writeMessageValue(M message, AmexWriter<M> writer) {
        // Unlike getValueAndEncode, this passes a null value on to the writer.
        final T value = getValue(message);
        writeValue(value, writer);
    }
    
    /**
     * Write field value to output
     * @param value Field value
     * @param writer Message writer
     */
    protected void writeValue(T value, AmexWriter<M> writer) {
        // Subclasses may override this to change how the value is written.
        writer.writeValue(this, value);
    }
    
    /**
     * Prefix message with the field identification
     * @param message Error message
     * @return The prefixed error message
     */
    public final String fieldError(String message) {
        // Example: name Amount and index 4 put "Amount [DE-4]: " in front of the message.
        return errorPrefix + message;
    }
    
    /**
     * Remove trailing white spaces from string value
     * @param value String value
     * @return Trimmed string value
     */
    public final String rightTrim(String value) {
        // Trim trailing spaces
        int end = value.length();
        // Only U+0020 is removed, not tabs or other white space, and an all-space value becomes
        // empty. A null value throws NullPointerException.
        while (end > 0 && value.charAt(end - 1) == ' ') {
            end--;
        }
        // Return trimmed string
        return value.substring(0, end);
    }
    
    /**
     * Returns the buffer next byte operations must be performed on
     * @param data Parent buffer
     * @param size Available data size
     * @return The field value byte buffer
     * @throws BufferUnderflowException If not enough data has been read
     */
    public final ByteBuffer readFieldBuffer(ByteBuffer data, int size) {
        
        // Check available bytes
        if (size > data.remaining()) {
            // Checked first so data is never advanced past its limit; decodeAndSetValue turns this
            // into an AmexException. A negative size passes this test, but limit then throws
            // IllegalArgumentException before data moves.
            throw new BufferUnderflowException();
        }
        
        // Select buffer data
        final ByteBuffer slice = data.slice();
        // The slice starts at data's current position with its own index zero and shares data's
        // content. The limit stops the field's decoder from reading into the next field.
        slice.limit(size);
        
        // Shift data buffer to next byte
        data.position(data.position() + size);
        return slice;
    }

    /**
     * Read number from 8583 numeric data
     * @param data Data byte buffer
     * @return Decoded digit
     * @throws AmexException If the decoded digit is out-of-range
     */
    public final byte readDigit(ByteBuffer data) {
        final byte digit = data.get();
        // Java bytes are signed, so (byte)0xf0 is -16 and (byte)0xf9 is -7, and both tests compare
        // signed values. Bytes 0x00..0x7f and 0xfa..0xff fail the second test and 0x80..0xef fail
        // the first, which leaves exactly 0xf0..0xf9.
        if (digit < (byte)0xf0 || digit > (byte)0xf9) {
            // The mask prints the byte as 0..255 rather than as its signed value.
            throw new AmexException(fieldError("Invalid digit: " +(digit & 0xff)));
        }
        // This is signed subtraction: 0xf7 is -9, and -9 - (-16) = 7.
        return (byte)(digit - (byte)0xf0);
    }
    
    /**
     * Read number1 from 8583 numeric data
     * @param data Data byte buffer
     * @return Decoded value from 0-9
     * @throws AmexException If the decoded digit is out-of-range
     */
    public final byte readNumber1(ByteBuffer data) {
        return readDigit(data);
    }

    /**
     * Number1 to EBCDIC
     * @param value Number value
     * @param barray Encoding byte array
     */
    public final void writeNumber1(byte value, ByteArray barray) {
        if (value < 0) {
            throw new AmexException(fieldError("Value is negative: " +value));
        }
        if (value > 9) {
            throw new AmexException(fieldError("Value is too large: " +value));
        }
        // The int sum is negative, e.g. 5 + (byte)0xf0 = -11, whose low eight bits are 0xf5, the
        // same digit byte readDigit accepts.
        barray.writeByte(value + (byte)0xf0);
    }
    
    /**
     * Read number2 from 8583 numeric data
     * @param data Data byte buffer
     * @return Decoded value from 0-99
     * @throws AmexException If the decoded digit is out-of-range
     */
    public final byte readNumber2(ByteBuffer data) {
        final byte n1 = readDigit(data);
        final byte n2 = readDigit(data);
        // The result is at most 99, which fits in a signed byte.
        return (byte)((n1 * 10) + n2);
    }
    
    /**
     * Number2 to EBCDIC
     * @param value Number2 value
     * @param barray Encoding byte array
     * @return Starting write index
     */
    public final int writeNumber2(byte value, ByteArray barray) {
        // The range is checked before any byte is written, so a rejected value leaves the array
        // unchanged.
        if (value < 0) {
            throw new AmexException(fieldError("Value is negative: " +value));
        }
        if (value > 99) {
            throw new AmexException(fieldError("Value is too large: " +value));
        }
        final int start = barray.getWriteIndex();
        barray.writeByte((byte)0xf0 + ((value / 10) % 10));
        barray.writeByte((byte)0xf0 + (value % 10));
        return start;
    }
    
    /**
     * Read number3 from 8583 numeric data
     * @param data Data byte buffer
     * @return Decoded value from 0-999
     */
    public final short readNumber3(ByteBuffer data) {
        final byte n1 = readDigit(data);
        final byte n2 = readDigit(data);
        final byte n3 = readDigit(data);
        return (short)(((n1 * 10) + n2) * 10 + n3);
    }

    /**
     * Number3 to EBCDIC
     * @param value Number3 value
     * @param barray Encoding byte array
     * @return Starting write index
     */
    public final int writeNumber3(short value, ByteArray barray) {
        if (value < 0) {
            throw new AmexException(fieldError("Value is negative: " +value));
        }
        if (value > 999) {
            throw new AmexException(fieldError("Value is too large: " +value));
        }
        // The returned index is what writeNumberLLL expects as start when these three digits serve
        // as a length placeholder.
        final int start = barray.getWriteIndex();
        barray.writeByte((byte)0xf0 + ((value / 100) % 10));
        barray.writeByte((byte)0xf0 + ((value / 10) % 10));
        barray.writeByte((byte)0xf0 + (value % 10));
        return start;
    }
    
    /**
     * Encode message LLL prefix
     * @param barray Encoding byte array
     * @param start Starting position
     */    
    public final void writeNumberLLL(ByteArray barray, int start) {

        // Compute the item length
        final int length = barray.getWriteIndex() - start - 3;
        // The three bytes at start are a placeholder written earlier, usually by writeNumber3, and
        // the item data follows them. Call this only after the item is fully written and before
        // anything else is appended. Example: start 10, placeholder at 10..12, then 25 data bytes,
        // so the write index is 38. The length is 38 - 10 - 3 = 25, and digits 0, 2, 5 overwrite
        // positions 10..12.
        if (length < 0) {
            throw new AmexException(fieldError("Length is negative: " +length));
        }
        if (length > 999) {
            throw new AmexException(fieldError("Length is too large: " +length));
        }
        
        // Prefix item data with its length
        barray.writeByte(start,     (byte)0xf0 + ((length / 100) % 10));
        barray.writeByte(start +1,  (byte)0xf0 + ((length / 10) % 10));
        barray.writeByte(start +2,  (byte)0xf0 + (length % 10));
    }
    
    /**
     * Read number4 from 8583 numeric data
     * @param data Data byte buffer
     * @return Decoded value from 0-9999
     */
    public final short readNumber4(ByteBuffer data) {
        final byte n1 = readDigit(data);
        final byte n2 = readDigit(data);
        final byte n3 = readDigit(data);
        final byte n4 = readDigit(data);
        // The result is at most 9999, within short's maximum of 32767.
        return (short)(((((n1 * 10) + n2) * 10 + n3) * 10) + n4);
    }
    
    /**
     * Number4 to EBCDIC
     * @param value Number4 value
     * @param barray Encoding byte array
     * @return Starting write index
     */
    public final int writeNumber4(short value, ByteArray barray) {
        if (value < 0) {
            throw new AmexException(fieldError("Value is negative: " +value));
        }
        if (value > 9999) {
            throw new AmexException(fieldError("Value is too large: " +value));
        }
        final int start = barray.getWriteIndex();
        barray.writeByte((byte)0xf0 + ((value / 1000) % 10));
        barray.writeByte((byte)0xf0 + ((value / 100) % 10));
        barray.writeByte((byte)0xf0 + ((value / 10) % 10));
        barray.writeByte((byte)0xf0 + (value % 10));
        return start;
    }
    
    /**
     * Read number5 from 8583 numeric data
     * @param data Data byte buffer
     * @return Decoded value from 0-99999
     */
    public final int readNumber5(ByteBuffer data) {
        final byte n1 = readDigit(data);
        final byte n2 = readDigit(data);
        final byte n3 = readDigit(data);
        final byte n4 = readDigit(data);
        final byte n5 = readDigit(data);
        return ((((n1 * 10) + n2) * 10 + n3) * 10 + n4) * 10 + n5;
    }

    /**
     * Number5 to EBCDIC
     * @param value Number5 value
     * @param barray Encoding byte array
     */
    public final void writeNumber5(int value, ByteArray barray) {
        if (value < 0) {
            throw new AmexException(fieldError("Value is negative: " +value));
        }
        if (value > 99999) {
            throw new AmexException(fieldError("Value out-of-range: " +value));
        }
        barray.writeByte((byte)0xf0 + ((value / 10000) % 10));
        barray.writeByte((byte)0xf0 + ((value / 1000) % 10));
        barray.writeByte((byte)0xf0 + ((value / 100) % 10));
        barray.writeByte((byte)0xf0 + ((value / 10) % 10));
        barray.writeByte((byte)0xf0 + (value % 10));
    }

    /**
     * Read number6 from 8583 numeric data
     * @param data Data byte buffer
     * @return Decoded value from 0-999999
     */
    public final int readNumber6(ByteBuffer data) {
        final byte n1 = readDigit(data);
        final byte n2 = readDigit(data);
        final byte n3 = readDigit(data);
        final byte n4 = readDigit(data);
        final byte n5 = readDigit(data);
        final byte n6 = readDigit(data);
        return (((((n1 * 10) + n2) * 10 + n3) * 10 + n4) * 10 + n5) * 10 + n6;
    }

    /**
     * Number6 to EBCDIC
     * @param value Number6 value
     * @param barray Encoding byte array
     */
    public final void writeNumber6(int value, ByteArray barray) {
        if (value < 0) {
            throw new AmexException(fieldError("Value is negative: " +value));
        }
        if (value > 999999) {
            throw new AmexException(fieldError("Value is too large: " +value));
        }
        barray.writeByte((byte)0xf0 + ((value / 100000) % 10));
        barray.writeByte((byte)0xf0 + ((value / 10000) % 10));
        barray.writeByte((byte)0xf0 + ((value / 1000) % 10));
        barray.writeByte((byte)0xf0 + ((value / 100) % 10));
        barray.writeByte((byte)0xf0 + ((value / 10) % 10));
        barray.writeByte((byte)0xf0 + (value % 10));
    }

    /**
     * Read number7 from 8583 numeric data
     * @param data Data byte buffer
     * @return Decoded value from 0-9999999
     */
    public final int readNumber7(ByteBuffer data) {
        final byte n1 = readDigit(data);
        final byte n2 = readDigit(data);
        final byte n3 = readDigit(data);
        final byte n4 = readDigit(data);
        final byte n5 = readDigit(data);
        final byte n6 = readDigit(data);
        final byte n7 = readDigit(data);
        return ((((((n1 * 10) + n2) * 10 + n3) * 10 + n4) * 10 + n5) * 10 + n6) * 10 + n7;
    }

    /**
     * Number7 to EBCDIC
     * @param value Number7 value
     * @param barray Encoding byte array
     */
    public final void writeNumber7(int value, ByteArray barray) {
        if (value < 0) {
            throw new AmexException(fieldError("Value is negative: " +value));
        }
        if (value > 9999999) {
            throw new AmexException(fieldError("Value is too large: " +value));
        }
        barray.writeByte((byte)0xf0 + ((value / 1000000) % 10));
        barray.writeByte((byte)0xf0 + ((value / 100000) % 10));
        barray.writeByte((byte)0xf0 + ((value / 10000) % 10));
        barray.writeByte((byte)0xf0 + ((value / 1000) % 10));
        barray.writeByte((byte)0xf0 + ((value / 100) % 10));
        barray.writeByte((byte)0xf0 + ((value / 10) % 10));
        barray.writeByte((byte)0xf0 + (value % 10));
    }

    /**
     * Read number8 from 8583 numeric data
     * @param data Data byte buffer
     * @return Decoded value from 0-99999999
     */
    public final int readNumber8(ByteBuffer data) {
        final byte n1 = readDigit(data);
        final byte n2 = readDigit(data);
        final byte n3 = readDigit(data);
        final byte n4 = readDigit(data);
        final byte n5 = readDigit(data);
        final byte n6 = readDigit(data);
        final byte n7 = readDigit(data);
        final byte n8 = readDigit(data);
        return (((((((n1 * 10) + n2) * 10 + n3) * 10 + n4) * 10 + n5) * 10 + n6) * 10 + n7) * 10 + n8;
    }

    /**
     * Number8 to EBCDIC
     * @param value Number8 value
     * @param barray Encoding byte array
     */
    public final void writeNumber8(int value, ByteArray barray) {
        if (value < 0) {
            throw new AmexException(fieldError("Value is negative: " +value));
        }
        if (value > 99999999) {
            throw new AmexException(fieldError("Value out-of-range: " +value));
        }
        barray.writeByte((byte)0xf0 + ((value / 10000000) % 10));
        barray.writeByte((byte)0xf0 + ((value / 1000000) % 10));
        barray.writeByte((byte)0xf0 + ((value / 100000) % 10));
        barray.writeByte((byte)0xf0 + ((value / 10000) % 10));
        barray.writeByte((byte)0xf0 + ((value / 1000) % 10));
        barray.writeByte((byte)0xf0 + ((value / 100) % 10));
        barray.writeByte((byte)0xf0 + ((value / 10) % 10));
        barray.writeByte((byte)0xf0 + (value % 10));
    }

    /**
     * Read number9 from 8583 numeric data
     * @param data Data byte buffer
     * @return Decoded value from 0-999999999
     */
    public final int readNumber9(ByteBuffer data) {
        final byte n1 = readDigit(data);
        final byte n2 = readDigit(data);
        final byte n3 = readDigit(data);
        final byte n4 = readDigit(data);
        final byte n5 = readDigit(data);
        final byte n6 = readDigit(data);
        final byte n7 = readDigit(data);
        final byte n8 = readDigit(data);
        final byte n9 = readDigit(data);
        // Nine digits reach at most 999999999, which stays below the int maximum, so int
        // arithmetic does not overflow.
        return ((((((((n1 * 10) + n2) * 10 + n3) * 10 + n4) * 10 + n5) * 10 + n6) * 10 + n7) * 10 + n8) * 10 + n9;
    }

    /**
     * Number9 to EBCDIC
     * @param value Number9 value
     * @param barray Encoding byte array
     */
    public final void writeNumber9(int value, ByteArray barray) {
        if (value < 0) {
            throw new AmexException(fieldError("Value is negative: " +value));
        }
        if (value > 999999999) {
            throw new AmexException(fieldError("Value out-of-range: " +value));
        }
        barray.writeByte((byte)0xf0 + ((value / 100000000) % 10));
        barray.writeByte((byte)0xf0 + ((value / 10000000) % 10));
        barray.writeByte((byte)0xf0 + ((value / 1000000) % 10));
        barray.writeByte((byte)0xf0 + ((value / 100000) % 10));
        barray.writeByte((byte)0xf0 + ((value / 10000) % 10));
        barray.writeByte((byte)0xf0 + ((value / 1000) % 10));
        barray.writeByte((byte)0xf0 + ((value / 100) % 10));
        barray.writeByte((byte)0xf0 + ((value / 10) % 10));
        barray.writeByte((byte)0xf0 + (value % 10));
    }

    /**
     * Read number10 from 8583 numeric data
     * @param data Data byte buffer
     * @return Decoded value from 0-9999999999
     */
    public final long readNumber10(ByteBuffer data) {
        final byte n1 = readDigit(data);
        final byte n2 = readDigit(data);
        final byte n3 = readDigit(data);
        final byte n4 = readDigit(data);
        final byte n5 = readDigit(data);
        final byte n6 = readDigit(data);
        final byte n7 = readDigit(data);
        final byte n8 = readDigit(data);
        final byte n9 = readDigit(data);
        final byte n10 = readDigit(data);
        // 10L widens the arithmetic to long from the first step. Ten digits reach 9999999999,
        // which is above the int maximum of 2147483647.
        return (((((((((n1 * 10L) + n2) * 10 + n3) * 10 + n4) * 10 
                + n5) * 10 + n6) * 10 + n7) * 10 + n8) * 10 + n9) * 10 + n10;
    }

    /**
     * Number10 to EBCDIC
     * @param value Number10 value
     * @param barray Encoding byte array
     */
    public final void writeNumber10(long value, ByteArray barray) {
        if (value < 0) {
            throw new AmexException(fieldError("Value is negative: " +value));
        }
        if (value > 9999999999L) {
            throw new AmexException(fieldError("Value out-of-range: " +value));
        }
        barray.writeByte((byte)0xf0 + (int)((value / 1000000000L) % 10));
        barray.writeByte((byte)0xf0 + (int)((value / 100000000L) % 10));
        barray.writeByte((byte)0xf0 + (int)((value / 10000000L) % 10));
        barray.writeByte((byte)0xf0 + (int)((value / 1000000L) % 10));
        barray.writeByte((byte)0xf0 + (int)((value / 100000L) % 10));
        barray.writeByte((byte)0xf0 + (int)((value / 10000L) % 10));
        barray.writeByte((byte)0xf0 + (int)((value / 1000L) % 10));
        barray.writeByte((byte)0xf0 + (int)((value / 100L) % 10));
        barray.writeByte((byte)0xf0 + (int)((value / 10L) % 10));
        barray.writeByte((byte)0xf0 + (int)(value % 10L));
    }

    /**
     * Read number11 from 8583 numeric data
     * @param data Data byte buffer
     * @return Decoded value from 0-99999999999
     */
    public final long readNumber11(ByteBuffer data) {
        final byte n1 = readDigit(data);
        final byte n2 = readDigit(data);
        final byte n3 = readDigit(data);
        final byte n4 = readDigit(data);
        final byte n5 = readDigit(data);
        final byte n6 = readDigit(data);
        final byte n7 = readDigit(data);
        final byte n8 = readDigit(data);
        final byte n9 = readDigit(data);
        final byte n10 = readDigit(data);
        final byte n11 = readDigit(data);
        return ((((((((((n1 * 10L) + n2) * 10 + n3) * 10 + n4) * 10 
                + n5) * 10 + n6) * 10 + n7) * 10 + n8) * 10 + n9) * 10 + 
                n10) * 10 + n11;
    }

    /**
     * Number11 to EBCDIC
     * @param value Number11 value
     * @param barray Encoding byte array
     */
    public final void writeNumber11(long value, ByteArray barray) {
        if (value < 0) {
            throw new AmexException(fieldError("Value is negative: " +value));
        }
        if (value > 99999999999L) {
            throw new AmexException(fieldError("Value out-of-range: " +value));
        }
        barray.writeByte((byte)0xf0 + (int)((value / 10000000000L) % 10));
        barray.writeByte((byte)0xf0 + (int)((value / 1000000000L) % 10));
        barray.writeByte((byte)0xf0 + (int)((value / 100000000L) % 10));
        barray.writeByte((byte)0xf0 + (int)((value / 10000000L) % 10));
        barray.writeByte((byte)0xf0 + (int)((value / 1000000L) % 10));
        barray.writeByte((byte)0xf0 + (int)((value / 100000L) % 10));
        barray.writeByte((byte)0xf0 + (int)((value / 10000L) % 10));
        barray.writeByte((byte)0xf0 + (int)((value / 1000L) % 10));
        barray.writeByte((byte)0xf0 + (int)((value / 100L) % 10));
        barray.writeByte((byte)0xf0 + (int)((value / 10L) % 10));
        barray.writeByte((byte)0xf0 + (int)(value % 10L));
    }

    /**
     * Read number12 from 8583 numeric data
     * @param data Data byte buffer
     * @return Decoded value from 0-999999999999
     */
    public final long readNumber12(ByteBuffer data) {
        final byte n1 = readDigit(data);
        final byte n2 = readDigit(data);
        final byte n3 = readDigit(data);
        final byte n4 = readDigit(data);
        final byte n5 = readDigit(data);
        final byte n6 = readDigit(data);
        final byte n7 = readDigit(data);
        final byte n8 = readDigit(data);
        final byte n9 = readDigit(data);
        final byte n10 = readDigit(data);
        final byte n11 = readDigit(data);
        final byte n12 = readDigit(data);
        return (((((((((((n1 * 10L) + n2) * 10 + n3) * 10 + n4) * 10 
                + n5) * 10 + n6) * 10 + n7) * 10 + n8) * 10 + n9) * 10 + 
                n10) * 10 + n11) * 10 + n12;
    }

    /**
     * Number12 to EBCDIC
     * @param value Number12 value
     * @param barray Encoding byte array
     */
    public final void writeNumber12(long value, ByteArray barray) {
        if (value < 0) {
            throw new AmexException(fieldError("Value is negative: " +value));
        }
        if (value > 999999999999L) {
            throw new AmexException(fieldError("Value out-of-range: " +value));
        }
        barray.writeByte((byte)0xf0 + (int)((value / 100000000000L) % 10));
        barray.writeByte((byte)0xf0 + (int)((value / 10000000000L) % 10));
        barray.writeByte((byte)0xf0 + (int)((value / 1000000000L) % 10));
        barray.writeByte((byte)0xf0 + (int)((value / 100000000L) % 10));
        barray.writeByte((byte)0xf0 + (int)((value / 10000000L) % 10));
        barray.writeByte((byte)0xf0 + (int)((value / 1000000L) % 10));
        barray.writeByte((byte)0xf0 + (int)((value / 100000L) % 10));
        barray.writeByte((byte)0xf0 + (int)((value / 10000L) % 10));
        barray.writeByte((byte)0xf0 + (int)((value / 1000L) % 10));
        barray.writeByte((byte)0xf0 + (int)((value / 100L) % 10));
        barray.writeByte((byte)0xf0 + (int)((value / 10L) % 10));
        barray.writeByte((byte)0xf0 + (int)(value % 10L));
    }

    /**
     * Read number14 from 8583 numeric data
     * @param data Data byte buffer
     * @return Decoded value from 0-99999999999999
     */
    public final long readNumber14(ByteBuffer data) {
        final byte n1 = readDigit(data);
        final byte n2 = readDigit(data);
        final byte n3 = readDigit(data);
        final byte n4 = readDigit(data);
        final byte n5 = readDigit(data);
        final byte n6 = readDigit(data);
        final byte n7 = readDigit(data);
        final byte n8 = readDigit(data);
        final byte n9 = readDigit(data);
        final byte n10 = readDigit(data);
        final byte n11 = readDigit(data);
        final byte n12 = readDigit(data);
        final byte n13 = readDigit(data);
        final byte n14 = readDigit(data);
        return (((((((((((((n1 * 10L) + n2) * 10 + n3) * 10 + n4) * 10 
                + n5) * 10 + n6) * 10 + n7) * 10 + n8) * 10 + n9) * 10 + 
                n10) * 10 + n11) * 10 + n12) * 10 + n13) * 10 + n14;
    }

    /**
     * Number14 to EBCDIC
     * @param value Number14 value
     * @param barray Encoding byte array
     */
    public final void writeNumber14(long value, ByteArray barray) {
        if (value < 0) {
            throw new AmexException(fieldError("Value is negative: " +value));
        }
        if (value > 99999999999999L) {
            throw new AmexException(fieldError("Value out-of-range: " +value));
        }
        barray.writeByte((byte)0xf0 + (int)((value / 10000000000000L) % 10));
        barray.writeByte((byte)0xf0 + (int)((value / 1000000000000L) % 10));
        barray.writeByte((byte)0xf0 + (int)((value / 100000000000L) % 10));
        barray.writeByte((byte)0xf0 + (int)((value / 10000000000L) % 10));
        barray.writeByte((byte)0xf0 + (int)((value / 1000000000L) % 10));
        barray.writeByte((byte)0xf0 + (int)((value / 100000000L) % 10));
        barray.writeByte((byte)0xf0 + (int)((value / 10000000L) % 10));
        barray.writeByte((byte)0xf0 + (int)((value / 1000000L) % 10));
        barray.writeByte((byte)0xf0 + (int)((value / 100000L) % 10));
        barray.writeByte((byte)0xf0 + (int)((value / 10000L) % 10));
        barray.writeByte((byte)0xf0 + (int)((value / 1000L) % 10));
        barray.writeByte((byte)0xf0 + (int)((value / 100L) % 10));
        barray.writeByte((byte)0xf0 + (int)((value / 10L) % 10));
        barray.writeByte((byte)0xf0 + (int)(value % 10L));
    }

    /**
     * Read big decimal from 8583 numeric data
     * @param buffer Data byte buffer
     * @param length Field length
     * @return Decoded big decimal
     */
    public final BigDecimal readBigDecimal(ByteBuffer buffer, int length) {
        // The string is not trimmed, so trailing spaces fail the digit check.
        final String decimalString = readString(buffer, length, false);
        checkNumericString(decimalString);
        // Only digits reach this point, so there is no sign or decimal point: the result is never
        // negative and always has scale 0.
        return new BigDecimal(decimalString);
    }

    /**
     * Read big integer from 8583 numeric data
     * @param buffer Data byte buffer
     * @param length Field length
     * @return Decoded big integer
     */
    public final BigInteger readBigInteger(ByteBuffer buffer, int length) {
        final String intString = readString(buffer, length, false);
        checkNumericString(intString);
        return new BigInteger(intString);
    }
    
    /**
     * Validate numeric string digits
     * @param value String value
     */
    public final void checkNumericString(String value) {
        // An empty string passes this check; readBigDecimal and readBigInteger then throw
        // NumberFormatException from the constructor rather than an AmexException.
        for (int i = 0, n = value.length(); i < n; i++) {
            final char digit = value.charAt(i);
            if (digit < '0' || digit > '9') {
                throw new AmexException(fieldError("Invalid digit: " +digit));
            }
        }
    }
    
    /**
     * Parse byte array into string using EBCDIC character set
     * @param bytes Bytes
     * @return String value
     */
    public final String strFromEBCDIC(ByteBuffer bytes) {
        final CharBuffer chars = EBCDIC.decode(bytes);
        return chars.toString();
    }
    
    /**
     * Convert string into EBCDIC byte array
     * @param value String value
     * @return Bytes
     */
    public final byte[] strToEBCDIC(String value) {
        return value.getBytes(EBCDIC);
    }
    
    /**
     * Convert character into EBCDIC byte
     * @param value Char value
     * @return EBCDIC byte
     */
    public final byte chrToEBCDIC(char value) {
        // Space and zero, the usual fillers, are returned directly without running the charset
        // encoder.
        if (value == '\u0020') {
            return (byte)0x40;
        }
        if (value == '\u0030') {
            return (byte)0xf0;
        }
        // String.getBytes replaces characters CP500 cannot map with the charset's replacement byte
        // rather than throwing.
        return strToEBCDIC(String.valueOf(value))[0];
    }

    /**
     * Read EBCDIC character
     * @param data Data byte buffer including EBCDIC value
     * @return Character value
     */
    public final char readChar(ByteBuffer data) {
        // One byte always decodes to one char in this single-byte charset, so charAt(0) exists; an
        // empty buffer underflows before this point.
        final String chars = strFromEBCDIC(readFieldBuffer(data, 1));
        return chars.charAt(0);
    }

    /**
     * Write EBCDIC character
     * @param value Character to be converted
     * @param barray Encoding byte array
     */
    public final void writeChar(char value, ByteArray barray) {
        barray.writeByte(chrToEBCDIC(value));
    }

    /**
     * Write EBCDIC character or default value if null
     * @param value Character to be converted
     * @param defvalue Default character if value is null
     * @param barray Encoding byte array
     */
    public final void writeChar(Character value, char defvalue, ByteArray barray) {
        // Null selects defvalue, and the unboxed character goes through the same encoding as any
        // other.
        writeChar((value != null)? value.charValue(): defvalue, barray);
    }

    /**
     * Read EBCDIC string
     * @param data Data byte buffer including EBCDIC value
     * @param length Data length
     * @param trim Whether to remove trailing white spaces
     * @return String value
     */
    public final String readString(ByteBuffer data, int length, boolean trim) {
        // Exactly length bytes are consumed whether or not trim is set.
        final String string = strFromEBCDIC(readFieldBuffer(data, length));
        return (trim)? rightTrim(string): string;
    }

    /**
     * Write left-aligned EBCDIC string
     * @param str String value to be converted
     * @param size Field size
     * @param filler Default filler character
     * @param barray Encoding byte array
     */
    public final void writeString(String str, int size, char filler, ByteArray barray) {
        // Null and empty strings both produce size filler bytes, and a size of 0 or less writes
        // nothing.
        if (str == null || str.isEmpty()) {
            final byte f = chrToEBCDIC(filler);
            for (int i = size; i-- > 0; ) {
                barray.writeByte(f);
            }
        } else {
            final byte[] data = strToEBCDIC(str);
            final int length = data.length;
            // Length is counted in encoded bytes, one per character in CP500. The check comes
            // before any write, so a too-long string leaves the array untouched. Example: "AB" in
            // size 5 with filler ' ' gives A, B and three spaces.
            if (size < length) {
                throw new AmexException(fieldError("String too long: " +length));
            }
            if (length > 0) {
                barray.writeBytes(data, 0, length);
            }
            if (size > length) {
                // Get filler byte
                final byte f = chrToEBCDIC(filler);
                // Write filler bytes
                for (int i = size - length; i-- > 0; ) {
                    barray.writeByte(f);
                }
            }
        }
    }

    /**
     * Write right-aligned EBCDIC string
     * @param str String value to be converted
     * @param size Field size
     * @param filler Filler character
     * @param barray Encoding byte array
     */
    public final void writeString(char filler, String str, int size, ByteArray barray) {
        if (str == null || str.isEmpty()) {
            final byte f = chrToEBCDIC(filler);
            for (int i = size; i-- > 0; ) {
                barray.writeByte(f);
            }
        } else {
            final byte[] data = strToEBCDIC(str);
            final int length = data.length;
            // Same length rule, but the filler comes first: "42" in size 5 with filler '0' gives
            // 0, 0, 0, 4, 2.
            if (size < length) {
                throw new AmexException(fieldError("String too long: " +length));
            }
            if (size > length) {
                // Get filler byte
                final byte f = chrToEBCDIC(filler);
                // Write filler bytes
                for (int i = size - length; i-- > 0; ) {
                    barray.writeByte(f);
                }
            }
            if (length > 0) {
                barray.writeBytes(data, 0, length);
            }
        }
    }

    /**
     * Read hexadecimal bytes from buffer
     * @param data Byte buffer
     * @param size Data size
     * @return Bytes
     */
    public final byte[] readHexBytes(ByteBuffer data, int size) {
        // Two hex characters make one byte, so size must be even; size 6 yields 3 bytes. Reads go
        // straight to data without readFieldBuffer, so a short buffer throws
        // BufferUnderflowException from get after the earlier bytes are already consumed.
        if (size < 0 || (size % 2) != 0) {
            throw new AmexException(fieldError("Hex length not even: " +size));
        }
        final byte[] bytes = new byte[size / 2];
        for (int i = 0, j = 0; i < size; i += 2) {
            int n1 = hexValue(data.get());
            int n2 = hexValue(data.get());
            // The first character is the high nibble: values 10 and 3 give 0xa3, stored as the
            // signed byte -93.
            bytes[j++] = (byte)((n1 << 4) | n2);
        }
        return bytes;
    }
    
    /**
     * Write hexadecimal bytes from buffer
     * @param bytes Bytes
     * @param size Field size
     * @param barray Encoding byte array
     */
    public final void writeHexBytes(byte[] bytes, int size, ByteArray barray) {
        final int length = bytes.length;
        final int hexLen = length << 1;
        // Each byte takes two characters, so 3 bytes need a size of 6 or more.
        if (hexLen > size) {
            throw new AmexException(fieldError("Bytes too long: " +length));
        }
        for (int i = 0; i < length; i++) {
            final int byteValue = bytes[i] & 0x00ff;
            // The mask gives 0..255, so >>> 4 and & 0x0f each yield 0..15 and stay within
            // HEX_DIGITS.
            barray.writeByte(HEX_DIGITS[byteValue >>> 4]);
            barray.writeByte(HEX_DIGITS[byteValue & 0x0f]);
        }
        // Remaining positions are padded with the zero digit. Example: 3 bytes in size 8 give six
        // characters and two pads; reading that back with size 8 returns 4 bytes, the last one 0.
        for (int i = hexLen; i < size; i++) {
            barray.writeByte((byte)0xf0);
        }
    }

    /**
     * Read integer from hexadecimal digits
     * @param data Byte buffer
     * @return Integer value
     */
    public final int readHex8(ByteBuffer data) {
        final int b1 = hexValue(data.get());
        final int b2 = hexValue(data.get());
        final int b3 = hexValue(data.get());
        final int b4 = hexValue(data.get());
        final int b5 = hexValue(data.get());
        final int b6 = hexValue(data.get());
        final int b7 = hexValue(data.get());
        final int b8 = hexValue(data.get());
        // Eight digits fill all 32 bits, so a leading digit of 8 or more yields a negative int,
        // matching what writeHex8 writes for negative values.
        return (((((((b1 << 4 | b2) << 4 | b3) << 4 | b4) << 4 | b5) << 4 | b6) << 4 | b7) << 4 | b8);
    }
    
    /**
     * Write integer as hexadecimal digits
     * @param value Integer value
     * @param barray Encoding byte array
     */
    public final void writeHex8(int value, ByteArray barray) {
        // Always writes exactly 8 digits, most significant first, two per byte. A negative value
        // writes its two's-complement form, so -1 becomes eight copies of HEX_DIGITS[15].
        final byte b0 = (byte)(value >> 24);
        final byte b1 = (byte)(value >> 16);
        final byte b2 = (byte)(value >> 8);
        final byte b3 = (byte)value;
        // b0 is a signed byte, so >> 4 sign-extends and the mask keeps only the high nibble.
        // Example: value 0xAB000000 gives b0 = -85, -85 >> 4 = -6, and -6 & 0x0f = 10.
        barray.writeByte(HEX_DIGITS[(b0 >> 4) & 0x0f]);
        barray.writeByte(HEX_DIGITS[b0 & 0x0f]);
        barray.writeByte(HEX_DIGITS[(b1 >> 4) & 0x0f]);
        barray.writeByte(HEX_DIGITS[b1 & 0x0f]);
        barray.writeByte(HEX_DIGITS[(b2 >> 4) & 0x0f]);
        barray.writeByte(HEX_DIGITS[b2 & 0x0f]);
        barray.writeByte(HEX_DIGITS[(b3 >> 4) & 0x0f]);
        barray.writeByte(HEX_DIGITS[b3 & 0x0f]);
    }

    /**
     * Read long value from sixteen hexadecimal digits
     * @param data Byte buffer
     * @return Long value
     */
    public final long readHex16(ByteBuffer data) {
        final int b1 = hexValue(data.get());
        final int b2 = hexValue(data.get());
        final int b3 = hexValue(data.get());
        final int b4 = hexValue(data.get());
        final int b5 = hexValue(data.get());
        final int b6 = hexValue(data.get());
        final int b7 = hexValue(data.get());
        final int b8 = hexValue(data.get());
        final int b9 = hexValue(data.get());
        final int b10 = hexValue(data.get());
        final int b11 = hexValue(data.get());
        final int b12 = hexValue(data.get());
        final int b13 = hexValue(data.get());
        final int b14 = hexValue(data.get());
        final int b15 = hexValue(data.get());
        final int b16 = hexValue(data.get());
        // b1 is widened to long before the first shift so that all sixteen steps run in 64 bits.
        // Left as int, digits shifted past bit 31 would be lost.
        return (((((((((((((((long)b1 << 4 | b2) << 4 | b3) << 4 | 
                b4) << 4 | b5) << 4 | b6) << 4 | b7) << 4 | b8) << 4 | 
                b9) << 4 | b10) << 4 | b11) << 4 | b12) << 4 | b13) << 4 | 
                b14) << 4 | b15) << 4 | b16;
    }
    
    /**
     * Write long as hexadecimal digits
     * @param value Long value
     * @param barray Encoding byte array
     */
    public final void writeHex16(long value, ByteArray barray) {
        // Same layout as writeHex8 over 64 bits: 16 digits, most significant first.
        final byte b0 = (byte)(value >> 56);
        final byte b1 = (byte)(value >> 48);
        final byte b2 = (byte)(value >> 40);
        final byte b3 = (byte)(value >> 32);
        final byte b4 = (byte)(value >> 24);
        final byte b5 = (byte)(value >> 16);
        final byte b6 = (byte)(value >> 8);
        final byte b7 = (byte)value;
        barray.writeByte(HEX_DIGITS[(b0 >> 4) & 0x0f]);
        barray.writeByte(HEX_DIGITS[b0 & 0x0f]);
        barray.writeByte(HEX_DIGITS[(b1 >> 4) & 0x0f]);
        barray.writeByte(HEX_DIGITS[b1 & 0x0f]);
        barray.writeByte(HEX_DIGITS[(b2 >> 4) & 0x0f]);
        barray.writeByte(HEX_DIGITS[b2 & 0x0f]);
        barray.writeByte(HEX_DIGITS[(b3 >> 4) & 0x0f]);
        barray.writeByte(HEX_DIGITS[b3 & 0x0f]);
        barray.writeByte(HEX_DIGITS[(b4 >> 4) & 0x0f]);
        barray.writeByte(HEX_DIGITS[b4 & 0x0f]);
        barray.writeByte(HEX_DIGITS[(b5 >> 4) & 0x0f]);
        barray.writeByte(HEX_DIGITS[b5 & 0x0f]);
        barray.writeByte(HEX_DIGITS[(b6 >> 4) & 0x0f]);
        barray.writeByte(HEX_DIGITS[b6 & 0x0f]);
        barray.writeByte(HEX_DIGITS[(b7 >> 4) & 0x0f]);
        barray.writeByte(HEX_DIGITS[b7 & 0x0f]);
    }

    /**
     * Returns hex value
     * @param hex Hexadecimal digit
     * @return The corresponding value
     * @throws AmexException If the hexadecimal digit is out-of-range
     */
    private int hexValue(byte hex) {
        
        // Check lower numeric interval [0..9]
        if ((byte)0xf0 <= hex && hex <= (byte)0xf9) {
            // Same signed comparison as readDigit, so the result is 0..9.
            return hex - (byte)0xf0;
        }
        // Check upper alpha interval (uppercase) [A..F]
        if ((byte)0xc1 <= hex && hex <= (byte)0xc6) {
            return hex - (byte)0xc1 + 10;
        }
        // Check lower alpha interval (lowercase) [a..f]
        if ((byte)0x81 <= hex && hex <= (byte)0x86) {
            // Lowercase letters are accepted on read, while the writers here only emit the bytes
            // in HEX_DIGITS, which fall in the first two ranges.
            return hex - (byte)0x81 + 10;
        }
        // Invalid hexadecimal value
        throw new AmexException(fieldError("Invalid hexadecimal: " +hex));
    }
}
