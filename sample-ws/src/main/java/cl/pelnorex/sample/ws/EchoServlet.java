/*
 * Configures the Jetty websocket servlet so each upgrade request at its root path gets a new
 * EchoEndPoint, all sharing one WebContext.
 */
package cl.pelnorex.sample.ws;

import cl.mivavel.lib.client.WebContext;
import cl.mivavel.lib.client.WebContextListener;

import org.eclipse.jetty.ee11.websocket.server.JettyWebSocketServlet;
import org.eclipse.jetty.ee11.websocket.server.JettyWebSocketServletFactory;

/**
 * Maps the websocket requests to an EchoEndPoint made with the application's WebContext.
 */
public final class EchoServlet extends JettyWebSocketServlet {
    @Override
    protected void configure(JettyWebSocketServletFactory factory) {
        // The context is read once, at configure time, so the listener must have stored it first;
        // otherwise every endpoint receives null.
        WebContext context = (WebContext) getServletContext().getAttribute(WebContextListener.ATTRIBUTE);
        factory.addMapping("/", (request, response) -> new EchoEndPoint(context));
    }
}
