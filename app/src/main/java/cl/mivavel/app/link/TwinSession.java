/*
 * Serves one inbound LTWIN connection from a peer switch. On start it sends the same 20-column
 * hello layout as LtwinSession, using this channel's ID instead of a connector name. Data messages
 * from the peer are turned into requests and passed to dispatchMessage. Outbound traffic must be
 * replies, and writeMessage maps it back onto the LT type and oper codes. The peer's hello text is
 * only recorded for the description and info; unlike LtwinSession, it does not change the
 * connection state.
 */
package cl.mivavel.app.link;

import cl.mivavel.app.channel.ListenerChannel;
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
 * TWIN connection session.
 */
final class TwinSession extends ListenerChannel
{
   private final LegacyMessageDecoder decoder;
   private final LegacyMessageEncoder encoder;

   /**
    * Null until a valid hello is parsed and set back to null on error; handleHelloReply parses
    * only while it is null.
    */
   private volatile String localLink;
   private volatile String remoteVersion;


   TwinSession(TwinServer parent, AsynchronousSocketChannel socket,
      URI remoteUri) throws Exception
   {
      super(parent, "LTWIN", socket, remoteUri);

      this.decoder = new LegacyMessageDecoder();
      this.encoder =
         new LegacyMessageEncoder();

      this.localLink = null;
      this.remoteVersion = null;
   }

   //**************************************************************

   @Override
   public final String getDescription()
   {
      final String baseDescription = super.getDescription();
      final String routeDescription = localLink;
      if (routeDescription == null) return baseDescription;
      return baseDescription + routeDescription;
   }

   //**************************************************************

   @Override
   public final boolean isPersistent()
   {
      return true;
   }

   //**************************************************************

   @Override
   protected final void onStart() throws Exception
   {
      super.onStart();

      final StringBuilder sb = new StringBuilder(100);
      sb.append(' ');
      sb.append(getConfig().getMivaVelName());
      sb.append(".#");
      // The channel ID fills the slot where LtwinSession puts its connector name.
      sb.append(getId());
      while (sb.length() < 20) sb.append(' ');
      sb.append("MivaVel ");
      sb.append(SwitchRunner.readVersion());
      final String text = sb.toString();

      final ByteArray helloData = new ByteArray(
         text.getBytes(CodecUtils.LATIN1_CHARSET));

      final ByteBuffer helloBuffer = encoder.frame(69, helloData);

      writeBufferAsync(helloBuffer);
   }

   //**************************************************************

   @Override
   protected final void onError(Throwable error)
   {
      super.onError(error);
      localLink = null;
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
      // Same code mapping as LtwinSession: 32 and 66 are data, 65 is a hello, 69 is a poll enquiry
      // with hello text. Other codes are logged and dropped.
      final int typeCode = message.getTypeCode();
      switch (typeCode)
      {
         case 32 :
         case 66 :
            handleDataMessage(message);
            return;

         case 65 :
            handleHelloReply(message);
            return;

         case 69 :
            onPollEnq(message);
            return;

         default :
         {
            logError("Invalid inbound message type %d [%s]",
               typeCode, message);
         }
      }
   }

   //**************************************************************

   @Override
   protected final void onPollEnq(MivaVelMessage message) throws Exception
   {
      // The acknowledgement goes out first, and then the enquiry text is read as a possible hello.
      writeBuffer(PollMessages.pollAckBuffer());

      handleHelloReply(message);
   }

   //**************************************************************

   @Override
   protected final void onPollAck(MivaVelMessage message) throws Exception
   {
      handleHelloReply(message);
   }

   //**************************************************************

   private void handleDataMessage(MivaVelMessage message) throws Exception
   {
      final int oper = message.getOperCode();
      switch (oper)
      {
         // Oper 50 becomes type 32 and oper 66 becomes type 66; other opers are logged and never
         // dispatched.
         case 50 :
         {
            message.setTypeCode(32);
            handleDataReply(message);
            break;
         }
         case 66 :
         {
            message.setTypeCode(66);
            handleDataReply(message);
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

   private void handleDataReply(MivaVelMessage message) throws Exception
   {
      // remove trailing spaces from server name
      final String name = message.getLabel(Message.Label.ServerName);
      // The label is rewritten only when its last character is a space; trim then removes leading
      // spaces as well. Example: "HOST  " becomes "HOST".
      if (name != null)
      {
         final int len = name.length();
         if ((len > 0) && (name.charAt(len - 1) == ' '))
            message.putLabel(Message.Label.ServerName, name.trim());
      }

      // convert the message to a standard request message
      message.setType(Message.Type.Request);
      message.packHeader();
      
      // From here on the message travels as an ordinary request inside the switch.
      dispatchMessage(message);
   }

   //**************************************************************

   @Override
   public final void writeMessage(MivaVelMessage message,
      WriteCallback callback) throws Exception
   {
      // We should only send replies
      final Message.Type msgType = message.getType();
      // Anything but a reply is rejected before any header field is changed.
      if (msgType != Message.Type.Reply)
      {
         throw new IllegalArgumentException(
            "Invalid outbound type: " + msgType);
      }

      // Make sure the type is exactly correct as we only support LT messages
      message.unpackHeader();
      // The status travels as the transaction code.
      message.deriveTranCode();
      // Type 66 keeps its type with oper 66. Any other reply goes out as type 32 with oper 50, the
      // pair that LtwinSession on the other side maps back.
      if (message.getTypeCode() == 66)
      {
         message.setOperCode(66);
      }
      else
      {
         message.setTypeCode(32);
         message.setOperCode(50);
      }
      
      // high-level code will encode/frame message
      // and send the encoded message to the low-level
      super.writeMessage(message, callback);
   }

   //**************************************************************

   @Override
   protected final ByteBuffer createPollMessage() throws Exception
   {
      return PollMessages.pollEnqBuffer();
   }

   //**************************************************************

   @Override
   protected final void collectInfo(Map<String,Object> map)
   {
      super.collectInfo(map);
      // Stays null until a hello with text after column 20 has been parsed.
      map.put("Remote Version", remoteVersion);
   }

   //**************************************************************

   private void handleHelloReply(MivaVelMessage message)
   {
      if (localLink != null) return;

      // expected: ' ' + switch name + ".#" + connector name, padded
      // to 20 characters, followed by the version text

      final String text = message.getText();
      // A text shorter than 20 characters or without exactly one ".#" leaves the fields unchanged,
      // so a later poll can still supply the hello.
      if ((text == null) || (text.length() < 20)) return;

      // left side is local switch name
      final String leftText = text.substring(1, 20);
      final String[] aaa = leftText.split("\\.\\#");
      if (aaa.length != 2) return;

      final String localPeer = aaa[0].trim() + ":" + aaa[1].trim();

      // success, connector linked
      localLink = (isSecure() ? " <= " : " <- ") + localPeer;
      remoteVersion = text.substring(20).trim();
      if (remoteVersion.isEmpty())
         remoteVersion = null;
   }
}
