package cl.mivavel.app.channel;

import cl.mivavel.app.util.CodecUtils;
import cl.mivavel.lib.util.Buffers;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

/**
 * Defines a SSL channel writer object.
 */
final class SslChannelWriter extends ChannelWriter
{
    /**
     * One encrypted buffer, sized to the session packet buffer size, is shared by all requests.
     * Reusing it relies on the base writer keeping only one request in flight.
     */
    private final ByteBuffer netBuffer;
    private final SSLEngine engine;
    private final int bufferSize;

    /**
     * Constructs a SSL socket channel writer object.
     * @param channelSet the channel set reference.
     * @param channel the channel reference.
     * @param engine the handshake SSL engine.
     * @throws Exception if an error raises.
     */
    SslChannelWriter(ChannelSet channelSet, Channel channel, SSLEngine engine) throws Exception
    {
        // initialize
        super(channelSet, channel);
        if (engine == null)
            throw new NullPointerException("SSL engine is null");

        // allocate SSL buffers
        this.engine = engine;
        this.bufferSize = engine.getSession().getPacketBufferSize();
        netBuffer = ByteBuffer.allocate(bufferSize);
    }

    @Override
    final void abort(Throwable exc)
    {
       // check SSL closure
       try
       {
           // check closure
           final ByteBuffer net;
           // The close message is queued through the normal write path so it follows data already
           // queued. The base abort runs only after that message is written, through
           // abortInherited.
           engine.closeOutbound();
           if (engine.isOutboundDone() == false)
           {
               // encode closing message
               net = SslBufferPool.acquire(bufferSize);
               lock.lock();
               try
               {
                   // exec wrap
                   final SSLEngineResult result;
                   SSLEngineResult.Status status;
                   switch (status = (result = engine.wrap(Buffers.EMPTY_BUFFER, net)).getStatus())
                   {
                       case OK:
                       case CLOSED:
                       {
                        // check buffer
                        if (result.bytesProduced() > 0)
                        {
                            // flip and enqueue request
                            net.flip();
                            // The request is marked closing so writeRequest sends these already
                            // encoded bytes without another wrap. The lock is still held here, and
                            // enqueue takes it again.
                            enqueue(net, true, this::abortInherited/*listener*/);

                            // complete close
                            return;
                        }
                        // When wrap produced nothing, control falls through to an immediate abort.
                        break;
                       }
                       default:
                       {
                        throw new SSLException("Invalid close SSL wrap status: " + status);
                       }
                   }
               }
               finally
               {
                   lock.unlock();
               }
           }

           // close channel
           super.abort(exc);
       } catch (Throwable ex)
       {
           // close the channel
           channel.logError("Error closing channel writer: %s", CodecUtils.describeThrowable(ex));
           super.abort(exc);
       }
    }

    /**
     * Terminates the socket writer.
     * @param exc the write completion exception.
     * @return false always.
     */
    private boolean abortInherited(Throwable exc)
    {
        // terminate writer
        super.abort(exc);
        // Returning false keeps onWriteComplete from calling flushNext, so no queued data is sent
        // after the close message.
        return false;
    }

    @Override
    final void writeRequest(WriteRequest request) throws IOException 
    {
        // clear net buffer
        final ByteBuffer buf;
        netBuffer.clear();

        // check close
        buf = request.getBuffer();
        // Closing buffers hold bytes already produced by wrap. They are copied into netBuffer, and
        // the pooled buffer goes straight back to the pool.
        if (request.isClosing())
        {
            // flush closing frame
            netBuffer.put(buf).flip();
            doWrite(netBuffer, request);

            // release closing frame and complete
            SslBufferPool.release(buf);
            return;
        }
        
        // lock
        lock.lock();
        try
        {
            final SSLEngineResult result;
            SSLEngineResult.Status status;
            // wrap may consume only part of the user buffer. onWriteComplete wraps the rest once
            // this packet is sent.
            switch (status = (result = engine.wrap(buf, netBuffer)).getStatus())
            {
                case OK:
                case CLOSED:
                {
                    // flip and write net buffer; a wrap of an empty message produces nothing and
                    // completes at once, so the writer goes on
                    netBuffer.flip();
                    if (result.bytesProduced() > 0)
                        doWrite(netBuffer, request);
                    else if (!buf.hasRemaining())
                        onWriteComplete(0, request);
                    break;
                }
                default:
                    throw new SSLException("Invalid writer SSL wrap status: " + status);
            }
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * The written count is in encrypted bytes. The order is: finish netBuffer, then wrap any
     * remaining user data, and only then notify the listener and take the next request.
     */
    @Override
    public final void onWriteComplete(Integer written, WriteRequest request)
    {
        // check written outcome
        try
        {
            // update state
            channel.onBytesWritten(written);

            // check buffer remaining
            if (netBuffer.hasRemaining())
            {
                // write the remaining bytes
                doWrite(netBuffer, request);
                return;
            }

            // check remaining user buffer
            if (request.hasPendingData())
            {
                // wrap the remaining user data
                writeRequest(request);
                return;
            }

            // check the channel set state
            if (channelSet.isCloseAfterWrite() && request.isMessage())
            {
                // close after write: the listener is notified, then the channel closes, once the
                // close message that the abort queues is written
                request.notifyWriteCompleted(null);
                channel.sendNotice("Close after write");
                flushNext();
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
}
