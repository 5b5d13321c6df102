/*
 * Builds PKCS12 key and trust stores with the JDK's keytool and drives TLS through a switch. The
 * switch has listeners on tls12, tls13 and sec addresses, one that demands client certificates and
 * one that closes after its write, plus TLS connectors toward test devices whose certificates
 * either match or do not. party gives each of switch, peer and other a key store and a trust store
 * that holds only its own certificate. context turns such files into an SSLContext, client opens a
 * socket limited to one protocol, and call exchanges one length-prefixed frame.
 */
package cl.mivavel.app;

import static cl.mivavel.app.DeviceRouteTest.freePort;
import static cl.mivavel.app.TestSwitch.await;
import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** TLS listeners and connectors, with key stores the test makes with keytool. */
class TlsTest {

	@TempDir
	Path dir;

	/**
	 * One password serves every store and key entry, and the switch script reuses it for its own
	 * stores.
	 */
	static final String PASS = "changeit";

	/** Runs keytool with the arguments and the store password. */
	void keytool(String... args) throws Exception {
		// Five slots beyond the arguments: the keytool path first, then four trailing options for
		// the store password and store type.
		String[] cmd = new String[args.length + 5];
		cmd[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
		System.arraycopy(args, 0, cmd, 1, args.length);
		cmd[args.length + 1] = "-storepass";
		cmd[args.length + 2] = PASS;
		cmd[args.length + 3] = "-storetype";
		cmd[args.length + 4] = "PKCS12";
		// Runs in the temporary directory so the relative .p12 and .cer names are written there.
		Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, p.waitFor(), out);
	}

	/** A key store with its own certificate for the host names, and a trust store with that certificate. */
	void party(String name, String hosts) throws Exception {
		// The subject alternative names carry the host names a client checks against; other gets
		// only other.test, which does not cover 127.0.0.1.
		keytool("-genkeypair", "-alias", name, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
				"-ext", "SAN=" + hosts, "-validity", "2", "-keypass", PASS, "-keystore", name + ".p12");
		keytool("-exportcert", "-alias", name, "-file", name + ".cer", "-keystore", name + ".p12");
		// The trust store holds only this party's certificate, so a context built on it trusts
		// exactly that one key pair.
		keytool("-importcert", "-noprompt", "-alias", name, "-file", name + ".cer", "-keystore", name + "-trust.p12");
	}

	@BeforeEach
	void stores() throws Exception {
		party("switch", "dns:localhost,ip:127.0.0.1");
		party("peer", "dns:localhost,ip:127.0.0.1");
		party("other", "dns:other.test");
	}

	/** A TLS context with the key store (or none) and the trust store. */
	SSLContext context(String protocol, String keys, String trust) throws Exception {
		// With no key store the key managers are null, so the context has no certificate to
		// present as a client.
		KeyManagerFactory kmf = null;
		if (keys != null) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (FileInputStream in = new FileInputStream(dir.resolve(keys).toFile())) {
				ks.load(in, PASS.toCharArray());
			}
			kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, PASS.toCharArray());
		}
		KeyStore ts = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(dir.resolve(trust).toFile())) {
			ts.load(in, PASS.toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ts);
		SSLContext ctx = SSLContext.getInstance(protocol);
		// A null SecureRandom lets the provider choose its default source.
		ctx.init(kmf != null ? kmf.getKeyManagers() : null, tmf.getTrustManagers(), null);
		return ctx;
	}

	static String call(SSLSocket s, String text) throws IOException {
		DataOutputStream out = new DataOutputStream(s.getOutputStream());
		byte[] data = text.getBytes(StandardCharsets.ISO_8859_1);
		// The text length goes first as two big-endian bytes, then the text bytes.
		out.writeShort(data.length);
		out.write(data);
		out.flush();
		return new String(DeviceRouteTest.readFrame(new DataInputStream(s.getInputStream())), StandardCharsets.ISO_8859_1);
	}

	SSLSocket client(SSLContext ctx, int port, String protocol) throws IOException {
		SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket("127.0.0.1", port);
		// Restricting the enabled protocols to one fixes the handshake version, which the test
		// then reads back from the session.
		s.setEnabledProtocols(new String[] { protocol });
		s.setSoTimeout(10_000);
		return s;
	}

	@Test
	void tlsListenersConnectorsAndClientAuth() throws Exception {
		int once = freePort(), tls12 = freePort(), tls13 = freePort(), auth = freePort(), global = freePort(), plain = freePort(),
				plain2 = freePort();
		// device serves TLSv1.3 with peer's certificate and other with other's, both on free
		// ports, and each answers "TLS:" plus the data. In the script, positions 9, 10 and 11 of
		// formatted are once, plain2 and other's port, used by ONCE, PLAIN2 and STRANGER.
		try (DeviceEndpointTest.Device device = new DeviceEndpointTest.Device(context("TLSv1.3", "peer.p12", "switch-trust.p12")
				.getServerSocketFactory().createServerSocket(0), "BENDIAN/2B/DATA", 0, data -> "TLS:" + data);
				DeviceEndpointTest.Device other = new DeviceEndpointTest.Device(context("TLSv1.3", "other.p12", "switch-trust.p12")
						.getServerSocketFactory().createServerSocket(0), "BENDIAN/2B/DATA", 0, data -> "TLS:" + data);
				TestSwitch sw = TestSwitch.start(dir, "sw", """
						set mivaVelName SW1
						set keyStoreFile "%1$s/switch.p12"
						set keyStorePassword "%2$s"
						define T12 : DEVICES
						alter T12, address "tls12://127.0.0.1:%3$d"
						alter T12, keyStoreFile "%1$s/switch.p12"
						alter T12, keyStorePassword "%2$s"
						alter T12, destination "MIVAVEL.MCAST_ENABLE"
						define T13 : DEVICES
						alter T13, address "tls13://127.0.0.1:%4$d"
						alter T13, keyStoreFile "%1$s/switch.p12"
						alter T13, keyStorePassword "%2$s"
						alter T13, destination "MIVAVEL.MCAST_ENABLE"
						define AUTH : DEVICES
						alter AUTH, address "tls13://127.0.0.1:%5$d"
						alter AUTH, keyStoreFile "%1$s/switch.p12"
						alter AUTH, keyStorePassword "%2$s"
						alter AUTH, trustStoreFile "%1$s/peer-trust.p12"
						alter AUTH, trustStorePassword "%2$s"
						alter AUTH, needClientAuth TRUE
						alter AUTH, destination "MIVAVEL.MCAST_ENABLE"
						define GLOBAL : DEVICES
						alter GLOBAL, address "sec://127.0.0.1:%6$d"
						alter GLOBAL, destination "MIVAVEL.MCAST_ENABLE"
						define ONCE : DEVICES
						alter ONCE, address "tls12://127.0.0.1:%9$d"
						alter ONCE, destination "MIVAVEL.ECHO"
						alter ONCE, closeAfterWrite TRUE
						define PLAIN : DEVICES
						alter PLAIN, address "tcp://127.0.0.1:%7$d"
						alter PLAIN, destination "OUT"
						define OUT : DEVICE
						alter OUT, address "tls13://127.0.0.1:%8$d"
						alter OUT, trustStoreFile "%1$s/peer-trust.p12"
						alter OUT, trustStorePassword "%2$s"
						alter OUT, waitReadReply TRUE
						alter OUT, enqueueWhenOffline TRUE
						define PLAIN2 : DEVICES
						alter PLAIN2, address "tcp://127.0.0.1:%10$d"
						alter PLAIN2, destination "STRANGER"
						define STRANGER : DEVICE
						alter STRANGER, address "tls13://127.0.0.1:%11$d"
						alter STRANGER, trustStoreFile "%1$s/other-trust.p12"
						alter STRANGER, trustStorePassword "%2$s"
						alter STRANGER, waitReadReply TRUE
						alter STRANGER, enqueueWhenOffline TRUE
						start T12
						start T13
						start AUTH
						start GLOBAL
						start ONCE
						start PLAIN
						start OUT
						start PLAIN2
						start STRANGER
						""".formatted(dir, PASS, tls12, tls13, auth, global, plain, device.port(), once, plain2, other.port()))) {
			SSLContext trusting = context("TLSv1.3", null, "switch-trust.p12");
			try (SSLSocket c = client(trusting, tls12, "TLSv1.2")) {
				assertEquals("Multicast enabled: A", call(c, "a"));
				assertEquals("TLSv1.2", c.getSession().getProtocol());
			}
			// Twenty fresh connections in a row, each with a 3 second timeout, check that every
			// one is answered on its first request.
			for (int i = 0; i < 20; i++) {
				try (SSLSocket c = client(trusting, tls12, "TLSv1.2")) {
					c.setSoTimeout(3000);
					assertEquals("Multicast enabled: N" + i, call(c, "n" + i), "answered on its first request");
				}
			}
			try (SSLSocket c = client(trusting, once, "TLSv1.2")) {
				assertEquals("once", call(c, "once"));
				// Reading -1 after the reply shows the switch closed the stream once it had
				// written.
				assertEquals(-1, c.getInputStream().read(), "closed after the write, not after the handshake");
			}
			try (SSLSocket c = client(trusting, tls13, "TLSv1.3")) {
				// An empty frame with a zero length goes out first; the request that follows must
				// still be answered.
				c.getOutputStream().write(new byte[] { 0, 0 });
				assertEquals("Multicast enabled: B", call(c, "b"), "the writer goes on after an error reply that sends nothing");
				assertEquals("TLSv1.3", c.getSession().getProtocol());
			}
			try (SSLSocket c = client(trusting, global, "TLSv1.2")) {
				assertEquals("Multicast enabled: G", call(c, "g"), "an endpoint on the global key store");
			}
			try (SSLSocket c = client(trusting, auth, "TLSv1.3")) {
				// This client has no key managers, so AUTH, which needs a client certificate,
				// makes the exchange fail with an IOException.
				assertThrows(IOException.class, () -> call(c, "x"), "no client certificate");
			}
			// peer's certificate is in peer-trust.p12, the trust store AUTH uses, so this client
			// is accepted.
			try (SSLSocket c = client(context("TLSv1.3", "peer.p12", "switch-trust.p12"), auth, "TLSv1.3")) {
				assertEquals("Multicast enabled: Y", call(c, "y"));
			}

			try (java.net.Socket c = DeviceEndpointTest.client(plain)) {
				DeviceEndpointTest.send(c, "dev");
				assertEquals("TLS:dev", DeviceEndpointTest.receive(c), "a TLS connector reaches a TLS device");
			}
			try (java.net.Socket c = DeviceEndpointTest.client(plain2)) {
				DeviceEndpointTest.send(c, "dev");
				// Waits until other has recorded a connection attempt before checking what it
				// received.
				await("the connector tried the device", () -> !other.connections.isEmpty());
				Thread.sleep(1000);
				assertEquals(java.util.List.of(), other.connections.get(0), "a certificate for another host name is refused");
			}
		}
	}
}
