/*
 * Relays each text message received on any WebSocket session to every open session, the sender
 * included. A static set shared by all endpoint instances holds the sessions: opening adds one,
 * closing removes it, and broadcasting prunes any it finds closed. Sends are asynchronous, and
 * their shared callback logs only failures.
 */
package cl.pelnorex.sample.ws;

import static cl.mivavel.lib.util.Convert.getMessages;
import static java.lang.System.Logger.Level.ERROR;
import static java.lang.System.Logger.Level.INFO;

import cl.mivavel.lib.client.WebContext;

import java.time.Duration;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketOpen;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;

@WebSocket
public final class EchoEndPoint {
    private static final System.Logger logger = System.getLogger(EchoEndPoint.class.getName());
    /**
     * Static and concurrent so every instance sees the same sessions while other threads add or
     * remove them.
     */
    private static final Set<Session> sessions = ConcurrentHashMap.newKeySet();

    /**
     * One callback per instance, reused for every send it issues.
     */
    private final Callback completion = Callback
            .from(this::onSuccess, this::onFailure);
    private final Duration idleTimeout;

    public EchoEndPoint(WebContext context) {
        String timeout = context.getProperty("sample.rest.timeout", "60000");
        // The value is in milliseconds, so the default 60000 means 60 seconds; a non-numeric value
        // makes parseLong throw.
        idleTimeout = Duration.ofMillis(Long.parseLong(timeout));
        logger.log(INFO, "sample.rest.timeout=[%s]".formatted(timeout));
    }

    @OnWebSocketOpen
    public final void onOpen(Session session) {
        // add returns false for a session already present, so its timeout is set once.
        if (sessions.add(session)) {
            session.setIdleTimeout(idleTimeout);
        }
    }

    @OnWebSocketClose
    public final void onClose(Session session, int statusCode, String reason) {
        sessions.remove(session);
    }

    @OnWebSocketError
    public final void onError(Session session, Throwable error) {
        logger.log(ERROR, "Session error: " + getMessages(error));
    }

    @OnWebSocketMessage
    public final void onMessage(Session session, String message) {
        // Broadcast to every open session and drop the closed ones
        for (Iterator<Session> i = sessions.iterator(); i.hasNext();) {
            // The parameter is reused as the loop variable, so the sender gets no special
            // treatment.
            if ((session = i.next()).isOpen()) {
                session.sendText(message, completion);
            } else {
                i.remove();
            }
        }
    }

    private void onSuccess() {
        // Nothing to do when a send completes
    }

    private void onFailure(Throwable error) {
        logger.log(ERROR, "Asynchronous error: " + getMessages(error));
    }
}
