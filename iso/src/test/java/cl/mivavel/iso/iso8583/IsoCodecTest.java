/*
 * Tests the ISO 8583 codec on a small authorisation message. It covers the layout of the encoded
 * bytes and the bitmap bits the setters turn on, and a decode that returns the same values. It
 * also covers the JSON, XML and YAML writers with field masking, the secondary bitmap with a
 * three-digit-length field, the TLV decoders, and copying to and from beans. Each test builds its
 * own field table with fields(), so that masking changes made in one test stay out of the others.
 * The class-skeleton writer is also checked against the setter pattern the Auth class follows.
 */
package cl.mivavel.iso.iso8583;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

public class IsoCodecTest {

    /**
     * Each setter calls updateBitmap with its field number before storing the value, which keeps
     * the bitmap in step with the fields that are set.
     */
    public static class Auth extends IsoMessage {
        private String pan;
        private Integer processingCode;
        private Long amount;
        private Integer stan;
        private String privateData;

        public String getPan() { return pan; }
        public void setPan(String v) { updateBitmap(2, v); pan = v; }
        public Integer getProcessingCode() { return processingCode; }
        public void setProcessingCode(Integer v) { updateBitmap(3, v); processingCode = v; }
        public Long getAmount() { return amount; }
        public void setAmount(Long v) { updateBitmap(4, v); amount = v; }
        public Integer getStan() { return stan; }
        public void setStan(Integer v) { updateBitmap(11, v); stan = v; }
        public String getPrivateData() { return privateData; }
        public void setPrivateData(String v) { updateBitmap(120, v); privateData = v; }
    }

    /** A plain bean with some of the message's properties. */
    public static class AuthBean {
        private String pan;
        private Long amount;

        public String getPan() { return pan; }
        public void setPan(String v) { pan = v; }
        public Long getAmount() { return amount; }
        public void setAmount(Long v) { amount = v; }
    }

    /**
     * The expected encoding of sample() as upper-case hex, 54 bytes in all; that length is also
     * the base of the size check in secondBitmapAndLongFieldsRoundTrip.
     */
    static final String BYTES = "30323030" + "7020000000000000"
            + "3136" + "34313131313131313131313131313131"
            + "303030303030" + "303030303030303031303030" + "303031323334";

    /**
     * Each key carries the field's name, number and format. Pan is masked by KL4 because fields()
     * registers it that way.
     */
    static final String JSON = "{\"Mti (0,n-4)\": 200,\n"
            + "\"Pan (2,ans..19)\": \"************1111\",\n"
            + "\"ProcessingCode (3,n-6)\": 0,\n"
            + "\"Amount (4,n-12)\": 1000,\n"
            + "\"Stan (11,n-6)\": 1234}";

    static IsoFields<Auth> fields() {
        // Room for 128 fields, with bitmap fields at 1 and 65 so that fields above 64 can be
        // encoded.
        IsoFields<Auth> f = new IsoFields<>(128);
        f.add(new IsoNumF4<>(0, "Mti"));
        f.add(new IsoBinF8<>(1, "Bitmap1"));
        f.add(new IsoBinF8<>(65, "Bitmap2"));
        f.add(new IsoStrV2<>(2, 19, "Pan"), IsoObfuscate.KL4);
        f.add(new IsoNumF6<>(3, "ProcessingCode"));
        f.add(new IsoNumF12<>(4, "Amount"));
        f.add(new IsoNumF6<>(11, "Stan"));
        f.add(new IsoStrV3<>(120, 999, "PrivateData"));
        return f;
    }

    static Auth sample() {
        Auth m = new Auth();
        m.setMti((short) 200);
        m.setPan("4111111111111111");
        m.setProcessingCode(0);
        m.setAmount(1000L);
        m.setStan(1234);
        return m;
    }

    static String convert(IsoFields<Auth> f, Auth m, IsoWriter<Auth> w) {
        new IsoConverter<>(f).convert(m, w);
        return w.toString();
    }

    @Test
    void encodesDecodesAndConvertsWithMasking() {
        IsoFields<Auth> f = fields();
        byte[] bytes = new IsoEncoder<>(f).encode(sample(), false);
        assertEquals(BYTES, HexFormat.of().withUpperCase().formatHex(bytes),
                "encoded bytes");
        // Bytes 4 to 11 hold the primary bitmap, so byte 11 is its last byte and 0x01 is its
        // lowest bit, bit 64.
        assertEquals(0x01, new IsoEncoder<>(f).encode(sample(), true)[11], "MAC flag sets bit 64");

        Auth decoded = new Auth();
        new IsoDecoder<>(f).decode(bytes, decoded);
        // Fields 2, 3 and 4 give 0x70 in the first byte and field 11 gives 0x20 in the second.
        assertEquals(0x7020000000000000L, decoded.getBitmap1());
        assertEquals(JSON, convert(f, decoded, new IsoJsonWriter<>()));
        assertEquals("<Mti de=\"0,n-4\">200</Mti><Pan de=\"2,ans..19\">************1111</Pan>"
                + "<ProcessingCode de=\"3,n-6\">0</ProcessingCode><Amount de=\"4,n-12\">1000</Amount>"
                + "<Stan de=\"11,n-6\">1234</Stan>", convert(f, decoded, new IsoXmlWriter<>()));
        String yaml = convert(f, decoded, new IsoYamlWriter<>());
        assertTrue(yaml.contains("Pan (2,ans..19): [************1111]\n"), yaml);
        assertTrue(yaml.contains("Stan (11,n-6): [1234]\n"), yaml);
        // KL4 keeps only the last four characters and masks the rest. A value of exactly four
        // characters stays unmasked, while ALL masks every character.
        assertEquals("******6789", IsoObfuscate.KL4.obfuscate("0123456789"));
        assertEquals("1234", IsoObfuscate.KL4.obfuscate("1234"));
        assertEquals("****", IsoObfuscate.ALL.obfuscate("1234"));
    }

    @Test
    void secondBitmapAndLongFieldsRoundTrip() {
        IsoFields<Auth> f = fields();
        Auth m = sample();
        m.setPrivateData("x".repeat(999));
        byte[] bytes = new IsoEncoder<>(f).encode(m, false);
        // The sample's 54 bytes, plus 8 for the secondary bitmap, 3 ahead of the value, and the
        // 999 characters of field 120.
        assertEquals(54 + 8 + 3 + 999, bytes.length);
        Auth decoded = new Auth();
        new IsoDecoder<>(f).decode(bytes, decoded);
        assertEquals(m.getPrivateData(), decoded.getPrivateData());
        // Field 120 is bit 56 of the secondary bitmap, and with bit 1 as the top bit that is 1L <<
        // (64 - 56).
        assertEquals(1L << 8, decoded.getBitmap2());
    }

    @Test
    void jsonQuotesMaskedNumbersAndEscapesText() {
        IsoFields<Auth> f = fields();
        f.get(4).setObfuscate(IsoObfuscate.ALL);
        Auth m = sample();
        m.setPan("JOES\"\\AB");
        String json = convert(f, m, new IsoJsonWriter<>());
        // KL4 masks the first four of the eight characters. The quote and backslash left in clear
        // are escaped, and the masked Amount is written as a quoted string instead of a number.
        assertTrue(json.contains("\"Pan (2,ans..19)\": \"****\\\"\\\\AB\",\n"), json);
        assertTrue(json.contains("\"Amount (4,n-12)\": \"****\",\n"), json);
    }

    @Test
    void rejectsBadInput() {
        IsoFields<Auth> f = fields();
        Auth m = sample();
        // Twenty digits is more than field 2's maximum of 19, so encoding must throw.
        m.setPan("41111111111111111111");
        assertThrows(IsoException.class, () -> new IsoEncoder<>(f).encode(m, false));
        byte[] bytes = new IsoEncoder<>(f).encode(sample(), false);
        // Dropping the last 3 bytes cuts into field 11, so decoding must throw.
        byte[] cut = java.util.Arrays.copyOf(bytes, bytes.length - 3);
        assertThrows(IsoException.class, () -> new IsoDecoder<>(f).decode(cut, new Auth()));
        IsoFields<Auth> noMti = new IsoFields<>(128);
        // A field table with no fields is refused as soon as the encoder is built.
        assertThrows(IsoException.class, () -> new IsoEncoder<>(noMti));
    }

    static class TlvDecoder extends IsoTlvDecoder<Auth> {
        TlvDecoder() {
            super(fields());
        }
    }

    @Test
    void decodesDecimalTlv() {
        TlvDecoder d = new TlvDecoder();
        IsoTlvElements e2 = new IsoTlvElements();
        // With the flag true the first character is read as the TCC. The rest splits into
        // two-digit tag, two-digit length and value: 01/03/ABC, then 02/05/HELLO.
        d.decodeTLV2("R0103ABC0205HELLO", true, e2);
        assertEquals('R', e2.getTcc());
        assertEquals("ABC", e2.getElement(1));
        assertEquals("HELLO", e2.getElement(2));

        IsoTlvElements e3 = new IsoTlvElements();
        // Three-digit tags and lengths: 001/003/XYZ, then tag 250 with length 000, which gives an
        // empty element.
        d.decodeTLV3("001003XYZ250000", e3);
        assertEquals("XYZ", e3.getElement(1));
        assertEquals("", e3.getElement(250));

        assertThrows(IsoException.class, () -> d.decodeTLV2("0100", false, new IsoTlvElements()));
        // A length of 5 with only three characters left fails, as does a non-digit tag in the
        // three-digit form.
        assertThrows(IsoException.class, () -> d.decodeTLV2("0105ABC", false, new IsoTlvElements()));
        assertThrows(IsoException.class, () -> d.decodeTLV3("00A003XYZ", new IsoTlvElements()));
    }

    @Test
    void copiesToAndFromBeans() {
        AuthBean bean = new AuthBean();
        sample().copyTo(bean);
        assertEquals("4111111111111111", bean.getPan());
        assertEquals(1000L, bean.getAmount());

        Auth m = new Auth();
        m.copyFrom(bean);
        assertEquals("4111111111111111", m.getPan());
        // copyFrom goes through the setters, so Pan and Amount turn on bits 2 and 4, which gives
        // 0x50 in the first byte.
        assertEquals(0x5000000000000000L, m.getBitmap1(), "setters update the bitmap");
    }

    @Test
    void writesClassSkeleton() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The skeleton follows the same pattern as Auth above: a private field, and a setter that
        // calls updateBitmap with the field number.
        fields().writeClass("Auth", new PrintStream(out, true));
        String text = out.toString();
        assertTrue(text.startsWith("public class Auth"), text);
        assertTrue(text.contains("    private Long amount;"), text);
        assertTrue(text.contains("    public void setPan(final String pan)"), text);
        assertTrue(text.contains("        updateBitmap(2, pan);"), text);
        assertTrue(text.contains("Stan (DE-11,Format=n-6)"), text);
    }
}
