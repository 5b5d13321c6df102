/*
 * Builds TLS engines for channel endpoints, choosing the protocol from the URI scheme and creating
 * one SSL context per protocol level for the server side and one for the client side. Each context
 * is created on first use and then reused. Key and trust store paths and passwords set here
 * override those of the Config; with no local store path, context creation is left to the Config.
 * Key and trust managers are loaded once and cached. Setters therefore only affect contexts and
 * managers that have not been built yet.
 */
package cl.mivavel.app.channel;

import cl.mivavel.app.config.Config;
import cl.mivavel.app.util.CodecUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Holds information used to configure Secure Socket options, including Key and Trust
 * Store information.
 *
 */
public final class SslContexts {

    /**
     * Fallback source for paths, passwords and contexts; may be null, in which case resolvers
     * return null and context creation without a local store path throws IllegalStateException.
     */
    private final Config settings;

    /**
     * Server-side state: the contexts are filled lazily by createServerEngine, and the cached key
     * managers are shared by both protocol levels.
     */
    private volatile SSLContext tls12Context;
    private volatile SSLContext tls13Context;
    private volatile KeyManager[] keyManagers;
    private volatile String keyStorePath;
    private volatile String keyStorePassword;

    /**
     * Client-side counterparts, filled lazily by createClientEngine, with trust managers cached
     * the same way.
     */
    private volatile SSLContext clientTls12Context;
    private volatile SSLContext clientTls13Context;
    private volatile TrustManager[] trustManagers;
    private volatile String trustStorePath;
    private volatile String trustStorePassword;

    public SslContexts(Config settings) {
        this.settings = settings;
    }

    public final String getKeyStorePath() {
        return keyStorePath;
    }

    public final void setKeyStorePath(String keyStorePath) {
        // An empty path, the global default, means no key store.
        this.keyStorePath = (keyStorePath == null || keyStorePath.isEmpty()) ? null : keyStorePath;
    }

    /**
     * A local path wins over the Config; for example, with no local path and a Config present, the
     * Config's key store file is returned.
     */
    public final String resolveKeyStorePath() {
        if (keyStorePath != null) {
            return keyStorePath;
        } else if (settings != null) {
            return settings.getKeyStoreFile();
        } else {
            return null;
        }
    }

    public final String getKeyStorePassword() {
        return keyStorePassword;
    }

    /**
     * Stored in the form produced by CodecUtils.encryptValue, so the getter returns that form;
     * loadKeyManagers decodes it with decryptValue only when the store is read.
     */
    public final void setKeyStorePassword(String value) {
        this.keyStorePassword = CodecUtils.encryptValue(value);
    }

    public final String getTrustStorePath() {
        return trustStorePath;
    }

    /**
     * Empty is folded to null as for the key store path, so resolveTrustStorePath falls back to
     * the Config.
     */
    public final void setTrustStorePath(String trustStorePath) {
        this.trustStorePath = (trustStorePath == null || trustStorePath.isEmpty()) ? null : trustStorePath;
    }

    /**
     * Same precedence as resolveKeyStorePath: a local password first, then the Config's password.
     */
    public final String resolveKeyStorePassword() {
        if (keyStorePassword != null) {
            return keyStorePassword;
        } else if (settings != null) {
            return settings.getKeyStorePassword();
        } else {
            return null;
        }
    }

    public final String getTrustStorePassword() {
        return trustStorePassword;
    }

    public final void setTrustStorePassword(String value) {
        // Kept in encoded form like the key store password and decoded only in loadTrustManagers.
        this.trustStorePassword = CodecUtils.encryptValue(value);
    }

    public final String resolveTrustStorePath() {
        if (trustStorePath != null) {
            return trustStorePath;
        } else if (settings != null) {
            return settings.getTrustStoreFile();
        } else {
            return null;
        }
    }

    public final String resolveTrustStorePassword() {
        if (trustStorePassword != null) {
            return trustStorePassword;
        } else if (settings != null) {
            return settings.getTrustStorePassword();
        } else {
            return null;
        }
    }

    /**
     * Returns a new server-mode engine per call while reusing the cached context for the chosen
     * protocol level.
     */
    public final SSLEngine createServerEngine(URI uri) throws Exception {
        if (uri == null) {
            throw new NullPointerException("uri is null");
        }

        String[] enabledProtocols;
        String protocolLevel;
        String scheme = uri.getScheme();
        // "tls12" and "sec" share a TLSv1.2 context but enable both TLSv1.2 and TLSv1.3, while
        // "tls13" allows TLSv1.3 only; a URI without a scheme makes this switch throw
        // NullPointerException.
        switch (scheme) {
            case "tls12":
            case "sec":
                protocolLevel = "TLSv1.2";
                enabledProtocols = new String[] { "TLSv1.2", "TLSv1.3" };
                break;
            case "tls13":
                protocolLevel = "TLSv1.3";
                enabledProtocols = new String[] { "TLSv1.3" };
                break;
            default:
                throw new IllegalArgumentException("Invalid scheme: " + scheme);
        }

        SSLContext secureContext;
        SSLEngine engine;
        switch (protocolLevel) {
            case "TLSv1.3":
                // The context is built only on the first engine for this level; later calls take
                // the stored one.
                if (tls13Context == null) {
                    tls13Context = createServerContext(protocolLevel);
                }
                secureContext = tls13Context;
                engine = secureContext.createSSLEngine();
                engine.setEnabledProtocols(enabledProtocols);
                engine.setUseClientMode(false);
                return engine;
            case "TLSv1.2":
                if (tls12Context == null) {
                    tls12Context = createServerContext(protocolLevel);
                }
                secureContext = tls12Context;
                engine = secureContext.createSSLEngine();
                engine.setEnabledProtocols(enabledProtocols);
                engine.setUseClientMode(false);
                return engine;
            default:
                throw new IllegalArgumentException("Invalid TLS protocol: " + protocolLevel);
        }
    }

    private SSLContext createServerContext(String protocol) throws Exception {
        // Only the local key store path selects buildContext; a path that exists only in the
        // Config leaves the whole context to settings.createSslContext.
        if (keyStorePath != null) {
            return buildContext(protocol);
        } else if (settings != null) {
            return settings.createSslContext(protocol);
        } else {
            throw new IllegalStateException("Missing Key Store and Configuration");
        }
    }

    /**
     * Mirrors createServerEngine, but binds each engine to the peer host and port so the handshake
     * can check the peer's identity.
     */
    public final SSLEngine createClientEngine(URI uri) throws Exception {
        if (uri == null) {
            throw new NullPointerException("uri is null");
        }

        String[] enabledProtocols;
        String protocolLevel;
        String scheme = uri.getScheme();
        switch (scheme) {
            case "tls12":
            case "sec":
                protocolLevel = "TLSv1.2";
                enabledProtocols = new String[] { "TLSv1.2", "TLSv1.3" };
                break;
            case "tls13":
                protocolLevel = "TLSv1.3";
                enabledProtocols = new String[] { "TLSv1.3" };
                break;
            default:
                throw new IllegalArgumentException("Invalid scheme: " + scheme);
        }

        String peerHost = uri.getHost();
        // URI.getPort gives -1 when the URI carries no port, and that value is passed on to the
        // engine as is.
        int peerPort = uri.getPort();

        SSLContext secureContext;
        SSLEngine engine;
        SSLParameters parameters;
        switch (protocolLevel) {
            case "TLSv1.3":
                if (clientTls13Context == null) {
                    clientTls13Context = createClientContext(protocolLevel);
                }
                secureContext = clientTls13Context;
                engine = secureContext.createSSLEngine(peerHost, peerPort);
                engine.setEnabledProtocols(enabledProtocols);
                engine.setUseClientMode(true);
                // The peer's certificate must be issued for the host name or address it is reached at.
                parameters = engine.getSSLParameters();
                parameters.setEndpointIdentificationAlgorithm("HTTPS");
                engine.setSSLParameters(parameters);
                return engine;
            case "TLSv1.2":
                if (clientTls12Context == null) {
                    clientTls12Context = createClientContext(protocolLevel);
                }
                secureContext = clientTls12Context;
                engine = secureContext.createSSLEngine(peerHost, peerPort);
                engine.setEnabledProtocols(enabledProtocols);
                engine.setUseClientMode(true);
                // The peer's certificate must be issued for the host name or address it is reached at.
                parameters = engine.getSSLParameters();
                parameters.setEndpointIdentificationAlgorithm("HTTPS");
                engine.setSSLParameters(parameters);
                return engine;
            default:
                throw new IllegalArgumentException("Invalid TLS protocol: " + protocolLevel);
        }
    }

    private SSLContext createClientContext(String protocol) throws Exception {
        // Only the local trust store path selects buildContext, which also loads key managers if a
        // local key store path is set.
        if (trustStorePath != null) {
            return buildContext(protocol);
        } else if (settings != null) {
            return settings.createSslContext(protocol);
        } else {
            throw new IllegalStateException("Missing Trust Store and Configuration");
        }
    }

    /**
     * Builds an SSL Context.
     *
     * @param protocol The SSL/TLS protocol to use.
     * @return The fully initialized SSL Context.
     * @throws Exception If an error occurs while loading the Key or Trust Store.
     */
    public final SSLContext buildContext(String protocol) throws Exception {
        // Either array may be null when no local store is set; SSLContext.init then uses the
        // default managers of the installed providers, and the null SecureRandom selects the
        // default source.
        KeyManager[] keys = loadKeyManagers();
        TrustManager[] trusts = loadTrustManagers();
        SSLContext context = SSLContext.getInstance(protocol);
        context.init(keys, trusts, null);
        return context;
    }

    private KeyManager[] loadKeyManagers() throws Exception {
        // Loads at most once: after the first success the cached managers are returned, and with
        // no local path the result is whatever is cached, possibly null.
        if (keyManagers == null && keyStorePath != null) {
            File storeFile;
            storeFile = new File(keyStorePath);
            if (!storeFile.canRead()) {
                // Cannot read the Key Store.
                throw new SSLException("Cannot read Key Store File: " + storeFile);
            }
            char[] password = null;
            // The password may come from the Config even though the path is local; a null, empty,
            // or empty-decoded value leaves it null.
            String codedStr = resolveKeyStorePassword();
            if (codedStr != null && !codedStr.isEmpty()) {
                String plainStr = CodecUtils.decryptValue(codedStr, "keyStorePassword");
                if (plainStr != null && !plainStr.isEmpty()) {
                    password = plainStr.toCharArray();
                }
            }
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            try (FileInputStream stream = new FileInputStream(storeFile)) {
                keyStore.load(stream, password);
            } catch (IOException ex) {
                // Only I/O failures are wrapped with the file name; format or algorithm errors
                // from the key store propagate as thrown.
                throw new SSLException("Error loading Key Store File: " + storeFile, ex);
            }
            KeyManagerFactory kmFactory;
            kmFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The same password opens the store and recovers its private keys.
            kmFactory.init(keyStore, password);
            keyManagers = kmFactory.getKeyManagers();
        }
        return keyManagers;
    }

    private TrustManager[] loadTrustManagers() throws Exception {
        if (trustManagers == null && trustStorePath != null) {
            File storeFile;
            storeFile = new File(trustStorePath);
            if (!storeFile.canRead()) {
                // Cannot read the Trust Store.
                throw new SSLException("Cannot read Trust Store File: " + storeFile);
            }
            char[] password = null;
            // Resolved and decoded by the same rules as the key store password.
            String codedStr = resolveTrustStorePassword();
            if (codedStr != null && !codedStr.isEmpty()) {
                String plainStr = CodecUtils.decryptValue(codedStr,
                        "trustStorePassword");
                if (plainStr != null && !plainStr.isEmpty()) {
                    password = plainStr.toCharArray();
                }
            }
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            try (FileInputStream stream = new FileInputStream(storeFile)) {
                trustStore.load(stream, password);
            } catch (IOException ex) {
                throw new SSLException("Error loading Trust Store File: " + storeFile, ex);
            }
            TrustManagerFactory tmFactory;
            tmFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // The trust factory needs no password; the password only serves to load the store.
            tmFactory.init(trustStore);
            trustManagers = tmFactory.getTrustManagers();
        }
        return trustManagers;
    }
}
