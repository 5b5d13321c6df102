/*
 * Adapts one channel and its channel set to the codec's context interface, so a codec can build
 * messages, report how many bytes its decoder still lacks, read server and shared parameters, log
 * through the channel and check user credentials. Most methods pass straight through to the
 * channel, the channel set or the server options. The credential methods look users up in the
 * configuration store by upper-cased name, and they treat a missing or empty stored value as an
 * unknown user.
 */
package cl.mivavel.app.channel;

import cl.mivavel.app.codec2.MivaVelMessage;
import cl.mivavel.app.config.Config;
import cl.mivavel.app.core.SwitchRunner;
import cl.mivavel.app.util.CodecUtils;
import cl.mivavel.app.util.Md5Digester;
import cl.mivavel.lib.channel.CodecContext;
import cl.mivavel.lib.message.Message;

import java.net.InetSocketAddress;
import java.util.logging.Level;

/**
 * Defines a codec filter context wrapper object.
 */
public final class CodecContextImpl implements CodecContext
{
    private final ChannelSet channelSet;
    private final Channel channel;
    /**
     * Server options source for getServerParam, taken from the channel once when the context is
     * built.
     */
    private final SwitchRunner serverParams;
    /**
     * Credential store keyed by the upper-cased user name.
     */
    private final Config userStore;

    /**
     * Constructs a codec filter context wrapper object.
     * @param channelSet the channel set reference.
     * @param channel the channel reference.
     */
    CodecContextImpl(ChannelSet channelSet, Channel channel)
    {
        // validate
        if (channelSet == null)
            throw new NullPointerException("channel set is null");

        // initialize
        this.channelSet = channelSet;
        this.channel = channel;
        // Server and configuration are read from the channel here, so a null channel raises
        // NullPointerException at this point.
        this.serverParams = channel.getServer();
        this.userStore = channel.getConfig();
    }

    @Override
    public final Message createMessage()
    {
        return new MivaVelMessage(channel);
    }

    @Override
    public final void setMissingDecoderBytes(int missingBytes)
    {
        // Hands the decoder's count of still missing bytes to the channel's flow control.
        channel.applyFlowControl(missingBytes);
    }

    @Override
    public final boolean isUserDefined(String realm, String userName)
    {
        // search if the user exists
        if (realm == null || realm.isEmpty())
            throw new NullPointerException("realm name is null or empty");
        if (userName == null || userName.isEmpty())
            throw new NullPointerException("user name is null or empty");

        // look up the user digest
        final String userDigest, uppercase;
        // The lookup key is the upper-cased name, so "bob" and "BOB" find the same entry; the
        // realm must be non-empty but is not part of the key.
        uppercase = userName.toUpperCase();
        if ((userDigest = userStore.getCredential(uppercase)) != null && userDigest.isEmpty() == false)
            return true;

        // user is not defined
        return false;
    }

    @Override
    public final boolean authenticate(String realm, String userName, String userPass)
    {
        // validate authentication
        if (realm == null || realm.isEmpty())
            throw new NullPointerException("realm name is null or empty");
        if (userName == null || userName.isEmpty())
            throw new NullPointerException("user name is null or empty");
        if (userPass == null)
            throw new NullPointerException("user password is null");

        // look up the user digest
        final String userDigest, uppercase;
        uppercase = userName.toUpperCase();
        if ((userDigest = userStore.getCredential(uppercase)) != null && userDigest.isEmpty() == false)
        {
            // validate credentials digest
            final String hashRef = CodecUtils.hashCredentials(uppercase, userPass);
            return userDigest.equals(hashRef);
        }

        // user is not defined
        return false;
    }

    @Override
    public final String computeUserAuthDigest(String realm, String userName)
    {
        // validate authentication
        if (realm == null || realm.isEmpty())
            throw new NullPointerException("realm name is null");
        if (userName == null || userName.isEmpty())
            throw new NullPointerException("user name is null or empty");

        // look up the user digest
        final String userDigest, uppercase;
        uppercase = userName.toUpperCase();
        if ((userDigest = userStore.getCredential(uppercase)) != null && userDigest.isEmpty() == false)
        {
            // prepare and hash digest input
            final String prepare;
            // The digest input keeps the caller's original name case: user "bob", realm "r" and
            // stored value "S" hash "bob:r:S", although the lookup used "BOB". A null result means
            // no credentials.
            prepare = userName + ":" + realm + ":" + userDigest;
            return Md5Digester.md5Hex(prepare);
        }

        // credentials are not available
        return null;
    }

    @Override
    public final String getServerParam(String name)
    {
        return serverParams.getOption(name);
    }

    @Override
    public final Object getSharedParam(String name)
    {
        // Shared parameters go through the channel set rather than the channel, so every context
        // built on the same set sees the same values.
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
        // The context name is the channel id.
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
    public final int getCompressionThreshold()
    {
        return channelSet.getCompressionThreshold();
    }

    @Override
    public final boolean isLoggable(Level level)
    {
        // Static check, independent of this channel.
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
}
