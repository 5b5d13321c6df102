/*
 * One JAX-RS provider serves as request filter, response filter, feature and catch-all exception
 * mapper. The constructor takes the WebContext stored in the servlet context and builds the
 * RestService from it. configure then registers that same instance, so the resource shares the
 * provider's context. The request filter can require https and an authenticated user. The response
 * filter adds CORS headers, and toResponse turns any exception into a status plus a message body.
 */
package cl.pelnorex.sampleser.rest;

import cl.mivavel.lib.client.WebContext;
import cl.mivavel.lib.client.WebContextListener;
import cl.mivavel.lib.server.ServiceException;
import cl.mivavel.lib.util.Convert;

import jakarta.servlet.ServletContext;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Feature;
import jakarta.ws.rs.core.FeatureContext;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

@Provider
public final class RestApp implements ContainerRequestFilter, ContainerResponseFilter, Feature, ExceptionMapper<Throwable> {

    /**
     * The single resource instance, built in the constructor and handed to the runtime in
     * configure.
     */
    private final RestService restService;

    private final Logger logger = Logger.getLogger(RestApp.class.getName());

    public RestApp(@Context ServletContext servletContext) {
        final Object webContext = servletContext.getAttribute(WebContextListener.ATTRIBUTE);
        // If the attribute is absent or of another type, construction fails with
        // IllegalStateException, so the listener that stores the WebContext must run before this
        // provider is created.
        if (webContext instanceof final WebContext wc) {
            restService = new RestService(wc);
            return;
        }
        throw new IllegalStateException("Missing WebContext instance");
    }

    @Override
    public boolean configure(FeatureContext context) {
        // Registering the built instance rather than the class makes the runtime use this instance
        // and its WebContext; returning true marks the feature as enabled.
        context.register(restService);
        return true;
    }

    @Override
    public Response toResponse(Throwable ex) {
        // Such exceptions already carry their response, for example a 404, and are returned
        // without logging.
        if (ex instanceof WebApplicationException)
            return ((WebApplicationException) ex).getResponse();

        final var msg = Convert.getMessages(ex);
        logger.log(Level.SEVERE, msg, ex);

        // service error codes in the 4xx/5xx range are passed through as HTTP status
        var status = 500;
        // For example, a ServiceException with code 404 gives HTTP 404, while code 302 or 1001
        // falls back to 500; the body is the same text that was logged.
        if (ex instanceof final ServiceException se) {
            final int eCode = se.getErrorCode();
            if (400 <= eCode && eCode < 600)
                status = eCode;
        }
        return Response.status(status).entity(msg).build();
    }

    @Override
    public void filter(ContainerRequestContext ctx) throws IOException {
        // when enabled, requests must use https and carry an authenticated user
        if (Boolean.getBoolean("check.rest.security")) {
            // Boolean.getBoolean reads a JVM system property on every request, and only the value
            // "true" (case ignored) turns the checks on.
            final SecurityContext secCtx = ctx.getSecurityContext();
            // The https check runs first, so a plain-http request gets 400 even when it carries
            // credentials.
            if (!secCtx.isSecure()) {
                ctx.abortWith(Response.status(400).
                        header("Content-Type", MediaType.TEXT_PLAIN + ";charset=utf-8").
                        entity("API call must use a secure (https) channel").build());
                return;
            }
            // A missing principal gives 401 with a Basic challenge; no return is needed because
            // this is the last check.
            if (secCtx.getUserPrincipal() == null) {
                ctx.abortWith(Response.status(401).
                        header("WWW-Authenticate", "Basic realm=\"U-Payments\"").
                        header("Content-Type", MediaType.TEXT_PLAIN + ";charset=utf-8").
                        entity("API call must include Authorization data").build());
            }
        }
    }

    @Override
    public void filter(ContainerRequestContext reqCtx, ContainerResponseContext resCtx) throws IOException {
        // CORS response headers
        final var reqH = reqCtx.getHeaders();
        final var resH = resCtx.getHeaders();
        // Each allow header is added only when its matching preflight request header is present,
        // and the Origin is echoed back rather than "*"; add keeps any value already set.
        if (reqH.getFirst("Access-Control-Request-Headers") != null)
            resH.add("Access-Control-Allow-Headers", "*");
        if (reqH.getFirst("Access-Control-Request-Method") != null)
            resH.add("Access-Control-Allow-Methods", "*");
        final String origin = reqH.getFirst("Origin");
        if (origin != null)
            resH.add("Access-Control-Allow-Origin", origin);
    }
}
