package cl.pelnorex.netclient;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A server program on the switch's legacy LSERVERS listener. {@link #execute} connects, logs on with
 * the server's name and this process's id, calls {@link #processInit}, then serves each request by
 * calling {@link #processTransaction} with its transaction (service) name, until the switch stops
 * it or closes the connection.
 * <p>
 * A request is answered with {@link #sendAckReply} or, when the program has nothing to answer,
 * {@link #releaseHold}; until then the switch sends it nothing else. An exception from a
 * transaction becomes an error reply.
 * <p>
 * Frames: 0x1E, the frame length (header included) as five decimal digits, or above 99999 as five
 * base-94 digits ('!' to '~') of the length less 100000, a padding byte (' '), the type (' ' data,
 * 'E' poll, 'A' poll answer), then a {@link Message} body.
 */
public abstract class ServerChannel {

    private static final Logger logger = Logger.getLogger(ServerChannel.class.getName());

    /** The switch's LSERVERS port. */
    private static final int DEFAULT_PORT = 20105;

    private static final int LOGON = '1', REQUEST = '2', RELEASE = '7', STOP = '5', INITIALIZE = '8',
            TRANSACTION = '9', REPLY = ' ';

    private static final int DATA = ' ', POLL = 'E', POLL_ANSWER = 'A';

    private final Map<String, TransactionListener> listeners = new HashMap<>();

    private DataInputStream in;

    private OutputStream out;

    private int transactions;

    private boolean stopped;

    private boolean answered;

    /**
     * Reads a properties file.
     */
    public static Properties loadProperties(String file) throws IOException {
        Properties props = new Properties();
        try (InputStream stream = new FileInputStream(file)) {
            props.load(stream);
        }
        return props;
    }

    protected void registerTransaction(String tranName, TransactionListener listener) {
        listeners.put(tranName, listener);
    }

    /**
     * Called once logged on; releases the hold so that requests come.
     */
    public void processInit(boolean connect) {
        releaseHold();
    }

    /**
     * Serves a request: by default, the listener registered for the transaction.
     *
     * @throws NetException No listener is registered for it.
     */
    public void processTransaction(String tran, Message message) throws Exception {
        TransactionListener listener = listeners.get(tran);
        if (listener == null) {
            throw new NetException("Unknown transaction: " + tran);
        }
        listener.processTransaction(tran, message);
    }

    /**
     * Connects to the switch and serves requests until stopped.
     *
     * @param netserverUri The switch, as tcp://host:port or host[:port] (port 20105 by default).
     * @param layoutUrl    Where record layouts are found; the data is passed on raw here.
     */
    public void execute(String serverName, String netserverUri, String layoutUrl) throws Exception {
        URI uri = URI.create(netserverUri.contains("://") ? netserverUri : "tcp://" + netserverUri);
        try (Socket socket = new Socket(uri.getHost(), uri.getPort() > 0 ? uri.getPort() : DEFAULT_PORT)) {
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = socket.getOutputStream();
            Message logon = new Message();
            logon.oper = LOGON;
            logon.labels.put((int) 'P', Long.toString(ProcessHandle.current().pid()));
            logon.setData(serverName.toUpperCase());
            send(logon);
            logger.info("Server " + serverName + " connected to " + uri);
            Message msg;
            while (!stopped && (msg = receive()) != null) {
                switch (msg.oper) {
                case INITIALIZE:
                    processInit(true);
                    break;
                case REQUEST:
                    serve(msg);
                    break;
                default:
                    logger.warning("Unexpected message oper " + (char) msg.oper);
                }
            }
        }
    }

    private void serve(Message request) throws IOException {
        answered = false;
        String tran = request.getLabel('T');
        try {
            processTransaction(tran, request);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Transaction " + tran + " failed", e);
            if (!answered && !stopped) {
                Message nak = new Message();
                nak.oper = REQUEST;
                nak.tranCode = '$';
                nak.setData(e.getMessage() != null ? e.getMessage() : e.toString());
                send(nak);
            }
        }
    }

    /**
     * Answers the current request with the data and releases the hold.
     */
    public void sendAckReply(String data) {
        Message reply = new Message();
        reply.setData(data);
        sendAckReply(reply);
    }

    /**
     * Answers the current request with the message's data and releases the hold.
     */
    public void sendAckReply(Message reply) {
        reply.oper = REQUEST;
        reply.tranCode = '#';
        answered = true;
        sendUnchecked(reply);
    }

    /**
     * Lets the switch send the next request without answering the current one.
     */
    public void releaseHold() {
        Message release = new Message();
        release.oper = RELEASE;
        answered = true;
        sendUnchecked(release);
    }

    /**
     * Sends a request to another server through the switch and waits for its reply.
     *
     * @param destination SERVER.SERVICE
     * @throws NetException The reply is an error, or the switch stopped or closed the link.
     */
    public Message sendTransaction(String destination, String data) {
        int dot = destination.indexOf('.');
        Message request = new Message();
        request.oper = TRANSACTION;
        request.labels.put((int) 'S', dot < 0 ? destination : destination.substring(0, dot));
        if (dot >= 0) {
            request.labels.put((int) 'T', destination.substring(dot + 1));
        }
        String key = Integer.toString(++transactions);
        request.labels.put((int) 'C', key);
        request.setData(data);
        sendUnchecked(request);
        try {
            Message msg;
            while (!stopped && (msg = receive()) != null) {
                if (msg.oper == REPLY && key.equals(msg.getLabel('C'))) {
                    if (msg.tranCode != '#') {
                        throw new NetException(destination + " failed: " + msg.getData());
                    }
                    return msg;
                }
                logger.warning("Unexpected message oper " + (char) msg.oper + " while waiting for " + destination);
            }
        } catch (IOException e) {
            throw new NetException("Link to the switch failed: " + e);
        }
        throw new NetException("Stopped while waiting for " + destination);
    }

    private void sendUnchecked(Message msg) {
        try {
            send(msg);
        } catch (IOException e) {
            throw new NetException("Link to the switch failed: " + e);
        }
    }

    private synchronized void send(Message msg) throws IOException {
        writeFrame(DATA, msg.serialize());
    }

    private void writeFrame(int type, byte[] body) throws IOException {
        int length = body.length + 8;
        byte[] header = new byte[8];
        header[0] = 0x1E;
        if (length <= 99999) {
            byte[] digits = String.format("%05d", length).getBytes(StandardCharsets.ISO_8859_1);
            System.arraycopy(digits, 0, header, 1, 5);
        } else {
            int excess = length - 100000;
            for (int i = 5; i >= 1; i--, excess /= 94) {
                header[i] = (byte) (excess % 94 + '!');
            }
        }
        header[6] = ' ';
        header[7] = (byte) type;
        out.write(header);
        out.write(body);
        out.flush();
    }

    /**
     * The next data message; polls are answered, and Stop ends the link (null).
     */
    private Message receive() throws IOException {
        while (true) {
            byte[] header = new byte[8];
            try {
                in.readFully(header);
            } catch (EOFException e) {
                return null;
            }
            if (header[0] != 0x1E) {
                throw new IOException("Invalid frame start: " + header[0]);
            }
            int length = 0;
            boolean decimal = header[1] >= '0';
            for (int i = 1; i <= 5; i++) {
                length = decimal ? length * 10 + header[i] - '0' : length * 94 + header[i] - '!';
            }
            if (!decimal) {
                length += 100000;
            }
            byte[] body = new byte[length - 8];
            in.readFully(body);
            int padding = header[6] - ' ';
            switch (header[7]) {
            case POLL:
                synchronized (this) {
                    writeFrame(POLL_ANSWER, new byte[0]);
                }
                continue;
            case POLL_ANSWER:
                continue;
            case DATA:
                Message msg = Message.unserialize(body, 0, body.length - padding, false);
                if (msg.oper == STOP) {
                    logger.info("Stopped by the switch: " + msg.getData());
                    stopped = true;
                    return null;
                }
                return msg;
            default:
                throw new IOException("Unexpected frame type: " + (char) header[7]);
            }
        }
    }
}
