/*
 * Runs two switches in one JVM and sends traffic between them through TestClient terminals.
 * Requests cross twin links that share a password hash, and a legacy twin link. Multicasts go to
 * local subscribers, over a twin link and out of an LMCAST link, and proxies relabel requests and
 * route them again. request and multicast build messages with the labels a client uses to name a
 * switch, server and service or a multicast group. awaitLegacyFrame reads legacy frames until the
 * expected text appears. Each test opens sw2, the listening side, before sw1.
 */
package cl.mivavel.app;

import static cl.mivavel.app.DeviceRouteTest.freePort;
import static cl.mivavel.app.TestSwitch.await;
import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import cl.mivavel.app.util.CodecUtils;
import cl.mivavel.lib.message.Message;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Two switches in one JVM: twin links, legacy twin links, multicasts and proxies. */
class TwinTest {

	@TempDir
	Path dir;

	/** A password hash, given as it is on both ends of a link. */
	static final String HASH = CodecUtils.hashCredentials("LINK", "secret");

	static String clients(String name, int port) {
		// Script lines that name the switch and bind and start its CLIENTS listener on the port.
		return "set mivaVelName " + name + "\nalter CLIENTS, address \"tcp://127.0.0.1:" + port + "\"\nstart CLIENTS\n";
	}

	static Message request(TestClient client, String switchName, String server, String service, String text) throws IOException {
		Message msg = new Message();
		msg.putLabel(Message.Label.SwitchName, switchName);
		msg.putLabel(Message.Label.ServerName, server);
		msg.putLabel(Message.Label.ServiceName, service);
		msg.setText(text);
		client.send(msg);
		return client.receive();
	}

	static void multicast(TestClient client, String group, String text) throws IOException {
		Message msg = new Message();
		msg.setType(Message.Type.Multicast);
		msg.putLabel(Message.Label.ServiceName, group);
		msg.setText(text);
		client.send(msg);
	}

	@Test
	void requestCrossesTwinLink() throws Exception {
		int c1 = freePort(), c2 = freePort(), twins = freePort();
		try (TestSwitch sw2 = TestSwitch.start(dir, "sw2", clients("SW2", c2) + """
				alter TWINS, address "tcp://127.0.0.1:%d"
				alter TWINS, password "%s"
				start TWINS
				""".formatted(twins, HASH));
				TestSwitch sw1 = TestSwitch.start(dir, "sw1", clients("SW1", c1) + """
						define SW2 : TWIN
						alter SW2, address "tcp://127.0.0.1:%1$d"
						alter SW2, password "%2$s"
						define REMOTE : TWIN
						alter REMOTE, address "tcp://127.0.0.1:%1$d"
						alter REMOTE, password "%2$s"
						alter REMOTE, removeSwitchName TRUE
						define WRONG : TWIN
						alter WRONG, address "tcp://127.0.0.1:%1$d"
						alter WRONG, password "%3$s"
						start SW2
						start REMOTE
						start WRONG
						""".formatted(twins, HASH, CodecUtils.hashCredentials("LINK", "other")));
				TestClient client = new TestClient(c1, "test")) {
			// The TWINS listener should end with two channels, from SW2 and REMOTE, while WRONG's
			// password keeps it out; the short sleep lets both links settle.
			await("twin linked", () -> sw2.runner.getChannels().stream().filter(c -> c.getId().startsWith("TWINS")).count() == 2);
			Thread.sleep(300);
			Message reply = request(client, "SW2", "MIVAVEL", "MCAST_ENABLE", "twin");
			assertEquals(0, reply.getStatus());
			assertEquals("Multicast enabled: TWIN", reply.getText());
			// REMOTE points at the same listener under another name with removeSwitchName on, and
			// still reaches MIVAVEL on SW2.
			assertEquals("Multicast enabled: OVER", request(client, "REMOTE", "MIVAVEL", "MCAST_ENABLE", "over").getText(),
					"RemoveSwitchName");
			Message failed = request(client, "SW2", "NOSUCH", "X", null);
			// An unknown server on the far switch comes back as status -1 with the error text.
			assertEquals(-1, failed.getStatus());
			assertTrue(failed.getText().contains("Undefined destination: NOSUCH"), failed.getText());
			assertTrue(request(client, "WRONG", "MIVAVEL", "TIMESTAMP", null).getText().contains("is not connected"),
					"a wrong password leaves the twin unconnected");
			String status = sw2.command("status TWINS");
			// The status of TWINS must not show /0/; the peer is expected under its switch name
			// instead.
			assertFalse(status.contains("/0/"), "the peer is known by its switch name");
		}
	}

	@Test
	void requestCrossesLegacyTwinLink() throws Exception {
		int c1 = freePort(), ltwins = freePort();
		try (TestSwitch sw2 = TestSwitch.start(dir, "sw2", """
				set mivaVelName SW2
				alter LTWINS, address "tcp://127.0.0.1:%d"
				start LTWINS
				""".formatted(ltwins));
				TestSwitch sw1 = TestSwitch.start(dir, "sw1", clients("SW1", c1) + """
						define SW2 : LTWIN
						alter SW2, address "tcp://127.0.0.1:%d"
						alter SW2, maxAliasAge 2000
						start SW2
						""".formatted(ltwins));
				TestClient client = new TestClient(c1, "test")) {
			// Polls SW1's status until SW2 shows as linked over LTWINS.
			await("legacy twin linked", () -> sw1.command("status SW2").contains("-> SW2:LTWINS"));
			// Three requests in a row check that the legacy link keeps answering; maxAliasAge is
			// set to 2000 on it.
			for (String text : new String[] { "one", "two", "three" })
				assertEquals("Multicast enabled: " + text.toUpperCase(), request(client, "SW2", "MIVAVEL", "MCAST_ENABLE", text).getText());
			Message failed = request(client, "SW2", "NOSUCH", "X", null);
			assertEquals(-1, failed.getStatus(), "an error status crosses intact");
		}
	}

	/** Reads 0x1E frames until a data frame whose body holds the text. */
	static void awaitLegacyFrame(Socket socket, String text) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		while (true) {
			byte[] header = new byte[8];
			in.readFully(header);
			// Bytes 1 to 5 hold the total length as ASCII decimal with the header included, so the
			// body is length minus 8. For example, 00020 leaves 12 body bytes. Only frames whose
			// byte 7 is a space are searched for the text, and the others are skipped.
			int length = Integer.parseInt(new String(header, 1, 5, StandardCharsets.ISO_8859_1));
			byte[] body = in.readNBytes(length - 8);
			if (header[7] == ' ' && new String(body, StandardCharsets.ISO_8859_1).contains(text))
				return;
		}
	}

	@Test
	void multicastsReachSubscribersLocallyOverHubsAndLmcast() throws Exception {
		int c1 = freePort(), c2 = freePort(), twins = freePort(), lmcasts1 = freePort(), lmcasts2 = freePort(), devices = freePort();
		try (TestSwitch sw2 = TestSwitch.start(dir, "sw2", clients("SW2", c2) + """
				alter TWINS, address "tcp://127.0.0.1:%d"
				alter LMCASTS, address "tcp://127.0.0.1:%d"
				start TWINS
				start LMCASTS
				""".formatted(twins, lmcasts2));
				TestSwitch sw1 = TestSwitch.start(dir, "sw1", clients("SW1", c1) + """
						define SW2 : TWIN
						alter SW2, address "tcp://127.0.0.1:%d"
						alter LMCASTS, address "tcp://127.0.0.1:%d"
						define M2 : LMCAST
						alter M2, address "tcp://127.0.0.1:%d"
						alter DEVICES, address "tcp://127.0.0.1:%d"
						alter DEVICES, destination "MIVAVEL.MCAST_ENABLE"
						start SW2
						start LMCASTS
						start M2
						start DEVICES
						""".formatted(twins, lmcasts1, lmcasts2, devices));
				TestClient subscriber = new TestClient(c1, "sub");
				TestClient sender1 = new TestClient(c1, "send1");
				TestClient sender2 = new TestClient(c2, "send2");
				Socket legacy = new Socket("127.0.0.1", lmcasts1);
				Socket device = DeviceEndpointTest.client(devices)) {
			// The timeout makes awaitLegacyFrame fail with an exception instead of blocking for
			// good.
			legacy.setSoTimeout(10_000);
			// The device subscribes to NEWS through MCAST_ENABLE, which uses its text as the group
			// name; the client's "news" also gives NEWS.
			DeviceEndpointTest.send(device, "NEWS");
			assertEquals("Multicast enabled: NEWS", DeviceEndpointTest.receive(device));
			assertEquals("Multicast enabled: NEWS", subscriber.request("MIVAVEL", "MCAST_ENABLE", "news").getText());
			assertTrue(sw1.command("status mcast NEWS").contains("NEWS"));
			// Waits until SW2 sees SW1 on its twin listener and its LMCAST link to SW1's M2 is up.
			await("links up", () -> sw2.command("status TWINS").contains("<- SW1") && sw2.command("status LMCASTS").contains("-> SW1:M2"));
			Thread.sleep(300);

			multicast(sender1, "NEWS", "local");
			assertEquals("local", subscriber.receive().getText());
			// The same multicast reaches the client as a message and the device in its own
			// framing.
			assertEquals("local", DeviceEndpointTest.receive(device), "each subscriber gets its own framing");
			multicast(sender2, "NEWS", "from SW2");
			Message crossed = subscriber.receive();
			assertEquals(Message.Type.Multicast, crossed.getType());
			assertEquals("from SW2", crossed.getText());
			// A multicast from SW2 arrives with the SwitchName label of the switch it came from.
			assertEquals("SW2", crossed.getLabel(Message.Label.SwitchName));
			// The plain socket on SW1's LMCASTS listener also receives it, in legacy frames.
			awaitLegacyFrame(legacy, "from SW2");

			assertEquals(0, subscriber.request("MIVAVEL", "MCAST_DISABLE", "news").getStatus());
			multicast(sender1, "NEWS", "unheard");
			// ECHO's pong comes back as the next message, showing no NEWS multicast was queued
			// ahead of it.
			assertEquals("pong", subscriber.request("MIVAVEL", "ECHO", "pong").getText(), "nothing arrives after MCAST_DISABLE");
		}
	}

	@Test
	void proxyRelabelsAndRoutesAgain() throws Exception {
		int c1 = freePort(), c2 = freePort(), twins = freePort();
		try (TestSwitch sw2 = TestSwitch.start(dir, "sw2", clients("SW2", c2) + """
				alter TWINS, address "tcp://127.0.0.1:%d"
				start TWINS
				""".formatted(twins));
				TestSwitch sw1 = TestSwitch.start(dir, "sw1", clients("SW1", c1) + """
						define SW2 : TWIN
						alter SW2, address "tcp://127.0.0.1:%d"
						start SW2
						define LOCAL : PROXY
						alter LOCAL, destination "MIVAVEL.ECHO"
						start LOCAL
						define FAR : PROXY
						alter FAR, destination "SW2:MIVAVEL"
						start FAR
						define LOOP : PROXY
						alter LOOP, destination ".ECHO"
						""".formatted(twins));
				TestClient client = new TestClient(c1, "test")) {
			// Waits until SW2's twin listener shows SW1 before sending through the proxies.
			await("twin linked", () -> sw2.command("status TWINS").contains("SW1"));
			Thread.sleep(300);
			// LOCAL routes to MIVAVEL.ECHO, so the text comes back whatever service name is given.
			assertEquals("via proxy", client.request("LOCAL", "ANY", "via proxy").getText());
			// FAR keeps the service name and sends the request to MIVAVEL on SW2.
			assertEquals("Multicast enabled: FAR", client.request("FAR", "MCAST_ENABLE", "far").getText());
			Message echo = client.request("FAR", "ECHO", "far echo");
			// Type and text are compared as one string so that a failure shows both.
			assertEquals(Message.Type.Reply + " far echo", echo.getType() + " " + echo.getText(), "the echo crosses the link as a reply");
			// LOOP's destination .ECHO leaves the server part empty; the request through it is
			// expected to fail with status -1 because the proxy did not start.
			sw1.command("start LOOP");
			Message loop = client.request("LOOP", "ECHO", "x");
			assertEquals(-1, loop.getStatus());
			assertTrue(loop.getText().contains("Proxy not started: LOOP"), "a proxy back to itself does not start");
			assertTrue(sw1.command("status proxy").contains("LOCAL"));
		}
	}
}
