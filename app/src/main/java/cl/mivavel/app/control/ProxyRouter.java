/*
 * Routes outbound HTTP and HTTPS connections through per-host HTTP proxies configured in
 * meta.proxy.N properties. The constructor installs the instance as the process-wide ProxySelector
 * and keeps the previous default. select and connectFailed defer to that previous selector for
 * hosts without a route, and select falls back to a direct connection when there is none.
 * loadProxies runs on each reinitialize and clearRoutes on stop.
 */
package cl.mivavel.app.control;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

final class ProxyRouter extends ProxySelector {
	
	private final MetaServer server;
	/**
	 * The selector that was the default before this one was installed; null if there was none.
	 */
	private final ProxySelector defaultSelector;
	private final List<Proxy> directProxies;
	/**
	 * Keyed by URI host, or "?" for URIs without one; the configured URI's scheme and path are not
	 * part of the key.
	 */
	private final Map<String, List<Proxy>> proxiesByHost;

	
	ProxyRouter(final MetaServer server) {
		this.server = server;
		this.directProxies = Collections.singletonList(Proxy.NO_PROXY);
		this.proxiesByHost = new HashMap<>();
		this.defaultSelector = ProxySelector.getDefault();
		ProxySelector.setDefault(this);
	}

	final void clearRoutes() {
		this.proxiesByHost.clear();
	}
	
	/**
	 * Scans indexes 1 to 20 of meta.proxy.N.uri, .host and .port. An index missing any of the
	 * three is skipped, so gaps are allowed, and a later index with the same URI host replaces an
	 * earlier one. A non-numeric or out-of-range port throws and stops loading the remaining
	 * indexes.
	 */
	final void loadProxies() {
		// Reset proxies at start, or if reinitializing
		this.clearRoutes();
		MetaServer server = this.server;
		for (int i = 1; i <= 20; ++i) {
			final String base;
			final String uri = server.getProperty((base = "meta.proxy." + i) + ".uri");
			if (uri != null && !uri.isEmpty()) {
				final String host = server.getProperty(base + ".host");
				if (host != null && !host.isEmpty()) {
					final String port = server.getProperty(base + ".port");
					if (port != null && !port.isEmpty()) {
						this.addProxy(URI.create(uri), new InetSocketAddress(host, Integer.parseInt(port)));
					}
				}
			}
		}
	}
	
	private void addProxy(final URI address, final SocketAddress destination) {
		if (address == null)
			throw new NullPointerException("proxy uri is null");
		final String scheme = address.getScheme();
		if (!"http".equals(scheme) && !"https".equals(scheme)) {
			throw new IllegalArgumentException("Invalid proxy uri: " + address);
		}
		final Proxy proxy = new Proxy(Proxy.Type.HTTP, destination);
		// Only the URI host is kept, so a route configured with an http URI also applies to https
		// and to any path on that host.
		this.proxiesByHost.put(hostOf(address), Collections.singletonList(proxy));
		this.server.info("Redirect URI=[%s] to Proxy=[HTTP,%s]", address, destination);
	}

	@Override
	public final List<Proxy> select(final URI address) {
		if (address == null)
			throw new IllegalArgumentException("uri is null");
		List<Proxy> proxies = null;
		final String scheme = address.getScheme();
		// URIs with any other scheme never use the configured routes.
		if ("http".equals(scheme) || "https".equals(scheme)) {
			proxies = this.proxiesByHost.get(hostOf(address));
		}
		if (proxies == null) {
			final ProxySelector defaultSelector;
			if ((defaultSelector = this.defaultSelector) != null) {
				proxies = defaultSelector.select(address);
			}
			// The last resort is NO_PROXY, so the returned list is never null.
			if (proxies == null) {
				proxies = this.directProxies;
			}
		}
		final MetaServer server = this.server;
		// The log text is built only when FINE is enabled, which avoids string work on every
		// connection.
		if (server.isLoggable(Level.FINE)) {
			final StringBuilder log = new StringBuilder(128);
			for (final Proxy proxy : proxies) {
				log.append('[').append(proxy.type()).append(',');
				log.append(proxy.address()).append(']');
			}
			server.fine("Redirecting URI=[%s] to Proxy=%s", address, log);
		}
		return proxies;
	}
	
	@Override
	public final void connectFailed(final URI uri, final SocketAddress sa, final IOException ioe) {
		// The null checks raise IllegalArgumentException, as ProxySelector callers expect. The
		// failure is then passed to the previous default selector, if any; this class keeps no
		// failure state of its own.
		if (uri == null)
			throw new IllegalArgumentException("uri is null");
		if (sa == null)
			throw new IllegalArgumentException("socket address is null");
		if (ioe == null)
			throw new IllegalArgumentException("I/O exception is null");
		final ProxySelector defaultSelector;
		if ((defaultSelector = this.defaultSelector) != null) {
			defaultSelector.connectFailed(uri, sa, ioe);
		}
	}
	
	/**
	 * URIs whose host is null or empty all map to "?", so they share a single route.
	 */
	private static String hostOf(final URI address) {
		final String host;
		if ((host = address != null ? address.getHost() : null) == null || host.isEmpty()) {
			return "?";
		}
		return host;
	}
}
