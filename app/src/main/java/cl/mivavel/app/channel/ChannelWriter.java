package cl.mivavel.app.channel;

import cl.mivavel.app.command.DebugFlag;
import cl.mivavel.app.util.CodecUtils;
import cl.mivavel.lib.util.Buffers;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.CompletionHandler;
import java.util.ArrayDeque;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Defines a channel writer object.
 */
class ChannelWriter implements CompletionHandler
{
    /**
     * Serializes writes so at most one asynchronous socket write is outstanding at a time. Later
     * buffers wait in the queue until the previous request completes. The writer is its own
     * completion handler, and the WriteRequest travels as the attachment.
     */
    private final AsynchronousSocketChannel channel2;
    private final ArrayDeque<WriteRequest> queue;
    /**
     * True from the moment a request is handed to the socket until flushNext finds the queue
     * empty. It is read and written only under lock.
     */
    private boolean writing;

    /**
     * Completes the poll frames that write queues, which no close after write follows.
     */
    static final WriteCallback POLL_FRAME = exc -> true;

    // properties
    final ReentrantLock lock;
    final ChannelSet channelSet;
    final Channel channel;

    /**
     * Constructs a socket channel writer object.
     * @param channelSet the channel set reference.
     * @param channel the channel reference.
     * @throws Exception if an error raises.
     */
    ChannelWriter(ChannelSet channelSet, Channel channel) throws Exception
    {
        // validate
        if (channelSet == null)
            throw new NullPointerException("channel set is null");
        if (channel == null)
            throw new NullPointerException("channel is null");

        // initialize
        this.channelSet = channelSet;
        this.channel = channel;
        channel2 = channel.getSocket();

        // The initial capacity equals the limit enqueue enforces, so the deque should not need to
        // grow.
        queue = new ArrayDeque<>(channelSet.getWriterQueueSize());
        lock = new ReentrantLock();
    }

    /**
     * Gets the writer queue current size.
     * @return the queue size.
     */
    final int queueSize()
    {
        return queue.size();
    }

    /**
     * Signals a writer error and notifies the channel.
     * @param exc the exception that caused the error.
     */
    void abort(Throwable exc)
    {
        // terminate the writer
        lock.lock();
        try
        {
            queue.clear();
        }
        finally
        {
            lock.unlock();
        }
        channel.onError(exc);
    }

    /**
     * Schedules a write request on the channel socket.
     * @param buf the next buffer to write.
     * @throws IOException if an error raises.
     */
    final void write(ByteBuffer buf) throws IOException
    {
        // notify
        channel.onMessageWritten();

        // trace output message
        final int traceOptions;
        if (DebugFlag.isSet(traceOptions = channel.getTraceOptions(), DebugFlag.POLL))
            channel.logInfo(Buffers.toTrace(buf, false), new Object[0]);

        // enqueue the buffer for writing
        enqueue(buf, false, POLL_FRAME);
    }

    /**
     * Schedules a write request on the channel socket.
     * @param buf the next buffer to write.
     * @param listener the write completion listener.
     * @throws IOException if an error raises.
     */
    final void writeWithListener(ByteBuffer buf, WriteCallback listener) throws IOException
    {
        // notify
        channel.onMessageWritten();

        // trace output message
        final int traceOptions;
        if (DebugFlag.isSet(traceOptions = channel.getTraceOptions(), DebugFlag.ON))
            channel.logInfo(Buffers.toTrace(buf, false), new Object[0]);

        // enqueue the buffer for writing
        enqueue(buf, false, listener);
    }

    /**
     * Enqueues a write request on the channel socket.
     * @param buf the next buffer to write.
     * @param closing boolean indicating a end of stream buffer.
     * @param listener the write completion listener.
     * @throws IOException if an error raises.
     */
    final void enqueue(ByteBuffer buf, boolean closing, WriteCallback listener) throws IOException
    {
        // lock
        lock.lock();
        // A full queue rejects the request with IllegalStateException instead of blocking, and the
        // buffer is not queued.
        try
        {
            // validate
            if (queue.size() >= channelSet.getWriterQueueSize())
                throw new IllegalStateException("channel writer queue is full");

            // enqueue message
            queue.addLast(new WriteRequest(buf, closing, listener));
            // Only the caller that finds the writer idle starts the chain. Otherwise the
            // completion handler picks the request up through flushNext. ReentrantLock lets
            // flushNext take the lock again from here.
            if (writing == false)
            {
                // request writing to the socket channel
                writing = true;
                flushNext();
            }
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * Writes the next pending request on the channel socket.
     * @throws IOException if an error raises.
     */
    final void flushNext() throws IOException
    {
        // request next buffer from the queue
        WriteRequest request;
        // Clearing writing under the same lock as the check in enqueue means a buffer added
        // concurrently is either polled here or restarts the chain itself.
        lock.lock();
        try
        {
            // check buffer
            if ((request = queue.pollFirst()) != null)
            {
                // write the request
                writeRequest(request);
            }
            
            // no message left
            else
                writing = false;
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * Writes the specified request on the channel socket. This is a 
     * notification hook to be overridden by derivate writer classes.
     * @param request the write request to process.
     * @throws IOException if an error raises.
     */
    void writeRequest(WriteRequest request) throws IOException
    {
        doWrite(request.getBuffer(), request);
    }

    /**
     * Executes the write operation on the underlying socket channel.
     * @param data the buffer to write.
     * @param request the write request track.
     * @throws IOException if an error raises.
     */
    final void doWrite(ByteBuffer data, WriteRequest request) throws IOException
    {
        // The channel advances the buffer position by the bytes written, and completed or failed
        // receives request as the attachment.
        channel2.write(data, request, this);
    }

    /**
     * Processes an error on the write channel.
     * @param exc the error exception.
     * @param request the original write request.
     */
    public final void onWriteError(Throwable exc, WriteRequest request)
    {
        // check state
        final ChannelSet set;
        final Channel owner = channel;
        // ClosedChannelException is logged only when writer error logging is on. Other errors are
        // always logged, with a stack trace only in that mode.
        if (channelSet.isLogWriterErrors())
            owner.logException(exc, "Write error to %s", owner.getRemoteAddress());
        else if ((exc instanceof ClosedChannelException) == false)
            owner.logError("Write error to %s: %s", owner.getRemoteAddress(), CodecUtils.describeThrowable(exc));

        // notify
        try
        {
            // A failing completion listener is logged and does not stop the teardown below.
            request.notifyWriteCompleted(exc);
        } catch (Throwable ex)
        {
            final String reason = CodecUtils.describeThrowable(ex);
            owner.logError("Write completion handler failed: %s", reason);
        }
        set = channelSet;

        // count the error, notify it and close the channel
        set.incrementWriterErrors();
        set.notifyWriterError(exc);
        owner.onError(exc);
    }

    /**
     * Processes a write completion on the channel socket.
     * @param written number of bytes written.
     * @param request the original request write.
     */
    public void onWriteComplete(Integer written, WriteRequest request)
    {
        // check written outcome
        try
        {
            // update state
            channel.onBytesWritten(written);
            final ByteBuffer buf;
            final Channel owner = channel;
            // On a partial write, the same buffer is resent with the same request before anyone is
            // notified or the queue moves on.
            if ((buf = request.getBuffer()).hasRemaining())
            {
                // write the remaining bytes
                doWrite(buf, request);
                return;
            }

            // check the channel set state
            if (channelSet.isCloseAfterWrite() && request.isMessage())
            {
                // close after write: the listener is notified, then the channel closes
                request.notifyWriteCompleted(null);
                owner.sendNotice("Close after write");
                return;
            }

            // handle write
            if (request.notifyWriteCompleted(null) == false)
                return;

            // write next message
            flushNext();
        } catch (Throwable ex)
        {
            // process write error
            onWriteError(ex, request);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void failed(Throwable exc, Object attachment)
    {
        // The attachment is always the WriteRequest passed by doWrite.
        onWriteError(exc, (WriteRequest) attachment);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void completed(Object result, Object attachment)
    {
        onWriteComplete((Integer) result, (WriteRequest) attachment);
    }
}
