/*
 * Input stream that reports end of stream on every read, so a reader of it finishes at once.
 */
package cl.mivavel.app.control;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream that is always empty.
 */
final class EmptyInputStream extends InputStream {

    /** {@inheritDoc} */
    @Override
    public final int read() throws IOException {
        return -1;
    }

    /** {@inheritDoc} */
    @Override
    public final int read(byte[] b) throws IOException {
        return -1;
    }

    /** {@inheritDoc} */
    @Override
    public final int read(byte[] b, int off, int len) throws IOException {
        // Returns -1 without checking the buffer or range, so no read ever throws for bad
        // arguments.
        return -1;
    }
}
