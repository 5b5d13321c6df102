package cl.mivavel.app.channel;

import cl.mivavel.app.util.CodecUtils;
import cl.mivavel.lib.util.Buffers;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.Principal;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLException;

/**
 * Processes bytes read by an SSL socket connection.
 *
 */
final class SslReadHandler extends ReadHandler {
    private final SslChannelWriter writer;
    private final SSLEngine engine;
    private final int packetBufferSize;

    /**
     * Non-null only while startReading waits for the handshake. The reader thread counts it down
     * through checkHandshakeResult.
     */
    private volatile CountDownLatch handshakeLatch;
    /**
     * Decrypted bytes waiting to be decoded. super.processBuffer compacts it, leaving it ready for
     * the next unwrap.
     */
    private volatile ByteBuffer appBuffer;

    /**
     * Creates a reader.
     *
     * @param channelSet  channel set
     * @param session     channel
     * @param engine      secure engine
     * @param writer      writer
     *
     * @throws Exception  if an error occurs setting up the channel
     */
    SslReadHandler(ChannelSet<?> channelSet, Channel session,
            SSLEngine engine, ChannelWriter writer) throws Exception {
        super(channelSet, session);

        if (engine == null)
            throw new NullPointerException("SSL engine is null");
        if (writer == null)
            throw new NullPointerException("SSL writer is null");

        this.engine = engine;
        // The writer must be an SslChannelWriter, otherwise the cast throws ClassCastException.
        this.writer = (SslChannelWriter) writer;
        packetBufferSize = engine.getSession().getPacketBufferSize();
    }

    /**
     * Starts the reader.
     *
     * @throws Exception  if an error occurs
     */
    @Override
    final void startReading() throws Exception {
        // Allocate reader buffer
        int minBufferSize = channelSet.getReaderBufferMinSize();
        // At least the engine's application buffer size, so one unwrapped record fits without
        // expanding.
        int appBufferSize = engine.getSession().getApplicationBufferSize();
        appBuffer = channelSet.allocateBuffer(Math.max(minBufferSize,
            appBufferSize));

        // Start handshake synchronously; the latch exists before the read is posted, so a
        // handshake that finishes on the reader side first still counts it down.
        handshakeLatch = new CountDownLatch(1);
        // Begun before the read is posted, so the peer's first records are read as its part.
        engine.beginHandshake();

        // Initialize encrypted packet network buffer; the peer's handshake replies are unwrapped
        // on the reader side while this thread waits.
        read(channelSet.allocateBuffer(packetBufferSize));

        processHandshake:
        while (true) {
            // This loop only runs tasks and sends wraps. On NEED_UNWRAP or any other status it
            // stops, and incoming data is handled in processBuffer.
            switch (engine.getHandshakeStatus()) {
                case NEED_TASK:
                    runDelegatedTasks();
                    break;
                case NEED_WRAP:
                    wrapAndSend();
                    break;
                default:
                    break processHandshake;
            }
        }

        // Wait for handshake to complete
        int timeout = channelSet.getSslHandshakeTimeout();
        // The timeout is in milliseconds. await returns false when it expires.
        if (!handshakeLatch.await(timeout, TimeUnit.MILLISECONDS))
            throw new SSLException("Timeout while waiting for SSL handshake");

        // Cleared so results later in the session skip the latch.
        handshakeLatch = null;

        // Log authenticated client for 2-way SSL security
        if (channelSet.isLogClientAuth() && engine.getNeedClientAuth()) {
            try {
                Principal principal = engine.getSession().getPeerPrincipal();
                session.logInfo("Authenticated Client=[%s]", principal);
            } catch (Throwable e) {
                session.logError("Error logging authenticated client: %s",
                    CodecUtils.describeThrowable(e));
            }
        }
    }

    /**
     * If the handshake is taking place and has finished, countdown
     * handshake latch.
     *
     * @param result  SSL engine result
     */
    private void checkHandshakeResult(SSLEngineResult result) {
        CountDownLatch latch;
        // The field is read once into a local because startReading may set it to null at any time.
        if ((latch = handshakeLatch) != null) {
            HandshakeStatus status = result.getHandshakeStatus();
            // Either status means no further handshake step is pending.
            if (status == HandshakeStatus.FINISHED ||
                    status == HandshakeStatus.NOT_HANDSHAKING)
                latch.countDown();
        }
    }

    @Override
    final boolean processBuffer(ByteBuffer buffer) throws Exception {
        // Process all packets in buffer
        while (true) {
            HandshakeStatus handshakeStatus = engine.getHandshakeStatus();
            // FINISHED and NEED_UNWRAP_AGAIN fall to default and throw.
            switch (handshakeStatus) {
                case NOT_HANDSHAKING: {
                    // Unwrap an incoming packet
                    SSLEngineResult result = engine.unwrap(buffer, appBuffer);

                    // Handle next step: 1 continues, -1 signals a read
                    // close, 0 stops processing
                    int next;
                    // BUFFER_UNDERFLOW has no case here, so an incomplete record ends the loop and
                    // waits for more bytes.
                    switch (result.getStatus()) {
                        case BUFFER_OVERFLOW:
                            // Expand application buffer
                            appBuffer = expandBuffer(appBuffer);
                            next = 1;
                            break;
                        case OK:
                            checkHandshakeResult(result);
                            // Handshake records produce no plaintext, so dispatch happens only
                            // when bytes were produced.
                            if (result.bytesProduced() > 0) {
                                // Handle complete response
                                appBuffer.flip();
                                // A true result means dispatch asked to stop reading, which is
                                // reported to completed as a read close.
                                if (super.processBuffer(appBuffer)) {
                                    next = -1;
                                    break;
                                }
                            }
                            next = 1;
                            break;
                        case CLOSED:
                            // Close inbound data stream; bytes may have been
                            // produced before the close
                            engine.closeInbound();
                            if (result.bytesProduced() > 0) {
                                appBuffer.flip();
                                if (super.processBuffer(appBuffer)) {
                                    next = -1;
                                    break;
                                }
                            }
                            next = 0;
                            break;
                        default:  // BUFFER_UNDERFLOW
                            next = 0;
                            break;
                    }

                    // Process an asynchronous read close
                    if (next < 0)
                        return true;
                    if (next > 0)
                        continue;
                    // Leaves the switch for the compact below, keeping a partial record for the
                    // next read.
                    break;
                }
                case NEED_TASK:
                    // Delegated tasks run synchronously on the reader's completion thread.
                    runDelegatedTasks();
                    continue;
                case NEED_WRAP:
                    wrapAndSend();
                    continue;
                case NEED_UNWRAP: {
                    // Unwrap a handshake packet
                    SSLEngineResult result = engine.unwrap(buffer, appBuffer);

                    // Handle next step
                    boolean proceed;
                    switch (result.getStatus()) {
                        case BUFFER_OVERFLOW:
                            // Expand application buffer
                            appBuffer = expandBuffer(appBuffer);
                            proceed = true;
                            break;
                        case OK:
                            checkHandshakeResult(result);
                            // Application data read while handshaking is passed on as well.
                            if (result.bytesProduced() > 0) {
                                appBuffer.flip();
                                if (super.processBuffer(appBuffer))
                                    return true;
                            }
                            proceed = true;
                            break;
                        case CLOSED:
                            // Close inbound data stream
                            engine.closeInbound();
                            proceed = false;
                            break;
                        default:  // BUFFER_UNDERFLOW
                            proceed = false;
                            break;
                    }

                    if (proceed)
                        continue;
                    break;
                }
                // Reached for FINISHED, NEED_UNWRAP_AGAIN and unmapped statuses.
                default:
                    throw new SSLException("Invalid SSL handshake status: " +
                        handshakeStatus);
            }

            // Read more bytes from the channel
            buffer.compact();
            return false;
        }
    }

    /**
     * Executes all delegated tasks.
     */
    private void runDelegatedTasks() {
        Runnable task;
        // Runs until the engine has no task left.
        while ((task = engine.getDelegatedTask()) != null)
            task.run();
    }

    /**
     * Wraps handshake data into a packet buffer and sends it through the
     * writer.
     *
     * @throws IOException  if an I/O error occurs
     */
    private void wrapAndSend() throws IOException {
        // Packet-sized, so one wrap's output fits.
        ByteBuffer encryptedBuffer = SslBufferPool.acquire(packetBufferSize);
        // Wrap and enqueue form one step with respect to other holders of the writer lock.
        writer.lock.lock();
        try {
            // Wrap handshake data into buffer
            SSLEngineResult result;
            // An empty source produces only handshake or close records.
            SSLEngineResult.Status status = (result = engine.wrap(
                    Buffers.EMPTY_BUFFER, encryptedBuffer)).getStatus();

            switch (status) {
                case OK:
                    checkHandshakeResult(result);
                    if (result.bytesProduced() > 0) {
                        // Send encrypted data
                        encryptedBuffer.flip();
                        writer.enqueue(encryptedBuffer, true, null);
                    }
                    break;
                case CLOSED:
                    if (result.bytesProduced() > 0) {
                        // Send final encrypted data
                        encryptedBuffer.flip();
                        writer.enqueue(encryptedBuffer, true, null);
                    }
                    break;
                // BUFFER_OVERFLOW, BUFFER_UNDERFLOW and unmapped statuses are rejected.
                default:
                    throw new SSLException("Invalid reader SSL wrap status: " +
                        status);
            }
        } finally {
            writer.lock.unlock();
        }
    }
}
