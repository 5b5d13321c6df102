/*
 * Exposes a ChannelSet's state, address and counters as an MXBean by delegating each getter to the
 * set at call time, so the values are live rather than copies. writeStatistics gathers the same
 * counters into a multi-line text block and logs it at info level.
 */
package cl.mivavel.app.channel;

import cl.mivavel.app.util.AppLogger;
import cl.mivavel.lib.jmx.EndpointMXBean;

import java.net.URI;

/**
 * MXBean that exports ChannelSet statistics.
 */
final class EndpointStatistics implements EndpointMXBean {

    private final ChannelSet<?> set;

    EndpointStatistics(ChannelSet<?> set) {
        this.set = set;
    }

    @Override
    public final String getState() {
        // Reports the name of the set's state constant.
        return set.getState().name();
    }

    @Override
    public final String getAddress() {
        URI uri = set.getUri();
        // Reports "none" when the subclass returns no URI.
        return (uri != null) ? uri.toString() : "none";
    }

    @Override
    public final int getConnectionCount() {
        return set.getConnectionCount();
    }

    @Override
    public final int getConnectionErrors() {
        return set.getConnectionErrors();
    }

    @Override
    public final int getConnectionRejects() {
        return set.getConnectionRejects();
    }

    @Override
    public final int getPollMessages() {
        return set.getPollMessages();
    }

    @Override
    public final long getReaderBytes() {
        return set.getReaderBytes();
    }

    @Override
    public final int getReaderErrors() {
        return set.getReaderErrors();
    }

    @Override
    public final int getReaderMessages() {
        return set.getReaderMessages();
    }

    @Override
    public final long getWriterBytes() {
        return set.getWriterBytes();
    }

    @Override
    public final int getWriterErrors() {
        return set.getWriterErrors();
    }

    @Override
    public final int getWriterMessages() {
        return set.getWriterMessages();
    }

    @Override
    public final void writeStatistics() {
        // Counters are read one by one, so the logged values are not a single atomic snapshot
        // across counters. 700 is only the builder's initial capacity.
        StringBuilder builder = new StringBuilder(700);

        builder.append("MivaVel Statistics");
        builder.append(System.lineSeparator());
        builder.append("Channel Set Name: ").append(set.getName());
        builder.append(System.lineSeparator());
        builder.append("Connection Count: ").append(getConnectionCount());
        builder.append(System.lineSeparator());
        builder.append("Connection Errors: ").append(getConnectionErrors());
        builder.append(System.lineSeparator());
        builder.append("Connection Rejects: ").append(getConnectionRejects());
        builder.append(System.lineSeparator());
        builder.append("Poll Messages: ").append(getPollMessages());
        builder.append(System.lineSeparator());
        builder.append("Reader Bytes: ").append(getReaderBytes());
        builder.append(System.lineSeparator());
        builder.append("Reader Errors: ").append(getReaderErrors());
        builder.append(System.lineSeparator());
        builder.append("Reader Messages: ").append(getReaderMessages());
        builder.append(System.lineSeparator());
        builder.append("Writer Bytes: ").append(getWriterBytes());
        builder.append(System.lineSeparator());
        builder.append("Writer Errors: ").append(getWriterErrors());
        builder.append(System.lineSeparator());
        // The last entry has no trailing line separator.
        builder.append("Writer Messages: ").append(getWriterMessages());

        AppLogger.info(builder.toString());
    }
}
