/*
 * Keeps one SocketPool per pool name, keyed in lower case so names differing only in case share a
 * pool, and creates pools lazily through getOrCreate. closeAll closes each pool and empties the
 * map.
 */
package cl.mivavel.app.control;

import java.net.Socket;
import java.util.concurrent.ConcurrentHashMap;

import cl.mivavel.app.util.JmxRegistry;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

final class SocketPoolRegistry {
    private final MetaServer app;
    private final ConcurrentHashMap<String, SocketPool> pools;

    SocketPoolRegistry(MetaServer app) {
        this.app = app;
        pools = new ConcurrentHashMap<>();
    }

    final SocketPool get(String poolName) {
        if (poolName == null || poolName.isEmpty()) {
            throw new NullPointerException("Socket pool name is null or empty");
        }
        return pools.get(poolName.toLowerCase());
    }

    final SocketPool getOrCreate(String poolName) throws Exception {
        if (poolName == null || poolName.isEmpty()) {
            throw new NullPointerException("Socket pool name is null or empty");
        }
        // computeIfAbsent creates at most one pool per key even under concurrent calls, and passes
        // the lower-cased name, so the factory and the JMX name see it in lower case.
        return pools.computeIfAbsent(poolName.toLowerCase(), this::createPool);
    }

    private SocketPool createPool(String poolName) {
        SocketPoolFactory factory = new SocketPoolFactory(app, poolName);
        GenericObjectPoolConfig<Socket> config = new GenericObjectPoolConfig<>();
        if (JmxRegistry.isEnabled()) {
            config.setJmxNameBase("com.example.metaser:type=SOCKET,name=" + poolName);
            config.setJmxNamePrefix("");
        }
        return new SocketPool(app, factory, config);
    }

    final void closeAll() {
        for (SocketPool pool : pools.values()) {
            try {
                pool.close();
            } catch (Throwable e) {
                app.severe(e, "Error closing Socket pool: " + pool.getPoolName());
            }
        }
        pools.clear();
    }
}
