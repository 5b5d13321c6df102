package cl.mivavel.iso.vip8583;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HexFormat;

import cl.mivavel.lib.util.ByteArray;
import org.junit.jupiter.api.Test;

public class VipCodecTest {

    /**
     * Message under test; each setter passes its field number and the new value to updateBitmap
     * before storing it, so the bitmap follows the fields that are set.
     */
    public static class Auth extends VipMessage {
        private BigInteger pan;
        private Integer processingCode;
        private Long amount;
        private String track2;
        private String terminalId;
        private String keyData;
        private String extra;

        public BigInteger getPan() { return pan; }
        public void setPan(BigInteger v) { updateBitmap(2, v); pan = v; }
        public Integer getProcessingCode() { return processingCode; }
        public void setProcessingCode(Integer v) { updateBitmap(3, v); processingCode = v; }
        public Long getAmount() { return amount; }
        public void setAmount(Long v) { updateBitmap(4, v); amount = v; }
        public String getTrack2() { return track2; }
        public void setTrack2(String v) { updateBitmap(35, v); track2 = v; }
        public String getTerminalId() { return terminalId; }
        public void setTerminalId(String v) { updateBitmap(41, v); terminalId = v; }
        public String getKeyData() { return keyData; }
        public void setKeyData(String v) { updateBitmap(96, v); keyData = v; }
        public String getExtra() { return extra; }
        public void setExtra(String v) { updateBitmap(140, v); extra = v; }
    }

    /**
     * Target for copyTo; it has only the terminal id, and the test expects that property to be
     * filled from the decoded message.
     */
    public static class AuthBean {
        private String terminalId;

        public String getTerminalId() { return terminalId; }
        public void setTerminalId(String v) { terminalId = v; }
    }

    static VipFields<Auth> fields() {
        VipFields<Auth> f = new VipFields<>(192);
        f.add(new VipNumF4<>(0, 4, "Mti"));
        f.add(new VipBinF8<>(1, "Bitmap1"));
        f.add(new VipBinF8<>(65, "Bitmap2"));
        f.add(new VipBinF8<>(129, "Bitmap3"));
        f.add(new VipNumVX<>(2, 19, "Pan"), VipObfuscate.OFF);
        f.add(new VipNumF6<>(3, 6, "ProcessingCode"));
        f.add(new VipNumF12<>(4, 12, "Amount"));
        f.add(new VipTk2VL<>(35, 37, "Track2"));
        f.add(new VipStrFL<>(41, 8, "TerminalId"));
        f.add(new VipBinFH<>(96, 4, "KeyData"));
        f.add(new VipStrVL<>(140, 20, "Extra"));
        return f;
    }

    /**
     * Sets fields 2, 3, 4 and 41 only, so one bitmap is enough for the encoding.
     */
    static Auth sample() {
        Auth m = new Auth();
        m.setMti((short) 100);
        m.setPan(new BigInteger("4111111111111111"));
        m.setProcessingCode(0);
        m.setAmount(1000L);
        m.setTerminalId("TERM0001");
        return m;
    }

    @Test
    void encodesDecodesAndConvertsBcd() {
        VipFields<Auth> f = fields();
        byte[] bytes = new VipEncoder<Auth>(f) {}.encode(sample());
        // Expected bytes: MTI 0100; bitmap 70 00 00 00 00 80 00 00, where 0x70 sets bits 2, 3 and
        // 4 and 0x80 in the sixth byte sets bit 41; Pan as length 0x10 (16 digits) then its digits
        // in BCD; six-digit processing code; twelve-digit amount; then the eight terminal-id
        // bytes.
        assertEquals("0100" + "7000000000800000" + "104111111111111111" + "000000"
                + "000000001000" + "E3C5D9D4F0F0F0F1", HexFormat.of().withUpperCase().formatHex(bytes));

        Auth decoded = new Auth();
        new VipDecoder<Auth>(f) {}.decode(bytes, decoded);
        VipJsonWriter<Auth> json = new VipJsonWriter<>();
        new VipConverter<>(f).convert(decoded, json);
        assertEquals("{\"Mti (0,n-4)\": 100,\n\"Pan (2,n..19)\": 4111111111111111,\n"
                + "\"ProcessingCode (3,n-6)\": 0,\n\"Amount (4,n-12)\": 1000,\n"
                + "\"TerminalId (41,ans-8)\": \"TERM0001\"}", json.toString());
        // Switching field 41 to ALL after the JSON check masks every character, giving eight
        // asterisks for the eight-character id.
        f.get(41).setObfuscate(VipObfuscate.ALL);
        VipXmlWriter<Auth> xml = new VipXmlWriter<>();
        new VipConverter<>(f).convert(decoded, xml);
        assertTrue(xml.toString().endsWith("<TerminalId de=\"41,ans-8\">********</TerminalId>"), xml.toString());
        VipYamlWriter<Auth> yaml = new VipYamlWriter<>();
        new VipConverter<>(f).convert(decoded, yaml);
        assertTrue(yaml.toString().contains("Amount (4,n-12): [1000]\n"), yaml.toString());

        AuthBean bean = new AuthBean();
        decoded.copyTo(bean);
        assertEquals("TERM0001", bean.getTerminalId());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // writeClass prints generated Java source for a class named Auth; the check looks only for
        // the Pan declaration.
        f.writeClass("Auth", new PrintStream(out, true));
        assertTrue(out.toString().contains("private BigInteger pan;"), out.toString());
    }

    @Test
    void track2HexAndThirdBitmapRoundTrip() {
        VipFields<Auth> f = fields();
        Auth m = sample();
        m.setTrack2("12=34");
        m.setKeyData("ABCD0000");
        m.setExtra("more");
        byte[] bytes = new VipEncoder<Auth>(f) {}.encode(m);
        Auth decoded = new Auth();
        new VipDecoder<Auth>(f) {}.decode(bytes, decoded);
        assertEquals("12=34", decoded.getTrack2());
        assertEquals("ABCD0000", decoded.getKeyData());
        assertEquals("more", decoded.getExtra());
        // Field 140 is the 12th bit of the third bitmap (129 is its first); counting down from the
        // top bit 1 << 63, that is 1 << (64 - 12) = 1 << 52.
        assertEquals(1L << 52, decoded.getBitmap3());

        // 36 characters, near DE-35's maximum of 37, to round-trip a long track.
        String longTrack = "4111111111111111=2512101123456789012";
        m.setTrack2(longTrack);
        new VipDecoder<Auth>(f) {}.decode(new VipEncoder<Auth>(f) {}.encode(m), decoded);
        assertEquals(longTrack, decoded.getTrack2());
        m.setTrack2("12=3=4");
        // A second '=' must make encoding fail with VipException.
        assertThrows(VipException.class, () -> new VipEncoder<Auth>(f) {}.encode(m));

        // cut just before the Track-2 length byte (the terminal id's 8 bytes come after it)
        Auth t = sample();
        t.setTrack2("12=34");
        // Both messages share the MTI, an eight-byte first bitmap and fields 2 to 4, so sample()'s
        // encoded length minus its 8 terminal-id bytes is exactly where t's DE-35 starts.
        byte[] cut = Arrays.copyOf(new VipEncoder<Auth>(f) {}.encode(t), new VipEncoder<Auth>(f) {}.encode(sample()).length - 8);
        VipException e = assertThrows(VipException.class, () -> new VipDecoder<Auth>(f) {}.decode(cut, new Auth()));
        assertTrue(e.getMessage().contains("DE-35"), e.getMessage());
    }

    @Test
    void jsonQuotesMaskedNumbersAndEscapesText() {
        VipFields<Auth> f = fields();
        // KL4 keeps the last four digits, so the 16-digit Pan becomes 12 asterisks then 1111;
        // being masked, it is written as a quoted string instead of a bare number.
        f.get(2).setObfuscate(VipObfuscate.KL4);
        Auth m = sample();
        // Eight characters to fit the fixed ans-8 field, with a quote and a backslash that JSON
        // must escape.
        m.setTerminalId("JOE\"S\\AB");
        VipJsonWriter<Auth> json = new VipJsonWriter<>();
        new VipConverter<>(f).convert(m, json);
        assertTrue(json.toString().contains("\"Pan (2,n..19)\": \"************1111\",\n\"Proc"), json.toString());
        assertTrue(json.toString().endsWith("\"TerminalId (41,ans-8)\": \"JOE\\\"S\\\\AB\"}"), json.toString());
    }

    @Test
    void variableNumbersPadToTheirMinimumLength() {
        ByteArray out = new ByteArray(16);
        VipNumVI<Auth> vi = new VipNumVI<>(7, 4, 9, "X");
        // Minimum of 4 digits: 12 becomes length byte 04 and BCD 00 12.
        vi.encodeValue(12, out);
        VipNumVL<Auth> vl = new VipNumVL<>(7, 13, 18, "Y");
        // 13 digits: length byte 0D, then seven bytes, the odd digit count padded with a leading
        // zero nibble.
        vl.encodeValue(12L, out);
        VipNumVX<Auth> vx = new VipNumVX<>(7, 20, 30, "Z");
        // 20 digits: length byte 0x14, then ten BCD bytes.
        vx.encodeValue(BigInteger.valueOf(12), out);
        assertEquals("040012" + "0D00000000000012" + "1400000000000000000012", HexFormat.of().withUpperCase().formatHex(out.toBytes()));
        ByteBuffer in = ByteBuffer.wrap(out.toBytes());
        // Decoding reads the buffer in order, so each call must consume exactly its own bytes.
        assertEquals(12, vi.decodeValue(in));
        assertEquals(12L, vl.decodeValue(in));
        assertEquals(BigInteger.valueOf(12), vx.decodeValue(in));
    }

    @Test
    void berTlvHelpers() {
        VipField<Auth, ?> field = fields().get(41);
        ByteArray out = new ByteArray(16);
        // A two-byte tag is written as given; 200 exceeds 127, so its BER length takes the long
        // form 81 C8.
        field.writeTlvTag(0x9F26, out);
        field.writeTlvLength(200, out);
        field.writeTlvTag(0x5A, out);
        // 300 needs two length bytes, so 82 01 2C.
        field.writeTlvLength(300, out);
        assertEquals("9F2681C85A82012C", HexFormat.of().withUpperCase().formatHex(out.toBytes()));
        ByteBuffer in = ByteBuffer.wrap(out.toBytes());
        assertEquals(0x9F26, field.readTlvTag(in));
        assertEquals(200, field.readTlvLength(in));
        assertEquals(0x5A, field.readTlvTag(in));
        assertEquals(300, field.readTlvLength(in));
        // A lone 0x80, the indefinite-length form, is refused, as is a tag wider than two bytes.
        assertThrows(VipException.class, () -> field.readTlvLength(ByteBuffer.wrap(new byte[] {(byte) 0x80})));
        assertThrows(VipException.class, () -> field.writeTlvTag(0x10000, out));
    }
}
