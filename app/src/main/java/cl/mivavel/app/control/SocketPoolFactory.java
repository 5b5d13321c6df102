/*
 * Apache Commons Pool factory for plain TCP sockets. The pool calls create for each new socket,
 * wrap to track it, validateObject to check it and destroyObject to close it. Host, port and
 * timeout are read from the properties on every create, so a changed value applies only to sockets
 * made afterwards.
 */
package cl.mivavel.app.control;

import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;

/**
 * Makes the sockets of one pool, connected to the endpoint in "socket.<name>.remote.host",
 * ".remote.port" (both required) and ".connect.timeout" (milliseconds, 0 = none).
 */
final class SocketPoolFactory extends BasePooledObjectFactory<Socket> {
    private final MetaServer app;
    private final String name;

    SocketPoolFactory(MetaServer app, String name) {
        this.app = app;
        this.name = name;
    }

    final String getName() {
        return name;
    }

    @Override
    public Socket create() throws Exception {
        // For example, a pool named "main" reads "socket.main.remote.host",
        // "socket.main.remote.port" and "socket.main.connect.timeout".
        String prefix = "socket." + name + ".";
        String host = app.getProperty(prefix + "remote.host");
        if (host == null || host.isEmpty()) {
            throw new IllegalArgumentException("Missing property " + prefix + "remote.host");
        }
        String port = app.getProperty(prefix + "remote.port");
        if (port == null || port.isEmpty()) {
            throw new IllegalArgumentException("Missing property " + prefix + "remote.port");
        }
        // The port and timeout are parsed inside the try. A bad number or a failed connect
        // therefore closes the socket before the exception is rethrown, and a failed create leaves
        // no open socket behind.
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, Integer.parseInt(port)),
                Integer.parseInt(app.getProperty(prefix + "connect.timeout", "0")));
        } catch (Exception e) {
            socket.close();
            throw e;
        }
        return socket;
    }

    @Override
    public PooledObject<Socket> wrap(Socket socket) {
        return new DefaultPooledObject<>(socket);
    }

    @Override
    public boolean validateObject(PooledObject<Socket> pooled) {
        Socket socket = pooled.getObject();
        // All four checks are local socket flags. A socket passes only while it has connected, is
        // not closed and neither direction has been shut down.
        return socket.isConnected() && !socket.isClosed() && !socket.isInputShutdown() && !socket.isOutputShutdown();
    }

    @Override
    public void destroyObject(PooledObject<Socket> pooled) throws Exception {
        pooled.getObject().close();
    }
}
