package cl.pelnorex.netclient;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A message of the switch's legacy server protocol: a header, numbered labels and the data.
 * <p>
 * Body layout (after the frame header): sequence, oper, then labels as 0x1C, the label code and
 * its Latin-1 value, then 0x1D, server code (2 bytes), session id, transaction code, form code (2
 * bytes), protocol code, and the data to the end.
 */
public class Message {

    static final int LABEL = 0x1C, HEADER = 0x1D;

    int sequence = '!';
    int oper = ' ';
    int serverCode = 0x2020;
    int sessionId = ' ';
    int tranCode = '#';
    int formCode = 0x2020;
    int protCode = ' ';
    final Map<Integer, String> labels = new LinkedHashMap<>();
    private byte[] data = new byte[0];

    public Message() {
    }

    /**
     * The data as Latin-1 text.
     */
    public String getData() {
        return new String(data, StandardCharsets.ISO_8859_1);
    }

    void setData(String text) {
        data = text.getBytes(StandardCharsets.ISO_8859_1);
    }

    public byte[] getDataBytes() {
        return data;
    }

    public void setDataBytes(byte[] data) {
        this.data = data;
    }

    /**
     * The value of a label by its one-byte code, e.g. 83 ('S') the server name; null when absent.
     */
    public String getLabel(int code) {
        return labels.get(code);
    }

    /**
     * Reads a message body.
     *
     * @param machineEndian True when the two-byte codes are in this machine's byte order, false
     *                      when big-endian as on the wire.
     * @throws NetException The bytes are not a message.
     */
    public static Message unserialize(byte[] buf, int off, int len, boolean machineEndian) {
        ByteBuffer in = ByteBuffer.wrap(buf, off, len)
                .order(machineEndian ? ByteOrder.nativeOrder() : ByteOrder.BIG_ENDIAN);
        try {
            Message msg = new Message();
            msg.sequence = in.get() & 0xFF;
            msg.oper = in.get() & 0xFF;
            int b = in.get() & 0xFF;
            while (b == LABEL) {
                int code = in.get() & 0xFF;
                int start = in.position();
                while ((b = in.get() & 0xFF) != LABEL && b != HEADER) {
                }
                int end = in.position() - 1;
                msg.labels.put(code, end > start
                        ? new String(buf, start, end - start, StandardCharsets.ISO_8859_1) : null);
            }
            if (b != HEADER) {
                throw new NetException("Missing message header");
            }
            msg.serverCode = in.getShort() & 0xFFFF;
            msg.sessionId = in.get() & 0xFF;
            msg.tranCode = in.get() & 0xFF;
            msg.formCode = in.getShort() & 0xFFFF;
            msg.protCode = in.get() & 0xFF;
            msg.data = new byte[in.remaining()];
            in.get(msg.data);
            return msg;
        } catch (java.nio.BufferUnderflowException e) {
            throw new NetException("Truncated message");
        }
    }

    /**
     * The body in wire order.
     */
    byte[] serialize() {
        ByteBuffer out = ByteBuffer.allocate(16 + data.length
                + labels.values().stream().mapToInt(v -> v.length() + 2).sum());
        out.put((byte) sequence).put((byte) oper);
        labels.forEach((code, value) -> out.put((byte) LABEL).put((byte) (int) code)
                .put(value.getBytes(StandardCharsets.ISO_8859_1)));
        out.put((byte) HEADER).putShort((short) serverCode).put((byte) sessionId).put((byte) tranCode)
                .putShort((short) formCode).put((byte) protCode).put(data);
        byte[] body = new byte[out.position()];
        out.flip().get(body);
        return body;
    }
}
