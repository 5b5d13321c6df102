package cl.mivavel.app.legacy;

import cl.mivavel.app.channel.Channel;
import cl.mivavel.app.codec2.MivaVelMessage;
import cl.mivavel.app.command.RequestScriptParser;
import cl.mivavel.app.command.ScriptParser;
import cl.mivavel.app.connection.DeviceConnector;
import cl.mivavel.app.connection.DeviceListener;
import cl.mivavel.app.core.ManagedComponent;
import cl.mivavel.app.core.ManagedState;
import cl.mivavel.app.core.SwitchException;
import cl.mivavel.app.core.SwitchRunner;
import cl.mivavel.app.util.CodecUtils;
import cl.mivavel.app.util.UniqueMicros;
import cl.mivavel.lib.message.Message;

/**
 * The Class MivavelService.
 */
public final class MivavelService extends ContentService {

    /**
     * Instantiates a new mivavel service.
     *
     * @param serverApp the server app
     * @param name the service name
     * @param startOrder the start order
     */
    public MivavelService(SwitchRunner serverApp, String name, int startOrder) {
        // Service names are registered in upper case and must match the case labels in dispatch
        // exactly; a name registered here without a case below ends in the SwitchException.
        super(serverApp, "MIVAVEL", name, startOrder);
        addService("CHANNEL_EXISTS");
        addService("COMMAND");
        addService("DEVICE_CLOSE");
        addService("ECHO");
        addService("LIC_EXP_DATE");
        addService("LOG_ERROR");
        addService("LOG_INFO");
        addService("LOG_WARN");
        addService("MCAST_DISABLE");
        addService("MCAST_ENABLE");
        addService("MCAST_LIST");
        addService("TIMESTAMP");
        // The service starts IDLE once all names are registered.
        setState(ManagedState.IDLE);
    }

    @Override
    public final void dispatch(MivaVelMessage message) throws Exception {
        String serviceName = message.getLabel(Message.Label.ServiceName);
        // A missing service name is switched as the text "null", so it matches no case and reaches
        // the SwitchException below rather than a NullPointerException from switching on a null
        // String.
        switch (serviceName != null ? serviceName : "null") {

        // Reports whether the named channel exists, either by name or by
        // suffix of a registered channel.

        case "CHANNEL_EXISTS":
            String channelName = getTextOrParam(message, "channelName");
            if (channelName == null || channelName.isBlank()) {
                message.sendWithStatus(-400, "Missing 'channelName'");
                return;
            }
            // Names are compared in upper case, both for the direct lookup and for the suffix scan
            // below.
            channelName = channelName.toUpperCase();
            Channel channel = getServerApp().getChannel(channelName);
            if (channel != null) {
                message.sendOk("Channel [%s] exists", channelName);
                return;
            }
            // When the direct lookup fails, the name may still equal the suffix of a registered
            // channel; the first match ends the scan.
            for (Channel c : getServerApp().getChannels()) {
                if (channelName.equals(c.getSuffix())) {
                    message.sendOk("Channel [%s] exists", channelName);
                    return;
                }
            }
            // This reply is still sendOk, so a caller must read the text, not the status, to tell
            // whether the channel exists.
            message.sendOk("Channel [%s] does not exist", channelName);
            return;

        // Execute the requested command on a logged-on channel. Replies
        // with the command output, or with an error describing the failure.

        case "COMMAND":
            String command = getTextOrParam(message, "command");
            // Only a null command is rejected here; an empty or blank command is passed to the
            // parser.
            if (command == null) {
                message.sendWithStatus(-400, "Missing 'command'");
                return;
            }
            Channel c = message.getChannel();
            // Commands run only for a channel that has logged in; a message with no channel is
            // rejected the same way.
            if (c == null || !c.isLoggedIn()) {
                message.sendWithStatus(-400, "Channel has not logon");
                return;
            }
            try {
                ScriptParser cp = new RequestScriptParser(message, command);
                getServerApp().getConfigLoader().execute(cp);
                message.sendOk(cp.getOutput());
            }
            catch (Throwable t) {
                message.sendError("%s%n", CodecUtils.describeThrowable(t));
            }
            return;

        // Requests the switch to close all Channels associated with the
        // named device connector or device listener.

        case "DEVICE_CLOSE":
            String deviceName = getTextOrParam(message, "deviceName");
            if (deviceName == null || deviceName.isBlank()) {
                message.sendWithStatus(-400, "Missing 'deviceName'");
                return;
            }
            deviceName = deviceName.toUpperCase();
            // The upper-cased name is looked up among managed components; a component that is
            // neither a DeviceConnector nor a DeviceListener gets the same -400 reply as an
            // unknown name.
            ManagedComponent device = getServerApp().findManaged(deviceName);
            if (device instanceof DeviceConnector) {
                DeviceConnector dc = (DeviceConnector) device;
                dc.stopChannels("Switch DEVICE_CLOSE of device connector: " + deviceName);
                message.sendOk("Channels of device connector [%s] were closed", deviceName);
                return;
            }
            if (device instanceof DeviceListener) {
                DeviceListener dl = (DeviceListener) device;
                dl.stopChannels("Switch DEVICE_CLOSE of device listener: " + deviceName);
                message.sendOk("Channels of device listener '%s' were closed", deviceName);
                return;
            }
            message.sendWithStatus(-400, "Device [%s] does not exist", deviceName);
            return;

        // Echoes the message back, optionally closing the channel
        // afterwards.

        case "ECHO":
            // A missing closeChannel value means the channel is kept open after the echo.
            Boolean closeAfter = message.getBoolean("closeChannel");
            message.setType(Message.Type.Reply);
            message.sendAsync(message, closeAfter != null ? closeAfter : false);
            return;

        // Returns the License Expiration date.

        case "LIC_EXP_DATE":
            message.sendOk(getServerApp().getStartTimeText());
            return;

        // Returns "OK" if the info message was accepted. The text received
        // with the info message is written to the log with an INFO
        // attribute.

        case "LOG_INFO":
            c = message.getChannel();
            if (c == null) {
                // -501 marks a message with no channel to log through, as distinct from the -400
                // replies for bad input.
                message.sendWithStatus(-501, "LOG_INFO not supported");
                return;
            }
            c.logInfo(message.getText());
            message.sendOk("Information message logged");
            return;

        // Returns "OK" if the error message was accepted. The text
        // received with the error message is written to the log with an
        // ERROR attribute.

        case "LOG_ERROR":
            c = message.getChannel();
            if (c == null) {
                message.sendWithStatus(-501, "LOG_ERROR not supported");
                return;
            }
            c.logError(message.getText());
            message.sendOk("Error message logged");
            return;

        // Returns "OK" if the warn message was accepted. The text
        // received with the warn message is written to the log with a
        // WARNING attribute.

        case "LOG_WARN":
            c = message.getChannel();
            if (c == null) {
                message.sendWithStatus(-501, "LOG_WARN not supported");
                return;
            }
            c.logWarning(message.getText());
            message.sendOk("Warning message logged");
            return;

        // Disable the named multicast ("*" for all) for the requesting
        // channel

        case "MCAST_DISABLE":
            String mcastName = getTextOrParam(message, "mcastName");
            // The name is checked before the channel, so a missing name gets -400 even when there
            // is no channel.
            if (mcastName == null || mcastName.isBlank()) {
                message.sendWithStatus(-400, "Missing 'mcastName'");
                return;
            }
            c = message.getChannel();
            if (c == null) {
                message.sendWithStatus(-501, "MCAST_DISABLE not supported");
                return;
            }
            mcastName = mcastName.toUpperCase();
            // "*" is unchanged by upper-casing; it calls unrouteAll instead of removing a
            // single route.
            if ("*".equals(mcastName)) {
                getServerApp().unrouteAll(c);
            }
            else {
                getServerApp().unrouteChannel(mcastName, c);
            }
            message.sendOk("Multicast disabled: " + mcastName);
            return;

        // Enable the named multicast for the requesting channel

        case "MCAST_ENABLE":
            mcastName = getTextOrParam(message, "mcastName");
            if (mcastName == null || mcastName.isBlank()) {
                message.sendWithStatus(-400, "Missing 'mcastName'");
                return;
            }
            c = message.getChannel();
            if (c == null) {
                message.sendWithStatus(-501, "MCAST_ENABLE not supported");
                return;
            }
            mcastName = mcastName.toUpperCase();
            getServerApp().routeChannel(mcastName, c);
            message.sendOk("Multicast enabled: " + mcastName);
            return;

        // List the Switch multicast routes

        case "MCAST_LIST":
            // Unlike the enable and disable services, mcastName here is optional and is passed on
            // as received, with no upper-casing and no blank check.
            mcastName = getTextOrParam(message, "mcastName");
            String routeList = getServerApp().getChannelRoute(mcastName);
            message.sendOk(routeList);
            return;

        // Returns "OK" containing a unique micro time stamp in the message
        // text.

        case "TIMESTAMP":
            message.sendOk(CodecUtils.formatTimestamp(UniqueMicros.nextMicros()));
            return;
        }
        // Every case returns, so this line is reached only when the service name matched none of
        // them.
        throw new SwitchException("Undefined MIVAVEL service: " + serviceName);
    }

}
