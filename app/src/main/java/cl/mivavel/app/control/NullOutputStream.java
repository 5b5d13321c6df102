package cl.mivavel.app.control;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream that does nothing with the specified data.
 */
final class NullOutputStream extends OutputStream {

    /** {@inheritDoc} */
    @Override
    public final void write(int b) throws IOException {
    }

    /** {@inheritDoc} */
    @Override
    public final void write(byte[] b) throws IOException {
    }

    /** {@inheritDoc} */
    @Override
    public final void write(byte[] b, int off, int len) throws IOException {
    }
}
