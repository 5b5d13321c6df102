/*
 * Starts a test switch from a script, connects LegacyPeer stations and checks how legacy traffic
 * is ciphered. A station says hello and moves to the key carried in the answer, then sends
 * requests to internal MIVAVEL services. The test checks each reply's frame type to tell a
 * ciphered reply ('B') from a clear one (' '). A second test has the switch dial out to a test
 * socket on an LTERM link whose key comes from a master key.
 */
package cl.mivavel.app;

import static cl.mivavel.app.DeviceRouteTest.freePort;
import static cl.mivavel.app.TestSwitch.await;
import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;

import cl.mivavel.app.util.CodecUtils;
import cl.mivavel.app.util.Md5Digester;
import cl.mivavel.lib.message.Message;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ACA stations on LCLIENTS and LTERM links: DES-ciphered 0x1E frames. */
class CipheredTerminalTest {

	@TempDir
	Path dir;

	/**
	 * Written straight to the socket, outside LegacyPeer.send. Each test expects the switch to
	 * answer it with a frame of type 'A'.
	 */
	static final byte[] POLL = { 0x1E, '0', '0', '0', '0', '8', ' ', 'E' };

	/** Says hello with the station's key, and takes the key of the answer. */
	static void hello(LegacyPeer station) throws Exception {
		// The body is '!', the key, then each character of the station name and of the address,
		// each followed by a space. The cipher takes the key before receive, so the 'B' answer is
		// read with it. Characters 32 to 48 of that answer then become the key for all later
		// traffic.
		String key = "0123456789ABCDEF";
		StringBuilder text = new StringBuilder(key);
		for (char c : "STATION1        ".toCharArray())
			text.append(c).append(' ');
		for (char c : "127.0.0.1".toCharArray())
			text.append(c).append(' ');
		byte[] body = ("!" + text).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
		station.send('N', body);
		station.cipher.setKey(CodecUtils.fromHex(key));
		LegacyPeer.Frame answer = station.receive();
		assertEquals('B', answer.type());
		assertEquals("ETOCLI", answer.labels().get('C'));
		assertEquals("02468ACE        STATION1", answer.text().substring(0, 24));
		station.cipher.setKey(CodecUtils.fromHex(answer.text().substring(32, 48)));
	}

	/**
	 * Expects exactly one frame in answer. The server and service travel under the labels S and T.
	 */
	static LegacyPeer.Frame request(LegacyPeer peer, int type, String server, String service, String text) throws Exception {
		peer.send(type, LegacyPeer.body('!', ' ', text, "S", server, "T", service));
		return peer.receive();
	}

	@Test
	void acaStationsExchangeCipheredTraffic() throws Exception {
		// LCLIENTS listens on aca with cypherAll set. ACA2 is defined from it with its own
		// address, and the test expects ACA2 to answer clear requests in clear.
		int aca = freePort(), plain = freePort();
		String script = """
				set mivaVelName SW1
				alter LCLIENTS, address "tcp://127.0.0.1:%d"
				alter LCLIENTS, cypherAll TRUE
				start LCLIENTS
				define ACA2 : LCLIENTS
				alter ACA2, address "tcp://127.0.0.1:%d"
				start ACA2
				""".formatted(aca, plain);
		// This first switch only checks that a key change ('K') sent before hello gets a refusal
		// text and then end of stream.
		try (TestSwitch sw = TestSwitch.start(dir, "sw", script);
				LegacyPeer station = new LegacyPeer(new Socket("127.0.0.1", aca))) {
			station.send('K', LegacyPeer.body('!', ' ', "0123456789ABCDEF0123456789ABCDEF"));
			assertEquals("Initialization has not been done", station.receive().text(), "a key change before hello is refused");
			assertEquals(-1, station.socket.getInputStream().read());
		}
		try (TestSwitch sw = TestSwitch.start(dir, "sw", script);
				LegacyPeer station = new LegacyPeer(new Socket("127.0.0.1", aca));
				LegacyPeer station2 = new LegacyPeer(new Socket("127.0.0.1", plain))) {
			hello(station);
			LegacyPeer.Frame reply = request(station, ' ', "MIVAVEL", "MCAST_ENABLE", "aca");
			assertEquals('B', reply.type(), "CypherAll ciphers even the replies to clear requests");
			assertEquals("Multicast enabled: ACA", reply.text());

			// Keeps sending MCAST_LIST until LegacyPeer has counted at least one key change. The
			// next request then shows that traffic still deciphers.
			await("key changed", () -> {
				request(station, 'B', "MIVAVEL", "MCAST_LIST", "");
				return station.keyChanges > 0;
			});
			assertEquals("Multicast enabled: AGAIN", request(station, 'B', "MIVAVEL", "MCAST_ENABLE", "again").text(),
					"traffic deciphers after the key change");

			hello(station2);
			assertEquals('B', request(station2, 'B', "MIVAVEL", "MCAST_LIST", "").type(), "a ciphered request gets a ciphered reply");
			reply = request(station2, ' ', "MIVAVEL", "MCAST_ENABLE", "plain");
			assertEquals(' ', reply.type(), "without CypherAll a clear request gets a clear reply");
			assertEquals("Multicast enabled: PLAIN", reply.text());

			station.socket.getOutputStream().write(POLL);
			assertEquals('A', station.receive().type(), "a poll is answered in the 0x1E framing");
		}
	}

	@Test
	void ltermLinkCarriesRequestsBothWays() throws Exception {
		int clients = freePort();
		// The LT link connects out to this server socket, so the test accepts the connection
		// rather than opening one.
		try (ServerSocket concentrator = new ServerSocket(0);
				TestSwitch sw = TestSwitch.start(dir, "sw", """
						set mivaVelName SW1
						alter CLIENTS, address "tcp://127.0.0.1:%d"
						start CLIENTS
						define LT : LTERM
						alter LT, address "tcp://127.0.0.1:%d"
						alter LT, masterKey "master"
						alter LT, cypherAll TRUE
						start LT
						""".formatted(clients, concentrator.getLocalPort()));
				LegacyPeer terminal = new LegacyPeer(concentrator.accept());
				TestClient sender = new TestClient(clients, "sender")) {
			// The terminal's key is the first 16 hex characters of the MD5 of the link name, the
			// port and the master key, joined by tabs.
			String key = Md5Digester.md5Hex("LT\t" + concentrator.getLocalPort() + "\tmaster").substring(0, 16);
			terminal.cipher.setKey(CodecUtils.fromHex(key));

			LegacyPeer.Frame reply = request(terminal, 'B', "MIVAVEL", "MCAST_ENABLE", "terminals");
			assertEquals("Multicast enabled: TERMINALS", reply.text());

			// Sent from a plain CLIENTS connection to the service the terminal enabled. Enabling
			// "terminals" registered it as TERMINALS.
			Message multicast = new Message();
			multicast.setType(Message.Type.Multicast);
			multicast.putLabel(Message.Label.ServiceName, "TERMINALS");
			multicast.setText("to the terminal");
			sender.send(multicast);
			assertTrue(terminal.receive().text().endsWith("to the terminal"), "the switch sends to the terminal");

			terminal.socket.getOutputStream().write(POLL);
			assertEquals('A', terminal.receive().type(), "a poll is answered in the 0x1E framing");
		}
	}
}
