/*
 * Handles an unload request for the server named by its "serverName" text when app.isExpired() is
 * true, and sends an error reply otherwise.
 */
package cl.mivavel.app.control;

import cl.mivavel.lib.server.RequestEvent;
import cl.mivavel.lib.server.RequestListener;
import cl.mivavel.lib.server.ServiceException;

final class UnloadListener implements RequestListener {
    private final MetaServer app;

    UnloadListener(MetaServer app) {
        this.app = app;
    }

    @Override
    public final void handleRequest(RequestEvent event) throws Exception {
        if (app.isExpired()) {
            String serverName = event.getMessage().getText("serverName");
            if (serverName == null || serverName.isEmpty()) {
                throw new ServiceException("Missing 'serverName' parameter");
            }
            // The name is upper-cased before lookup and in the replies, so "billing" is looked up
            // as "BILLING".
            serverName = serverName.toUpperCase();
            ServerClassLoader server = app.findService(serverName);
            if (server == null) {
                event.sendReply("Server %s is not currently loaded", serverName);
            } else if (server.countInstances() == 0) {
                server.close();
                event.sendReply("Server %s has been unloaded", serverName);
            } else {
                server.close();
                event.sendReply("Server %s will be unloaded when stopped", serverName);
            }
        } else {
            event.sendErrorReply("Invalid UNLOAD arguments");
        }
    }
}
