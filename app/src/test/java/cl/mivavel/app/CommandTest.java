/*
 * Drives a test switch through admin requests to MIVAVEL.COMMAND and through direct requests to
 * internal services. Each test gets a fresh switch and a logged-in admin client, which are closed
 * afterwards. The helper cmd expects a zero status and failing expects a negative one. The tests
 * cover defining, running and stopping objects, settings, tracing, licensing, writing and
 * reloading the configuration, refusals, and each reply format of the internal services.
 */
package cl.mivavel.app;

import static cl.mivavel.app.DeviceRouteTest.freePort;
import static cl.mivavel.app.TestSwitch.await;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import cl.mivavel.app.certificates.LicenseManager;
import cl.mivavel.app.command.ScriptParser;
import cl.mivavel.app.core.ManagedComponent;
import cl.mivavel.app.core.SwitchRunner;
import cl.mivavel.app.util.CodecUtils;
import cl.mivavel.lib.dto.ChannelInfo;
import cl.mivavel.lib.dto.ObjectList;
import cl.mivavel.lib.message.Message;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Commands and internal services, requested by a logged-in client. */
class CommandTest {

	@TempDir
	Path dir;

	/**
	 * Ports for the server-program listener and the client listener, picked anew before each test.
	 */
	int clients, servers;

	TestSwitch sw;

	TestClient admin;

	@BeforeEach
	void start() throws Exception {
		clients = freePort();
		servers = freePort();
		// Resolved against the working directory, so the help tests need a "help" folder there.
		Path help = Path.of("help").toAbsolutePath();
		sw = TestSwitch.start(dir, "sw", ServerProgramTest.listeners(servers, clients) + """
				set helpDirectory "%s"
				credential admin "secret"
				define ECHOSRV : SERVER
				""".formatted(help));
		// The hash is taken over the upper-case user name "ADMIN" with the password set by the
		// credential line.
		admin = new TestClient(clients, "console", "admin", CodecUtils.hashCredentials("ADMIN", "secret"));
	}

	@AfterEach
	void stop() throws Exception {
		admin.close();
		sw.close();
	}

	/** Runs a command line through MIVAVEL.COMMAND; fails on an error reply. */
	String cmd(String line) throws IOException {
		Message reply = admin.request("MIVAVEL", "COMMAND", line);
		assertEquals(0, reply.getStatus(), line + ": " + reply.getText());
		return reply.getText();
	}

	Message failing(String line) throws IOException {
		// Sent to GATEWA rather than MIVAVEL. Any negative status counts, and the reply is
		// returned so the caller can inspect its text.
		Message reply = admin.request("GATEWA", "COMMAND", line);
		assertTrue(reply.getStatus() < 0, line + ": " + reply.getText());
		return reply;
	}

	/**
	 * Opens and at once closes a connection. Any IOException, not only a refused connect, counts
	 * as not listening.
	 */
	static boolean listening(int port) {
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Test
	void definitionCommands() throws Exception {
		int port = freePort();
		cmd("define D1 : DEVICES");
		cmd("alter D1, address \"tcp://127.0.0.1:" + port + "\"");
		cmd("alter D1, startDelay default");
		cmd("start D1");
		await("D1 listening", () -> listening(port));
		cmd("stop D1");
		// After stop, the port must refuse connections outright.
		assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port).close());
		cmd("delete D1");
		assertNull(sw.runner.findManaged("D1"));
		failing("define D2 : NOSUCHTYPE");

		Path props = dir.resolve("echo.properties");
		// The property file tells the EchoServer program which switch URI to connect to. Its
		// classes are loaded from the test-classes location.
		Files.writeString(props, "mivavel.uri=tcp://127.0.0.1:" + servers + "\n");
		String testClasses = LegacyServerTest.location(EchoServer.class);
		cmd("alter ECHOSRV, mainClass \"" + EchoServer.class.getName() + "\"");
		cmd("alter ECHOSRV, classPath \"" + testClasses + "\"");
		cmd("alter ECHOSRV, propertyFile \"" + props + "\"");
		cmd("alter ECHOSRV, directory \"" + dir + "\"");
		// A RUN with trailing junk must be refused before the plain RUN starts a copy.
		failing("run ECHOSRV 1 junk");
		cmd("run ECHOSRV");
		await("copy started by RUN", () -> sw.runner.findServer("ECHOSRV").hasChannels());
		assertEquals("echo:x", admin.request("ECHOSRV", "ECHO", "x").getText());
		cmd("stop ECHOSRV");
		await("copy stopped", () -> !sw.runner.findServer("ECHOSRV").hasChannels());

		String order = cmd("startorder");
		// (?s) lets ".*" cross line ends. SERVERS with order -20 must be listed before CLIENTS
		// with +20, each name followed by dots.
		assertTrue(order.matches("(?s)SERVERS \\.+ -20\\R.*CLIENTS \\.+ \\+20\\R.*"), order);
	}

	@Test
	void inspectionCommands() throws Exception {
		assertTrue(cmd("status").contains("CLIENTS"));
		assertTrue(cmd("status *").matches("(?s).*CLIENTS.*CLIENTS\\d.*"), "channels listed");
		// "Up: 0" shows ECHOSRV is defined but has no running copy.
		assertTrue(cmd("status server").matches("(?s).*ECHOSRV \\.+ Up: 0 .*"));
		assertTrue(cmd("detail ECHOSRV").startsWith("OBJECT .......................... ECHOSRV"));
		Message unknown = failing("detail NOSUCH");
		assertFalse(unknown.getText().isEmpty());
		assertTrue(cmd("service list").contains("MIVAVEL"));
		assertTrue(cmd("service list MIVAVEL").contains("ECHO"));
		assertTrue(cmd("version").contains("Acme Server " + SwitchRunner.readVersion()));
		assertTrue(cmd("debug delayed").contains("Queued name=[serverCopies]"));
		String topics = cmd("help");
		assertTrue(topics.startsWith("Help is available for the following topics:") && topics.contains("define"), topics);
		assertTrue(cmd("help Define").startsWith("DEFINE name :"));
		failing("help nosuchtopic");
	}

	@Test
	void settingsCommands() throws Exception {
		cmd("set pollTaskPeriod 7");
		assertEquals(7, sw.runner.getConfig().getPollTaskPeriod());
		assertTrue(cmd("set").contains("pollTaskPeriod"));
		// mivaVelName is refused at runtime, and a set with no value or an unknown name also
		// fails.
		assertTrue(failing("set mivaVelName OTHER").getText().contains("can only be changed at startup"));
		failing("set helpDirectory");
		failing("set noSuchSetting 1");
		cmd("setenv LANG \"C\"");
		assertTrue(cmd("setenv").contains("setenv LANG \"C\""));
		// Setting a variable to NULL removes it from the setenv listing.
		cmd("setenv LANG NULL");
		assertFalse(cmd("setenv").contains("LANG"));
		cmd("credential ana \"pwd\"");
		// The credential is listed under the upper-case name. A login as "Ana" succeeds with the
		// hash of "ANA".
		assertTrue(cmd("credential").contains("credential ANA"));
		try (TestClient ana = new TestClient(clients, "web", "Ana", CodecUtils.hashCredentials("ANA", "pwd"))) {
			assertEquals(0, ana.request("MIVAVEL", "COMMAND", "version").getStatus(), "a user's login");
		}
		String encoded = cmd("encode \"secret\"");
		// The encoded value sits between the first and last quote. decryptValue with a null key
		// must give back the plain text.
		String value = encoded.substring(encoded.indexOf('"') + 1, encoded.lastIndexOf('"'));
		assertEquals("secret", CodecUtils.decryptValue(value, null));
	}

	@Test
	void traceReinitAndShutdown() throws Exception {
		cmd("trace CLIENTS on");
		assertTrue(cmd("trace").contains("trace CLIENTS"));
		cmd("trace * off");
		assertFalse(cmd("trace").contains("CLIENTS"));

		AtomicInteger reinits = new AtomicInteger();
		// Runs an EchoServer subclass on a thread so that handleReinitialize can count the REINIT
		// calls.
		Thread program = ServerProgramTest.run(() -> new EchoServer() {
			@Override
			protected void handleReinitialize() {
				reinits.incrementAndGet();
			}
		}.execute("ECHOSRV", ServerProgramTest.switchAt(servers), null));
		// Waits until the program has registered ECHO, so that reinit has a connected copy to
		// reach.
		await("ECHOSRV up", () -> sw.runner.findServer("ECHOSRV").getServices().contains("ECHO"));
		cmd("reinit ECHOSRV");
		await("reinitialised", () -> reinits.get() == 1);
		assertEquals("echo:y", admin.request("ECHOSRV", "ECHO", "y").getText(), "still serving");

		cmd("shutdown now");
		assertFalse(sw.runner.isRunning());
		// After shutdown the server is stopped directly so the program thread ends. The join is
		// bounded at five seconds.
		sw.runner.findServer("ECHOSRV").stop("test over");
		program.join(5000);
	}

	@Test
	void licenseCommandsPrintWhatTheRefusingCheckGives() throws Exception {
		assertTrue(cmd("license activate").contains(LicenseManager.getLicenseFileProperty()));
		String expiration = cmd("license expiration");
		// The license check refuses here, and the expiration printed is the switch's start time.
		assertTrue(expiration.contains(LicenseManager.formatTimestamp(sw.runner.getStartTimeMillis())), expiration);
		String request = cmd("license request");
		assertTrue(request.contains("licenseFile=") && request.contains("license=not valid"), request);
	}

	@Test
	void writtenConfigurationLoadsBackToTheSameObjects() throws Exception {
		cmd("define D1 : DEVICE");
		cmd("alter D1, address \"tcp://127.0.0.1:7002\"");
		cmd("alter D1, destination \"SW2:HOST.TRAN\"");
		cmd("alter D1, localAddress \"gateway.invalid:0\"");
		cmd("alter ECHOSRV, minCopies 0");
		cmd("alter ECHOSRV, arguments \"a b\"");
		cmd("alter ECHOSRV, mainClass \"demo.UpServer\"");
		cmd("setenv LANG \"C\"");
		cmd("write configuration");
		// Exactly one file named "sw-", eight digits, "-", six digits and ".cfg" must be written.
		File[] written = dir.toFile().listFiles((d, n) -> n.matches("sw-\\d{8}-\\d{6}\\.cfg"));
		assertEquals(1, written.length);
		assertTrue(Files.readString(written[0].toPath()).contains("alter ECHOSRV, mainClass \"demo.UpServer\""));
		// A local address whose host cannot be resolved must still be written out as given.
		assertTrue(Files.readString(written[0].toPath()).contains("alter D1, localAddress \"gateway.invalid:0\""), "a host name that does not resolve");

		// A second runner loads the written file without starting. Its objects' details must equal
		// those of the running switch.
		SwitchRunner copy = new SwitchRunner(new String[] { written[0].getPath() });
		copy.getConfigLoader().load(written[0], new ScriptParser(copy.getConfig().getStartLaterQueue()));
		assertEquals(details(sw.runner), details(copy));
		assertEquals("C", copy.getConfig().getProperty("LANG"));
	}

	static TreeMap<String, String> details(SwitchRunner runner) throws Exception {
		TreeMap<String, String> result = new TreeMap<>();
		for (ManagedComponent component : runner.getManaged()) {
			var parser = new cl.mivavel.app.command.RequestScriptParser(new cl.mivavel.app.codec2.MivaVelMessage(), "");
			component.printInfo(parser);
			// printInfo output for each object, with every line whose label mentions Count, Bytes,
			// Messages, Password or State removed. Those values differ between a running and a
			// freshly loaded switch.
			result.put(component.getName(), parser.getOutput().replaceAll("(?m)^.*(Count|Bytes|Messages|Password|State) \\..*$", ""));
		}
		return result;
	}

	@Test
	void refusals() throws Exception {
		try (TestClient anonymous = new TestClient(clients, "guest")) {
			// Without a login, a command is refused with -400 and a fixed text.
			Message reply = anonymous.request("MIVAVEL", "COMMAND", "version");
			assertEquals(-400, reply.getStatus());
			assertEquals("Channel has not logon", reply.getText());
		}
		assertEquals(-501, admin.request("GATEWA", "COMMAND", ":legacy").getStatus());
		assertTrue(failing("frobnicate").getText().contains("Unknown command"));
	}

	/** A request to an internal service; a text of "name=value" is a named parameter instead. */
	Message service(String server, String service, String text, String accept) throws IOException {
		Message msg = new Message();
		msg.putLabel(Message.Label.ServerName, server);
		msg.putLabel(Message.Label.ServiceName, service);
		msg.putLabel(Message.Label.AcceptType, accept);
		if (text != null && text.contains("="))
			msg.putText(text.substring(0, text.indexOf('=')), text.substring(text.indexOf('=') + 1));
		else
			msg.setText(text);
		admin.send(msg);
		// Takes the next inbound message as the reply, so no other message may be pending on the
		// admin channel.
		Message reply = admin.receive();
		assertTrue(reply.getStatus() >= 0, service + ": " + reply.getText());
		return reply;
	}

	@Test
	void internalServicesAnswerInEachForm() throws Exception {
		// The same OBJECT_INFO service answers as plain text, as JSON when asked with a named
		// parameter, and as a typed object.
		String text = service("GATEWA", "OBJECT_INFO", "ECHOSRV", null).getText();
		assertTrue(text.contains("ECHOSRV"), text);
		String json = service("GATEWA", "OBJECT_INFO", "objectName=ECHOSRV", "application/json").getText();
		assertTrue(json.startsWith("{\"objects\":[{\"properties\":{") && json.contains("\"ECHOSRV\""), json);
		String xml = service("GATEWA", "CHANNEL_INFO", null, "application/xml").getText();
		assertTrue(xml.startsWith("<channelList>") && xml.contains("CLIENTS"), xml);
		Message object = service("GATEWA", "OBJECT_INFO", null, "switch/object");
		assertEquals("application/vnd.switch.object", object.getLabel(Message.Label.ContentType));
		assertTrue(object.getObject(ObjectList.class).objects.size() > 5);
		assertTrue(service("GATEWA", "PARAM_INFO", "paramName=pollTaskPeriod", "application/json").getText().contains("\"pollTaskPeriod\":3"));
		ChannelInfo myself = service("GATEWA", "MYSELF", null, "switch/object").getObject(ChannelInfo.class);
		// The caller's own channel must carry CONSOLE, the name this client connected with, among
		// its properties.
		assertEquals("CONSOLE", myself.properties.values().stream().filter("CONSOLE"::equals).findFirst().orElse(null));
		assertFalse(service("GATEWA", "TIMESTAMP", null, null).getText().isBlank());

		Object channel = myself.properties.get("id");
		assertTrue(service("GATEWA", "CHANNEL_INFO", channel.toString(), null).getText().contains("CONSOLE"), "a channel named in the text");
		assertEquals("Channel [" + channel + "] exists", service("MIVAVEL", "CHANNEL_EXISTS", channel.toString(), null).getText());
		assertEquals("ping", service("MIVAVEL", "ECHO", "ping", null).getText());
		assertEquals(sw.runner.getStartTimeText(), service("MIVAVEL", "LIC_EXP_DATE", null, null).getText());
		assertEquals("Information message logged", service("MIVAVEL", "LOG_INFO", "logged by a client", null).getText());
		int devices = freePort();
		cmd("alter DEVICES, address \"tcp://127.0.0.1:" + devices + "\"");
		cmd("start DEVICES");
		// A one-slot array carries the connected socket out of the lambda. The await retries while
		// the listener still refuses connections.
		Socket[] connected = new Socket[1];
		await("DEVICES listening", () -> {
			try {
				connected[0] = DeviceEndpointTest.client(devices);
				return true;
			} catch (ConnectException e) {
				return false;
			}
		});
		try (Socket device = connected[0]) {
			await("device accepted", () -> cmd("status *").matches("(?s).*DEVICES\\d.*"));
			// DEVICE_CLOSE must close the accepted device channel, which the device sees as end of
			// stream.
			assertEquals("Channels of device listener 'DEVICES' were closed", service("MIVAVEL", "DEVICE_CLOSE", "devices", null).getText());
			assertEquals(-1, device.getInputStream().read());
		}
		assertEquals("Multicast enabled: NEWS", service("MIVAVEL", "MCAST_ENABLE", "news", null).getText());
		assertTrue(service("MIVAVEL", "MCAST_LIST", null, null).getText().contains("NEWS"));
		// After disabling, NEWS must no longer appear in the multicast list.
		service("MIVAVEL", "MCAST_DISABLE", "news", null);
		assertFalse(service("MIVAVEL", "MCAST_LIST", null, null).getText().contains("NEWS"));

		Message boot = service("PDTSER", "BOOT", "X", null);
		assertEquals("Reboot permission granted", boot.getText());
		// BOOT grants permission and is followed by a second message on the admin channel.
		assertTrue(admin.receive().getText().contains("REINICIADA"));
	}
}
