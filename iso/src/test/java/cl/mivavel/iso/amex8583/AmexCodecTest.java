package cl.mivavel.iso.amex8583;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

public class AmexCodecTest {

    public static class Auth extends AmexMessage {
        private String pan;
        private Integer processingCode;
        private Long amount;
        private Integer stan;
        private BigDecimal rate;

        public String getPan() { return pan; }
        public void setPan(String v) { updateBitmap(2, v); pan = v; }
        public Integer getProcessingCode() { return processingCode; }
        public void setProcessingCode(Integer v) { updateBitmap(3, v); processingCode = v; }
        public Long getAmount() { return amount; }
        public void setAmount(Long v) { updateBitmap(4, v); amount = v; }
        public Integer getStan() { return stan; }
        public void setStan(Integer v) { updateBitmap(11, v); stan = v; }
        public BigDecimal getRate() { return rate; }
        public void setRate(BigDecimal v) { updateBitmap(10, v); rate = v; }
    }

    public static class AuthBean {
        private Long amount;

        public Long getAmount() { return amount; }
        public void setAmount(Long v) { amount = v; }
    }

    static AmexFields<Auth> fields() {
        AmexFields<Auth> f = new AmexFields<>(64);
        f.add(new AmexNumF4<>(0, "Mti"));
        f.add(new AmexBinF8<>(1, "Bitmap"));
        f.add(new AmexStrV2<>(2, 19, "Pan"), AmexObfuscate.OFF);
        f.add(new AmexNumF6<>(3, "ProcessingCode"));
        f.add(new AmexNumF12<>(4, "Amount"));
        f.add(new AmexDecFL<>(10, 8, 2, "Rate"));
        f.add(new AmexNumF6<>(11, "Stan"));
        return f;
    }

    static Auth sample() {
        Auth m = new Auth();
        m.setMti((short) 1100);
        m.setPan("371449635398431");
        m.setProcessingCode(4000);
        m.setAmount(2500L);
        m.setStan(1);
        return m;
    }

    @Test
    void encodesDecodesAndConvertsEbcdic() {
        AmexFields<Auth> f = fields();
        byte[] bytes = new AmexEncoder<>(f).encode(sample(), false);
        assertEquals("F1F1F0F0" + "7020000000000000" + "F1F5F3F7F1F4F4F9F6F3F5F3F9F8F4F3F1"
                + "F0F0F4F0F0F0" + "F0F0F0F0F0F0F0F0F2F5F0F0" + "F0F0F0F0F0F1",
                HexFormat.of().withUpperCase().formatHex(bytes));

        Auth decoded = new Auth();
        new AmexDecoder<>(f).decode(bytes, decoded);
        AmexConverter<Auth> converter = new AmexConverter<>(f);
        AmexJsonWriter<Auth> json = new AmexJsonWriter<>();
        converter.convert(decoded, json);
        assertEquals("{\"Mti (0,n-4)\": 1100,\n\"Pan (2,ans..19)\": \"371449635398431\",\n"
                + "\"ProcessingCode (3,n-6)\": 4000,\n\"Amount (4,n-12)\": 2500,\n\"Stan (11,n-6)\": 1}",
                json.toString());
        AmexXmlWriter<Auth> xml = new AmexXmlWriter<>();
        converter.convert(decoded, xml);
        assertTrue(xml.toString().startsWith("<Mti de=\"0,n-4\">1100</Mti><Pan de=\"2,ans..19\">"), xml.toString());
        AmexYamlWriter<Auth> yaml = new AmexYamlWriter<>();
        f.get(2).setObfuscate(AmexObfuscate.KL4);
        converter.convert(decoded, yaml);
        assertTrue(yaml.toString().contains("Pan (2,ans..19): [***********8431]\n"), yaml.toString());

        AuthBean bean = new AuthBean();
        decoded.copyTo(bean);
        assertEquals(2500L, bean.getAmount());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        f.writeClass("Auth", new PrintStream(out, true));
        assertTrue(out.toString().contains("updateBitmap(11, stan);"), out.toString());
    }

    @Test
    void decimalFieldScalesAndRejectsWithAmexException() {
        AmexFields<Auth> f = fields();
        Auth m = sample();
        m.setRate(new BigDecimal("12.34"));
        Auth decoded = new Auth();
        new AmexDecoder<>(f).decode(new AmexEncoder<>(f).encode(m, false), decoded);
        assertEquals(new BigDecimal("12.34"), decoded.getRate());

        m.setRate(new BigDecimal("-1"));
        assertThrows(AmexException.class, () -> new AmexEncoder<>(f).encode(m, false));
        m.setRate(new BigDecimal("1000000"));
        assertThrows(AmexException.class, () -> new AmexEncoder<>(f).encode(m, false));
    }

    @Test
    void jsonQuotesMaskedNumbersAndEscapesText() {
        AmexFields<Auth> f = fields();
        f.get(4).setObfuscate(AmexObfuscate.KL4);
        Auth m = sample();
        m.setPan("JOE\"S\\A\tB");
        AmexJsonWriter<Auth> json = new AmexJsonWriter<>();
        new AmexConverter<>(f).convert(m, json);
        assertTrue(json.toString().contains("\"Pan (2,ans..19)\": \"JOE\\\"S\\\\A\\u0009B\",\n"), json.toString());
        assertTrue(json.toString().contains("\"Amount (4,n-12)\": \"2500\",\n"), json.toString());
    }

    @Test
    void rejectsSecondaryBitmap() {
        byte[] bytes = new AmexEncoder<>(fields()).encode(sample(), false);
        bytes[4] |= (byte) 0x80;
        assertThrows(AmexException.class, () -> new AmexDecoder<>(fields()).decode(bytes, new Auth()));
    }
}
