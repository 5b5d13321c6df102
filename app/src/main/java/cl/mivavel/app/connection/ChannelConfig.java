/*
 * Holds the per-channel settings that script commands set and the rest of the connection code
 * reads: a builtin framing codec or a named ChannelCodec class, close and reply flags, a message
 * destination, an offline device queue with its size limit, and an outbound scheduler. Apart from
 * the constructor defaults, applyCommand is the only writer of these settings; it matches the
 * upper-cased command word, validates the value and returns false for words it does not handle.
 * Readers use the getters, newChannelCodec to build a codec, and toDisplayMap or toConfigMap to
 * export the settings. Messages for an offline device pass through enqueue and dequeue on one
 * shared queue, and dispatchEnqueueError reports a message that could not be queued.
 */
package cl.mivavel.app.connection;

import cl.mivavel.app.codec2.MivaVelMessage;
import cl.mivavel.app.channel.ChannelSet;
import cl.mivavel.app.command.ScriptException;
import cl.mivavel.app.command.ScriptParser;
import cl.mivavel.app.core.SwitchException;
import cl.mivavel.app.core.SwitchRunner;
import cl.mivavel.app.certificates.CertificateVerifier;
import cl.mivavel.app.config.Config;
import cl.mivavel.app.util.AppLogger;
import cl.mivavel.app.util.CodecUtils;
import cl.mivavel.lib.channel.ChannelCodec;
import cl.mivavel.lib.message.Message;

import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class manages the configuration properties for this connection.
 */

public final class ChannelConfig {

    private final ChannelSet<?> owner;
    private final SwitchRunner serverApp;
    private final Config config;

    // Builtin codec settings.
    // Codec types: 1 BENDIAN, 2 LENDIAN, 3 STREAM, 4 STXETX, 5 FIXEDSIZE
    private volatile int codecType;
    /**
     * Length-header width in bytes, 2 or 4 as accepted by the BUILTINCODEC parser; only meaningful
     * for codec types 1 and 2.
     */
    private volatile int headerSize;
    /**
     * True for the DATA payload option, false for FULL; like headerSize, used only by codec types
     * 1 and 2.
     */
    private volatile boolean dataOnly;
    /**
     * Positive only when codecType is 5 (FIXEDSIZE); every other builtin type resets both fixed
     * sizes to 0.
     */
    private volatile int fixedInboundSize;
    private volatile int fixedOutboundSize;

    // Only null if builtin codec is currently configured
    private volatile Class<? extends ChannelCodec> channelCodecClass;
    /**
     * The class name exactly as given in the script; when non-null, both export maps show it
     * instead of the builtin codec description.
     */
    private volatile String channelCodecName;

    /**
     * These Boolean settings are null when off, because applyCommand stores null rather than
     * FALSE; the is... getters turn null into false, while toConfigMap exports the raw null.
     */
    private volatile Boolean enqueueWhenOffline;
    /**
     * Service name for the failure multicast; null or empty disables dispatchEnqueueError.
     */
    private volatile String onEnqueueError;
    private volatile Boolean closeAfterRead;
    private volatile Boolean closeAfterWrite;
    private volatile Boolean waitReadReply;

    // The destination components
    private volatile String destinationPrefix;
    private volatile String destinationName;
    /**
     * Kept in the case the script used, unlike prefix and name, which are upper-cased.
     */
    private volatile String destinationSuffix;     // nullable

    /**
     * The queue itself has no capacity bound; the limit from getDeviceQueueSize is checked in
     * enqueue instead.
     */
    private final LinkedBlockingQueue<MivaVelMessage> deviceQueue;
    /**
     * Holds "ROUND_ROBIN" when round robin is chosen, otherwise null; outboundSchedulerMode
     * carries the same choice as a number.
     */
    private volatile String outboundScheduler;
    private volatile int outboundSchedulerMode;    // 0 none, 1 round robin
    /**
     * Null means no per-channel limit, so getDeviceQueueSize falls back to the server Config
     * value.
     */
    private volatile Integer deviceQueueSize;

    /**
     * This constructor is not visible to the API.
     * @throws NullPointerException if serverApp is null
     */

    ChannelConfig(final SwitchRunner serverApp, final ChannelSet<?> owner) {
        if (serverApp == null) {
            throw new NullPointerException("serverApp is null");
        }
        // serverApp is checked first because its Config is read below and it is later used to
        // submit multicasts.
        this.serverApp = serverApp;

        // owner is not checked here, but toDisplayMap calls getMaxConnections on it.
        this.owner = owner;
        this.config = serverApp.getConfig();
        this.deviceQueue = new LinkedBlockingQueue<>();

        // Defaults match those of the BUILTINCODEC parser, so a fresh channel describes itself as
        // "BENDIAN/2B/DATA".
        this.codecType = 1;
        this.headerSize = 2;
        this.dataOnly = true;
        this.fixedInboundSize = 0;
        this.fixedOutboundSize = 0;
        this.outboundSchedulerMode = 0;
        this.outboundScheduler = null;
    }

    /**
     * @return the value of owner.
     */

    public final ChannelSet<?> getOwner() {
        return owner;
    }

    /**
     * @return the value of codecType.
     */

    public final int getCodecType() {
        return codecType;
    }

    /**
     * @return the value of headerSize.
     */

    public final int getHeaderSize() {
        return headerSize;
    }

    /**
     * @return the value of dataOnly.
     */

    public final boolean isDataOnly() {
        return dataOnly;
    }

    public final int getFixedInboundSize() {
        return fixedInboundSize;
    }

    public final int getFixedOutboundSize() {
        return fixedOutboundSize;
    }

    /**
     * Called from toDisplayMap() and toConfigMap().
     * @return the formatted description of the builtin codec settings.
     */

    private String describeBuiltinCodec() {
        // The output uses the same slash-separated form that the BUILTINCODEC command parses, so
        // exported values can be read back, e.g. type 2, header 4, FULL gives "LENDIAN/4B/FULL".
        final StringBuilder buffer = new StringBuilder(20);

        if (codecType == 1) {
            buffer.append("BENDIAN");
        } else if (codecType == 5) {
            buffer.append("FIXEDSIZE");
        } else if (codecType == 2) {
            buffer.append("LENDIAN");
        } else if (codecType == 3) {
            buffer.append("STREAM");
        } else if (codecType == 4) {
            buffer.append("STXETX");
        }

        // Append the optional arguments

        if (codecType == 1
                || codecType == 2) {
            // The header size is written as a number plus 'B' to match the parser's 2B and 4B
            // tokens.
            buffer.append('/').append(headerSize).append('B');
            buffer.append('/').append((dataOnly ? "DATA" : "FULL"));
        } else if (codecType == 5) {
            // For FIXEDSIZE with inbound 10 and outbound 20 this yields "FIXEDSIZE/10/20"; STREAM
            // and STXETX get no arguments.
            buffer.append('/').append(fixedInboundSize);
            buffer.append('/').append(fixedOutboundSize);
        }

        return buffer.toString();
    }

    /**
     * @return a new instance of the configured channel codec, or null.
     * @throws SwitchException if the channel codec cannot be instantiated.
     */

    final ChannelCodec newChannelCodec() {
        final Class<? extends ChannelCodec> codecClass;

        // The field is read once into a local so that the null check and the instantiation use the
        // same class, even if a command replaces it in between.
        if ((codecClass = this.channelCodecClass) == null) {
            return null;
        }

        try {
            // Each call builds a separate instance through the public no-argument constructor.
            return codecClass.getDeclaredConstructor().newInstance();

        } catch (final Throwable   cause) {
            // Any failure, such as a missing no-argument constructor or an exception thrown by the
            // constructor, is wrapped so callers only need to handle SwitchException.
            throw (new SwitchException(
                    "Could not create ChannelCodec: " + codecClass,
                    cause));
        }
    }

    /**
     * @return the value of closeAfterRead.
     */

    final boolean isCloseAfterRead() {
        final Boolean closeSetting;

        // Reading the volatile field once keeps the null check and the unboxing on the same value;
        // the same pattern is used by every Boolean getter here.
        if ((closeSetting = this.closeAfterRead) != null) {
            return closeSetting;
        } else {
            return false;
        }
    }

    /**
     * @return the value of closeAfterWrite.
     */

    final boolean isCloseAfterWrite() {
        final Boolean closeSetting;

        if ((closeSetting = this.closeAfterWrite) != null) {
            return closeSetting;
        } else {
            return false;
        }
    }

    final String getDestinationPrefix() {
        return (this.destinationPrefix);
    }

    /**
     * @return the value of destinationName.
     */

    final String getDestinationName() {
        return (this.destinationName);
    }

    /**
     * @return the value of destinationSuffix.
     */

    final String getDestinationSuffix() {
        return (this.destinationSuffix);
    }

    /**
     * Called from toDisplayMap() and toConfigMap().
     * @return the formatted destination key for messages.
     */

    private String formatDestination() {
        // With no name there is no destination at all, so the map entry is null even if a prefix
        // or suffix is set.
        if (this.destinationName == null) {
            return null;
        }

        final StringBuilder buffer = new StringBuilder(20);

        // Rebuilds the [prefix:]name[.suffix] form, e.g. prefix "HOST", name "DEV-1", suffix "a"
        // gives "HOST:DEV-1.a".
        if (destinationPrefix != null) {
            buffer.append(this.destinationPrefix).append(':');
        }

        buffer.append(this.destinationName);
        if (this.destinationSuffix != null) {
            buffer.append('.').append(this.destinationSuffix);
        }

        return buffer.toString();
    }

    // Destination format: [prefix:]name[.suffix]

    private static final Pattern destinationPattern = Pattern.compile(
            "^(?:([\\w-]+)\\:)?([\\w-]+)(?:\\.(\\[.\\]|[\\w-]+))?$");

    /**
     * @return the value of enqueueWhenOffline.
     */

    final boolean isEnqueueWhenOffline() {
        final Boolean enqueueSetting;

        if ((enqueueSetting = this.enqueueWhenOffline) != null) {
            return enqueueSetting;
        } else {
            return false;
        }
    }

    /**
     * Sends a failure multicast when OnEnqueueError is configured.
     * @param request is the original request that could not be enqueued.
     * @param queueName is the device name for the multicast.
     * @param detail for the multicast.
     */

    final void dispatchEnqueueError(final MivaVelMessage request,
                                    final String queueName,
                                    final String detail) {
        final String errorService;

        // A missing or empty service name means the caller's failure is dropped silently.
        if ((errorService = this.onEnqueueError) == null
                || errorService.isEmpty()) {
            return;
        }

        // Turn the request into the error multicast

        request.setType(Message.Type.Multicast);
        // The request object is changed in place into the multicast, so callers must not reuse it
        // afterwards.
        request.putLabel(Message.Label.ServiceName, errorService);
        request.putText("DeviceName", queueName);
        request.putText("ErrorDetail", detail);

        try {
            // Submission failures are only logged, so an error while reporting an enqueue failure
            // never reaches the caller.
            serverApp.submitRequest(request);

        } catch (final Throwable   cause) {
            AppLogger.severe(cause, "Error dispatching onEnqueueError multicast");
        }
    }

    /**
     * @return the queue size.
     */

    final int getDeviceQueueCount() {
        return deviceQueue.size();
    }

    /**
     * @param message is the next queued message for an offline Connection.
     * @return whether message was enqueued.
     */

    final boolean enqueue(final MivaVelMessage message) {
        final int maxCount = getDeviceQueueSize();

        // With a limit of 100 and 100 queued messages this returns false without touching the
        // queue; the caller decides whether to report that through dispatchEnqueueError.
        if (deviceQueue.size() < maxCount) {
            return deviceQueue.offer(message);
        } else {
            return false;
        }
    }

    /**
     * @return the next queued application message, or null.
     */

    final MivaVelMessage dequeue() {
        // Returns null at once when the queue is empty instead of waiting.
        return deviceQueue.poll();
    }

    /**
     * @return the configured queue size if there is one, else the server default.
     */

    private int getDeviceQueueSize() {
        final Integer localSize;

        if ((localSize = this.deviceQueueSize) != null) {
            return localSize;
        } else {
            // Used both for the limit in enqueue and for the "Device Queue Size" display entry.
            return (config.getDeviceQueueSize());
        }
    }

    final int getOutboundSchedulerMode() {
        return (this.outboundSchedulerMode);
    }

    /**
     * @return the value of waitReadReply.
     */

    final boolean isWaitReadReply() {
        final Boolean replySetting;

        if ((replySetting = this.waitReadReply) != null) {
            return replySetting;
        } else {
            return false;
        }
    }

    /**
     * @param    data map.
     */

    final void toDisplayMap(final Map<String, Object> data) {
        // Exactly one of the two codec entries is shown, chosen by whether a ChannelCodec class
        // name has been set.
        if (this.channelCodecName == null) {
            data.put("Builtin Codec", describeBuiltinCodec());
        } else {
            data.put("Channel Codec", channelCodecName);
        }

        data.put("Close After Read", isCloseAfterRead());
        data.put("Close After Write", isCloseAfterWrite());
        data.put("Destination", formatDestination());
        // Current queue length; this changes as messages are queued and taken, unlike the
        // configured size.
        data.put("Device Queue Count", deviceQueue.size());
        data.put("Device Queue Size", getDeviceQueueSize());
        data.put("Enqueue When Offline", isEnqueueWhenOffline());
        data.put("On Enqueue Error", onEnqueueError);

        String outboundName = null;

        // A scheduler only matters when the owner allows more than one connection, so with one
        // connection "NONE" is shown whatever was configured.
        if (this.owner.getMaxConnections() > 1) {
            outboundName = outboundScheduler;
        }
        if (outboundName == null) {
            outboundName = "NONE";
        }

        data.put("Outbound Scheduler", outboundName);
        data.put("Wait Read Reply", isWaitReadReply());
    }

    /**
     * @param data is the target properties object.
     */

    final void toConfigMap(final Map<String, Object> data) {
        if (this.channelCodecName == null) {
            data.put("builtinCodec", describeBuiltinCodec());
        } else {
            data.put("channelCodec", channelCodecName);
        }

        // Unlike toDisplayMap, these entries hold the raw fields, so settings that are off or
        // unset appear as null instead of false or the server default.
        data.put("closeAfterRead", closeAfterRead);
        data.put("closeAfterWrite", closeAfterWrite);
        data.put("destination", formatDestination());
        data.put("deviceQueueSize", deviceQueueSize);
        data.put("enqueueWhenOffline", enqueueWhenOffline);
        data.put("onEnqueueError", onEnqueueError);
        data.put("outboundScheduler", outboundScheduler);
        data.put("waitReadReply", waitReadReply);
    }

    /**
     * This method parses and validates a configuration command.
     * @param  scanner holds the script command text.
     * @return true if the command was applied here, else false.
     * @throws ScriptException if the value is not permitted.
     */

    @SuppressWarnings("unchecked")
    final boolean applyCommand(final ScriptParser scanner) throws Exception {
        // Returns false for an unknown word so that the caller can offer the command to other
        // handlers; every handled case returns true or throws.
        switch (scanner.getUpperText()) {

            case "CHANNELCODEC": {
                final String className;

                className = scanner.expectString("ChannelCodec");

                // Load the class by name

                final Class<?> returnValue;

                try {
                    // Class.forName also runs the class's static initialisers, so a failure there
                    // lands in the Throwable branch below.
                    returnValue = Class.forName(className);

                } catch (final ClassNotFoundException   cause) {
                    throw (new ScriptException(
                            "ChannelCodec class was not found: "
                                    + className));
                } catch (final Throwable   cause) {
                    throw (new ScriptException(
                            "Cannot locate ChannelCodec class: "
                                    + className, cause));
                }

                // Ensure the class is not an interface or abstract

                if (!ChannelCodec.class.isAssignableFrom(returnValue)) {
                    throw (new ScriptException(
                            "Class is not a ChannelCodec: " + className));
                } else if (returnValue.isInterface()) {
                    throw (new ScriptException(
                            "Cannot create the interface: " + className));
                } else if (Modifier.isAbstract(returnValue.getModifiers())) {
                    throw (new ScriptException(
                            "Cannot create the abstract class: "
                                    + className));
                } else if (!CertificateVerifier.isSignedByTrustedJar(returnValue)) {
                    throw (new ScriptException(
                            "Class cannot be verified: " + className));
                }

                channelCodecClass = (Class<? extends ChannelCodec>) returnValue;
                channelCodecName = className;
                return true;
            }

            case "BUILTINCODEC": {
                final String codecExp;

                codecExp = scanner.expectString("BuiltinCodec");

                // Initialize all of the default parameters

                int codecValue = 1;
                int headerSize = 2;
                boolean dataOnly = true;
                int fixedInbound = 0;
                int fixedOutbound = 0;

                // Validate the codec type

                final String[] options;
                // Splitting "lendian/4b/full" gives ["lendian", "4b", "full"]; each token is
                // upper-cased before comparison, so case in the script does not matter.
                final String codecType = (options = codecExp.split("/"))[0].toUpperCase();

                if ("BENDIAN".equals(codecType)) {
                    codecValue = 1;
                } else if ("FIXEDSIZE".equals(codecType)) {
                    codecValue = 5;
                } else if ("LENDIAN".equals(codecType)) {
                    codecValue = 2;
                } else if ("STREAM".equals(codecType)) {
                    codecValue = 3;
                } else if ("STXETX".equals(codecType)) {
                    codecValue = 4;
                } else {
                    throw (new ScriptException(
                            "Invalid BuiltinCodec type: " + codecExp));
                }

                // Validate the optional initial builtin codec setup parameters

                if (codecValue == 1
                        || codecValue == 2) {

                    // BENDIAN and LENDIAN need exactly a size and a payload token; "BENDIAN/2B" is
                    // rejected here.
                    if (options.length != 3) {
                        throw (new IllegalArgumentException(
                                "Missing " + codecType + " arguments: "
                                        + codecExp));
                    }

                    // Only 2B and 4B are accepted; "LENDIAN/4B/FULL" ends with headerSize 4 and
                    // dataOnly false.
                    final String readSize = options[1].toUpperCase();
                    if ("2B".equals(readSize)) {
                        headerSize = 2;

                    } else if ("4B".equals(readSize)) {
                        headerSize = 4;

                    } else {
                        throw (new ScriptException(
                                "Invalid " + codecType
                                        + " header size: " + codecExp));
                    }

                    final String readPayload = options[2].toUpperCase();
                    if ("DATA".equals(readPayload)) {
                        dataOnly = true;
                    } else if ("FULL".equals(readPayload)) {
                        dataOnly = false;
                    } else {
                        throw (new ScriptException(
                                "Invalid " + codecType + " payload: "
                                        + codecExp));
                    }
                } else if (codecValue == 5) {

                    // FIXEDSIZE needs an inbound and an outbound size, e.g. "FIXEDSIZE/10/20".
                    if (options.length != 3) {
                        throw (new IllegalArgumentException(
                                "Missing FIXEDSIZE arguments: " + codecExp));
                    }

                    // Each size must be greater than zero, so "FIXEDSIZE/0/20" fails on the
                    // inbound value.
                    if ((fixedInbound = CodecUtils.parseInt(options[1]))
                            <= 0) {
                        throw (new IllegalArgumentException(
                                "Invalid FIXEDSIZE inbound size: " + codecExp));
                    }

                    if ((fixedOutbound = CodecUtils.parseInt(options[2]))
                            <= 0) {
                        throw (new IllegalArgumentException(
                                "Invalid FIXEDSIZE outbound size: " + codecExp));
                    }
                }

                // Update all of the default parameters

                this.codecType = codecValue;
                this.headerSize = headerSize;
                this.dataOnly = dataOnly;
                this.fixedInboundSize = fixedInbound;
                this.fixedOutboundSize = fixedOutbound;
                return true;
            }

            case "CLOSEAFTERREAD": {
                final Boolean closeWhen;

                closeWhen = scanner.expectBoolean("CloseAfterRead");
                // Stores null for false, so "CloseAfterRead false" clears the setting rather than
                // recording an explicit false.
                closeAfterRead = ((closeWhen.booleanValue())
                        ? closeWhen : null);
                return true;
            }

            case "CLOSEAFTERWRITE": {
                final Boolean closeWhen;

                closeWhen = scanner.expectBoolean("CloseAfterWrite");
                closeAfterWrite = ((closeWhen.booleanValue())
                        ? closeWhen : null);
                return true;
            }

            case "DESTINATION": {
                final String filter;

                filter = scanner.expectString("Destination");

                final Matcher matcher;

                // The pattern must match the whole string; the suffix is either a word of letters,
                // digits, underscore or hyphen, or one character in brackets such as "[x]".
                matcher = destinationPattern.matcher(filter);

                if (!matcher.matches()) {
                    throw (new ScriptException(
                            "Invalid Destination: " + filter));
                }

                // Prefix and name are stored in upper case

                final String prefix = matcher.group(1);
                // For "host:dev-1.a" this stores prefix "HOST", name "DEV-1" and suffix "a".
                destinationPrefix = ((prefix != null) ? prefix.toUpperCase() : null);
                destinationName = matcher.group(2).toUpperCase();
                // Group 3 is null when the suffix is absent, which formatDestination treats as no
                // suffix.
                destinationSuffix = matcher.group(3);
                return true;
            }

            case "DEVICEQUEUESIZE": {
                final Integer requestedSize;

                requestedSize = scanner.expectInteger("DeviceQueueSize");

                // A null value is allowed and clears the per-channel limit, so the server default
                // applies again; zero and negative values are rejected.
                if ((requestedSize != null) && (requestedSize <= 0)) {
                    throw (new ScriptException(
                            "Invalid DeviceQueueSize value: " + requestedSize));
                }

                deviceQueueSize = requestedSize;
                return true;
            }

            case "ENQUEUEWHENOFFLINE": {
                final Boolean enqueueWhen;

                enqueueWhen = scanner.expectBoolean("EnqueueWhenOffline");
                // True is stored as is; false or null clears the setting to null.
                enqueueWhenOffline = (((enqueueWhen != null) && enqueueWhen) ? enqueueWhen : null);
                return true;
            }

            case "ONENQUEUEERROR": {
                // Stored without validation; an empty string is kept but disables the multicast
                // the same way as null.
                onEnqueueError = scanner.expectString("OnEnqueueError");
                return true;
            }


            case "OUTBOUNDSCHEDULER": {
                final String schedulerName;

                schedulerName = scanner.expectString("OutboundScheduler");

                // The comparison is case-sensitive, so only "NONE" and "ROUND_ROBIN" in upper case
                // are accepted.
                if ("NONE".equals(schedulerName)) {
                    outboundSchedulerMode = 0;
                    outboundScheduler = null;

                } else if ("ROUND_ROBIN".equals(schedulerName)) {
                    outboundSchedulerMode = 1;
                    // The name is kept only for the export maps; the rest of the code reads
                    // outboundSchedulerMode.
                    outboundScheduler = schedulerName;
                } else {
                    throw (new ScriptException(
                            "Invalid OutboundScheduler: " + schedulerName));
                }
                return true;
            }

            case "WAITREADREPLY": {
                final Boolean readReply;

                readReply = scanner.expectBoolean("WaitReadReply");
                // Same rule as EnqueueWhenOffline: only true is kept, anything else stores null.
                waitReadReply = (((readReply != null) && readReply) ? readReply : null);
                return true;
            }
        }

        return false;
    }

} // End of ChannelConfig.java
