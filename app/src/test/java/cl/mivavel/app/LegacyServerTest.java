/*
 * Runs legacy server programs against a switch through its LSERVERS listener: BigServer and
 * DevServer are executed on threads in this JVM, or launched by the switch as a local process.
 * Each test waits until the server has channels in the switch before sending client requests
 * through the CLIENTS listener. It then checks replies, captured log output or process state.
 * Stopping a server by switch command must end the program's execute.
 */
package cl.mivavel.app;

import static cl.mivavel.app.DeviceRouteTest.freePort;
import static cl.mivavel.app.TestSwitch.await;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import cl.mivavel.lib.message.Message;
import cl.pelnorex.bigserver.BigServer;
import cl.pelnorex.devserver.DevServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LegacyServerTest {

	@TempDir
	Path dir;

	static String script(int lservers, int clients) {
		return TestSwitch.listeners("LSERVERS", lservers, clients);
	}

	@Test
	void bigServerEchoesSmallAndLargeData() throws Exception {
		int lservers = freePort(), clients = freePort();
		try (TestSwitch sw = TestSwitch.start(dir, "sw", script(lservers, clients) + "define BIGSER : SERVER\n");
				TestClient client = new TestClient(clients, "test")) {
			// execute blocks until the server is stopped, so it runs on its own thread, which the
			// join below waits for.
			Thread program = ServerProgramTest.run(() -> new BigServer().execute("BIGSER", "127.0.0.1:" + lservers, "file:///./layouts/*.asp"));
			await("BIGSER logged on", () -> sw.runner.findServer("BIGSER").hasChannels());
			Message small = client.request("BIGSER", "BIG-MESSAGE", "hello");
			assertEquals(0, small.getStatus());
			assertEquals("hello", small.getText());
			StringBuilder big = new StringBuilder();
			// Appending one letter per pass, a to z repeating, stops at exactly 150,000
			// characters.
			for (int i = 0; big.length() < 150_000; i++)
				big.append((char) ('a' + i % 26));
			assertEquals(big.toString(), client.request("BIGSER", "BIG-MESSAGE", big.toString()).getText());
			try (java.net.Socket poller = new java.net.Socket("127.0.0.1", lservers)) {
				poller.setSoTimeout(5000);
				// A raw frame in the 0x1E layout LegacyPeer uses: the marker, the five-digit total
				// length 00008 covering the eight header bytes, a space for no padding and type
				// 'E', with no body; the answer is the same header with type 'A'.
				poller.getOutputStream().write("\u001E00008 E".getBytes(StandardCharsets.ISO_8859_1));
				assertEquals("\u001E00008 A", new String(poller.getInputStream().readNBytes(8), StandardCharsets.ISO_8859_1),
						"a poll is answered in the legacy framing");
			}
			// Stopping the server through the switch must make execute return, so the thread ends
			// within the join timeout.
			sw.command("stop BIGSER");
			program.join(5000);
			assertFalse(program.isAlive(), "Stop ends execute");
		}
	}

	@Test
	void devServerForwardsReleasesAndRefuses() throws Exception {
		int lservers = freePort(), clients = freePort();
		// Collects DevServer's log messages, so the one-way DEVICE transaction can be observed.
		List<String> log = new CopyOnWriteArrayList<>();
		Handler handler = new Handler() {
			@Override public void publish(LogRecord r) { log.add(r.getMessage()); }
			@Override public void flush() { }
			@Override public void close() { }
		};
		Logger devLog = Logger.getLogger(DevServer.class.getName()); // held, so the handler stays
		devLog.addHandler(handler);
		try (DeviceEndpointTest.Device dae = new DeviceEndpointTest.Device("BENDIAN/2B/DATA", 0, data -> "OK:" + data);
				TestSwitch sw = TestSwitch.start(dir, "sw", script(lservers, clients) + """
						define DEVSER : SERVER
						define DAEDEVICE : DEVICE
						alter DAEDEVICE, address "tcp://127.0.0.1:%d"
						alter DAEDEVICE, builtinCodec "BENDIAN/2B/DATA"
						alter DAEDEVICE, waitReadReply TRUE
						start DAEDEVICE
						""".formatted(dae.port()));
				TestClient client = new TestClient(clients, "test")) {
			ServerProgramTest.run(() -> new DevServer().execute("DEVSER", "tcp://127.0.0.1:" + lservers, "file:///./layouts/*.asp"));
			await("DEVSER logged on and device connected", () -> sw.runner.findServer("DEVSER").hasChannels()
					&& sw.command("status *").matches("(?s).*DAEDEVICE\\d.*")); // offline, a request would be dropped

			Message reply = client.request("DEVSER", "CLIENT", "APP");
			assertEquals(0, reply.getStatus(), reply.getText());
			// The device answers with "OK:" plus what it got, and both replies show the text
			// reaching it padded with '@' to ten characters.
			assertEquals("OK:APP@@@@@@@", reply.getText());

			// A data body in LegacyPeer's layout: sequence '!', oper '2', label S with ORIG, the
			// 0x1D header block and the text; DevServer logs the text and the S label.
			byte[] original = "!2\u001CSORIG\u001D  \u0020#  \u0020payload".getBytes(StandardCharsets.ISO_8859_1);
			Message device = new Message();
			device.putLabel(Message.Label.ServerName, "DEVSER");
			device.putLabel(Message.Label.ServiceName, "DEVICE");
			device.setText(new String(original, StandardCharsets.ISO_8859_1));
			// Sent without waiting for a reply, so its handling shows only in the log.
			client.send(device);
			await("DEVICE logged", () -> log.stream().anyMatch(l -> l.endsWith("original=[payload] serverName=[ORIG]")));

			assertEquals("OK:SECOND@@@@", client.request("DEVSER", "CLIENT", "SECOND").getText(),
					"requests still come after a request answered by releasing the hold");
			Message unknown = client.request("DEVSER", "OTHER", "x");
			// A service name DevServer does not handle gets status -1 and this message.
			assertEquals(-1, unknown.getStatus());
			assertEquals("Unknown transaction: OTHER", unknown.getText());
		} finally {
			devLog.removeHandler(handler);
		}
	}

	@Test
	void switchStartsLegacyCopyAsLocalProcess() throws Exception {
		int lservers = freePort(), clients = freePort();
		// The properties file in the copy's directory names the LSERVERS address.
		Files.writeString(dir.resolve("BIGSER.properties"), "netserver.uri=tcp://127.0.0.1:" + lservers + "\n");
		// The class path joins the code locations of BigServer and the netclient ServerChannel
		// with ';'.
		String classPath = location(BigServer.class) + ";" + location(cl.pelnorex.netclient.ServerChannel.class);
		try (TestSwitch sw = TestSwitch.start(dir, "sw", script(lservers, clients) + """
				define BIGSER : SERVER
				alter BIGSER, mainClass "cl.pelnorex.bigserver.BigServer"
				alter BIGSER, classPath "%s"
				alter BIGSER, directory "%s"
				alter BIGSER, arguments "BIGSER"
				alter BIGSER, minCopies 1
				""".formatted(classPath, dir))) {
			await("copy logged on", () -> sw.runner.findServer("BIGSER").hasChannels());
			// minCopies 1 makes the switch launch one copy, which the status listing reports as
			// Up: 1.
			assertTrue(sw.command("status server").matches("(?s).*BIGSER \\.+ Up: 1 .*"));
			sw.command("stop BIGSER");
			await("copy stopped", () -> !sw.runner.findServer("BIGSER").hasChannels());
		}
	}

	static String location(Class<?> type) throws Exception {
		// Turns the class's code-source URL into a file-system path.
		return Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
	}
}
