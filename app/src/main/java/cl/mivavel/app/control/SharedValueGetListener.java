/*
 * Answers a request with every shared value of the app, one "name = [value]" line each, when
 * app.isExpired() is true, and sends an error reply otherwise.
 */
package cl.mivavel.app.control;

import cl.mivavel.lib.server.RequestEvent;
import cl.mivavel.lib.server.RequestListener;
import cl.mivavel.lib.server.SharedValue;

final class SharedValueGetListener implements RequestListener {
    private final MetaServer app;

    SharedValueGetListener(MetaServer app) {
        this.app = app;
    }

    @Override
    public final void handleRequest(RequestEvent event) throws Exception {
        if (!app.isExpired()) {
            event.sendErrorReply("Invalid SVALUE_GET arguments");
        } else {
            StringBuilder s = new StringBuilder(512);
            for (SharedValue val : app.getSharedValues()) {
                // The separator goes only between entries, so two values a and b give "a = [1]\nb
                // = [2]" with no trailing newline.
                if (s.length() > 0) {
                    s.append('\n');
                }
                s.append(val.getName()).append(" = [");
                s.append(val.toString()).append(']');
            }
            event.sendReply(s.isEmpty() ? "No shared values defined" : s.toString());
        }
    }
}
