package cl.mivavel.app.channel;

import java.lang.ref.SoftReference;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Defines the SSL network buffer pool.
 */
final class SslBufferPool
{
    // minimum pooled buffer capacity
    private static final int MIN_CAPACITY = 16709;

    /**
     * Soft references let the garbage collector reclaim idle pooled buffers. Cleared references
     * are dropped when polled.
     */
    private final ConcurrentLinkedQueue<SoftReference<ByteBuffer>> buffers;

    /**
     * Constructs an SSL network buffer pool.
     */
    private SslBufferPool()
    {
        // initialize
        buffers = new ConcurrentLinkedQueue<>();
    }

    /**
     * Acquires a SSL network buffer from the pool or allocates a new one if the
     * pool does not have enough compliant buffers.
     * @param capacity the required capacity.
     * @return the obtained byte buffer.
     */
    static ByteBuffer acquire(int capacity)
    {
        // check capacity
        if (capacity < MIN_CAPACITY)
            throw new IllegalArgumentException("Invalid requested SSL capacity: " + capacity);

        // lookup buffer
        final int requested = capacity;
        // Every polled entry leaves the pool: cleared or too small buffers are discarded, not put
        // back. For example, asking for 17000 while the pool holds one 16709 buffer drops that
        // buffer and allocates 17000.
        final SslBufferPool pool = instance;
        while (true)
        {
            // poll compliant buffer
            final SoftReference<ByteBuffer> ref;
            if ((ref = pool.buffers.poll()) == null)
                break;

            // check capacity
            final ByteBuffer buf;
            // The returned buffer may be larger than requested. clear resets position to zero and
            // limit to full capacity.
            if ((buf = ref.get()) != null && buf.capacity() >= requested)
            {
                // clear buffer and complete
                buf.clear();
                return buf;
            }
        }

        // allocate new buffer
        return ByteBuffer.allocate(Math.max(MIN_CAPACITY, requested));
    }

    /**
     * Releases the specified buffer to the pool. It throws an exception if the
     * buffer capacity is too small.
     * @param buf the buffer to release.
     */
    static void release(ByteBuffer buf)
    {
        // validate released buffer
        if (buf == null)
            throw new NullPointerException("released SSL network buffer is null");
        // Only buffers at least as large as any acquire hands out are accepted back.
        if (buf.capacity() < MIN_CAPACITY)
            throw new IllegalArgumentException("Invalid released SSL capacity: " + buf.capacity());

        // enqueue the buffer
        instance.buffers.add(new SoftReference<>(buf));
    }

    // singleton
    private static final SslBufferPool instance = new SslBufferPool();
}
