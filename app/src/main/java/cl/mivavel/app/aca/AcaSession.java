package cl.mivavel.app.aca;

import cl.mivavel.app.channel.ConnectionState;
import cl.mivavel.app.channel.ListenerChannel;
import cl.mivavel.app.channel.WriteCallback;
import cl.mivavel.app.codec2.LegacyMessageEncoder;
import cl.mivavel.app.codec2.LegacyMessageDecoder;
import cl.mivavel.app.codec2.MivaVelMessage;
import cl.mivavel.app.codec2.PollMessages;
import cl.mivavel.app.util.CodecUtils;
import cl.mivavel.app.util.DesCipher;
import cl.mivavel.lib.dto.ChannelInfo;
import cl.mivavel.lib.message.Message;
import cl.mivavel.lib.message.Message.Label;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Random;

final class AcaSession extends ListenerChannel {

    private final LegacyMessageDecoder inboundCodec;
    private final LegacyMessageEncoder outboundCodec;
    private final DesCipher cipher;

    private volatile String stationIp;
    private volatile String stationSerial;
    private volatile String stationName;
    private volatile String logonUser;

    /**
     * Creates a new asynchronous, inbound ACA Channel.
     *
     * @param server      The owning ACA Client object.
     * @param node        The local Node Name.
     * @param channel     The Socket Channel object.
     * @param peerAddress The peer Socket Address.
     */
    AcaSession(AcaClient server, String node, AsynchronousSocketChannel channel, URI peerAddress)
            throws Exception {
        super(server, node, channel, peerAddress);
        boolean cypherAll = server.isCypherAll();
        if (isSecure()) {
            cipher = null;
        } else {
            cipher = new DesCipher();
        }
        inboundCodec = new LegacyMessageDecoder(cipher);
        outboundCodec = new LegacyMessageEncoder(cipher, cypherAll);
    }

    /**
     * Returns the station name of the peer attached to this connection.
     *
     * @return The peer name, or {@code "?"} if unknown.
     */
    @Override
    public final String getDisplayName() {
        if (stationName != null) {
            return stationName;
        } else {
            return "?";
        }
    }

    /**
     * Indicates if the Connector Node on the other side of the channel is persistent. The opposite
     * of persistent, is an ephemeral peer.
     *
     * @return Always {@code True} for ACA Channels.
     */
    @Override
    public final boolean isPersistent() {
        return true;
    }

    /**
     * Gets the current log prefix for this channel.
     *
     * @return The Log Prefix.
     */
    @Override
    protected final String getLogPrefix() {
        StringBuilder builder = new StringBuilder(65);
        builder.append(super.getLogPrefix());
        String stationIp = this.stationIp;
        if (stationIp != null) {
            builder.append('/').append(stationIp);
        }
        String stationName = this.stationName;
        if (stationName != null) {
            builder.append('/').append(stationName);
        }
        String desc = getLabel();
        if (desc != null) {
            builder.append('/').append(desc);
        }
        String logonUser = this.logonUser;
        if (logonUser != null) {
            builder.append('/').append(logonUser);
        }
        return builder.toString();
    }

    @Override
    protected final void onError(Throwable exc) {
        super.onError(exc);
        getServer().removeChannel(this);
        String stationName = this.stationName;
        String logonUser = this.logonUser;
        stationIp = null;
        stationSerial = null;
        this.stationName = null;
        this.logonUser = null;
        if (stationName != null && logonUser != null) {
            // Send disconnect message to the ACASER server.
            int slashPos = stationName.length();
            if (slashPos > 3 && stationName.charAt(slashPos - 3) == '-') {
                stationName = stationName.substring(0, slashPos - 3);
            }
            try {
                MivaVelMessage logoff = new MivaVelMessage();
                logoff.putLabel(Label.ServerName, "ACASER");
                logoff.putLabel(Label.ServiceName, "ACA-DISCON");
                logoff.putLabel(Label.ReplyPath, "E*");
                logoff.putLabel(Label.Originator, '!' + stationName);
                logoff.putLabel(Label.UniqueID, getSuffix());
                logoff.setText(stationName);
                dispatchMessage(logoff);
            } catch (Throwable ex) {
                logException(ex, "Could not dispatch ACASER.ACA-DISCON");
            }
        }
    }

    /**
     * Decodes an inbound Message instance from raw byte data.
     *
     * @param buffer The Byte Buffer with the binary data.
     * @return The decoded Message.
     * @throws Exception If an error occurs.
     */
    @Override
    protected final Message decode(ByteBuffer buffer) throws Exception {
        return inboundCodec.decodeInbound(getReader(), buffer);
    }

    @Override
    protected final ByteBuffer encode(MivaVelMessage message) throws Exception {
        return outboundCodec.encodeOutbound(getReader(), message);
    }

    /**
     * Processes an inbound Message.
     *
     * @param Message  The inbound Message instance.
     */
    @Override
    protected final void onMessage(MivaVelMessage Message) throws Exception {
        switch (Message.getTypeCode()) {
            case 75: { // 'K': the station sends a new decrypt key
                if (getState() == ConnectionState.CONNECTED) {
                    sendError("Initialization has not been done");
                    return;
                }
                String text = Message.getText();
                if (text.length() < 16) {
                    sendError("Message length is too short");
                    return;
                }
                if (cipher != null) {
                    String keyStr = text.substring(0, 16);
                    byte[] keyBuf = CodecUtils.fromHex(keyStr);
                    cipher.setDecryptKey(keyBuf);
                }
                break;
            }
            case 65: { // 'A'
                onPollAck(Message);
                break;
            }
            case 78: { // 'N': Hello
                if (getState() != ConnectionState.CONNECTED) {
                    // In an ACA Channel, Hello can only be received once.
                    sendError("Hello transaction has already been received");
                    return;
                }
                String text = Message.getText();
                int length = text.length();
                if (length < 48) {
                    sendError("Hello message length is too short");
                    return;
                }

                String keyStr = text.substring(0, 16);
                byte[] key = CodecUtils.fromHex(keyStr);
                if (cipher != null) {
                    // Set the cipher key sent by the station.
                    cipher.setKey(key);
                }
                // Each field is taken from every second character of the text.
                StringBuilder builder = new StringBuilder(16);
                int i = 0;
                while (i < 16) {
                    builder.append(text.charAt(i));
                    i += 2;
                }
                stationSerial = builder.toString().trim();
                builder.setLength(0);
                while (i < 48) {
                    builder.append(text.charAt(i));
                    i += 2;
                }
                stationName = builder.toString().trim();
                builder.setLength(0);
                while (i < length) {
                    builder.append(text.charAt(i));
                    i += 2;
                }
                stationIp = builder.toString().trim();
                SecureRandom random = new SecureRandom();
                key = new byte[8];
                random.nextBytes(key);
                keyStr = CodecUtils.toHex(key);
                builder.setLength(0);
                builder.append(stationSerial);
                while (builder.length() < 16) {
                    builder.append(' ');
                }
                builder.append(stationName);
                while (builder.length() < 32) {
                    builder.append(' ');
                }
                builder.append(keyStr).append(keyStr);
                // Send a Hello message to the Station.
                String switchName = "ETOCLI";
                MivaVelMessage reply = new MivaVelMessage(this);
                reply.setTypeCode(66);
                reply.setSequence(Message.getSequence());
                reply.putLabel(Label.ReplyPath, switchName);
                reply.setText(builder.toString());
                if (cipher == null) {
                    writeMessage(reply, null);
                } else {
                    cipher.getEncryptLock().lock();
                    try {
                        writeBufferAsync(encode(reply));
                        cipher.setKey(key);
                    } finally {
                        cipher.getEncryptLock().unlock();
                    }
                }
                // The Hello transaction is complete.
                setState(ConnectionState.IDLE);
                break;
            }
            case 32:
            case 66: {
                routeRequest(Message);
                break;
            }
            default:
                sendError("Invalid inbound message type: " + Message.getTypeCode());
        }
    }

    /**
     * Routes the specified ACA Request to the router engine.
     *
     * @param request The ACA Request.
     * @throws Exception If an error occurs.
     */
    private void routeRequest(MivaVelMessage request) throws Exception {
        if (getState() != ConnectionState.IDLE) {
            sendError("Hello transaction has not been completed");
            return;
        }
        request.setType(Message.Type.Request);
        String serviceName = request.getLabel(Label.ServiceName);
        if (serviceName == null) {
            char tranCode = (char) request.getTranCode();
            serviceName = "[" + tranCode + "]";
            request.putLabel(Label.ServiceName, serviceName);
        }
        char sessionId = (char) request.getSessionID();
        String origin = sessionId + stationName;
        request.putLabel(Label.Originator, origin);
        String switchName = request.getLabel(Label.SwitchName);
        if ("*".equals(switchName)) {
            request.removeLabel(Label.SwitchName);
        }
        // Put the Unique Id label.
        request.putLabel(Label.UniqueID, getSuffix());
        // Store the logon user name, if any.
        recordLogonUser(request);
        request.packHeader();
        // Dispatch the request.
        dispatchMessage(request);
    }

    private void recordLogonUser(MivaVelMessage request) {
        String serverName = request.getLabel(Label.ServerName);
        if (!"ACASER".equals(serverName)) {
            return;
        }
        String serviceName = request.getLabel(Label.ServiceName);
        if (!"ACA-LOGON".equals(serviceName)) {
            return;
        }
        String text = request.getText();
        if (text != null && text.length() >= 40) {
            logonUser = text.substring(0, 40).trim();
        }
    }

    /**
     * Writes a Message instance with optional Write Completion Callback. All Messages are encoded
     * using the Channel Encoder.
     *
     * @param Message  The outbound Message instance.
     * @param callback The optional callback interface to run when the write operation completes.
     */
    @Override
    public final void writeMessage(MivaVelMessage Message, WriteCallback callback)
            throws Exception {
        Message.unpackHeader();
        switch (Message.getType()) {
            case Request:
                Message.removeLabel(Label.Originator);
                break;
            case Reply:
                Message.setOperCode(32);
                Message.removeLabel(Label.Originator);
                Message.deriveTranCode();
                break;
            case Multicast:
                break;
            default:
                throw new IllegalArgumentException("Invalid outbound type: " + Message.getType());
        }
        super.writeMessage(Message, callback);
    }

    /**
     * Sends an ACA-ERROR Message.
     *
     * @param errorText The error message text, which can't be {@code null} or empty.
     * @throws Exception If an error occurs.
     */
    private void sendError(String errorText) throws Exception {
        if (errorText == null || errorText.isEmpty()) {
            throw new NullPointerException("Error text is null or empty");
        }
        logWarning("Sending error message: %s", errorText);
        MivaVelMessage Message = new MivaVelMessage(this);
        Message.putLabel(Label.ReplyPath, "K*");
        Message.setProtCode(49);
        Message.setText(errorText);
        sendMessage(Message, true);
    }

    /**
     * Answers a poll in the 0x1E framing of this channel.
     */
    @Override
    protected final void onPollEnq(MivaVelMessage message) throws Exception {
        writeBuffer(PollMessages.pollAckBuffer());
    }

    /**
     * Creates a new Poll Message. This method is called by the poll task.
     *
     * @return The static Poll Message buffer.
     * @throws Exception If an error occurs allocating the buffer.
     */
    @Override
    protected final ByteBuffer createPollMessage() throws Exception {
        return PollMessages.pollEnqBuffer();
    }

    /**
     * Changes the Encrypt and Decrypt Keys on this Channel.
     *
     * @param sr The random provider.
     * @throws Exception If an error occurs while obtaining the cipher key.
     */
    @Override
    protected final void changeCryptoKeys(Random sr) throws Exception {

        if (cipher == null || getState() != ConnectionState.IDLE) {
            return;
        }
        byte[] key = new byte[16];
        sr.nextBytes(key);
        byte[] hexKey = CodecUtils.toHexBytes(key);
        ByteBuffer buffer = ByteBuffer.allocate(40);
        buffer.put((byte) 0x1e);
        buffer.put((byte) '0');
        buffer.put((byte) '0');
        buffer.put((byte) '0');
        buffer.put((byte) '4');
        buffer.put((byte) '0');
        buffer.put((byte) ' ');
        buffer.put((byte) 'K');
        cipher.getEncryptLock().lock();
        try {
            byte[] encrypted = cipher.encrypt(hexKey, 0, hexKey.length);
            buffer.put(encrypted, 0, encrypted.length);
            buffer.flip();
            writeBufferAsync(buffer);
            cipher.setEncryptKey(key);
        } finally {
            cipher.getEncryptLock().unlock();
        }
    }

    /**
     * Collects status information for this Connector Node.
     *
     * @param info The map where info should be collected.
     */
    @Override
    protected final void collectInfo(Map<String, Object> info) {
        super.collectInfo(info);
        info.put("ACASER User Name", logonUser);
        info.put("Peer Description", getLabel());
        info.put("Station IP Number", stationIp);
        info.put("Station Name", stationName);
        info.put("Station Serial", stationSerial);
    }

    /**
     * Collects information related to this Node Connector.
     *
     * @param info The info object where information is saved.
     */
    @Override
    public final void fillInfo(ChannelInfo info) {
        super.fillInfo(info);
        info.put("logonUser", logonUser);
        info.put("peerDescription", getLabel());
        info.put("stationName", stationName);
        info.put("stationSerial", stationSerial);
    }
}
