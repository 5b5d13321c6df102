/*
 * Updates one shared value of the app from a request's "name" and "value" texts when
 * app.isExpired() is true, replying whether the name was found; otherwise it sends an error reply.
 */
package cl.mivavel.app.control;

import cl.mivavel.lib.message.Message;
import cl.mivavel.lib.server.RequestEvent;
import cl.mivavel.lib.server.RequestListener;
import cl.mivavel.lib.server.ServiceException;

final class SharedValueSetListener implements RequestListener {
    private final MetaServer app;

    SharedValueSetListener(MetaServer app) {
        this.app = app;
    }

    @Override
    public final void handleRequest(RequestEvent event) throws Exception {
        if (!app.isExpired()) {
            event.sendErrorReply("Invalid SVALUE_SET arguments");
        } else {
            Message msg = event.getMessage();
            String name = msg.getText("name");
            // A name of only whitespace counts as missing, whereas the value below may be empty
            // and is rejected only when absent.
            if (name == null || name.isBlank()) {
                throw new ServiceException("Missing 'name' argument");
            }
            String value = msg.getText("value");
            if (value == null) {
                throw new ServiceException("Missing 'value' property");
            }
            boolean res = app.updateSharedValue(name, value);
            event.sendReply(res ? "Modified" : "Not found");
        }
    }
}
