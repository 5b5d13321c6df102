package cl.mivavel.app.legacy;

import cl.mivavel.app.channel.Channel;
import cl.mivavel.app.channel.Listener;
import cl.mivavel.app.core.SwitchRunner;

import java.net.URI;
import java.nio.channels.AsynchronousSocketChannel;

/**
 * The Class ServerAcceptor.
 *
 * Accepts server program connections and serves each one with a
 * {@link ServerChannel}.
 */
public final class ServerAcceptor extends Listener<ServerChannel> {

    /**
     * Instantiates a new server acceptor.
     *
     * @param serverApp the server app
     * @param name the listener name
     * @param startOrder the start order
     * @throws Exception for any error
     */
    public ServerAcceptor(SwitchRunner serverApp, String name, int startOrder) throws Exception {
        // The fixed fourth argument 20106 differs from the 20105 used by LegacyServerAcceptor.
        super(serverApp, name, startOrder, 20106);
    }

    @Override
    protected final ServerChannel createChannel(AsynchronousSocketChannel socketChannel, URI listenUri) throws Exception {
        // Connections accepted here are served by ServerChannel, not by LegacyServerChannel.
        return new ServerChannel(this, getName(), socketChannel, listenUri);
    }

}
