package cl.mivavel.app.control;

import java.io.PrintStream;

/**
 * Print stream that does nothing with the specified data.
 */
final class NullPrintStream extends PrintStream {

    /**
     * Constructs this stream.
     */
    NullPrintStream() {
        // Autoflush is on, but flushes go to a stream that discards everything.
        super(new NullOutputStream(), true);
    }
}
