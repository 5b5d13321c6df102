/*
 * Pools sockets for one named pool, configured from app properties under "socket.<name>.", and
 * runs socket work on a borrowed socket while recording its time in an ExecStatsCollector. The
 * constructor reads and clamps each limit, logs the values it applied in key order, and registers
 * itself to receive exceptions the pool would otherwise swallow. execute borrows a socket, runs
 * the work and then either returns or invalidates the socket.
 */
package cl.mivavel.app.control;

import cl.mivavel.lib.server.SocketExecutor;

import java.io.IOException;
import java.net.Socket;
import java.time.Duration;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.pool2.SwallowedExceptionListener;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

final class SocketPool extends GenericObjectPool<Socket> implements SwallowedExceptionListener {
    private final MetaServer app;
    private final ExecStatsCollector stats;
    private final String poolName;

    SocketPool(MetaServer app, SocketPoolFactory factory, GenericObjectPoolConfig<Socket> config) {
        super(factory, config);
        this.app = app;
        this.poolName = factory.getName();
        this.stats = new ExecStatsCollector(app.getName(), "socket", poolName);
        TreeMap<String, Object> props = new TreeMap<>();
        String prefix = "socket." + poolName + ".";
        String key;
        String prop;
        int maxTotal = 8;
        if ((prop = app.getProperty(key = prefix + "max.total")) != null && !prop.isEmpty()) {
            // A max.total below 1 is raised to 1; when the key is absent the pool allows 8
            // sockets. A non-numeric value throws NumberFormatException.
            maxTotal = Math.max(Integer.parseInt(prop), 1);
        }
        setMaxTotal(maxTotal);
        props.put(key, maxTotal);
        int maxIdle = maxTotal;
        if ((prop = app.getProperty(key = prefix + "max.idle")) != null && !prop.isEmpty()) {
            // max.idle defaults to max.total and is clamped to 0..maxTotal, so 20 with maxTotal 8
            // gives 8.
            maxIdle = Math.max(Math.min(Integer.parseInt(prop), maxTotal), 0);
        }
        setMaxIdle(maxIdle);
        props.put(key, maxIdle);
        if ((prop = app.getProperty(key = prefix + "min.idle")) != null && !prop.isEmpty()) {
            int minIdle = Math.max(Math.min(Integer.parseInt(prop), maxIdle), 0);
            setMinIdle(minIdle);
            props.put(key, minIdle);
        }
        int timeout = -1;
        if ((prop = app.getProperty(key = prefix + "max.idle.time")) != null && !prop.isEmpty()) {
            timeout = Integer.parseInt(prop);
            // max.idle.time is in minutes: 10 lets an idle socket beyond min.idle be evicted after
            // 10 minutes, with eviction runs every 5 minutes.
            setSoftMinEvictableIdleDuration(Duration.ofMinutes(timeout));
            setDurationBetweenEvictionRuns(Duration.ofMinutes(timeout).dividedBy(2));
            props.put(key, timeout);
        }
        if ((prop = app.getProperty(key = prefix + "max.wait.time")) != null && !prop.isEmpty()) {
            long wait = Long.parseLong(prop);
            setMaxWait(Duration.ofMillis(wait));
            props.put(key, wait);
        }
        setSwallowedExceptionListener(this);
        // Most recently returned sockets are reused first only when max.idle.time is positive;
        // otherwise the pool hands them out oldest first.
        setLifo(timeout > 0);
        setNumTestsPerEvictionRun(maxTotal);
        setBlockWhenExhausted(true);
        setTestOnReturn(true);
        StringBuilder buf = new StringBuilder(256);
        for (Map.Entry<String, Object> e : props.entrySet()) {
            buf.append("\n   ").append(e.getKey());
            buf.append(" = [").append(e.getValue()).append(']');
        }
        app.info("Properties of SOCKET Pool [%s]:%s", poolName, buf);
    }

    final String getPoolName() {
        return poolName;
    }

    final <T> T execute(SocketExecutor<T> exec, String serverName, String execName) throws IOException, Exception {
        Socket s = borrowObject();
        // Timing starts after the borrow, so time spent waiting for a free socket is not counted
        // in the stats.
        long beg = System.nanoTime();
        try {
            return exec.executeSocket(s);
        } catch (IOException e) {
            invalidateObject(s);
            // Clearing s keeps the finally block from returning the invalidated socket; other
            // exceptions still return it, where testOnReturn validates it.
            s = null;
            throw e;
        } finally {
            stats.recordExecution(serverName, execName, beg);
            if (s != null) {
                returnObject(s);
            }
        }
    }

    @Override
    public final void onSwallowException(Exception e) {
        app.fine("Socket Pool swallowed exception [%s]", e);
    }

    final ExecStatsCollector getStats() {
        return stats;
    }

    final void clearStats() {
        stats.clearStats();
    }
}
