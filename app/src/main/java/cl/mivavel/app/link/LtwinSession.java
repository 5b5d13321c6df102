/*
 * Runs one outbound LTWIN connection and carries at most one request at a time. On start it sends
 * a hello text framed with type code 69. The peer's hello arrives as a hello or poll message,
 * handleHello parses it, and the session moves to IDLE. Only in that state will offerMessage
 * accept work. offerMessage changes the state from IDLE to RUNNING. writeMessage then rewrites the
 * request codes and swaps its reply path for an alias, and writeCompleted sets the state back to
 * IDLE. Inbound data replies have the alias swapped back to the original path and are routed to
 * the requester.
 */
package cl.mivavel.app.link;

import cl.mivavel.app.channel.ConnectionState;
import cl.mivavel.app.channel.ConnectorChannel;
import cl.mivavel.app.channel.WriteCallback;
import cl.mivavel.app.codec2.LegacyMessageEncoder;
import cl.mivavel.app.codec2.LegacyMessageDecoder;
import cl.mivavel.app.codec2.MivaVelMessage;
import cl.mivavel.app.codec2.PollMessages;
import cl.mivavel.app.core.SwitchRunner;
import cl.mivavel.app.util.CodecUtils;
import cl.mivavel.lib.message.Message;
import cl.mivavel.lib.util.ByteArray;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.util.Map;

/**
 * LTWIN connection session.
 */
final class LtwinSession extends ConnectorChannel
   implements WriteCallback
{
   private final LtwinServer ltwinServer;
   private final LegacyMessageDecoder decoder;
   private final LegacyMessageEncoder encoder;

   /**
    * Null until a valid hello has been parsed; handleHello parses only while this is null.
    */
   private volatile String remoteLink;
   private volatile String remoteVersion;


   LtwinSession(LtwinServer parent, AsynchronousSocketChannel socket,
      URI remoteUri) throws Exception
   {
      super(parent, socket, remoteUri);

      this.ltwinServer = parent;
      // Decoder and encoder are built with 0 here, while TwinSession uses their no-argument
      // constructors.
      this.decoder = new LegacyMessageDecoder(0);
      this.encoder =
         new LegacyMessageEncoder(0);

      this.remoteLink = null;
      this.remoteVersion = null;
   }

   //**************************************************************

   @Override
   public final boolean isPersistent()
   {
      return true;
   }

   @Override
   public final String getDescription()
   {
      final String baseDescription = super.getDescription();
      final String routeDescription = remoteLink;
      if (routeDescription == null) return baseDescription;
      return baseDescription + routeDescription;
   }

   //**************************************************************

   @Override
   protected final void onStart() throws Exception
   {
      super.onStart();

      // Builds ' ' + local name + ".#" + connector name, padded with spaces to 20 characters, then
      // "MivaVel " and the version. Padding only adds characters, so a longer prefix is sent as it
      // is.
      final StringBuilder sb = new StringBuilder(100);
      sb.append(' ');
      sb.append(getConfig().getMivaVelName());
      sb.append(".#");
      sb.append(getConnector().getName());
      while (sb.length() < 20) sb.append(' ');
      sb.append("MivaVel ");
      sb.append(SwitchRunner.readVersion());
      final String text = sb.toString();

      final ByteArray helloData = new ByteArray(
         text.getBytes(CodecUtils.LATIN1_CHARSET));

      // The hello goes out with the same type code that onMessage routes to onPollEnq, so the peer
      // both acknowledges it and parses it as a hello.
      final ByteBuffer buffer = encoder.frame(69, helloData);
      writeBufferAsync(buffer);
   }

   //**************************************************************

   @Override
   protected final void onError(Throwable error)
   {
      super.onError(error);
      // Clearing both fields lets the hello sent after a reconnect be parsed again.
      remoteLink = null;
      remoteVersion = null;
   }

   //**************************************************************

   @Override
   protected final Message decode(ByteBuffer data) throws Exception
   {
      return decoder.decodeInbound(getReader(), data);
   }

   //**************************************************************

   @Override
   protected final ByteBuffer encode(MivaVelMessage message) throws Exception
   {
      return encoder.encodeOutbound(getReader(), message);
   }

   //**************************************************************

   @Override
   protected final void onMessage(MivaVelMessage message) throws Exception
   {
      // Codes 32 and 66 carry data, 65 is a hello, and 69 is a poll enquiry that also carries
      // hello text. Any other code is only logged and the message is dropped.
      switch (message.getTypeCode())
      {
         case 32 :
         case 66 :
            handleDataMessage(message);
            return;

         case 65 :
            handleHello(message);
            return;

         case 69 :
            onPollEnq(message);
            return;

         default :
         {
            logError("Invalid inbound message type: "
               + message.getTypeCode());
         }
      }
   }

   //**************************************************************

   @Override
   protected final void onPollEnq(MivaVelMessage message) throws Exception
   {
      // The acknowledgement is written before the text is parsed, so the peer gets it even when
      // the text is not a valid hello.
      writeBuffer(PollMessages.pollAckBuffer());

      handleHello(message);
   }

   //**************************************************************

   @Override
   protected final void onPollAck(MivaVelMessage message) throws Exception
   {
      handleHello(message);
   }

   //**************************************************************

   private void handleDataMessage(MivaVelMessage message)
      throws Exception
   {
      final int oper = message.getOperCode();
      switch (oper)
      {
         // Inbound oper 50 is turned back into type 32, and oper 66 into type 66, mirroring the
         // outbound mapping in writeMessage. Any other oper is logged and gets no reply.
         case 50 :
         {
            message.setTypeCode(32);
            handleRelayReply(message);
            break;
         }
         case 66 :
         {
            message.setTypeCode(66);
            handleRelayReply(message);
            break;
         }
         default :
         {
            logError("Invalid inbound data message oper %d [%s]",
               oper, message);
            return;
         }
      }
   }

   //**************************************************************

   private void handleRelayReply(MivaVelMessage message) throws Exception
   {
      // convert the message to a reply message that we can route back
      // to the originating requesting connector
      message.setType(Message.Type.Reply);
      message.deriveStatus();

      // are we using an alias? if so, restore the original reply path
      final String alias = message.getLabel(Message.Label.ReplyPath);
      // Null here, because the label is missing or empty or the alias is unknown, leaves the reply
      // path label as it arrived.
      final String replyPath = ltwinServer.releaseAlias(alias);
      if (replyPath != null)
         message.putLabel(Message.Label.ReplyPath, replyPath);

      // route the message
      routeReply(message);
   }

   //**************************************************************

   @Override
   public final void writeMessage(MivaVelMessage message,
      WriteCallback callback) throws Exception
   {
      // We should only receive requests
      final Message.Type msgType = message.getType();
      if (msgType != Message.Type.Request)
      {
         throw new IllegalArgumentException(
            "Invalid outbound type: " + msgType);
      }

      // Make sure the type is exactly correct as we only support LT messages
      message.unpackHeader();
      // Type 66 keeps its type and gets oper 66. Every other request becomes type 32 with oper 50.
      if (message.getTypeCode() == 66)
      {
         message.setOperCode(66);
      }
      else
      {
         message.setTypeCode(32);
         message.setOperCode(50);
      }

      // remember the original reply path for this request, a new
      // temporary reply path is assigned to link this request to the
      // original sender
      final AliasEntry alias = ltwinServer.allocateAlias();
      // The alias is allocated before the write is attempted. If super.writeMessage throws, the
      // entry stays in the live map until a later connect recovers it by age.
      alias.setReplyPath(message.getLabel(Message.Label.ReplyPath));
      message.putLabel(Message.Label.ReplyPath, alias.getAlias());

      // high-level code will encode/frame message
      // and send the encoded message to the low-level
      super.writeMessage(message, callback);
   }

   //**************************************************************

   @Override
   protected final ByteBuffer createPollMessage() throws Exception
   {
      // The peer answers this enquiry in its own onPollEnq with an acknowledgement.
      return PollMessages.pollEnqBuffer();
   }

   //**************************************************************

   final boolean offerMessage(MivaVelMessage sourceMsg)
      throws Exception
   {
      // Fails both before the hello has set IDLE and while an earlier write is still RUNNING. The
      // caller then tries another session.
      if (!compareAndSetState(ConnectionState.IDLE,
         ConnectionState.RUNNING))
      {
         return false;
      }

      buildReplyPath(sourceMsg);
      // Passing this session as the callback is what makes writeCompleted reset the state after
      // the write.
      writeMessage(sourceMsg, this);
      return true;
   }

   //**************************************************************

   @Override
   public final boolean writeCompleted(Throwable error)
   {
      // The state goes back from RUNNING to IDLE even when the write failed, so the session can
      // take the next offer. A session stopped meanwhile stays STOPPED.
      compareAndSetState(ConnectionState.RUNNING, ConnectionState.IDLE);
      return true;
   }

   //**************************************************************

   @Override
   protected final void collectInfo(Map<String,Object> map)
   {
      super.collectInfo(map);
      // Null before a hello is parsed, or when the hello had no text after column 20.
      map.put("Remote Version", remoteVersion);
   }

   //**************************************************************

   private void handleHello(MivaVelMessage message)
   {
      // Only the first valid hello after start or error is used, so repeated polls do not change
      // the link.
      if (remoteLink != null) return;

      // expected: ' ' + switch name + ".#" + connector name, padded
      // to 20 characters, followed by the version text

      final String text = message.getText();
      // A short text is ignored and the state stays as it was, so offerMessage keeps refusing
      // work.
      if ((text == null) || (text.length() < 20)) return;

      // left side is remote switch name
      final String leftText = text.substring(1, 20);
      // Example: " SW1.#LINK1" padded to 20 and then "MivaVel 2.1" gives peer "SW1:LINK1" and
      // version "MivaVel 2.1".
      final String[] aaa = leftText.split("\\.\\#");
      // The 19 characters after the leading space must hold exactly one ".#"; otherwise nothing
      // changes.
      if (aaa.length != 2) return;

      final String remotePeer = aaa[0].trim() + ":" + aaa[1].trim();

      // success, connector linked
      remoteLink = (isSecure() ? " => " : " -> ") + remotePeer;
      remoteVersion = text.substring(20).trim();
      if (remoteVersion.isEmpty())
         remoteVersion = null;

      // Setting IDLE is what lets dispatch start sending requests through this session.
      setState(ConnectionState.IDLE);
   }
}
