package cl.mivavel.app.channel;

import cl.mivavel.app.command.DebugFlag;
import cl.mivavel.app.util.CodecUtils;
import cl.mivavel.lib.message.Message;
import cl.mivavel.lib.util.Buffers;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.CompletionHandler;

import javax.net.ssl.SSLException;

/**
 * Completion handler for socket reads. The buffer being filled is also the attachment, so each
 * completion gets back the buffer that was passed to the read. Reads are chained: each completed
 * read posts the next one until dispatch asks to stop or an error occurs.
 */
class ReadHandler implements CompletionHandler<Integer, ByteBuffer> {
    final ChannelSet<?> channelSet;
    final Channel session;

    private AsynchronousSocketChannel channel;
    /**
     * Minimum free space expandBuffer must leave before the next read. processBuffer resets it to
     * zero before every decode, so only a value set during the most recent decode survives. Never
     * negative.
     */
    private volatile int missingBytes;

    /**
     * Creates a read handler and initializes it.
     *
     * @param channelSet  channel set
     * @param session     channel
     */
    ReadHandler(ChannelSet<?> channelSet, Channel session)
            throws Exception {
        if (channelSet == null)
            throw new NullPointerException("channel set is null");
        if (session == null)
            throw new NullPointerException("channel is null");

        this.channelSet = channelSet;
        this.session = session;

        channel = session.getSocket();
        missingBytes = 0;
    }

    /**
     * Sets the number of missing bytes in the buffer.
     *
     * @param missingBytes new value
     */
    final void setMissingBytes(int missingBytes) {
        if (missingBytes < 0)
            throw new IllegalArgumentException("missingBytes is negative");
        this.missingBytes = missingBytes;
    }

    /**
     * Starts reading from the channel.
     */
    void startReading() throws Exception {
        int bufferSize = channelSet.getReaderBufferMinSize();
        read(channelSet.allocateBuffer(bufferSize));
    }

    /**
     * Expands a buffer - if necessary - to accommodate a minimum remaining
     * number of bytes.  If the current buffer has sufficient remaining space
     * the buffer is returned; otherwise, a new buffer is created and
     * returned.
     *
     * @param buffer  current buffer
     *
     * @return  buffer
     */
    final ByteBuffer expandBuffer(ByteBuffer buffer) {
        // Example: free size 1024, missingBytes 4096, capacity 8192 holding 7692 bytes (remaining
        // 500) gives bytesNeeded 3596. The new buffer is 11788 bytes, and after copying the 7692
        // bytes it has exactly 4096 free.
        int bytesNeeded = Math.max(channelSet.getReaderBufferFreeSize(),
            missingBytes) - buffer.remaining();
        if (bytesNeeded <= 0)
            return buffer;

        // Increase buffer
        int bufferSize = buffer.capacity() + bytesNeeded;
        int maxSize = channelSet.getReaderBufferMaxSize();
        // A non-positive maximum means no cap. The exception reaches handleError through
        // completed, so the oversized message ends reading.
        if (maxSize > 0 && maxSize < bufferSize)
            throw new IllegalStateException("Buffer size " +
                bufferSize + " larger than allowed maximum " + maxSize);

        int warnSize = channelSet.getReaderBufferWarnSize();
        if (warnSize > 0 && warnSize < bufferSize)
            session.logWarning("Allocating new buffer of %d bytes",
                bufferSize);

        // Allocate a buffer of the same kind (direct or heap) as the current one
        ByteBuffer newBuffer = buffer.isDirect() ?
            ByteBuffer.allocateDirect(bufferSize) :
            ByteBuffer.allocate(bufferSize);
        // allocate and allocateDirect always return big-endian buffers, so native order is set
        // here whatever the old buffer's order was.
        newBuffer.order(ByteOrder.nativeOrder());

        // The old buffer must be in write mode, with data from 0 to position, as compact leaves
        // it. flip turns exactly that data into the copy source.
        buffer.flip();
        newBuffer.put(buffer);
        return newBuffer;
    }

    /**
     * Reads from a socket channel.
     *
     * @param buffer  buffer to use in the read operation; the buffer is first
     *                expanded as necessary to accommodate at least the minimum
     *                required number of bytes
     */
    final void read(ByteBuffer buffer) throws IOException {
        buffer = expandBuffer(buffer);
        // The possibly replaced buffer is both target and attachment, so completed continues with
        // the expanded one.
        channel.read(buffer, buffer, this);
    }

    /**
     * Handles a read error.  The error is logged, the reader error count is
     * incremented, the channel set is notified and the error is passed on to
     * the channel.
     *
     * @param error      exception
     */
    private void handleError(Throwable error) {
        // With reader-error logging off, plain IOExceptions are not logged. SSLException, an
        // IOException subclass, and all non-I/O errors still are.
        if (channelSet.isLogReaderErrors())
            session.logException(error, "Read error from %s",
                session.getRemoteAddress());
        else if (error instanceof SSLException ||
                !(error instanceof IOException))
            session.logError("Read error from %s: %s",
                session.getRemoteAddress(), CodecUtils.describeThrowable(error));

        // Increment read error count
        channelSet.incrementReaderErrors();

        // Notify channel set of error
        channelSet.notifyReaderError(error);

        // Process error condition
        session.onError(error);
    }

    /**
     * Processes all buffered bytes in the network buffer.  Whole messages are
     * read from the buffer and dispatched for processing.
     *
     * @param  buffer -- network buffer
     *
     * @return true for a read close event; false, otherwise
     */
    boolean processBuffer(ByteBuffer buffer) throws Exception {
        // Trace incoming bytes
        int traceOptions = session.getTraceOptions();
        if (DebugFlag.isSet(traceOptions, DebugFlag.IBYTES))
            session.logInfo(Buffers.toTrace(buffer, true));

        // Process complete messages in the buffer
        while (buffer.hasRemaining()) {
            int bytePosition = buffer.position();

            // Reset missing byte count and parse next message from buffer
            setMissingBytes(0);
            // decode may move the position even when it returns null, which is why the start
            // position is kept.
            Message message = session.decode(buffer);

            // If a complete message could not be parsed from the buffer,
            // reset buffer position to pre-read position before compacting
            if (message == null) {
                // Rewinding keeps the partial frame, and compact moves it to the front for the
                // next read.
                buffer.position(bytePosition);
                break;
            }

            // Notify channel of the message read
            session.onMessageRead();

            // Trace incoming text message if active
            Message.Type type;
            if (DebugFlag.isSet(traceOptions, DebugFlag.ON) &&
                    ((type = message.getType()) != Message.Type.PollEnq &&
                    type != Message.Type.PollAck)) {
                // The duplicate shares content but not position or limit, so tracing the bytes
                // just decoded (bytePosition up to position) leaves the buffer untouched.
                ByteBuffer frameBuffer = buffer.duplicate();
                frameBuffer.position(bytePosition);
                frameBuffer.limit(buffer.position());
                session.logInfo(Buffers.toTrace(frameBuffer, true));
            }

            // Trace ENQ/ACK messages if active
            if (DebugFlag.isSet(traceOptions, DebugFlag.POLL) &&
                    ((type = message.getType()) == Message.Type.PollEnq ||
                    type == Message.Type.PollAck)) {
                ByteBuffer frameBuffer = buffer.duplicate();
                frameBuffer.position(bytePosition);
                frameBuffer.limit(buffer.position());
                session.logInfo(Buffers.toTrace(frameBuffer, true));
            }

            // Dispatch message for processing; a "true" result stops
            // reading from the channel
            if (session.dispatch(message)) {
                // Compacted even when stopping, so leftover bytes stay in write-mode order.
                buffer.compact();
                return true;
            }
        }

        // Keep unprocessed bytes for the next read
        buffer.compact();
        return false;
    }

    //
    // CompletionHandler methods
    //

    @Override
    public void failed(Throwable error, ByteBuffer buffer) {
        // No new read is posted, so reading on this channel ends here.
        handleError(error);
    }

    @Override
    public void completed(Integer bytesRead, ByteBuffer buffer) {
        try {
            int bytes = bytesRead.intValue();

            // Handle EOF (-1) as a closed channel
            if (bytes < 0)
                throw new ClosedChannelException();

            // Increment bytes read
            session.onBytesRead(bytes);

            // Process all packets in buffer
            buffer.flip();
            // processBuffer must return the buffer compacted, which is write mode, before it is
            // handed back to read.
            if (processBuffer(buffer))
                session.onReadClose();
            else
                read(buffer);
        } catch (Throwable e) {
            // Any failure, including an exceeded buffer cap or a dispatch error, ends the read
            // chain here.
            handleError(e);
        }
    }
}
