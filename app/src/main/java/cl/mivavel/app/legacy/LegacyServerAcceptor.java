package cl.mivavel.app.legacy;

import cl.mivavel.app.channel.Channel;
import cl.mivavel.app.channel.Listener;
import cl.mivavel.app.core.SwitchRunner;

import java.net.URI;
import java.nio.channels.AsynchronousSocketChannel;

/**
 * The Class LegacyServerAcceptor.
 *
 * Accepts legacy server connections and serves each one with a
 * {@link LegacyServerChannel}.
 */
public final class LegacyServerAcceptor extends Listener<LegacyServerChannel> {

    /**
     * Instantiates a new legacy server acceptor.
     *
     * @param serverApp the server app
     * @param name the listener name
     * @param startOrder the start order
     * @throws Exception for any error
     */
    public LegacyServerAcceptor(SwitchRunner serverApp, String name, int startOrder) throws Exception {
        // Each acceptor class passes its own fixed fourth argument to Listener: 20105 here, 20106
        // in ServerAcceptor.
        super(serverApp, name, startOrder, 20105);
    }

    @Override
    protected final LegacyServerChannel createChannel(AsynchronousSocketChannel socketChannel, URI listenUri) throws Exception {
        // One LegacyServerChannel is created per accepted socket, named by this acceptor's
        // getName().
        return new LegacyServerChannel(this, getName(), socketChannel, listenUri);
    }

}
