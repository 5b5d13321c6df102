/*
 * Clears execution statistics selected by the request's statsType, serverName and execName texts
 * when app.isExpired() is true, and sends an error reply otherwise. Service stats come from the
 * app's own registry or from a loaded server's, task metrics from a loaded server, and socket
 * stats from the pool named by execName; each case replies with a formatted confirmation or throws
 * ServiceException when its target is not found.
 */
package cl.mivavel.app.control;

import cl.mivavel.lib.message.Message;
import cl.mivavel.lib.server.RequestEvent;
import cl.mivavel.lib.server.RequestListener;
import cl.mivavel.lib.server.ServiceException;

final class StatsClearListener implements RequestListener {
    private final MetaServer app;

    StatsClearListener(MetaServer app) {
        this.app = app;
    }

    @Override
    public final void handleRequest(RequestEvent event) throws Exception {
        if (app.isExpired()) {
            Message msg = event.getMessage();
            String statsType = msg.getText("statsType");
            // All three arguments must be present before statsType is examined, even for types
            // that ignore serverName or execName; an empty string passes these checks.
            if (statsType == null) {
                throw new ServiceException("Missing 'statsType' argument");
            }
            String serverName = msg.getText("serverName");
            if (serverName == null) {
                throw new ServiceException("Missing 'serverName' property");
            }
            String execName = msg.getText("execName");
            if (execName == null) {
                throw new ServiceException("Missing 'execName' argument");
            }
            switch (statsType) {
                case "service" -> {
                    ServiceRegistry stats = null;
                    // A serverName equal to the app's own name selects app.getMetaLog() rather
                    // than a loaded server.
                    if (serverName.equals(app.getName())) {
                        stats = app.getMetaLog();
                    } else {
                        ServerClassLoader service = app.getService(serverName);
                        if (service == null) {
                            throw new ServiceException("Server is not defined: " + serverName);
                        }
                        stats = service.getServices();
                    }
                    // An empty execName clears every service under the chosen registry; otherwise
                    // only the named one is cleared, and an unknown name throws.
                    if (execName == null || execName.isEmpty()) {
                        for (ExecutionStatsImpl stat : stats.getServices()) {
                            stat.clear();
                        }
                    } else {
                        ExecutionStatsImpl stat = stats.getService(execName);
                        if (stat == null) {
                            throw new ServiceException("Service is not defined: " + execName);
                        }
                        stat.clear();
                    }
                    // The reply names the type and execName, for example "Statistics
                    // [service:login] cleared", or "Statistics [service:] cleared" when all were
                    // cleared.
                    event.sendReply("Statistics [%s:%s] cleared", statsType, execName);
                }
                case "task" -> {
                    ServerClassLoader service = app.getService(serverName);
                    if (service == null) {
                        throw new ServiceException("Server is not defined: " + serverName);
                    }
                    // execName plays no part in this case beyond appearing in the reply.
                    service.resetMetrics();
                    event.sendReply("Statistics [%s:%s] cleared", statsType, execName);
                }
                case "jdbc" -> {
                    JdbcPool pool = app.getResource(execName);
                    if (pool == null) {
                        throw new ServiceException("Jdbc pool is not defined: " + execName);
                    }
                    pool.stop();
                    event.sendReply("Statistics [%s:%s] cleared", statsType, execName);
                }
                case "jsch" -> {
                    JschPool pool = app.getClient(execName);
                    if (pool == null) {
                        throw new ServiceException("Jsch pool is not defined: " + execName);
                    }
                    pool.close();
                    event.sendReply("Statistics [%s:%s] cleared", statsType, execName);
                }
                case "socket" -> {
                    // For sockets, execName is the pool name passed to app.getSession, and only
                    // that pool's counters are cleared.
                    SocketPool pool = app.getSession(execName);
                    if (pool == null) {
                        throw new ServiceException("Socket pool is not defined: " + execName);
                    }
                    pool.clearStats();
                    event.sendReply("Statistics [%s:%s] cleared", statsType, execName);
                }
                // Any other statsType, including one that differs only in letter case, throws.
                default -> throw new ServiceException("Invalid 'statsType': " + statsType);
            }
        } else {
            event.sendErrorReply("Invalid STATS_CLEAR arguments");
        }
    }
}
