/*
 * Manages a group of channels that share one configuration. Script options parsed by applyOption
 * fill nullable fields, and the package-private getters resolve each field against the Config
 * defaults, or a fixed fallback, when it is unset. Subclasses supply the URI, the channel factory,
 * the SSL engine and the connection limit, and they register channels through addChannel and
 * removeChannel, which maintain a concurrent map keyed by channel id. The increment and add
 * methods update atomic counters that feed describe and the EndpointStatistics MXBean. start hooks
 * the set into the server's poll listeners, key-change listeners and JMX, and stop undoes those
 * registrations by re-running the same checks.
 */
package cl.mivavel.app.channel;

import cl.mivavel.app.certificates.CertificateVerifier;
import cl.mivavel.app.codec2.MivaVelMessage;
import cl.mivavel.app.command.DebugFlag;
import cl.mivavel.app.command.ScriptException;
import cl.mivavel.app.command.ScriptParser;
import cl.mivavel.app.config.Config;
import cl.mivavel.app.core.ManagedComponent;
import cl.mivavel.app.core.SwitchException;
import cl.mivavel.app.core.SwitchRunner;
import cl.mivavel.app.util.AppLogger;
import cl.mivavel.app.util.CodecUtils;
import cl.mivavel.app.util.JmxRegistry;
import cl.mivavel.lib.channel.ChannelFilter;
import cl.mivavel.lib.dto.ObjectInfo;
import cl.mivavel.lib.message.Message;

import java.lang.reflect.Modifier;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.AsynchronousSocketChannel;
import java.util.Collection;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLEngine;

/**
 * Component for creating and managing a set of channels with common parameters.
 *
 * @param <C> the concrete channel type
 */
public abstract class ChannelSet<C extends Channel> extends ManagedComponent {

    /**
     * Current channels keyed by channel id. addChannel and removeChannel write to it, and
     * stopChannels, poll, changeKeys and applyTraceOption iterate it while channels may still come
     * and go.
     */
    private final ConcurrentHashMap<String, C> channels;
    /**
     * Named values shared across channels. A ConcurrentHashMap cannot hold null values, so
     * setSharedParameter treats a null value as a removal.
     */
    private final ConcurrentHashMap<String, Object> sharedParameters;
    /**
     * Statistics view of this set, registered with JMX in start and unregistered in stop under the
     * same keys.
     */
    private final EndpointStatistics mxBean;

    // Default parameter value manager
    private final Config defaults;

    // SSL key and trust store settings
    protected final SslContexts tlsStores;

    // Channel ID counter
    private final AtomicInteger idCounter;

    // Endpoint Statistics
    private final AtomicInteger connectionCount;
    private final AtomicInteger connectionErrors;
    private final AtomicInteger connectionRejects;
    private final AtomicInteger pollMessages;
    private final AtomicInteger pollTimeouts;
    /**
     * Byte totals use AtomicLong because they can pass the int limit of about 2.1 billion far
     * sooner than the message counts can.
     */
    private final AtomicLong readerBytes;
    private final AtomicInteger readerErrors;
    private final AtomicInteger readerMessages;
    private final AtomicLong writerBytes;
    private final AtomicInteger writerErrors;
    private final AtomicInteger writerMessages;

    // Script configurable parameters
    private volatile Class<? extends ChannelFilter> channelFilterClass;
    /**
     * Class name as written in the script. It is set together with channelFilterClass, and only
     * after the class passes every check in applyOption.
     */
    private volatile String channelFilterName;
    private volatile Integer compressionThreshold;
    private volatile Integer sslHandshakeTimeout;
    private volatile Integer readerBufferFreeSize;
    private volatile Integer readerBufferMaxSize;
    private volatile Integer readerBufferMinSize;
    private volatile Integer readerBufferWarnSize;
    private volatile Integer writerQueueSize;

    /**
     * Each of these stays null until a script sets it. A null field makes its getter fall back to
     * the Config defaults or to a fixed value such as 0 or false.
     */
    private volatile Boolean logPollTimeouts;
    private volatile Boolean logReaderErrors;
    private volatile Boolean logWriterErrors;
    private volatile Integer maxPollAttempts;
    private volatile Boolean soReuseAddress;
    private volatile Boolean directBuffers;
    private volatile String onReaderError;
    private volatile String onWriterError;
    private volatile String onDisconnect;
    private volatile Boolean soKeepAlive;
    private volatile Integer pollPeriod;
    private volatile Boolean keyChanger;
    private volatile Boolean tcpNoDelay;
    private volatile String password;

    ChannelSet(SwitchRunner owner, String kind, String name, int startOrder) throws Exception {
        super(owner, kind, name, startOrder);

        this.channels = new ConcurrentHashMap<>();
        this.sharedParameters = new ConcurrentHashMap<>();
        // Starting at -1 makes the first nextId call return 1.
        this.idCounter = new AtomicInteger(-1);
        this.mxBean = new EndpointStatistics(this);

        // The Config is captured once here. Some getters below call getConfig() again at call time
        // instead.
        this.defaults = getConfig();
        this.tlsStores = new SslContexts(getConfig());

        this.connectionCount = new AtomicInteger(0);
        this.connectionErrors = new AtomicInteger(0);
        this.connectionRejects = new AtomicInteger(0);
        this.pollMessages = new AtomicInteger(0);
        this.pollTimeouts = new AtomicInteger(0);
        this.readerBytes = new AtomicLong(0);
        this.readerErrors = new AtomicInteger(0);
        this.readerMessages = new AtomicInteger(0);
        this.writerBytes = new AtomicLong(0);
        this.writerErrors = new AtomicInteger(0);
        this.writerMessages = new AtomicInteger(0);
    }

    /**
     * Hands out ids from 1 to Integer.MAX_VALUE using a compare-and-set loop, so concurrent
     * callers each get a distinct value. A failed compareAndSet means another thread advanced the
     * counter, and the loop retries with the fresh value.
     */
    protected final int nextId() {
        int id, next;
        
        do {
            id = idCounter.get();
            // The stored counter stays between 0 and Integer.MAX_VALUE - 1. For example, id =
            // MAX_VALUE - 1 gives MAX_VALUE % MAX_VALUE = 0, so the sequence wraps back to
            // returning 1 without overflowing.
            next = (id + 1) % Integer.MAX_VALUE;
        } while (!idCounter.compareAndSet(id, next));

        // Adding 1 after the modulo keeps 0 out of the results. Counter -1 gives next 0 and id 1;
        // counter MAX_VALUE - 2 gives next MAX_VALUE - 1 and id MAX_VALUE.
        return next + 1;
    }

    /**
     * Returns the URI from which this set of channels is established or null.
     */
    protected abstract URI getUri();

    /**
     * Returns the number of active channels.
     */
    protected final int getChannelCount() {
        return channels.size();
    }

    /**
     * Returns a live view of the map values. It reflects later additions and removals, and
     * iterating it never throws ConcurrentModificationException.
     */
    public final Collection<C> getChannels() {
        return channels.values();
    }

    protected final void addChannel(C channel) {
        // Copies the set's current trace options onto the new channel. Later changes reach it
        // through applyTraceOption once it is in the map.
        channel.setTraceOptions(getTraceOptions());
        // putIfAbsent keeps any channel already stored under the same id and drops the new one,
        // yet onChannelsChanged still runs.
        channels.putIfAbsent(channel.getId(), channel);
        onChannelsChanged();
    }

    protected final void removeChannel(Channel channel) {
        // Removes whatever is stored under this id, even when it is a different object from the
        // one passed in.
        channels.remove(channel.getId());
        this.onChannelsChanged();

        // The volatile is read once, so the null check and the message use the same name even if a
        // script changes it in the meantime.
        String serviceName = this.onDisconnect;

        // A message is sent only when an onDisconnect name is set and the map is empty after this
        // removal. A dispatch failure is logged rather than thrown, so the removal itself still
        // completes.
        if (serviceName != null) {
            // Notify the associated service once the last channel is gone
            if (channels.size() <= 0) {
                MivaVelMessage msg = new MivaVelMessage();

                msg.setType(Message.Type.Multicast);
                msg.putLabel(Message.Label.ServiceName, serviceName);
                msg.putText("ChannelName", this.getName());
                msg.putText("ChannelType", this.getComponentType());

                try {
                    this.getServerApp().submitRequest(msg);
                } catch (Throwable ex) {
                    String message = CodecUtils.describeThrowable(ex);
                    AppLogger.severe("Error dispatching onDisconnect multicast: %s", message);
                }
            }
        }
    }

    /**
     * Sends the message as a notice to every current channel. A failure on one channel is logged
     * and the loop moves on. Channels are not removed from the map here.
     */
    public final void stopChannels(String message) {
        for (C channel : channels.values()) {
            try {
                channel.sendNotice(message);
            } catch (Throwable ex) {
                String description = CodecUtils.describeThrowable(ex);
                AppLogger.severe("Error stopping channel: %s", description);
            }
        }
    }

    /**
     * Hook run after every add or remove. The default does nothing, and subclasses may override
     * it.
     */
    protected void onChannelsChanged() {
    }

    /**
     * Subclass factory that wraps the given asynchronous socket in a concrete channel.
     */
    protected abstract C createChannel(AsynchronousSocketChannel socket, URI origin) throws Exception;

    //==========================================================================

    final int getCompressionThreshold() {
        // Channel Set only
        Integer compressionThreshold = this.compressionThreshold;

        // An unset threshold yields 0 rather than any Config value.
        if (compressionThreshold != null) {
            return compressionThreshold.intValue();
        } else {
            return 0;
        }
    }

    /**
     * Subclasses return true to close a channel after a read or after a write. Both default to
     * false.
     */
    protected boolean isCloseAfterRead() {
        return false;
    }

    protected boolean isCloseAfterWrite() {
        return false;
    }

    public abstract int getMaxConnections();

    public abstract void setMaxConnections(Integer maxConnections);

    /**
     * Returns the stored form produced by applyOption, which may be a hash of the script value
     * (see the PASSWORD case).
     */
    public final String getPassword() {
        return password;
    }

    //==========================================================================

    final boolean isKeepAlive() {
        // By channel set or channel default
        Boolean keepAlive = this.soKeepAlive;

        // Same pattern as the resolvers below: a script value wins; otherwise the defaults
        // captured in the constructor apply.
        if (keepAlive != null) {
            return keepAlive.booleanValue();
        } else {
            return defaults.isSoKeepAlive();
        }
    }

    final boolean isReuseAddress() {
        // By channel set or channel default
        Boolean reuseAddress = this.soReuseAddress;

        if (reuseAddress != null) {
            return reuseAddress.booleanValue();
        } else {
            return defaults.isSoReuseAddress();
        }
    }

    final boolean isTcpNoDelay() {
        // By channel set or channel default
        Boolean tcpNoDelay = this.tcpNoDelay;

        if (tcpNoDelay != null) {
            return tcpNoDelay.booleanValue();
        } else {
            return defaults.isTcpNoDelay();
        }
    }

    final boolean isLogReaderErrors() {
        // By channel set or global default
        Boolean reportErrors = this.logReaderErrors;

        if (reportErrors != null) {
            return reportErrors.booleanValue();
        } else {
            // Reads getConfig() at call time instead of using the defaults field.
            // isLogWriterErrors does the same.
            return getConfig().isLogReaderErrors();
        }
    }

    final int getReaderBufferFreeSize() {
        Integer freeSize = this.readerBufferFreeSize;

        if (freeSize != null) {
            // applyOption only stores positive sizes, so a stored value here is always greater
            // than 0. Zero or negative input leaves the field null, and the default applies.
            return freeSize;
        } else {
            return defaults.getReaderBufferFreeSize();
        }
    }

    final int getReaderBufferMaxSize() {
        Integer maxSize = this.readerBufferMaxSize;

        if (maxSize != null) {
            return maxSize;
        } else {
            return defaults.getReaderBufferMaxSize();
        }
    }

    final int getReaderBufferMinSize() {
        Integer minSize = this.readerBufferMinSize;

        if (minSize != null) {
            return minSize;
        } else {
            return defaults.getReaderBufferMinSize();
        }
    }

    final int getReaderBufferWarnSize() {
        Integer warnSize = this.readerBufferWarnSize;

        if (warnSize != null) {
            return warnSize;
        } else {
            return defaults.getReaderBufferWarnSize();
        }
    }

    final boolean isLogWriterErrors() {
        Boolean logErrors = this.logWriterErrors;

        if (logErrors != null) {
            return logErrors.booleanValue();
        } else {
            return getConfig().isLogWriterErrors();
        }
    }

    final int getWriterQueueSize() {
        Integer queueSize = this.writerQueueSize;

        if (queueSize != null) {
            return queueSize;
        } else {
            return defaults.getWriterQueueSize();
        }
    }

    private boolean isDirectBuffers() {
        Boolean directBuffers = this.directBuffers;

        if (directBuffers != null) {
            return directBuffers.booleanValue();
        } else {
            return defaults.isDirectBuffers();
        }
    }

    /**
     * Allocates size bytes off-heap when direct buffers are enabled, otherwise on the Java heap.
     */
    public final ByteBuffer allocateBuffer(int size) {
        ByteBuffer buffer;

        if (isDirectBuffers()) {
            buffer = ByteBuffer.allocateDirect(size);
        } else {
            buffer = ByteBuffer.allocate(size);
        }

        // A new ByteBuffer starts in big-endian order. Switching to native order makes multi-byte
        // gets and puts follow the platform, for example little-endian on x86.
        buffer.order(ByteOrder.nativeOrder());

        return buffer;
    }

    final boolean isLogPollTimeouts() {
        // By set or global default
        Boolean logErrors = this.logPollTimeouts;

        if (logErrors != null) {
            return logErrors.booleanValue();
        } else {
            return defaults.isLogPollTimeouts();
        }
    }

    final int getMaxPollAttempts() {
        // By set or global default
        Integer count = this.maxPollAttempts;

        if (count != null) {
            return count;
        } else {
            return defaults.getMaxPollAttempts();
        }
    }

    private int getPollPeriodSeconds() {
        // Channel Set only
        Integer period = this.pollPeriod;

        if (period != null) {
            return period;
        } else {
            return 0;
        }
    }

    public final void setPollPeriod(Integer pollPeriod) {
        this.pollPeriod = pollPeriod;
    }

    /**
     * Passes time and the poll period in milliseconds to each channel's inactivity check.
     */
    public final void poll(long time) throws Exception {
        int period = getPollPeriodSeconds();

        // An unset, zero or negative period turns polling into a no-op.
        if (period <= 0) {
            return;
        }

        // The long literal keeps the product in long: a 30-second period gives 30000 ms, and very
        // large periods cannot overflow int.
        long periodMillis = period * 1000L;

        for (C channel : channels.values()) {
            channel.checkInactivity(time, periodMillis);
        }
    }

    /**
     * Sends a multicast to the OnReaderError service carrying the connector name, type and error
     * text. A null or empty service name sends nothing. A dispatch failure is only logged, so the
     * caller's error handling continues.
     */
    final void notifyReaderError(Throwable error) {
        String serviceName = this.onReaderError;

        if (serviceName != null && !serviceName.isEmpty()) {
            MivaVelMessage msg = new MivaVelMessage();

            msg.setType(Message.Type.Multicast);
            msg.putLabel(Message.Label.ServiceName, serviceName);
            msg.putText("ConnectorName", this.getName());
            msg.putText("ConnectorType", this.getComponentType());
            msg.putText("ErrorMessages", CodecUtils.describeThrowable(error));

            try {
                this.getServerApp().submitRequest(msg);
            } catch (Throwable ex) {
                String message = CodecUtils.describeThrowable(ex);
                AppLogger.severe("Error dispatching OnReaderError multicast: %s", message);
            }
        }
    }

    /**
     * Mirrors notifyReaderError, but targets the OnWriterError service.
     */
    final void notifyWriterError(Throwable error) {
        String serviceName = this.onWriterError;

        if (serviceName != null && !serviceName.isEmpty()) {
            MivaVelMessage msg = new MivaVelMessage();

            msg.setType(Message.Type.Multicast);
            msg.putLabel(Message.Label.ServiceName, serviceName);
            msg.putText("ConnectorName", this.getName());
            msg.putText("ConnectorType", this.getComponentType());
            msg.putText("ErrorMessages", CodecUtils.describeThrowable(error));

            try {
                this.getServerApp().submitRequest(msg);
            } catch (Throwable ex) {
                String message = CodecUtils.describeThrowable(ex);
                AppLogger.severe("Error dispatching OnWriterError multicast: %s", message);
            }
        }
    }

    /**
     * Unset means false, so key changes are opt-in. start and stop use this to decide on the
     * cypher listener.
     */
    private boolean isKeyChanger() {
        Boolean keyChanger = this.keyChanger;

        if (keyChanger != null) {
            return keyChanger.booleanValue();
        } else {
            return false;
        }
    }

    public final void setKeyChanger(Boolean keyChanger) {
        this.keyChanger = keyChanger;
    }

    /**
     * Passes the same Random to every channel. An exception from one channel propagates and skips
     * the channels after it.
     */
    public final void changeKeys(Random random) throws Exception {
        for (C channel : channels.values()) {
            channel.changeCryptoKeys(random);
        }
    }

    /**
     * An empty name is rejected the same way as null, with NullPointerException. An unknown name
     * returns null.
     */
    final Object getSharedParameter(String name) {
        if (name == null || name.isEmpty()) {
            throw new NullPointerException("shared parameter name is null or empty");
        } else {
            return sharedParameters.get(name);
        }
    }

    final Object setSharedParameter(String name, Object value) {
        if (name == null || name.isEmpty()) {
            throw new NullPointerException("shared parameter name is null or empty");
        } else if (value == null) {
            return sharedParameters.remove(name);
        } else {
            return sharedParameters.put(name, value);
        }
    }

    //--------------------------------------------------------------------------

    final int getSslHandshakeTimeout() {
        // By channel set or channel default
        Integer timeout = this.sslHandshakeTimeout;

        // Only positive timeouts are ever stored (see applyOption), and describe reports the
        // result in ms.
        if (timeout != null) {
            return timeout;
        } else {
            return defaults.getSslHandshakeTimeout();
        }
    }

    //==========================================================================

    /**
     * Creates a new channel filter instance.
     *
     * @return the new filter or null if no filter class is configured
     */
    final ChannelFilter createChannelFilter() {
        // Read once, so a concurrent CHANNELFILTER change cannot swap the class between the null
        // check and instantiation.
        Class<? extends ChannelFilter> filterClass = this.channelFilterClass;

        if (filterClass == null) {
            return null;
        } else {
            try {
                // Each call builds a fresh instance through the declared no-argument constructor.
                return filterClass.getDeclaredConstructor().newInstance();
            } catch (Throwable ex) {
                // Any failure, such as a missing constructor or a constructor that throws, becomes
                // a SwitchException that keeps the cause.
                throw new SwitchException("Could not create ChannelFilter: " + filterClass, ex);
            }
        }
    }

    //==========================================================================

    @Override
    public final void applyTraceOption(DebugFlag option) {
        // The base class updates the set's options first, then the combined value is pushed to the
        // channels already in the map.
        super.applyTraceOption(option);
        
        int traceOptions = getTraceOptions();

        for (C channel : channels.values()) {
            channel.setTraceOptions(traceOptions);
        }
    }

    //==========================================================================

    boolean isLogClientAuth() {
        return false;
    }

    /**
     * Subclass hook that builds the SSL engine for the given destination.
     */
    abstract SSLEngine createSslEngine(URI destination) throws Exception;

    //==========================================================================

    @Override
    public void start() throws Exception {
        // The base start runs first. The listener registrations below depend on the poll period
        // and key changer as configured at this moment.
        super.start();

        if (getPollPeriodSeconds() > 0) {
            this.getServerApp().addPollListener(this);
        }

        if (isKeyChanger()) {
            this.getServerApp().addCypherListener(this);
        }

        // Registered under the domain, component type and name; stop unregisters with the same
        // three values.
        JmxRegistry.register(mxBean, "cl.mivavel.switch", getComponentType(), getName());
    }

    @Override
    public void stop(String reason) throws Exception {
        super.stop(reason);

        // Re-evaluates the same conditions as start, so removal matches registration as long as
        // PollPeriod and KeyChanger have not changed in between.
        if (getPollPeriodSeconds() > 0) {
            this.getServerApp().removePollListener(this);
        }

        if (isKeyChanger()) {
            this.getServerApp().removeCypherListener(this);
        }

        JmxRegistry.unregister(mxBean, "cl.mivavel.switch", getComponentType(), getName());
    }

    @Override
    protected void describe(Map<String, Object> properties) {
        super.describe(properties);

        // describe reports effective values (script value or default) plus counters and state.
        // describeFields below reports the raw fields instead, with null where a field is unset.
        properties.put("Channel Filter", channelFilterName);
        properties.put("Compression Threshold", getCompressionThreshold());
        properties.put("Connection Count", connectionCount.get());
        properties.put("Connection Errors", connectionErrors.get());
        properties.put("Direct Buffers", isDirectBuffers());
        properties.put("Keep Alive", isKeepAlive());
        properties.put("Key Changer", isKeyChanger());
        properties.put("Key Store File", tlsStores.resolveKeyStorePath());
        properties.put("Key Store Password", tlsStores.resolveKeyStorePassword());
        properties.put("Log Poll Timeouts", isLogPollTimeouts());
        properties.put("Log Reader Errors", isLogReaderErrors());
        properties.put("Log Writer Errors", isLogWriterErrors());
        properties.put("Max Connections", getMaxConnections());
        properties.put("Max Poll Attempts", getMaxPollAttempts());
        properties.put("On Disconnect", onDisconnect);
        properties.put("On Reader Error", onReaderError);
        properties.put("On Writer Error", onWriterError);
        properties.put("Poll Messages", pollMessages.get());
        properties.put("Poll Period", getPollPeriodSeconds() + " secs");
        properties.put("Poll Timeouts", pollTimeouts.get());
        properties.put("Reader Buffer Free Size", getReaderBufferFreeSize());
        properties.put("Reader Buffer Max Size", getReaderBufferMaxSize());
        properties.put("Reader Buffer Min Size", getReaderBufferMinSize());
        properties.put("Reader Buffer Warn Size", getReaderBufferWarnSize());
        properties.put("Reader Bytes", readerBytes.get());
        properties.put("Reader Errors", readerErrors.get());
        properties.put("Reader Messages", readerMessages.get());
        properties.put("Reuse Address", isReuseAddress());
        properties.put("SSL Handshake Timeout", getSslHandshakeTimeout() + " ms");
        properties.put("State", getState());
        properties.put("TCP No Delay", isTcpNoDelay());
        properties.put("Trust Store File", tlsStores.resolveTrustStorePath());
        properties.put("Trust Store Password", tlsStores.resolveTrustStorePassword());
        properties.put("Writer Bytes", writerBytes.get());
        properties.put("Writer Messages", writerMessages.get());
        properties.put("Writer Errors", writerErrors.get());
        properties.put("Writer Queue Size", getWriterQueueSize());
    }

    @Override
    protected void describeFields(Map<String, Object> properties) {
        super.describeFields(properties);

        properties.put("channelFilter", channelFilterName);
        properties.put("compressionThreshold", compressionThreshold);
        properties.put("directBuffers", directBuffers);
        properties.put("keyChanger", keyChanger);
        properties.put("keyStoreFile", tlsStores.getKeyStorePath());
        properties.put("keyStorePassword", tlsStores.getKeyStorePassword());
        properties.put("logPollTimeouts", logPollTimeouts);
        properties.put("logReaderErrors", logReaderErrors);
        properties.put("logWriterErrors", logWriterErrors);
        properties.put("maxPollAttempts", maxPollAttempts);
        properties.put("onDisconnect", onDisconnect);
        properties.put("onReaderError", onReaderError);
        properties.put("onWriterError", onWriterError);
        properties.put("password", password);
        properties.put("pollPeriod", pollPeriod);
        properties.put("readerBufferFreeSize", readerBufferFreeSize);
        properties.put("readerBufferMaxSize", readerBufferMaxSize);
        properties.put("readerBufferMinSize", readerBufferMinSize);
        properties.put("readerBufferWarnSize", readerBufferWarnSize);
        properties.put("soKeepAlive", soKeepAlive);
        properties.put("soReuseAddress", soReuseAddress);
        properties.put("sslHandshakeTimeout", sslHandshakeTimeout);
        properties.put("tcpNoDelay", tcpNoDelay);
        properties.put("trustStoreFile", tlsStores.getTrustStorePath());
        properties.put("trustStorePassword", tlsStores.getTrustStorePassword());
        properties.put("writerQueueSize", writerQueueSize);
    }

    @Override
    public void fillInfo(ObjectInfo info) {
        super.fillInfo(info);

        // Effective socket settings and poll period, resolved with defaults.
        info.put("keepAlive", this.isKeepAlive());
        info.put("reuseAddress", this.isReuseAddress());
        info.put("tcpNodelay", this.isTcpNoDelay());
        info.put("pollPeriod", this.getPollPeriodSeconds());
    }

    //==========================================================================

    @Override
    public boolean applyOption(ScriptParser parser) throws Exception {
        // Option names are matched in upper case. A handled option returns true, and anything else
        // falls through to the base class.
        switch (parser.getUpperText()) {
            case "CHANNELFILTER": {
                String className = parser.expectString("ChannelFilter");
                Class<?> filterClass;

                try {
                    // Class.forName also initializes the class. A missing class becomes a plain
                    // ScriptException, while other failures keep their cause.
                    filterClass = Class.forName(className);
                } catch (ClassNotFoundException tx) {
                    throw new ScriptException("ChannelFilter class was not found: " + className);
                } catch (Throwable ex) {
                    throw new ScriptException("Cannot locate ChannelFilter class: " + className, ex);
                }

                // The checks run in order: ChannelFilter subtype, not an interface, not abstract,
                // then the signature check. The first failure throws and leaves the previous
                // filter in place.
                if (!ChannelFilter.class.isAssignableFrom(filterClass)) {
                    throw new ScriptException("Class is not a ChannelFilter: " + className);
                }

                if (filterClass.isInterface()) {
                    throw new ScriptException("Cannot create the interface: " + className);
                }

                if (Modifier.isAbstract(filterClass.getModifiers())) {
                    throw new ScriptException("Cannot create the abstract class: " + className);
                }

                if (!CertificateVerifier.isSignedByTrustedJar(filterClass)) {
                    throw new ScriptException("Class cannot be verified: " + className);
                }

                // The unchecked cast is backed by the isAssignableFrom test above.
                this.channelFilterClass = (Class<? extends ChannelFilter>) filterClass;
                this.channelFilterName = className;

                return true;
            }
            case "COMPRESSIONTHRESHOLD":
                // Stored as given, without the positivity filter the buffer sizes use.
                compressionThreshold = parser.expectInteger("CompressionThreshold");
                return true;

            case "DIRECTBUFFERS":
                this.directBuffers = parser.expectBoolean("DirectBuffers");
                return true;

            case "KEYCHANGER":
                this.keyChanger = parser.expectBoolean("KeyChanger");
                return true;

            case "KEYSTOREFILE":
                tlsStores.setKeyStorePath(parser.expectString("KeyStoreFile"));
                return true;

            case "KEYSTOREPASSWORD":
                tlsStores.setKeyStorePassword(parser.expectString("KeyStorePassword"));
                return true;

            case "LOGPOLLTIMEOUTS":
                this.logPollTimeouts = parser.expectBoolean("LogPollTimeouts");
                return true;

            case "LOGREADERERRORS":
                this.logReaderErrors = parser.expectBoolean("LogReaderErrors");
                return true;

            case "LOGWRITERERRORS":
                this.logWriterErrors = parser.expectBoolean("LogWriterErrors");
                return true;

            case "MAXCONNECTIONS":
                // Delegates to the subclass, which owns the connection limit.
                setMaxConnections(parser.expectInteger("MaxConnections"));
                return true;

            case "MAXPOLLATTEMPTS":
                this.maxPollAttempts = parser.expectInteger("MaxPollAttempts");
                return true;

            case "ONDISCONNECT":
                this.onDisconnect = parser.expectString("OnDisconnect");
                return true;

            case "ONREADERERROR":
                this.onReaderError = parser.expectString("OnReaderError");
                return true;

            case "ONWRITERERROR":
                this.onWriterError = parser.expectString("OnWriterError");
                return true;

            case "PASSWORD": {
                String name = this.getName();
                String value = parser.expectString("Password");

                // A value of 40 or more characters parsed without a request is stored unchanged,
                // for example a script line holding a stored hash. A value like "secret" (6
                // chars), or anything that arrives with a request, is hashed together with the
                // set's name.
                if (parser.getRequest() != null || value.length() < 40) {
                    // Values from a request or shorter than a hash get hashed
                    value = CodecUtils.hashCredentials(name, value);
                }

                this.password = value;
                return true;
            }
            case "POLLPERIOD":
                this.pollPeriod = parser.expectInteger("PollPeriod");
                return true;

            case "READERBUFFERFREESIZE":
                Integer freeSize = parser.expectInteger("ReaderBufferFreeSize");
                // The READERBUFFER cases store only positive values. Zero or a negative value
                // clears the field, so the Config default applies again.
                readerBufferFreeSize = (freeSize != null && freeSize > 0) ? freeSize : null;
                return true;

            case "READERBUFFERMAXSIZE":
                Integer maxSize = parser.expectInteger("ReaderBufferMaxSize");
                readerBufferMaxSize = (maxSize != null && maxSize > 0) ? maxSize : null;
                return true;

            case "READERBUFFERMINSIZE":
                Integer minSize = parser.expectInteger("ReaderBufferMinSize");
                readerBufferMinSize = (minSize != null && minSize > 0) ? minSize : null;
                return true;

            case "READERBUFFERWARNSIZE":
                Integer warnSize = parser.expectInteger("ReaderBufferWarnSize");
                readerBufferWarnSize = (warnSize != null && warnSize > 0) ? warnSize : null;
                return true;

            case "SOKEEPALIVE":
                this.soKeepAlive = parser.expectBoolean("SoKeepAlive");
                return true;

            case "SOREUSEADDRESS":
                this.soReuseAddress = parser.expectBoolean("SoReuseAddress");
                return true;

            case "SSLHANDSHAKETIMEOUT":
                Integer timeout = parser.expectInteger("SslHandshakeTimeout");
                // Same positive-only rule as the buffer sizes.
                sslHandshakeTimeout = (timeout != null && timeout > 0) ? timeout : null;
                return true;

            case "TCPNODELAY":
                this.tcpNoDelay = parser.expectBoolean("TcpNoDelay");
                return true;

            case "TRUSTSTOREFILE":
                tlsStores.setTrustStorePath(parser.expectString("TrustStoreFile"));
                return true;

            case "TRUSTSTOREPASSWORD":
                tlsStores.setTrustStorePassword(parser.expectString("TrustStorePassword"));
                return true;

            case "WRITERQUEUESIZE":
                Integer queueSize = parser.expectInteger("WriterQueueSize");
                // Same positive-only rule: zero or less restores the default queue size.
                writerQueueSize = (queueSize != null && queueSize > 0) ? queueSize : null;
                return true;
        }

        // Unknown options go to the base class, which decides the return value.
        return super.applyOption(parser);
    }

    //==========================================================================

    final int getConnectionCount() {
        return connectionCount.get();
    }

    final void incrementConnectionCount() {
        // The counters use atomic updates, so concurrent channels can bump them without locking.
        // EndpointStatistics and describe read them.
        connectionCount.incrementAndGet();
    }

    final int getConnectionErrors() {
        return connectionErrors.get();
    }

    final void incrementConnectionErrors() {
        connectionErrors.incrementAndGet();
    }

    final int getConnectionRejects() {
        return connectionRejects.get();
    }

    final void incrementConnectionRejects() {
        connectionRejects.incrementAndGet();
    }

    final int getPollMessages() {
        return pollMessages.get();
    }

    final void incrementPollMessages() {
        pollMessages.incrementAndGet();
    }

    final void incrementPollTimeouts() {
        pollTimeouts.incrementAndGet();
    }

    final long getReaderBytes() {
        return readerBytes.get();
    }

    final void addReaderBytes(int size) {
        // Adds an int amount to a long total, so the total keeps growing past the int range.
        readerBytes.addAndGet(size);
    }

    final int getReaderErrors() {
        return readerErrors.get();
    }

    final void incrementReaderErrors() {
        readerErrors.incrementAndGet();
    }

    final int getReaderMessages() {
        return readerMessages.get();
    }

    final void incrementReaderMessages() {
        readerMessages.incrementAndGet();
    }

    final long getWriterBytes() {
        return writerBytes.get();
    }

    final void addWriterBytes(int size) {
        writerBytes.addAndGet(size);
    }

    final int getWriterErrors() {
        return writerErrors.get();
    }

    final void incrementWriterErrors() {
        writerErrors.incrementAndGet();
    }

    final int getWriterMessages() {
        return writerMessages.get();
    }

    final void incrementWriterMessages() {
        writerMessages.incrementAndGet();
    }
}
