/*
 * Wraps a channel filter so that the channel can call it safely on inbound and outbound messages
 * and at its start and end. The constructor asks the channel set for a filter. When the set
 * returns none, this object acts as the filter itself, and its hooks do nothing and let every
 * message pass. Each wrapper method catches any Throwable from the filter and logs it with the
 * filter's class name. A failed inbound or outbound check turns into false, which discards the
 * message. The same object is also the FilterContext handed to the filter, and it passes
 * parameter, address and logging calls on to the channel and channel set.
 */
package cl.mivavel.app.channel;

import cl.mivavel.app.codec2.MivaVelMessage;
import cl.mivavel.app.core.SwitchRunner;
import cl.mivavel.app.util.AppLogger;
import cl.mivavel.lib.channel.ChannelFilter;
import cl.mivavel.lib.channel.FilterContext;
import cl.mivavel.lib.message.Message;

import java.net.InetSocketAddress;
import java.util.logging.Level;

/**
 * Defines a channel codec filter prefix context object.
 */
final class FilterContextImpl implements ChannelFilter, FilterContext
{
    private final ChannelSet channelSet;
    private final String filterName;
    private final Channel channel;
    /**
     * Holds either the filter from the channel set or this instance acting as a pass-through, so
     * it is never null.
     */
    private final ChannelFilter filter;
    private final SwitchRunner serverParams;

    /**
     * Constructs a codec filter prefix context.
     * @param channelSet the channel set reference.
     * @param channel the channel reference.
     */
    FilterContextImpl(ChannelSet channelSet, Channel channel)
    {
        // validate
        if (channelSet == null)
            throw new NullPointerException("channel set is null");

        // initialize
        this.channelSet = channelSet;
        this.channel = channel;
        this.serverParams = channel.getServer();

        // update filter context
        final ChannelFilter result;
        result = channelSet.createChannelFilter();
        // With no configured filter, the object filters itself, so callers need no null check.
        filter = result != null ? result: this;
        // The class name is recorded once and is used only in error logs.
        filterName = filter.getClass().getName();
    }

    @Override
    public final Message createMessage()
    {
        return new MivaVelMessage(channel);
    }

    @Override
    public final String getServerParam(String name)
    {
        return serverParams.getOption(name);
    }

    @Override
    public final Object getSharedParam(String name)
    {
        return channelSet.getSharedParameter(name);
    }

    @Override
    public final Object setSharedParam(String name, Object value)
    {
        return channelSet.setSharedParameter(name, value);
    }

    @Override
    public final String getName()
    {
        return channel.getId();
    }

    @Override
    public final String getType()
    {
        return channel.getType();
    }

    @Override
    public final InetSocketAddress getLocalAddress()
    {
        return channel.getLocalAddress();
    }

    @Override
    public final InetSocketAddress getRemoteAddress()
    {
        return channel.getRemoteAddress();
    }

    @Override
    public final boolean isLoggable(Level level)
    {
        return Channel.isLoggable(level);
    }

    @Override
    public final void fine(String format, Object... arguments)
    {
        channel.logFine(format, arguments);
    }

    @Override
    public final void info(String format, Object... arguments)
    {
        channel.logInfo(format, arguments);
    }

    @Override
    public final void warning(String format, Object... arguments)
    {
        channel.logWarning(format, arguments);
    }

    @Override
    public final void severe(String format, Object... arguments)
    {
        channel.logError(format, arguments);
    }

    @Override
    public final void severe(Throwable exc, String format, Object... arguments)
    {
        channel.logException(exc, format, arguments);
    }

    /**
     * Initializes the filter.
     */
    final void initializeFilter()
    {
        // initialize filter
        try
        {
            // Initialization errors are logged and swallowed, so a failing filter does not stop
            // the caller.
            filter.initialize(this);
        } catch (Throwable ex)
        {
            AppLogger.severe(ex, "Error initializing ChannelFilter: %s", filterName);
        }
    }

    /**
     * Notifies a pending inbound message.
     * @param msg the inbound message.
     * @return the filter outcome, false if the filter failed.
     */
    final boolean afterInbound(MivaVelMessage msg)
    {
        // filter inbound
        try
        {
            // True lets the message continue. A thrown exception is logged and gives false, the
            // same result as the filter rejecting the message.
            return filter.afterInboundReceived(this, msg);
        } catch (Throwable ex)
        {
            AppLogger.severe(ex, "Error in afterInboundReceived of ChannelFilter: %s", filterName);
        }

        // discard message
        return false;
    }

    /**
     * Notifies a pending outbound message.
     * @param msg the outbound message.
     * @return the filter outcome, false if the filter failed.
     */
    final boolean beforeOutbound(MivaVelMessage msg)
    {
        // filter outbound
        try
        {
            // As on the inbound side, an exception makes the outbound message be discarded.
            return filter.beforeOutboundSent(this, msg);
        } catch (Throwable ex)
        {
            AppLogger.severe(ex, "Error in beforeOutboundSent of ChannelFilter: %s", filterName);
        }

        // discard message
        return false;
    }

    /**
     * Pass-through hooks are used only when no filter was supplied, and this instance stands in
     * for it.
     */
    @Override
    public final void initialize(FilterContext context) throws Exception
    {
    }

    @Override
    public final boolean afterInboundReceived(FilterContext context, Message msg) throws Exception
    {
        // Accepts every message unchanged.
        return true;
    }

    @Override
    public final boolean beforeOutboundSent(FilterContext context, Message msg) throws Exception
    {
        return true;
    }

    @Override
    public final void terminate(FilterContext context) throws Exception
    {
    }

    /**
     * Terminates the filter.
     */
    final void terminateFilter()
    {
        // terminate filter
        try
        {
            // Termination errors are only logged, so the caller's cleanup goes on.
            filter.terminate(this);
        } catch (Throwable ex)
        {
            AppLogger.severe(ex, "Error terminating ChannelFilter: %s", filterName);
        }
    }
}
