/*
 * Handles one inbound connection whose frames are decoded and encoded with the MivaVel codec. The
 * session moves from CONNECTED to IDLE only after a Connect message passes the password, name and
 * login checks. Until then, Request and Multicast messages are refused with a failure reply; after
 * that, requests go to dispatchMessage and multicasts go to the listener's submitRequest. An error
 * removes the session from its listener and clears the client name used for display.
 */
package cl.mivavel.app.aca;

import cl.mivavel.app.channel.ConnectionState;
import cl.mivavel.app.channel.ListenerChannel;
import cl.mivavel.app.codec2.ControlFrames;
import cl.mivavel.app.codec2.MessageDecoder;
import cl.mivavel.app.codec2.MessageEncoder;
import cl.mivavel.app.codec2.MivaVelMessage;
import cl.mivavel.app.core.SwitchRunner;
import cl.mivavel.lib.message.Message;
import cl.mivavel.lib.message.Message.Type;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;

final class LtermServerSession extends ListenerChannel {

  private final MessageDecoder decoder;
  private final MessageEncoder encoder;

  //----------------------------------------------------------------------
  // Runtime states...
  //----------------------------------------------------------------------

  private volatile String clientName;

  LtermServerSession(final LtermServer server, final String baseName,
      final AsynchronousSocketChannel channel, final URI address)
          throws Exception {
    super(server, baseName, channel, address);
    decoder = new MessageDecoder();
    encoder = new MessageEncoder();
  }

  @Override
  public String getDisplayName() {
    final String s = clientName;
    return s != null? s : "?";
  }

  @Override
  protected void onError(final Throwable error) {
    super.onError(error);
    getServer().removeChannel(this);
    clientName = null;
  }

  @Override
  protected Message decode(final ByteBuffer input) throws Exception {
    final Message message = decoder.decodeInbound(getReader(), input);
    return message;
  }

  @Override
  protected ByteBuffer encode(final MivaVelMessage output) throws Exception {
    return encoder.encodeOutbound(getReader(), output);
  }

  @Override
  protected void onMessage(final MivaVelMessage message) throws Exception {
    final Type type = message.getType();
    switch (type) {
    case Connect:
      // A second Connect finds the state already IDLE and is refused.
      if (getState() != ConnectionState.CONNECTED) {
        rejectMessage(message, "Connect message already received");
        break;
      }

      // Check channel and user authentication...

      String s = getChannelSet().getPassword();
      // A null or empty channel-set password turns the check off, so any clientPass is accepted.
      if (s != null && !s.isEmpty() && !s.equals(message.getText("clientPass"))) {
        rejectMessage(message, "Invalid client password");
        break;
      }
      s = message.getText("clientName");
      if (s == null || s.isEmpty()) {
        rejectMessage(message, "Missing client name");
        break;
      }
      // Upper-cased before checkLogin and storage, so "abc" and "ABC" name the same client.
      s = s.toUpperCase();
      if (!checkLogin(message, s)) {
        rejectMessage(message, "Invalid user credentials");
        break;
      }

      // Accept the channel and user in the channel...

      clientName = s;
      final MivaVelMessage reply = message.replyOk((String) null);
      reply.putText("channelName", getId());
      reply.putText("mivaVelName", getConfig().getMivaVelName());
      reply.putText("mivaVelVersion", SwitchRunner.readVersion());
      writeMessage(reply, null);
      // The state changes only after the reply is written; from here on, Request and Multicast
      // pass the IDLE checks below.
      setState(ConnectionState.IDLE);
      break;
    case Request:
      if (getState() != ConnectionState.IDLE) {
        rejectMessage(message, "Missing connect message");
      } else {
        dispatchMessage(message);
      }
      break;
    case Multicast:
      if (getState() != ConnectionState.IDLE) {
        rejectMessage(message, "Missing connect message");
      } else {
        getServer().submitRequest(message);
      }
      break;
    default:
      rejectMessage(message, "Invalid inbound message type: " + type);
    }
  }

  private void rejectMessage(final MivaVelMessage message,
      final String text) throws Exception {

    // Empty text raises an exception instead of sending a failure reply that gives no reason.
    if (text == null || text.isEmpty()) {
      throw new NullPointerException("Error text is null or empty");
    }
    logWarning("Sending error message: %s", text);
    final MivaVelMessage reply = message.replyFailure(text);
    sendMessage(reply, true);
  }

  @Override
  protected ByteBuffer createPollMessage() throws Exception {
    // The keep-alive frame comes from ControlFrames, while the outbound sessions use PollMessages.
    return ControlFrames.pollEnq();
  }
}
