package cl.mivavel.app.channel;

import java.nio.ByteBuffer;

/**
 * Represents a Write Request in the channel Write Queue.
 *
 */
final class WriteRequest {

    private final WriteCallback callback;
    private final ByteBuffer buffer;
    private final boolean closing;

    /**
     * Creates a new Write Request instance.
     *
     * @param buf      The buffer to write.
     * @param closing  True if the channel must be closed after this request.
     * @param callback An optional write completion callback interface.
     */
    WriteRequest(ByteBuffer buf, boolean closing, WriteCallback callback) {
        if (buf == null) {
            throw new NullPointerException("write buffer is null");
        }
        this.buffer = buf;
        this.callback = callback;
        this.closing = closing;
    }

    /**
     * Indicates if the channel must be closed after this write operation.
     */
    final boolean isClosing() {
        return closing;
    }

    /**
     * Indicates a write of the channel's own messages, not of a poll frame or an SSL record.
     */
    final boolean isMessage() {
        return !closing && callback != ChannelWriter.POLL_FRAME;
    }

    /**
     * Indicates if the buffer contains unwritten data.
     */
    final boolean hasPendingData() {
        if (closing) {
            return false;
        } else {
            return buffer.hasRemaining();
        }
    }

    /**
     * Returns the buffer to Write.
     */
    final ByteBuffer getBuffer() {
        return buffer;
    }

    /**
     * Called by the completion handler when this Write Request has been executed.
     *
     * @param exc Any exception, or {@code null};
     * @return {@code True} if the writer goes on with the next queued write; also without a callback.
     * @throws Exception If the callback throws an exception.
     */
    final boolean notifyWriteCompleted(Throwable exc) throws Exception {
        if (callback != null ) {
            return callback.writeCompleted(exc);
        } else {
            return true;
        }
    }
}
