/*
 * Fixed-width numeric field of sixteen digits holding a Long, coded digit by digit here instead of
 * through a readNumber/writeNumber helper. Decoding accumulates sixteen readDigit results from
 * left to right. Encoding rejects negative values and values above sixteen nines, then writes one
 * ASCII digit per power of ten, most significant first, so small values come out with leading
 * zeros.
 */
package cl.mivavel.iso.iso8583;

import cl.mivavel.lib.util.ByteArray;

import java.nio.ByteBuffer;

/**
 * Numeric field: 16 digits.
 */
public class IsoNumF16<M> extends IsoField<M, Long> {

    public IsoNumF16(int index, String name) {
        super(index, "n-16", 16, 16, Long.class, name);
    }

    @Override
    public Long decodeValue(ByteBuffer buffer) {
        // digit accumulation of 16 single digits
        long value = readDigit(buffer);
        // Each step shifts the running value one decimal place; sixteen digits always fit, since
        // 9999999999999999 is below Long.MAX_VALUE.
        value = value * 10 + readDigit(buffer);
        value = value * 10 + readDigit(buffer);
        value = value * 10 + readDigit(buffer);
        value = value * 10 + readDigit(buffer);
        value = value * 10 + readDigit(buffer);
        value = value * 10 + readDigit(buffer);
        value = value * 10 + readDigit(buffer);
        value = value * 10 + readDigit(buffer);
        value = value * 10 + readDigit(buffer);
        value = value * 10 + readDigit(buffer);
        value = value * 10 + readDigit(buffer);
        value = value * 10 + readDigit(buffer);
        value = value * 10 + readDigit(buffer);
        value = value * 10 + readDigit(buffer);
        value = value * 10 + readDigit(buffer);
        return value;
    }

    @Override
    public void encodeValue(Long value, ByteArray barray) {
		long n = value;
		if (n < 0) throw new IsoException(fieldError("Value is negative: "+n));
		// Without this bound the first digit would be taken mod 10 and the higher digits lost.
		if (n > 9999999999999999L) throw new IsoException(fieldError("Value is too large: "+n));
		// Example: 42 gives fourteen '0' bytes, then '4' and '2'.
		barray.writeByte('0'+(int)(n / 1000000000000000L % 10));
		barray.writeByte('0'+(int)(n / 100000000000000L % 10));
		barray.writeByte('0'+(int)(n / 10000000000000L % 10));
		barray.writeByte('0'+(int)(n / 1000000000000L % 10));
		barray.writeByte('0'+(int)(n / 100000000000L % 10));
		barray.writeByte('0'+(int)(n / 10000000000L % 10));
		barray.writeByte('0'+(int)(n / 1000000000L % 10));
		barray.writeByte('0'+(int)(n / 100000000L % 10));
		barray.writeByte('0'+(int)(n / 10000000L % 10));
		barray.writeByte('0'+(int)(n / 1000000L % 10));
		barray.writeByte('0'+(int)(n / 100000L % 10));
		barray.writeByte('0'+(int)(n / 10000L % 10));
		barray.writeByte('0'+(int)(n / 1000L % 10));
		barray.writeByte('0'+(int)(n / 100L % 10));
		barray.writeByte('0'+(int)(n / 10L % 10));
		barray.writeByte('0'+(int)(n % 10));
    }
}
