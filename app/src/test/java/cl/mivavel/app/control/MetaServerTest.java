/*
 * Tests a meta-server and the server it hosts against real local services. Before each test it
 * starts an SMTP server, an SSH server with a passphrase key, and a one-line echo socket. It then
 * starts a switch that defines the META meta-server and the HOSTED server, plus a licensed
 * meta-server whose properties point at those services. Tests reach the meta-server in two ways:
 * switch commands through forwarded, or direct requests to HOSTED through call. Each test starts
 * the hosted server itself with runHosted, and everything is closed after each test.
 */
package cl.mivavel.app.control;

import static cl.mivavel.app.DeviceRouteTest.freePort;
import static cl.mivavel.app.TestSwitch.await;
import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.pubkey.AcceptAllPublickeyAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

import cl.mivavel.app.TestClient;
import cl.mivavel.app.TestSwitch;
import cl.mivavel.app.util.CodecUtils;
import cl.mivavel.lib.message.Message;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The meta-server's requests, from the switch's commands, and the resources of hosted servers. */
class MetaServerTest {

	@TempDir
	Path dir;

	GreenMail smtp;

	SshServer sshd;

	ServerSocket echo;

	TestSwitch sw;

	TestMeta meta;

	TestClient admin;

	@BeforeEach
	void start() throws Exception {
		// Listens on a free loopback port; the user set below is the account the mail.alerts
		// properties log in as.
		smtp = new GreenMail(new ServerSetup(freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		smtp.setUser("ops@mail.test", "mailer", "mailpass");

		sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		// Port 0 lets the system choose a port, which is read back with getPort once the server
		// has started.
		sshd.setPort(0);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(dir.resolve("host.ser")));
		sshd.setPublickeyAuthenticator(AcceptAllPublickeyAuthenticator.INSTANCE);
		sshd.start();
		KeyPair key = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
		// A non-default port needs the bracketed host:port form, and the entry holds the server's
		// generated host key, so the box configuration accepts the server.
		Files.writeString(dir.resolve("known_hosts"), "[127.0.0.1]:" + sshd.getPort() + " "
				+ PublicKeyEntry.toString(sshd.getKeyPairProvider().loadKeys(null).iterator().next().getPublic()) + "\n");
		// The stranger configuration uses this empty file, so the same server's key is unknown
		// there and the SSH login must fail.
		Files.writeString(dir.resolve("empty_hosts"), "");
		// The key is written with a passphrase, and the identity.password properties carry that
		// passphrase encrypted.
		key.writePrivateKey(dir.resolve("id_rsa").toString(), "keypass".getBytes());

		echo = new ServerSocket(0);
		// Serves one connection at a time: it reads one line and answers "echo:" plus that line.
		// It returns on any exception, including the accept that fails when the socket is closed
		// in stop.
		Thread echoing = new Thread(() -> {
			while (!echo.isClosed()) {
				try (Socket s = echo.accept()) {
					new PrintWriter(s.getOutputStream(), true)
							.println("echo:" + new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
				} catch (Exception e) {
					return;
				}
			}
		});
		echoing.setDaemon(true);
		echoing.start();

		int servers = freePort(), clients = freePort();
		// The directory or jar holding the compiled test classes, given as the hosted server's
		// classPath so that HostedServer can be loaded by name.
		String testClasses = Path.of(HostedServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
		sw = TestSwitch.start(dir, "sw", TestSwitch.listeners("SERVERS", servers, clients) + """
				credential admin "secret"
				define META : METASERVER
				define HOSTED : SERVER
				alter HOSTED, metaServer META
				alter HOSTED, mainClass "%s"
				alter HOSTED, classPath "%s"
				""".formatted(HostedServer.class.getName(), testClasses));
		Properties props = new Properties();
		props.setProperty("jdbc.main.driver", "org.h2.Driver");
		// The database is named after the temporary directory, so each test gets its own.
		// DB_CLOSE_DELAY=-1 keeps it alive between connections, which lets the SQL row count grow.
		props.setProperty("jdbc.main.uri", "jdbc:h2:mem:" + dir.getFileName() + ";DB_CLOSE_DELAY=-1");
		props.setProperty("jsch.box.remote.host", "127.0.0.1");
		props.setProperty("jsch.box.remote.port", Integer.toString(sshd.getPort()));
		props.setProperty("jsch.box.remote.user", "tester");
		props.setProperty("jsch.box.identity.file", dir.resolve("id_rsa").toString());
		props.setProperty("jsch.box.identity.password", CodecUtils.encryptValue("keypass"));
		props.setProperty("jsch.box.known.hosts", dir.resolve("known_hosts").toString());
		// The stranger configuration copies every box setting except the known hosts file, so the
		// host key check is the only difference between the two.
		for (String name : List.of("remote.host", "remote.port", "remote.user", "identity.file", "identity.password"))
			props.setProperty("jsch.stranger." + name, props.getProperty("jsch.box." + name));
		props.setProperty("jsch.stranger.known.hosts", dir.resolve("empty_hosts").toString());
		props.setProperty("socket.echo.remote.host", "127.0.0.1");
		props.setProperty("socket.echo.remote.port", Integer.toString(echo.getLocalPort()));
		props.setProperty("mail.alerts.host", "127.0.0.1");
		props.setProperty("mail.alerts.port", Integer.toString(smtp.getSmtp().getPort()));
		props.setProperty("mail.alerts.user", "mailer");
		props.setProperty("mail.alerts.password", CodecUtils.encryptValue("mailpass"));
		props.setProperty("mail.alerts.use.auth", "true");
		props.setProperty("mail.alerts.recipient", "ops@mail.test");
		props.setProperty("meta.proxy.1.uri", "http://example.test");
		props.setProperty("meta.proxy.1.host", "127.0.0.1");
		props.setProperty("meta.proxy.1.port", "3128");
		// license() sets the expiry directly, because otherwise the meta-server's licence check
		// refuses.
		meta = new TestMeta(sw, servers, "META", props).license();
		// Logs in with the credential defined in the switch configuration, hashed together with
		// the upper-case user name.
		admin = new TestClient(clients, "console", "admin", CodecUtils.hashCredentials("ADMIN", "secret"));
	}

	@AfterEach
	void stop() throws Exception {
		// Closed in the reverse order they were started, clients and the meta-server before the
		// switch they use.
		admin.close();
		meta.close();
		sw.close();
		smtp.stop();
		sshd.stop();
		echo.close();
	}

	/** Runs a command that sends a request to the meta-server; returns the meta-server's reply. */
	Message forwarded(String line) throws Exception {
		Message msg = new Message();
		msg.putLabel(Message.Label.ServerName, "MIVAVEL");
		msg.putLabel(Message.Label.ServiceName, "COMMAND");
		msg.setText(line);
		admin.send(msg);
		// The command's own reply (no text) and the meta-server's reply may come in either order.
		Message first = admin.receive(), second = admin.receive();
		// Whichever of the two replies has no text is taken as the command's own reply; its status
		// must be 0, and the other reply is returned.
		Message command = first.getText() == null || first.getText().isEmpty() ? first : second;
		assertEquals(0, command.getStatus(), line + ": " + command.getText());
		return command == first ? second : first;
	}

	String call(String service, String text) throws Exception {
		Message reply = admin.request("HOSTED", service, text);
		assertEquals(0, reply.getStatus(), service + ": " + reply.getText());
		return reply.getText();
	}

	void evaluationMode() throws Exception {
		// The flag is set on the running instance through reflection, because KILL and LOGLEVEL
		// are refused unless it is set.
		Field mode = MetaServer.class.getDeclaredField("evaluationMode");
		mode.setAccessible(true);
		mode.setBoolean(meta.meta, true);
	}

	void runHosted() throws Exception {
		// Clears stop reasons left over from an earlier test before this run adds its own.
		HostedServer.STOPS.clear();
		Message cmd = admin.request("MIVAVEL", "COMMAND", "run HOSTED");
		assertEquals(0, cmd.getStatus(), cmd.getText());
		// The HELLO service appears once the hosted server's handleInitialize has registered its
		// listeners.
		await("hosted server up", () -> sw.runner.findServer("HOSTED").getServices().contains("HELLO"));
	}

	@Test
	void runKillAndUnloadHostedServers() throws Exception {
		runHosted();
		String hello = call("HELLO", null);
		assertTrue(hello.startsWith("hello from "), hello);
		// HELLO answers with the context's process ID, and KILL needs that number.
		int pid = Integer.parseInt(hello.substring("hello from ".length()));

		Message kill = new Message();
		kill.putLabel(Message.Label.ServerName, "META");
		kill.putLabel(Message.Label.ServiceName, "KILL");
		kill.putText("serverName", "hosted");
		kill.putText("processID", Integer.toString(pid));
		admin.send(kill);
		// Before evaluation mode the same KILL message is refused as having invalid arguments.
		assertEquals("Invalid KILL arguments", admin.receive().getText(), "only in the evaluation mode");
		evaluationMode();
		admin.send(kill);
		assertEquals("Thread " + pid + " of server hosted was interrupted", admin.receive().getText());
		// The kill has to be seen both by the meta-server and by the switch before UNLOAD will
		// succeed.
		await("hosted server stopped", () -> meta.meta.getService("HOSTED").countInstances() == 0);
		// UNLOAD waits until the switch no longer holds the hosted server's channel.
		await("hosted server's channel gone", () -> !sw.runner.findServer("HOSTED").hasChannels());
		assertEquals("Server stopped", HostedServer.STOPS.poll(5, TimeUnit.SECONDS));

		assertEquals("Server HOSTED has been unloaded", forwarded("unload HOSTED").getText());
		assertNull(meta.meta.getService("HOSTED"));
	}

	@Test
	void metaServerStopStopsItsHostedServers() throws Exception {
		runHosted();
		meta.close();
		assertEquals("Server stopped", HostedServer.STOPS.poll(5, TimeUnit.SECONDS));
	}

	@Test
	void statisticsInEachForm() throws Exception {
		runHosted();
		call("HELLO", null);
		call("TASK", null);
		assertEquals("rows=1", call("SQL", "one"));
		assertTrue(forwarded("stats service get HOSTED").getText().contains("HELLO"));
		Message csv = forwarded("stats service get HOSTED HELLO csv");
		assertEquals("text/csv;charset=utf-8", csv.getLabel(Message.Label.ContentType));
		assertTrue(csv.getText().startsWith("metaName,serverName,statsType,statsName,execName,executions"), csv.getText());
		String json = forwarded("stats task get HOSTED \"\" json").getText();
		assertTrue(json.contains("\"execName\":\"job\""), json);
		assertTrue(forwarded("stats jdbc get HOSTED \"main\" xml").getText().contains("<execName>insert</execName>"));
		Message object = forwarded("stats service get HOSTED \"\" object");
		cl.mivavel.lib.dto.ExecStats hello = object.getObject(cl.mivavel.lib.dto.ExecStatsList.class).stats.get(0);
		assertEquals("HELLO 1 HOSTED", hello.getExecName() + " " + hello.getExecutions() + " " + hello.getStatsName());
		assertTrue(forwarded("stats service get META").getText().contains("STATS_GET"));
		Message file = forwarded("stats task get HOSTED \"\" file");
		// The reply names the written file in square brackets; the regex keeps only the text
		// between them.
		Path written = Path.of(file.getText().replaceAll(".*\\[(.*)\\]", "$1"));
		try {
			assertTrue(Files.readString(written).contains("job"));
		} finally {
			Files.deleteIfExists(written);
		}
		assertTrue(forwarded("stats service clear HOSTED").getText().contains("cleared"));
		// After clear the service statistics still list HELLO, but with zero executions.
		assertEquals(0, forwarded("stats service get HOSTED \"\" object").getObject(cl.mivavel.lib.dto.ExecStatsList.class)
				.stats.get(0).getExecutions());
	}

	@Test
	void sharedValuesLogLevelsAndLicense() throws Exception {
		runHosted();
		assertEquals("counter=5", call("SHARED", null));
		// The value written by the SHARED service is visible through the svalue command, and a
		// later set changes what SHARED reports.
		assertEquals("counter = [5]", forwarded("svalue get HOSTED").getText().trim());
		assertEquals("Modified", forwarded("svalue set HOSTED \"counter\" \"9\"").getText());
		assertEquals("counter=9", call("SHARED", null));

		// Refused before evaluation mode, as KILL is.
		assertEquals("Invalid LOGLEVEL arguments", forwarded("loglevel get META \"cl.\"").getText());
		evaluationMode();
		assertEquals("Logger [metaserver] changed to level FINE", forwarded("loglevel set META \"metaserver\" FINE").getText());
		assertEquals("metaserver = FINE", forwarded("loglevel get META \"meta\"").getText());
		// Setting NULL resets the logger's level so that later tests are not affected.
		forwarded("loglevel set META \"metaserver\" NULL");

		String activate = forwarded("license activate").getText();
		assertTrue(activate.contains("mivavel.lic"), activate);
	}

	@Test
	void mailAndHostedServerResources() throws Exception {
		runHosted();
		assertEquals("Sent mail [Test]", forwarded("mail send META alerts \"Test\" \"Hello there\"").getText());
		assertEquals("mailed", call("MAIL", "From the hosted server"));
		// Mail is delivered asynchronously, so the test waits for both the command's mail and the
		// hosted server's mail before checking the subject of the first.
		await("two mails", () -> smtp.getReceivedMessages().length == 2);
		assertEquals("Test", smtp.getReceivedMessages()[0].getSubject());

		assertTrue(call("SQL", "two").startsWith("rows="));
		assertTrue(call("SSH", "box").startsWith("SSH-2.0-"), "logged in with a passphrase key");
		// The stranger configuration has an empty known hosts file, so the login fails and the
		// reply status is negative.
		assertTrue(admin.request("HOSTED", "SSH", "stranger").getStatus() < 0, "a host key that is not known is refused");
		assertEquals("echo:ping", call("SOCKET", "ping"));
		assertEquals("task done", call("TASK", null));
		assertEquals("later k1, pending true", call("LATER", "k1"));
		String proxy = call("PROXY", null);
		// The reply must show the configured proxy port 3128 from the meta.proxy.1 properties.
		assertTrue(proxy.startsWith("[HTTP @ ") && proxy.endsWith(":3128]"), proxy);
	}
}
