package cl.mivavel.app.channel;

/**
 * Interface for a Write Completion Callback.
 *
 */
public interface WriteCallback {

    /**
     * This method is called when the requested write operation has completed, either successfully
     * or exceptionally.
     *
     * @param exc Any produced exception. A {@code null} value indicates successful write operation.
     * @return {@code True} if the writer goes on with the next queued write.
     * @throws Exception If an error occurs (the channel will be closed if this method throws an
     *                   exception).
     */
    boolean writeCompleted(Throwable exc) throws Exception;
}
