/*
 * Runs one outbound session of LtermClient over a legacy framed protocol, encrypted with DES keyed
 * from the client's hidden key. Inbound frames are routed by a one-byte type code: requests and
 * responses become Request messages with originator, unique id and service labels filled in, while
 * poll acks and key changes are handled locally. Routing captures logon and account ids from
 * certain ACASER and ACCSER requests, and on error these ids drive a disconnect or logout request
 * for the lost session. Outgoing messages are unpacked and stripped of their originator before
 * encoding, and changeCryptoKeys sends a new key and then switches the encrypt key under the
 * cipher's lock.
 */
package cl.mivavel.app.aca;

import static cl.mivavel.lib.message.Message.Label.Originator;
import static cl.mivavel.lib.message.Message.Label.ReplyPath;
import static cl.mivavel.lib.message.Message.Label.ServerName;
import static cl.mivavel.lib.message.Message.Label.ServiceName;
import static cl.mivavel.lib.message.Message.Label.SwitchName;
import static cl.mivavel.lib.message.Message.Label.UniqueID;

import cl.mivavel.app.channel.ConnectionState;
import cl.mivavel.app.channel.ConnectorChannel;
import cl.mivavel.app.channel.WriteCallback;
import cl.mivavel.app.codec2.LegacyMessageEncoder;
import cl.mivavel.app.codec2.LegacyMessageDecoder;
import cl.mivavel.app.codec2.MivaVelMessage;
import cl.mivavel.app.codec2.PollMessages;
import cl.mivavel.app.util.CodecUtils;
import cl.mivavel.app.util.DesCipher;
import cl.mivavel.lib.message.Message;
import cl.mivavel.lib.message.Message.Type;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.util.Random;
import java.util.concurrent.locks.Lock;

final class LtermSessionHandler extends ConnectorChannel {

  private final LegacyMessageDecoder decoder;
  private final LegacyMessageEncoder encoder;
  private final DesCipher cipher;

  /**
   * Captured by recordSessionLabels, appended to the log prefix and consumed once by onError.
   */
  private volatile String logonId;
  private volatile String accountId;

  LtermSessionHandler(final LtermClient server,
      final AsynchronousSocketChannel channel, final URI address)
          throws Exception {
    super(server, channel, address);
    // Sixteen hex digits decode to the 8-byte DES key.
    final byte[] key =
        CodecUtils.fromHex(server.getHiddenKey());
    cipher = new DesCipher();
    cipher.setKey(key);
    decoder = new LegacyMessageDecoder(cipher);
    encoder = new LegacyMessageEncoder(cipher, server.isCypherAll());
    // Starts IDLE with no connect handshake, unlike LtermServerSession.
    setState(ConnectionState.IDLE);
  }

  @Override
  public boolean isPersistent() {
    return true;
  }

  @Override
  protected String getLogPrefix() {
    // Builds base/label/logon/account and skips each part that is null; 65 is only the initial
    // capacity.
    final StringBuilder b = new StringBuilder(65);
    b.append(super.getLogPrefix());
    String s = getLabel();
    if (s != null) {
      b.append('/');
      b.append(s);
    }
    if ((s = logonId) != null) {
      b.append('/');
      b.append(s);
    }
    if ((s = accountId) != null) {
      b.append('/');
      b.append(s);
    }
    return b.toString();
  }

  @Override
  protected void onError(final Throwable error) {
    super.onError(error);
    getServer().removeChannel(this);
    String s = logonId;
    final String v = accountId;
    // The ids are cleared before anything is dispatched, so a repeated error finds them null and
    // sends no second notice.
    logonId = accountId = null;
    // A logon id takes precedence: when both ids are set, only ACA-DISCON is sent and ACC-LOGOUT
    // is not.
    if (s != null) {
      try {
        // The session id serves as the request text and, prefixed with '!', as the originator.
        s = getId();
        final MivaVelMessage request = new MivaVelMessage();
        request.putLabel(ServerName, "ACASER");
        request.putLabel(ServiceName, "ACA-DISCON");
        request.putLabel(ReplyPath, "E*");
        request.putLabel(Originator, '!' + s);
        request.putLabel(UniqueID, getSuffix());
        request.setText(s);
        dispatchMessage(request);
      } catch (final Throwable ex) {
        logException(ex, "Could not dispatch ACASER.ACA-DISCON");
      }
    } else if (v != null) {
      try {
        s = getId();
        final MivaVelMessage request = new MivaVelMessage();
        request.putLabel(ServerName, "ACCSER");
        request.putLabel(ServiceName, "ACC-LOGOUT");
        request.putLabel(ReplyPath, "E*");
        request.putLabel(Originator, '!' + s);
        request.putLabel(UniqueID, getSuffix());
        request.setText(s);
        request.setTranCode(37);
        dispatchMessage(request);
      } catch (final Throwable ex) {
        logException(ex, "Could not dispatch ACCSER.ACC-LOGOUT");
      }
    }
  }

  @Override
  protected Message decode(final ByteBuffer input) throws Exception {
    return decoder.decodeInbound(getReader(), input);
  }

  @Override
  protected ByteBuffer encode(final MivaVelMessage output) throws Exception {
    return encoder.encodeOutbound(getReader(), output);
  }

  @Override
  protected void onMessage(final MivaVelMessage message) throws Exception {
    // Code 0x20 and 'B' frames are routed the same way; any other code sends an error frame back
    // to the peer.
    switch (message.getTypeCode()) {
    case 0x20: // RESPONSE MESSAGE
      routeRequest(message);
      break;
    case 'A': // POLL ACK
      onPollAck(message);
      break;
    case 'B': // REQUEST MESSAGE
      routeRequest(message);
      break;
    case 'K': // CHANGE KEY
      updateDecryptKey(message);
      break;
    default:
      sendError("Invalid inbound message type: " + message.getTypeCode());
    }
  }

  private void routeRequest(final MivaVelMessage request) throws Exception {
    request.setType(Type.Request);
    String s;
    if (request.getLabel(ServiceName) == null) {
      // Without a service label, the tran code becomes one, e.g. tran code 65 gives "[A]".
      s = "[" + (char)request.getTranCode() + ']';
      request.putLabel(ServiceName, s);
    }
    // The originator is the session id character followed by this channel's id, e.g. 'X' and "L1"
    // give "XL1".
    s = (char)request.getSessionID() + getId();
    request.putLabel(Originator, s);
    // A "*" switch name is dropped and not forwarded.
    if ("*".equals(request.getLabel(SwitchName))) {
      request.removeLabel(SwitchName);
    }
    request.putLabel(UniqueID, getSuffix());
    // Logon and account ids are recorded before the header is packed and the request is
    // dispatched.
    recordSessionLabels(request);
    request.packHeader();
    dispatchMessage(request);
  }

  private void updateDecryptKey(final MivaVelMessage message)
      throws Exception {
    String s = message.getText();
    // Only the first 16 hex characters are used, giving an 8-byte decrypt key; shorter text keeps
    // the current key and reports an error.
    if (s.length() < 16) {
      sendError("Message length is too short");
    } else {
      s = s.substring(0, 16);
      cipher.setDecryptKey(CodecUtils.fromHex(s));
    }
  }

  private void recordSessionLabels(final MivaVelMessage request) {
    final String serverName = request.getLabel(ServerName);
    if ("ACASER".equals(serverName)) {
      if ("ACA-LOGON".equals(request.getLabel(ServiceName))) {
        final String text = request.getText();
        // The logon id is the first 40 characters, trimmed; shorter text records nothing.
        if (text != null && text.length() >= 40) {
          logonId = text.substring(0, 40).trim();
        }
      }
    } else if ("ACCSER".equals(serverName)) {
      if (isLoginMessage(request)) {
        final String text = request.getText();
        // The account id is the first 7 characters, trimmed; shorter text records nothing.
        if (text != null && text.length() >= 7) {
          accountId = text.substring(0, 7).trim();
        }
      }
    }
  }

  private static boolean isLoginMessage(final MivaVelMessage request) {
    int s;
    // Tran code 43 or 44, or either of two service names, marks a login.
    if ((s = request.getTranCode()) == 43) {
      return true;
    } else if (s == 44) {
      return true;
    } else if ("ACC-LOGINW".equals(request.getLabel(ServiceName))) {
      return true;
    } else if ("ACC-INIW".equals(request.getLabel(ServiceName))) {
      return true;
    }
    return false;
  }

  @Override
  public void writeMessage(final MivaVelMessage message,
      final WriteCallback callback) throws Exception {
    // Header fields are unpacked so that labels can be removed and codes set before encoding.
    message.unpackHeader();
    final Type type = message.getType();
    switch (type) {
    case Request:
      message.removeLabel(Originator);
      break;
    case Reply: // -> RESPONSE
      // A reply goes out as a response: blank operation code, no originator, and a tran code
      // derived from the message.
      message.setOperCode(' ');
      message.removeLabel(Originator);
      message.deriveTranCode();
      break;
    case Multicast:
      break;
    default:
      // Any other type is refused before anything is written.
      throw new IllegalArgumentException("Invalid outbound type: " + type);
    }
    super.writeMessage(message, callback);
  }

  private void sendError(final String text) throws Exception {
    if (text == null || text.isEmpty()) {
      throw new NullPointerException("Error text is null or empty");
    }
    logWarning("Sending error message: %s", text);
    final MivaVelMessage reply = new MivaVelMessage(this);
    // The error frame is built from scratch with a fixed reply path and protocol code, and is not
    // a reply to the offending message.
    reply.putLabel(ReplyPath, "K*");
    reply.setProtCode(0x31);
    reply.setText(text);
    sendMessage(reply, true);
  }

  @Override
  protected void onPollEnq(final MivaVelMessage message) throws Exception {
    // A poll enquiry is answered directly with an ack buffer that skips message encoding.
    writeBuffer(PollMessages.pollAckBuffer());
  }

  @Override
  protected ByteBuffer createPollMessage() throws Exception {
    return PollMessages.pollEnqBuffer();
  }

  @Override
  protected void changeCryptoKeys(final Random random) throws Exception {
    // Generates 16 random bytes, sends their hex form encrypted under the current key, then
    // switches the encrypt key to the raw bytes.
    final byte[] clear = new byte[16];
    random.nextBytes(clear);
    final byte[] encoded = CodecUtils.toHexBytes(clear);
    byte[] coded;
    final ByteBuffer output = ByteBuffer.allocate(16 + 24);
    output.put((byte)0x1E);
    output.put((byte)'0');
    output.put((byte)'0');
    output.put((byte)'0');
    output.put((byte)'4');
    output.put((byte)'0');
    output.put((byte)' ');
    output.put((byte)'K');
    final Lock lock = cipher.getEncryptLock();
    // Holding the encrypt lock across encryption, send and key switch makes the K frame the last
    // frame encrypted under the old key, for any code that takes the same lock.
    lock.lock();
    try {
      coded = cipher.encrypt(encoded, 0, encoded.length);
      output.put(coded, 0, coded.length);
      output.flip();
      writeBufferAsync(output);
      // Switched only after the frame is queued, because the peer needs the old key to read it.
      cipher.setEncryptKey(clear);
    } finally {
      lock.unlock();
    }
  }
}
