/*
 * Serves one accepted connection from a legacy server application, decoding its frames into
 * messages and mapping each inbound oper code to a logon, request, reply, hold or multicast
 * action. Logon attaches the channel to a named Server, gives it a session id and sends an
 * Initialize message. After that the channel cycles between IDLE and RUNNING: sendNext pulls the
 * Server's next queued request and records its reply path, and a reply or release clears that path
 * and returns to IDLE. The shared lock guards the state checks and the replyPath and session
 * fields they update.
 */
package cl.mivavel.app.legacy;

import cl.mivavel.app.channel.Channel;
import cl.mivavel.app.channel.ConnectionState;
import cl.mivavel.app.channel.WriteCallback;
import cl.mivavel.app.codec2.LegacyMessageEncoder;
import cl.mivavel.app.codec2.LegacyMessageDecoder;
import cl.mivavel.app.codec2.MivaVelMessage;
import cl.mivavel.app.codec2.PollMessages;
import cl.mivavel.lib.message.Message;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;

/**
 * Channel of a legacy server application accepted by a
 * {@link LegacyServerAcceptor}.
 */
final class LegacyServerChannel extends AbstractChannel {

    /**
     * Both codecs are built once per channel and decode or encode against this channel's reader.
     */
    private final LegacyMessageDecoder inboundCodec = new LegacyMessageDecoder((short) 0);
    private final LegacyMessageEncoder outboundCodec = new LegacyMessageEncoder((short) 0);

    /**
     * Refreshed on every inbound message and on every writeMessage call; poll acknowledgements
     * bypass writeMessage and leave it unchanged.
     */
    private volatile long lastActivity = System.currentTimeMillis();
    /**
     * Reply path of the request currently being served; non-null only between sendNext and the
     * reply or release that answers it.
     */
    private volatile String replyPath;
    /**
     * Server this channel logged on to, or null before logon and after an error.
     */
    private volatile Server server2;
    private volatile String sessionId = "?";
    private volatile int sessionOffset = 0;

    /**
     * Parsed from the process id sent at logon and returned by getProcessId; stays 0 when none was
     * sent.
     */
    private volatile int priority;

    /**
     * True from logon until the first ReleaseHold, which then calls resetStart on the server once.
     */
    private volatile boolean holding;

    LegacyServerChannel(LegacyServerAcceptor listener, String name, AsynchronousSocketChannel socketChannel, URI listenUri)
        throws Exception {
        super(listener, name, socketChannel, listenUri);
    }

    @Override
    final int getProcessId() {
        return priority;
    }

    @Override
    final Server getActiveServer() {
        return server2;
    }

    @Override
    public final String getDisplayName() {
        return sessionId;
    }

    @Override
    final long getLastActivity() {
        return lastActivity;
    }

    @Override
    public final boolean isPersistent() {
        return true;
    }

    @Override
    final void setRightTrim(boolean rightTrim) {
        // Calling super first means isRightTrim reflects the new value when the encoder is
        // updated.
        super.setRightTrim(rightTrim);
        // Trimming of trailing spaces by the encoder follows the flag set just above.
        outboundCodec.setTrimTrailingSpaces(isRightTrim());
    }

    @Override
    protected final void onError(Throwable t) {
        super.onError(t);
        // server2 is cleared before removeChannel, so getActiveServer returns null while the
        // channel is being removed; the session fields reset to their initial values.
        Server server = server2;
        if (server != null) {
            server2 = null;
            server.removeChannel(this);
        }
        sessionId = "?";
        sessionOffset = 0;
    }

    @Override
    protected final Message decode(ByteBuffer buffer) throws Exception {
        return inboundCodec.decodeInbound(getReader(), buffer);
    }

    @Override
    protected final ByteBuffer encode(MivaVelMessage source) throws Exception {
        return outboundCodec.encodeOutbound(getReader(), source);
    }

    @Override
    protected final void onMessage(MivaVelMessage message) throws Exception {
        String path;
        lastActivity = System.currentTimeMillis();
        // Only type code 32 is accepted; any other type stops the channel.
        switch (message.getTypeCode()) {

        // Server application message.

        case 32: // ' ':
            switch (message.getOperCode()) {

            // Request without reply, dispatched with oper code 57.
            case 32: // ' ':
                // Rewriting oper 32 to 57 makes this path identical to an ordinary request from
                // here on.
                message.setOperCode(57);
                dispatchRequest(message);
                break;

            // Called by the Server application specifying the Server Name.
            //
            case 49: // '1':
                // A break inside this try leaves the oper switch at once, and the finally still
                // releases the lock.
                lock.lock();
                try {
                    ConnectionState state = getState();
                    if (state != ConnectionState.CONNECTED) {
                        sendStop("Connect in wrong state: " + state);
                        break;
                    }
                    String text = message.getText();
                    if (text == null || text.isEmpty()) {
                        sendStop("Missing server name");
                        break;
                    }
                    // The lookup uses the upper-cased name, so "abc" and "ABC" find the same
                    // server.
                    String serverName = text.toUpperCase();
                    Server server = getServer().findServer(serverName);
                    if (server == null) {
                        sendStop("Server is undefined: " + serverName);
                        break;
                    }
                    if (server.isInternal()) {
                        sendStop("Server is internal: " + serverName);
                        break;
                    }
                    priority = 0;
                    String processId = message.getProcessID();
                    if (processId != null && !processId.isEmpty()) {
                        // A non-numeric process id throws NumberFormatException before a copy slot
                        // is taken; the finally below still releases the lock.
                        priority = Integer.parseInt(processId);
                    }
                    if (!server.addChannel(this)) {
                        sendStop("Too many copies of server: " + serverName);
                        break;
                    }
                    // For a non-negative counter the offset is 1 to 94; counter 100 on server
                    // "ABC" gives 100 % 94 + 1 = 7, session id "ABC100" and an Initialize session
                    // id of 7 + 32 = 39.
                    int counter = server.nextCounter();
                    sessionOffset = counter % 94 + 1;
                    sessionId = serverName + counter;
                    holding = true;
                    server2 = server;
                    if (server.isLogConnections()) {
                        String setName = getChannelSet().getName();
                        logInfo("Server [%s] connected to [%s]", serverName, setName);
                    }
                    MivaVelMessage initMessage;
                    (initMessage = new MivaVelMessage(this)).setType(Message.Type.Initialize);
                    initMessage.putLabel(Message.Label.ReplyPath, "0");
                    initMessage.setSessionID(sessionOffset + 32);
                    initMessage.setText("Your Session Id");
                    writeMessage(initMessage, null);
                    // The state becomes RUNNING with no reply path, so the application must send
                    // ReleaseHold before sendNext can deliver any request.
                    setState(ConnectionState.RUNNING);
                }
                finally {
                    lock.unlock();
                }
                break;

            // Request from the server application.

            case 57: // '9':
                dispatchRequest(message);
                break;

            // Send reply and release hold.

            case 50: // '2':
                lock.lock();
                try {
                    ConnectionState state = getState();
                    if (state != ConnectionState.RUNNING) {
                        logWarning("Reply in wrong state: %s", state);
                        break;
                    }
                    // The path is copied to a local so the reply can be routed after the lock is
                    // released.
                    if ((path = replyPath) == null) {
                        logWarning("Reply with no Request-Reply-Path", new Object[0]);
                        break;
                    }
                    replyPath = null;
                    // Going IDLE here lets the sendNext call below deliver the next queued
                    // request.
                    setState(ConnectionState.IDLE);
                }
                finally {
                    lock.unlock();
                }
                // Once the reply path is stamped, the message is routed back to the requester.
                message.setType(Message.Type.Reply);
                message.deriveStatus();
                message.putLabel(Message.Label.ReplyPath, path);
                routeReply(message);
                sendNext();
                break;

            // Send reply and hold the connection.

            case 54: // '6':
                lock.lock();
                try {
                    ConnectionState state = getState();
                    if (state != ConnectionState.RUNNING) {
                        logWarning("ReplyAndHold in wrong state: %s", state);
                        break;
                    }
                    if ((path = replyPath) == null) {
                        logWarning("ReplyAndHold with no Request-Reply-Path", new Object[0]);
                        break;
                    }
                    // The state stays RUNNING and sendNext is not called, so no new request is
                    // sent until a later ReleaseHold.
                    replyPath = null;
                }
                finally {
                    lock.unlock();
                }
                message.setType(Message.Type.Reply);
                message.deriveStatus();
                message.putLabel(Message.Label.ReplyPath, path);
                routeReply(message);
                break;

            // Release hold on the connection.

            case 55: // '7':
                lock.lock();
                try {
                    ConnectionState state = getState();
                    if (state != ConnectionState.RUNNING) {
                        logWarning("ReleaseHold in wrong state: %s", state);
                        break;
                    }
                    // The state becomes IDLE before server2 is checked, so a stop for a missing
                    // server comes after the state change. A request answered only by this release
                    // leaves no reply pending.
                    replyPath = null;
                    setState(ConnectionState.IDLE);
                }
                finally {
                    lock.unlock();
                }
                Server server;
                if ((server = server2) == null) {
                    sendStop("ReleaseHold with no active server");
                    break;
                }
                // Pulls the next queued request now that the channel is IDLE.
                sendNext();
                if (holding) {
                    holding = false;
                    server.resetStart();
                }
                break;

            // Multicast messages.

            case 51: // '3':
            // Oper codes 51 and 67 are handled alike.
            case 67: // 'C':
                dispatchMulticast(message);
                break;

            default:
                sendStop("Invalid inbound message oper: " + message.getOperCode());
                break;
            }
            break;
        default:
            sendStop("Invalid inbound message type: " + message.getTypeCode());
            break;
        }
    }

    // Dispatches an inbound request once the channel has logged on.

    private void dispatchRequest(MivaVelMessage message) throws Exception {
        ConnectionState state = getState();
        // CONNECTED means the application has not yet logged on; any other state except STOPPED
        // lets the request through.
        switch (state) {
        case CONNECTED:
        case STOPPED:
            sendStop("Request in wrong state: " + state);
            return;
        default:
            message.setType(Message.Type.Request);
            if (message.getLabel(Message.Label.ServiceName) == null) {
                // A missing service name is built from the tran code as a character; tran code 65
                // gives "[A]".
                char tranCode = (char) message.getTranCode();
                message.putLabel(Message.Label.ServiceName, "[" + tranCode + "]");
            }
            // The header is packed before the message leaves this channel.
            message.packHeader();
            dispatchMessage(message);
        }
    }

    // Forwards an inbound multicast once the channel has logged on.

    private void dispatchMulticast(MivaVelMessage message) throws Exception {
        ConnectionState state = getState();
        switch (state) {
        case CONNECTED:
        case STOPPED:
            sendStop("Multicast in wrong state: " + state);
            return;
        default:
            // Multicasts go straight to the server application's submitRequest instead of
            // dispatchMessage.
            getServer().submitRequest(message);
        }
    }

    // Polls are answered in the legacy framing.

    @Override
    protected final void onPollEnq(MivaVelMessage message) throws Exception {
        // The acknowledgement is written as a raw buffer, skipping the message normalization in
        // writeMessage.
        writeBuffer(PollMessages.pollAckBuffer());
    }

    // Re-initialization is not supported on legacy server channels.

    @Override
    final void sendInitialize(String initText) throws Exception {
        // Only logs a warning; nothing is sent to the application.
        logWarning("REINIT not implemented for Legacy Server Channels", new Object[0]);
    }

    // Outbound message normalization.

    @Override
    public final void writeMessage(MivaVelMessage message, WriteCallback callback) throws Exception {
        lastActivity = System.currentTimeMillis();
        // Ensure the header is correctly "unpacked" for processing.
        message.unpackHeader();
        // Adjust oper code based on the message type.
        Message.Type type = message.getType();
        switch (type) {
        case Initialize:
            // Each outbound type is mapped to the oper code the legacy side expects: Initialize
            // 56, Request 50, Reply 32, Stop 53; Multicast keeps its own, and any other type
            // throws.
            message.setOperCode(56);
            break;
        case Request:
            message.setOperCode(50);
            break;
        case Reply:
            message.setOperCode(32);
            // Replies also get their tran code derived.
            message.deriveTranCode();
            break;
        case Multicast:
            break;
        case Stop:
            message.setOperCode(53);
            break;
        default:
            throw new IllegalArgumentException("Invalid outbound type: " + type);
        }
        // Non-multicast messages get the sequence, originator and unique id.
        if (type != Message.Type.Multicast) {
            // The sequence carries the reader buffer's free size from configuration.
            message.setSequence(getConfig().getReaderBufferFreeSize());
            Channel c;
            if (!message.hasLabel(Message.Label.Originator)) {
                // The originating channel of the message is used when known; otherwise this
                // channel stands in, as in the UniqueID block below.
                if ((c = message.getChannel()) == null) {
                    c = this;
                }
                // Labels already present are kept; only absent ones are filled.
                message.putLabel(Message.Label.Originator, "!" + c.getId());
            }
            if (!message.hasLabel(Message.Label.UniqueID)) {
                if ((c = message.getChannel()) == null) {
                    c = this;
                }
                message.putLabel(Message.Label.UniqueID, c.getSuffix());
            }
        }
        super.writeMessage(message, callback);
    }

    // Sends the next queued request of the server when the channel is idle.

    @Override
    final boolean sendNext() throws Exception {
        MivaVelMessage next;
        lock.lock();
        try {
            // Only an IDLE channel with no outstanding reply path may take a new request.
            if (getState() != ConnectionState.IDLE) {
                return false;
            }
            if (replyPath != null) {
                logWarning("Request reply path is already defined", new Object[0]);
                return false;
            }
            if ((next = server2.pollMessage()) == null) {
                return false;
            }
            // The reply path is recorded and the state moved to RUNNING under the lock, so a
            // concurrent sendNext sees RUNNING and returns false.
            replyPath = buildReplyPath(next);
            setState(ConnectionState.RUNNING);
        }
        finally {
            lock.unlock();
        }
        // The request is written outside the lock, after the state change has been made visible.
        writeMessage(next, null);
        return true;
    }

}
