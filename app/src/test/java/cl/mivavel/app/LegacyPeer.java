package cl.mivavel.app;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import cl.mivavel.app.util.CodecUtils;
import cl.mivavel.app.util.DesCipher;

/**
 * The far end of a ciphered 0x1E link (an ACA station or a terminal concentrator) for the tests,
 * built from the frame formats and the project's DesCipher.
 */
final class LegacyPeer implements AutoCloseable {

	/** One frame read: its type and, for data frames, the body's fields. */
	record Frame(int type, int seq, int oper, Map<Character, String> labels, int tranCode, String text) {
	}

	final Socket socket;

	final DesCipher cipher = new DesCipher();

	int keyChanges;

	LegacyPeer(Socket socket) throws Exception {
		this.socket = socket;
		socket.setSoTimeout(10_000);
	}

	static String hex(byte[] key) {
		return CodecUtils.toHex(key).toUpperCase();
	}

	/** A data body: sequence, oper, labels (code and value pairs), the header and the text. */
	static byte[] body(int seq, int oper, String text, String... labels) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(seq);
		out.write(oper);
		for (int i = 0; i < labels.length; i += 2) {
			out.write(0x1C);
			out.write(labels[i].charAt(0));
			out.writeBytes(labels[i + 1].getBytes(StandardCharsets.ISO_8859_1));
		}
		out.writeBytes(new byte[] { 0x1D, ' ', ' ', ' ', '#', ' ', ' ', ' ' });
		out.writeBytes(text.getBytes(StandardCharsets.ISO_8859_1));
		return out.toByteArray();
	}

	/** Sends a frame; 'B', 'N' and 'K' bodies are padded with spaces and enciphered. */
	void send(int type, byte[] body) throws Exception {
		int padding = 0;
		if (type == 'B' || type == 'N' || type == 'K') {
			padding = cipher.getPadLength(body.length);
			byte[] padded = Arrays.copyOf(body, body.length + padding);
			Arrays.fill(padded, body.length, padded.length, (byte) ' ');
			body = cipher.encrypt(padded, 0, padded.length);
		}
		ByteBuffer frame = ByteBuffer.allocate(body.length + 8);
		frame.put((byte) 0x1E).put(String.format("%05d", body.length + 8).getBytes(StandardCharsets.ISO_8859_1));
		frame.put((byte) (' ' + padding)).put((byte) type).put(body);
		socket.getOutputStream().write(frame.array());
		socket.getOutputStream().flush();
	}

	/** The next frame; key changes ('K') are applied and skipped. */
	Frame receive() throws Exception {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		while (true) {
			byte[] header = new byte[8];
			in.readFully(header);
			int length = Integer.parseInt(new String(header, 1, 5, StandardCharsets.ISO_8859_1));
			int padding = header[6] - ' ', type = header[7];
			byte[] body = in.readNBytes(length - 8);
			if (type == 'K' || type == 'B')
				body = cipher.decrypt(ByteBuffer.wrap(body)).array();
			if (type == 'K') {
				String key = new String(body, 0, 16, StandardCharsets.ISO_8859_1);
				cipher.setDecryptKey(CodecUtils.fromHex(key));
				keyChanges++;
				continue;
			}
			if (type != ' ' && type != 'B')
				return new Frame(type, 0, 0, Map.of(), 0, null);
			body = unescape(body);
			ByteBuffer b = ByteBuffer.wrap(body, 0, body.length - padding);
			int seq = b.get() & 0xFF, oper = b.get() & 0xFF;
			Map<Character, String> labels = new HashMap<>();
			int c = b.get() & 0xFF;
			while (c == 0x1C) {
				char code = (char) b.get();
				StringBuilder value = new StringBuilder();
				while ((c = b.get() & 0xFF) != 0x1C && c != 0x1D)
					value.append((char) c);
				labels.put(code, value.toString());
			}
			b.position(b.position() + 3);
			int tranCode = b.get() & 0xFF;
			b.position(b.position() + 3);
			return new Frame(type, seq, oper, labels, tranCode,
					new String(body, b.position(), b.remaining(), StandardCharsets.ISO_8859_1));
		}
	}

	/** Reverses the run compression: DLE DLE is one DLE, DLE v n is n times v. */
	static byte[] unescape(byte[] body) {
		if (body.length < 3)
			return body;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(body[0]);
		out.write(body[1]);
		for (int i = 2; i < body.length; i++) {
			if (body[i] != 0x10) {
				out.write(body[i]);
			} else if (body[++i] == 0x10) {
				out.write(0x10);
			} else {
				byte value = body[i];
				for (int n = body[++i] & 0xFF; n > 0; n--)
					out.write(value);
			}
		}
		return out.toByteArray();
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}
}
