/*
 * Carries one MivaVel message: the legacy header fields that LegacyMessageEncoder writes around
 * the Message labels and text, plus the channel used by the send helpers. A reply is built from a
 * request by copying its routing labels and sequence, and the send helpers push it through the
 * request's channel. packHeader and unpackHeader fold type and sequence into the reply-path label
 * and back out again. deriveStatus and deriveTranCode map between the transaction code and the
 * Message status. Java serialization is refused in both directions.
 */
package cl.mivavel.app.codec2;

import cl.mivavel.lib.message.Message;
import cl.mivavel.app.channel.Channel;
import cl.mivavel.app.core.SwitchRunner;
import cl.mivavel.app.util.CodecUtils;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serial;

public final class MivaVelMessage extends Message {

    @Serial
    private static final long serialVersionUID = 1L ;

    private final SwitchRunner serverApp ;
    private final Channel channel ;
    /**
     * Frame type byte; 32 (' ') is a plain frame, which the encoder may turn into 'B' when crypto
     * is on.
     */
    private int typeCode ;
    private int sequence ;
    private int operCode ;
    private String processID ;
    private String multicastClass ;
    private String multicastClient ;
    private int serverCode ;
    private int sessionID ;
    private int tranCode ;
    private int formCode ;
    private int protCode ;
    /**
     * When true, the encoder sends only the text, with no header fields or labels.
     */
    private boolean isDataOnly ;

    public MivaVelMessage() {
        this(null, null) ;
    }

    public MivaVelMessage(Channel channel) {
        this(null, channel) ;
    }

    /**
     * The defaults fill every header field with printable bytes: spaces, '#' for the transaction
     * code (status 0 under deriveStatus), and two spaces (8224 = 0x2020) for each two-byte code.
     */
    private MivaVelMessage(SwitchRunner serverApp, Channel channel) {
        this.serverApp = serverApp ;
        this.channel = channel ;
        this.typeCode = 32 ; // 32=' '
        this.sequence = 32 ; // 32=' '
        this.operCode = 32 ; // 32=' '
        this.serverCode = 8224 ; // 8224="  "
        this.sessionID = 32 ; // 32=' '
        this.tranCode = 35 ; // 35='#'
        this.formCode = 8224 ; // 8224="  "
        this.protCode = 32 ; // 32=' '
    }

    public final Channel getChannel() {
        return this.channel ;
    }

    // Generates a reply message for this request.
    // replyStatus: status code for the reply.
    // Returns a new [MivaVelMessage] as reply.
    public final MivaVelMessage reply(int replyStatus) {

        // The reply keeps this message's channel, so the send helpers can route it. Only four
        // labels and the sequence are copied; all other header fields start at the defaults.
        MivaVelMessage msg = new MivaVelMessage(this.serverApp, this.channel) ;

        msg.putLabel(Message.Label.ReplyPath, getLabel(Message.Label.ReplyPath)) ;
        msg.putLabel(Message.Label.RequestId, getLabel(Message.Label.RequestId)) ;
        msg.putLabel(Message.Label.Timestamp, getLabel(Message.Label.Timestamp)) ;
        msg.putLabel(Message.Label.Originator, getLabel(Message.Label.Originator)) ;
        msg.sequence = this.sequence ;
        msg.setType(Type.Reply) ;
        msg.setStatus(replyStatus) ;

        return msg ;

    }

    // Generates a reply message with status and text.
    // replyStatus: status code for the reply.
    // replyText: text content of the reply.
    // Returns a new [MivaVelMessage] as reply.
    private MivaVelMessage replyWithText(int replyStatus, String replyText) {

        MivaVelMessage msg = reply(replyStatus) ;

        msg.setText(replyText) ;

        return msg ;

    }

    public final MivaVelMessage replyOk(String replyText) {
        return replyWithText(0, replyText) ;
    }

    public final MivaVelMessage replyFailure(String replyText) {
        return replyWithText(-1, replyText) ;
    }

    // Sends a message through this request's channel.
    // msg: message to send.
    // async: flag passed on to the channel.
    public final void sendAsync(MivaVelMessage msg, boolean async) throws Exception {

        Channel channel ;
        // A message built without a channel cannot be sent; this throws IllegalStateException
        // instead.
        if ((channel = this.channel) == null)
            throw new IllegalStateException("Missing asynchronous request") ;
        channel.sendMessage(msg, async) ;

    }

    // Sends a message synchronously.
    // msg: message to send.
    public final void send(MivaVelMessage msg) throws Exception {
        sendAsync(msg, false) ;
    }

    // Sends a reply with status and text.
    // replyStatus: status code for the reply.
    // replyText: text content.
    // optionals: optional format arguments.
    public final void sendWithStatus(int replyStatus, String replyText, Object...optionals) throws Exception {

        // The text goes through String.formatted only when arguments are given, so a '%' in text
        // sent without arguments goes out as is, and a null text is never formatted.
        if (replyText != null && optionals != null && optionals.length > 0)
            replyText = replyText.formatted(optionals) ;

        sendAsync(replyWithText(replyStatus, replyText), false) ;

    }

    // Sends a success reply with text.
    // replyText: text content.
    // optionals: optional format arguments.
    public final void sendOk(String replyText, Object...optionals) throws Exception {
        sendWithStatus(0, replyText, optionals) ;
    }

    // Sends a failure reply with text.
    // replyText: text content.
    // optionals: optional format arguments.
    public final void sendError(String replyText, Object...optionals) throws Exception {
        sendWithStatus(-1, replyText, optionals) ;
    }

    public final int getTypeCode() {
        return this.typeCode;
    }

    public final void setTypeCode(int typeCode) {
        this.typeCode = typeCode;
    }

    public final int getSequence() {
        return this.sequence;
    }

    public final void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public final int getOperCode() {
        return this.operCode;
    }

    public final void setOperCode(int operCode) {
        this.operCode = operCode;
    }

    public final String getProcessID() {
        return this.processID;
    }

    public final void setProcessID(String processID) {
        this.processID = processID;
    }

    public final String getMulticastClass() {
        return this.multicastClass;
    }

    public final void setMulticastClass(String multicastClass) {
        this.multicastClass = multicastClass;
    }

    public final String getMulticastClient() {
        return this.multicastClient;
    }

    public final void setMulticastClient(String multicastClient) {
        this.multicastClient = multicastClient;
    }

    public final int getServerCode() {
        return this.serverCode;
    }

    public final void setServerCode(int serverCode) {
        this.serverCode = serverCode;
    }

    public final int getSessionID() {
        return this.sessionID;
    }

    public final void setSessionID(int sessionID) {
        this.sessionID = sessionID;
    }

    public final int getTranCode() {
        return this.tranCode;
    }

    public final void setTranCode(int tranCode) {
        this.tranCode = tranCode;
    }

    public final int getFormCode() {
        return this.formCode;
    }

    public final void setFormCode(int formCode) {
        this.formCode = formCode;
    }

    public final int getProtCode() {
        return this.protCode;
    }

    public final void setProtCode(int protCode) {
        this.protCode = protCode;
    }

    public final boolean isDataOnly() {
        return this.isDataOnly;
    }

    /**
     * Text is encoded as Latin-1, one byte per char, and characters outside Latin-1 are replaced.
     * A null text gives null, not an empty array.
     */
    public final byte[] getTextBytes() {
        String text ;
        if ((text = getText()) == null)
            return null ;
        return text.getBytes(CodecUtils.LATIN1_CHARSET) ;
    }

    public final void setTextBytes(byte[] value) {
        setText(new String(value, CodecUtils.LATIN1_CHARSET)) ;
    }

    /**
     * Moves type and sequence into the reply path as '#', type, sequence, path, then resets
     * typeCode to 32. For example, typeCode 32, sequence 'A' and path "x/y" give "#DAx/y".
     */
    public final void packHeader() {

        char type ;
        // A type at or below 32 is stored as 'D', and a sequence at or below 32 as '!', so both
        // prefix characters stay printable.
        if ((type = (char) this.typeCode) <= ' ') // 32=' '
            type = 'D' ; // 68='D'

        this.typeCode = 32 ; // 32=' '

        char seq ;
        if ((seq = (char) this.sequence) <= ' ') // 32=' '
            seq = '!' ; // 33='!'

        String rpath ;

        if ((rpath = getLabel(Message.Label.ReplyPath)) == null)
            rpath = "" ;

        String value = "#" + type + seq + rpath ;

        putLabel(Message.Label.ReplyPath, value) ;

    }

    public final void unpackHeader() {

        String value ;
        // Only a path of at least 3 chars that starts with '#' counts as packed; any other path
        // leaves the message untouched.
        if ((value = getLabel(Message.Label.ReplyPath)) == null || value.length() < 3 || value.charAt(0) != '#')
            return ;

        char type ;

        // 'D' turns back into 32, so a type that was already 'D' before packing also comes back as
        // 32.
        if ((type = value.charAt(1)) == 'D') // 68='D'
            type = ' ' ; // 32=' '
        this.typeCode = type ;
        this.sequence = value.charAt(2) ;

        value = value.substring(3) ;

        // The rest of the path is restored, or cleared to null when nothing followed the prefix,
        // so "#DA" leaves no reply path.
        putLabel(Message.Label.ReplyPath, value.isEmpty() ? null : value) ;

    }

    /**
     * Maps tran code to status: '$' gives -1, '"' -2, '#' 0, and anything else tranCode - 36, so
     * 40 gives 4 and 33 gives -3.
     */
    public final void deriveStatus() {
        switch (this.tranCode) {
            case 36 : // 36='$'
                setStatus(-1) ;
                break ;
            case 34 : // 34='"'
                setStatus(-2) ;
                break ;
            case 35 : // 35='#'
                setStatus(0) ;
                break ;
            default :
                setStatus(this.tranCode - 36) ;
        }
    }

    /**
     * Reverses deriveStatus for 0, -1, -2 and positive statuses, so 4 gives 40. Any other status
     * is clamped to 37: -3 gives 37, which deriveStatus reads back as 1.
     */
    public final void deriveTranCode() {
        switch (getStatus()) {
            case 0 :
                this.tranCode = 35 ; // 35='#'
                break ;
            case -1 :
                this.tranCode = 36 ; // 36='$'
                break ;
            case -2 : // 34='"'
                this.tranCode = 34 ;
                break ;
            default :
                this.tranCode = Math.max(getStatus() + 36, 37) ;

        }
    }

    @Serial
    // Used to prevent serialization of messages.
    private void writeObject(ObjectOutputStream stream) throws IOException {
        throw new NotSerializableException("MivaVel Message is not serializable") ;
    }

    @Serial
    // Used to prevent deserialization of messages.
    private void readObject(ObjectInputStream stream) throws IOException {
        throw new NotSerializableException("MivaVel Message is not serializable") ;
    }

}
