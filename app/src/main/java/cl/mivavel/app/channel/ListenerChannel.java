package cl.mivavel.app.channel;

import cl.mivavel.app.util.CodecUtils;

import java.net.URI;
import java.nio.channels.AsynchronousSocketChannel;
import java.util.Map;

/**
 * Defines a listener channel object.
 */
public abstract class ListenerChannel extends Channel
{
    private final Listener<? extends ListenerChannel> listener;
    private final String label;

    /**
     * Constructs a channel object.
     * @param listener the channel listener.
     * @param type the channel type.
     * @param socket the channel socket.
     * @param baseUri the channel lookup root path.
     * @throws Exception if an error raises.
     */
    protected ListenerChannel(Listener<?> listener, String type, AsynchronousSocketChannel socket, URI baseUri) throws Exception
    {
        // initialize
        super(listener, type, socket, baseUri);
        this.listener = listener;
        // The label is the remote address formatted once at construction, so getDescription never
        // changes afterwards.
        this.label = CodecUtils.formatAddress(getRemoteAddress());
    }

    @Override
    public String getDescription()
    {
        return label;
    }

    @Override
    protected void onError(Throwable exc)
    {
        // notify
        super.onError(exc);

        // remove from listener
        try
        {
            // Runs after the base error handling. Removal errors are logged and not rethrown.
            listener.removeChannel(this);
        } catch (Throwable ex)
        {
            logException(ex, "Error removing channel from listener");
        }
    }

    @Override
    protected void collectInfo(Map<String, Object> channels)
    {
        super.collectInfo(channels);
        channels.put("Listener", listener.getName());
    }
}
