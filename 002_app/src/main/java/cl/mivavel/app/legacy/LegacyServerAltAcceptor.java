package cl.mivavel.app.legacy;

import cl.mivavel.app.channel.Channel;
import cl.mivavel.app.channel.Listener;
import cl.mivavel.app.core.SwitchRunner;

import java.net.URI;
import java.nio.channels.AsynchronousSocketChannel;

/**
 * The Class LegacyServerAltAcceptor.
 *
 * Accepts legacy server connections and serves each one with a
 * {@link ServerChannel2}.
 */
public final class LegacyServerAltAcceptor extends Listener<ServerChannel2> {

    /**
     * Instantiates a new legacy server alt acceptor.
     *
     * @param serverApp the server app
     * @param inoutCode the inout code
     * @param listenPort the listen port
     * @throws Exception for any error
     */
    public LegacyServerAltAcceptor(SwitchRunner serverApp, String inoutCode, int listenPort) throws Exception {
        // The fixed fourth argument 20106 differs from the 20105 used by LegacyServerAcceptor.
        super(serverApp, inoutCode, listenPort, 20106);
    }

    @Override
    protected final ServerChannel2 createChannel(AsynchronousSocketChannel socketChannel, URI listenUri) throws Exception {
        // Connections accepted here are served by ServerChannel2, not by LegacyServerChannel.
        return new ServerChannel2(this, getName(), socketChannel, listenUri);
    }

}
