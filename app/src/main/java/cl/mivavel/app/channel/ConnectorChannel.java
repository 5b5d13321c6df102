package cl.mivavel.app.channel;

import cl.mivavel.app.util.CodecUtils;

import java.net.URI;
import java.nio.channels.AsynchronousSocketChannel;
import java.util.Map;

/**
 * Defines the connector channel object base class.
 */
public abstract class ConnectorChannel extends Channel
{
    private final Connector<?> connector;
    private final String label;

    /**
     * Constructs a channel object.
     * @param connector the connector reference.
     * @param socket the channel socket.
     * @param baseUri the channel lookup root address.
     * @throws Exception if an error raises.
     */
    protected ConnectorChannel(Connector<?> connector, AsynchronousSocketChannel socket, URI baseUri) throws Exception
    {
        // initialize
        super(connector, connector.getComponentType(), socket, baseUri);
        this.connector = connector;
        // Connector channels are labelled by their local address, formatted once here. Listener
        // channels use the remote address instead.
        this.label = CodecUtils.formatAddress(getLocalAddress());
    }

    /**
     * Gets the channel connector.
     * @return the channel connector.
     */
    public final Connector<?> getConnector()
    {
        return connector;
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

        // remove from connector
        try
        {
            // Removal runs after the base error handling. A failure here is only logged, so this
            // step never throws out of onError.
            connector.removeChannel(this);
        } catch (Throwable ex)
        {
            logException(ex, "Error removing channel from connector");
        }
    }

    @Override
    protected void collectInfo(Map<String, Object> channels)
    {
        super.collectInfo(channels);
        channels.put("Connector", connector.getName());
    }
}
