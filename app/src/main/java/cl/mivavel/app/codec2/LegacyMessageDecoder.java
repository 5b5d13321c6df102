/*
 * Decodes one frame of the 0x1E link protocol from an inbound buffer into a MivaVelMessage, or
 * asks the codec for more bytes when the frame is not yet complete. decodeInbound validates the
 * 8-byte header, cuts the frame out of the buffer and branches on the type byte. Cipher-key, hello
 * and ciphered data frames pass through decipher first. Data frames then go through parseBody,
 * which runs unescape before reading the escaped header, labelled items and main header. The
 * constructor chosen fixes the side, the cipher and the label rules for the decoder's whole life.
 */
package cl.mivavel.app.codec2;

import cl.mivavel.app.util.CodecUtils;
import cl.mivavel.app.util.DesCipher;
import cl.mivavel.lib.channel.ChannelDecoder;
import cl.mivavel.lib.channel.CodecContext;
import cl.mivavel.lib.channel.CodecException;
import cl.mivavel.lib.message.Message;
import cl.mivavel.lib.util.ByteArray;

import java.nio.ByteBuffer;

public final class LegacyMessageDecoder implements ChannelDecoder {

	/**
	 * Null unless a DesCipher constructor was used, in which case decipher passes buffers through
	 * to it.
	 */
	private final DesCipher cipher;
	/**
	 * Set only by the DesCipher constructors; it turns on run-length unescaping of data bodies in
	 * unescape.
	 */
	private final boolean ciphered;
	/**
	 * Client-side decoders reject 'K', 'B' and 'N' frames, and they accept the '3' service name
	 * and 'P' process id labels.
	 */
	private final boolean clientSide;
	private final boolean extendedHeader; // session id byte in the escaped header
	private final boolean legacyFormat; // legacy label handling

	/**
	 * The unused parameters of the other constructors only pick an overload. This one is a server
	 * decoder whose escaped header carries a session id byte.
	 */
	public LegacyMessageDecoder() {
		clientSide = false;
		ciphered = false;
		cipher = null;
		extendedHeader = true;
		legacyFormat = false;
	}

	/**
	 * Client-side decoder with the short header.
	 */
	public LegacyMessageDecoder(short dummy) {
		clientSide = true;
		ciphered = false;
		cipher = null;
		extendedHeader = false;
		legacyFormat = false;
	}

	/**
	 * Plain server decoder with the short header and no cipher.
	 */
	public LegacyMessageDecoder(int dummy) {
		clientSide = false;
		ciphered = false;
		cipher = null;
		extendedHeader = false;
		legacyFormat = false;
	}

	/**
	 * Server decoder that deciphers 'K', 'B' and 'N' bodies and unescapes data bodies.
	 */
	public LegacyMessageDecoder(DesCipher cipher) {
		clientSide = false;
		ciphered = true;
		this.cipher = cipher;
		extendedHeader = false;
		legacyFormat = false;
	}

	/**
	 * Server decoder with legacy label handling; the byte overload below sets the same flags.
	 */
	public LegacyMessageDecoder(char dummy) {
		clientSide = false;
		ciphered = false;
		cipher = null;
		extendedHeader = false;
		legacyFormat = true;
	}

	public LegacyMessageDecoder(byte dummy) {
		clientSide = false;
		ciphered = false;
		cipher = null;
		extendedHeader = false;
		legacyFormat = true;
	}

	/**
	 * Sets the same flags as the single-argument DesCipher constructor.
	 */
	public LegacyMessageDecoder(DesCipher cipher, byte dummy) {
		clientSide = false;
		ciphered = true;
		this.cipher = cipher;
		extendedHeader = false;
		legacyFormat = false;
	}

	@Override
	public final Message decodeInbound(CodecContext codec, ByteBuffer buffer) throws Exception {
		int remain = buffer.remaining();

		// 8-byte message header
		if (8 > remain) {
			// The codec is told how many bytes are still short, and null means no message yet; the
			// buffer position is left untouched.
			codec.setMissingDecoderBytes(8 - remain);
			return null;
		}

		int offset = buffer.position();

		// read the message version code
		int version = buffer.get(offset) & 0xFF;
		if (0x1E != version) // record separator
			throw new CodecException("Invalid message version: " + version);

		// read the message length & padding
		int length;
		{
			int len1 = buffer.get(offset + 1) & 0xFF;
			int len2 = buffer.get(offset + 2) & 0xFF;
			int len3 = buffer.get(offset + 3) & 0xFF;
			int len4 = buffer.get(offset + 4) & 0xFF;
			int len5 = buffer.get(offset + 5) & 0xFF;

			// A first length character at or above '0' selects five decimal digits, so "00120"
			// gives 120. Anything lower selects base 94.
			if ('0' <= len1) {
				if (len1 < '0' || len1 > '9')
					throw new CodecException("Invalid message length digit1: " + len1);
				if (len2 < '0' || len2 > '9')
					throw new CodecException("Invalid message length digit2: " + len2);
				if (len3 < '0' || len3 > '9')
					throw new CodecException("Invalid message length digit3: " + len3);
				if (len4 < '0' || len4 > '9')
					throw new CodecException("Invalid message length digit4: " + len4);
				if (len5 < '0' || len5 > '9')
					throw new CodecException("Invalid message length digit5: " + len5);

				// read decimal length
				length = (((((len1 - '0') * 10 + (len2 - '0')) * 10
						+ (len3 - '0')) * 10 + (len4 - '0')) * 10 + (len5 - '0'));

			} else {
				// Base-94 digits count from '!'. The first digit is limited to '!'..'/', and
				// 100000 is added, so "!!!!\"" gives 1 + 100000 = 100001.
				if (len1 < '!' || len1 > '/')
					throw new CodecException("Invalid message length digit1: " + len1);
				if (len2 < '!' || len2 > '~')
					throw new CodecException("Invalid message length digit2: " + len2);
				if (len3 < '!' || len3 > '~')
					throw new CodecException("Invalid message length digit3: " + len3);
				if (len4 < '!' || len4 > '~')
					throw new CodecException("Invalid message length digit4: " + len4);
				if (len5 < '!' || len5 > '~')
					throw new CodecException("Invalid message length digit5: " + len5);

				// read base-94 length
				length = (((((len1 - '!') * 94 + (len2 - '!')) * 94
						+ (len3 - '!')) * 94 + (len4 - '!')) * 94 + (len5 - '!')) + 100000;
			}
		}

		// The padding byte holds 32 plus the number of trailing pad bytes, which must be 0 to 7; '
		// ' + 3 means 3 pad bytes.
		int padding = (buffer.get(offset + 6) & 0xFF) - 32; // usually ASCII space
		if (padding < 0 || padding > 7)
			throw new CodecException("Invalid message padding: " + padding);

		int type = buffer.get(offset + 7) & 0xFF;
		if (type < 32) // ASCII 0x20
			throw new CodecException("Invalid message type: " + type);

		// The length field counts the 8 header bytes too, so the body must at least hold the
		// padding.
		int dataLength = length - 8;
		if (dataLength < padding)
			throw new CodecException("Invalid message length: " + dataLength);

		// The header is checked before waiting for the rest, so a corrupt frame fails at once and
		// is not waited on.
		if (length > remain) {
			codec.setMissingDecoderBytes(length - remain);
			return null;
		}

		// setup some short-lived buffers
		final ByteBuffer slice; // for operations on produced messages
		ByteBuffer body; // for operations on message body (cyphered, and escaped)

		// View entire message
		slice = buffer.slice();
		// The slice starts at the frame's first byte. Moving the source buffer past the frame lets
		// the next call start at the following frame.
		slice.limit(length);
		buffer.position(offset + length);

		// View only message body
		slice.position(8);
		body = slice;

		// create the message object
		Message message = codec.createMessage();
		// The cast requires the codec's createMessage to produce a MivaVelMessage.
		MivaVelMessage mivaVel = (MivaVelMessage) message;

		// parse the message based on its type
		switch (type) {
			case 75: // 'K'
				// CipherKey Message Format
				{
					if (clientSide)
						throw new CodecException("Received a CipherKey message from a server");

					// Without a cipher, decipher returns the body as it is. The key text then
					// excludes the trailing padding and must be at least 32 bytes.
					ByteBuffer myBuffer = this.decipher(body);

					int len = myBuffer.remaining() - padding;
					if (len < 32)
						throw new CodecException("Cypher key message too short: " + len);

					mivaVel.setTypeCode(type);

					if (len > 0) {
						byte[] bytes = new byte[len];
						myBuffer.get(bytes, 0, len);
						mivaVel.setTextBytes(bytes);
					}
				}
				return message;

			case 66: // 'B'
				// Ciphered Message Format

				if (clientSide)
					throw new CodecException("Received a Ciphered message from a server");

				// Deliberate fall-through: the deciphered body is parsed as an escaped frame.
				body = decipher(body); // notice we are reusing variables

			case 32: // ' '
				// Escaped Message Format
				parseBody(body, type, padding, mivaVel);
				return message;

			case 69: { // 'E'
				// PollEnq Message Format

				int len = body.remaining();
				// Poll frames keep their whole body as text. Padding is not subtracted here.
				mivaVel.setType(Message.Type.PollEnq);
				mivaVel.setTypeCode(type);
				if (len > 0) {
					byte[] bytes = new byte[len];
					body.get(bytes, 0, len);
					mivaVel.setTextBytes(bytes);
				}
			}
				return message;

			case 65: { // 'A'
				// PollAck Message Format

				int len = body.remaining();
				mivaVel.setType(Message.Type.PollAck);
				mivaVel.setTypeCode(type);
				if (len > 0) {
					byte[] bytes = new byte[len];
					body.get(bytes, 0, len);
					mivaVel.setTextBytes(bytes);
				}
			}
				return message;

			case 78: // 'N'
				// Hello Message Format
				{
					if (clientSide)
						throw new CodecException("Received a Hello message from a server");

					// After padding, a hello body must hold at least 50 bytes: one sequence byte,
					// then the text.
					ByteBuffer myBuffer = this.decipher(body);

					int len = myBuffer.remaining() - padding;
					if (len < 50)
						throw new CodecException("Hello message too short: " + len);

					mivaVel.setTypeCode(type);

					mivaVel.setSequence(myBuffer.get() & 0xFF);
					len--; // text starts after the sequence byte

					if (len > 0) {
						byte[] bytes = new byte[len];
						myBuffer.get(bytes, 0, len);
						mivaVel.setTextBytes(bytes);
					}
				}
				return message;
		}

		// unknown message type
		throw new CodecException("Received an unknown message: " + type);
	}

	/**
	 * Running past the buffer's end makes ByteBuffer.get throw BufferUnderflowException, so a body
	 * that lacks a terminator or a full main header fails rather than returning a partial message.
	 */
	private void parseBody(ByteBuffer body, int type, int padding, MivaVelMessage destination) throws Exception {
		ByteBuffer buffer = unescape(body);

		// Escaped Message Format

		destination.setTypeCode(type);

		// read the intermediate escaped header
		destination.setSequence(buffer.get() & 0xFF);
		destination.setOperCode(buffer.get() & 0xFF);
		// This extended-header session id is overwritten by the main header's session id when it
		// is read.
		if (extendedHeader)
			destination.setSessionID(buffer.get() & 0xFF);

		ByteArray buff = new ByteArray(10);
		int c = buffer.get() & 0xFF;

		// parse the info items; 28 starts a label, 29 starts the main header
		for (;;) {
			// The main header is 7 bytes: a 2-byte big-endian server code, session id, tran code,
			// 2-byte form code and prot code. Everything after it, minus the padding, is text.
			if (29 == c) {
				// read the main header
				destination.setServerCode((buffer.get() & 0xFF) << 8 | (buffer.get() & 0xFF));
				destination.setSessionID(buffer.get() & 0xFF);
				destination.setTranCode(buffer.get() & 0xFF);
				destination.setFormCode((buffer.get() & 0xFF) << 8 | (buffer.get() & 0xFF));
				destination.setProtCode(buffer.get() & 0xFF);

				// read text message
				int len = buffer.remaining() - padding;
				if (len < 0)
					throw new CodecException("Message with invalid padding length");

				if (len > 0) {
					byte[] bytes = new byte[len];
					buffer.get(bytes, 0, len);
					destination.setTextBytes(bytes);
				}

				return;
			}
			// After the escaped header, only a label (28) or the main header (29) may follow.
			if (28 != c) {
				throw new CodecException("Message missing <GS> field", 1);
			}

			// read label and value
			char label = (char) (buffer.get() & 0xFF);

			buff.clear();
			// The value runs up to the next 28 or 29. That terminator stays in c, so the outer
			// loop handles it next.
			do {
				c = buffer.get() & 0xFF;
				if (29 == c || 28 == c)
					break;
				buff.writeByte(c);
			} while (true);

			/*
			 * Fill object with label identified info items
			 */
			switch (label) {
				case '1': // .... 49
					// Labels '1', '5' and 'p' are read only in legacy format, otherwise dropped.
					// '3' is also taken on the client side.
					if (legacyFormat)
						destination.setMulticastClass(readText(buff));
					break;

				case '3': // .... 51 (service name)
					if (clientSide || legacyFormat)
						destination.putLabel(Message.Label.ServiceName, readText(buff));
					break;

				case '5': // .... 53 (clientID)
					if (legacyFormat)
						destination.setMulticastClient(readText(buff));
					break;

				case 'C': // .... 67 (reply path)
					destination.putLabel(Message.Label.ReplyPath, readText(buff));
					break;

				case 'F': // .... 70 (layout name)
					destination.putLabel(Message.Label.LayoutName, readText(buff));
					break;

				case 'H': // .... 72 (switch name)
					destination.putLabel(Message.Label.SwitchName, readText(buff));
					break;

				// Both 'K' and 'M' fill the layout checksum label.
				case 'K': // .... 75 (checksum)
					destination.putLabel(Message.Label.LayoutChecksum, readText(buff));
					break;

				case 'M': // .... 77 (checksum)
					destination.putLabel(Message.Label.LayoutChecksum, readText(buff));
					break;

				case 'P': // .... 80 (PID or Process ID)
					if (clientSide)
						destination.setProcessID(readText(buff));
					break;

				case 'S': // .... 83 (server name)
					destination.putLabel(Message.Label.ServerName, readText(buff));
					break;

				case 'T': // .... 84 (service name)
					destination.putLabel(Message.Label.ServiceName, readText(buff));
					break;

				case 'o': // .... 111 (originator name)
					destination.putLabel(Message.Label.Originator, readText(buff));
					break;

				case 'p': // .... 112 (Process ID)
					if (legacyFormat)
						destination.setProcessID(readText(buff));
					break;

				// Unknown labels are still consumed up to their terminator and simply dropped.
				default: // ignore unknown labels
					break;
			}
		}
	}

	private ByteBuffer unescape(ByteBuffer buffer) {
		int remain = buffer.remaining();
		// Only ciphered decoders unescape, and bodies shorter than 3 bytes are returned as they
		// are.
		if (ciphered && remain >= 3) {
			// prepare the unescaped data buffer
			int len = (remain * 3) / 2; // initial capacity
			ByteArray buff = new ByteArray(len);

			// The sequence and oper bytes are copied raw, so a 16 in them is not an escape.
			buff.writeByte(buffer.get()); // put the first two data items
			buff.writeByte(buffer.get());

			for (byte unit; buffer.hasRemaining();) {
				unit = buffer.get();
				if (unit != 16) { // data items other than <DLE> are copied as they are
					buff.writeByte(unit);
					continue;
				}

				// <DLE><DLE> is a literal <DLE>, <DLE><value><count> is a repeat run
				byte value;

				if (!buffer.hasRemaining())
					throw new CodecException("Wrong DLE sequence");
				else if ((value = buffer.get()) == 16) {
					buff.writeByte(16);
					continue;
				}

				if (!buffer.hasRemaining())
					throw new CodecException("Wrong DLE sequence");
				// The count is unsigned, 0 to 255, and a count of 0 emits nothing. For example, 41
				// 10 20 03 becomes 41 20 20 20.
				int rep = buffer.get() & 0xFF;
				while (rep-- > 0)
					buff.writeByte(value);
			}

			// return unescaped data buffer
			return buff.toByteBuffer();
		}

		// nothing to unescape
		return buffer;
	}

	/**
	 * Returns the body unchanged when no cipher was given, so 'K' and 'N' frames also decode on
	 * decoders without a cipher.
	 */
	private ByteBuffer decipher(ByteBuffer buffer) throws Exception {
		if (cipher != null)
			return cipher.decrypt(buffer);
		return buffer;
	}

	/**
	 * An empty value gives null, not an empty string; bytes are read as Latin-1.
	 */
	private static String readText(ByteArray buff) {
		if (buff.getReadableBytes() > 0) {
			return buff.toString(CodecUtils.LATIN1_CHARSET);
		} else {
			return null;
		}
	}

}
