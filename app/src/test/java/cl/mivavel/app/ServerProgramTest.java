/*
 * Checks server programs against a switch run in this JVM. An EchoServer runs on a thread here,
 * registers its services and ends when the switch stops it. A copy is launched as a process by the
 * switch itself from its mainClass, classPath and related options. The last test covers the
 * maxCopies and maxIdleTime limits. run wraps a program in a started thread so a test can join it
 * and see whether execute has returned, and switchAt builds the properties that point a program at
 * the SERVERS listener.
 */
package cl.mivavel.app;

import static cl.mivavel.app.DeviceRouteTest.freePort;
import static cl.mivavel.app.TestSwitch.await;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import cl.mivavel.app.legacy.Server;
import cl.mivavel.lib.client.WebContext;
import cl.mivavel.lib.message.Message;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerProgramTest {

	@TempDir
	Path dir;

	static String listeners(int servers, int clients) {
		return TestSwitch.listeners("SERVERS", servers, clients);
	}

	/**
	 * Checked exceptions from the program are rethrown unchecked, which ends the thread; the tests
	 * only look at whether the thread is still alive.
	 */
	static Thread run(ServerChannelRun server) {
		Thread t = new Thread(() -> {
			try {
				server.run();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		t.start();
		return t;
	}

	interface ServerChannelRun {
		void run() throws Exception;
	}

	static Properties switchAt(int port) {
		Properties props = new Properties();
		props.setProperty("mivavel.uri", "tcp://127.0.0.1:" + port);
		return props;
	}

	@Test
	void serverProgramAnswersRequestsAndStops() throws Exception {
		int servers = freePort(), clients = freePort();
		try (TestSwitch sw = TestSwitch.start(dir, "sw", listeners(servers, clients) + "define ECHOSRV : SERVER\n");
				WebContext web = new WebContext(Map.of("mivavel.uri", "tcp://127.0.0.1:" + clients))) {
			Server echo = sw.runner.findServer("ECHOSRV");
			Thread program = run(() -> new EchoServer().execute("echosrv", switchAt(servers), null));
			// Waits until ECHO shows up among the server's services before any request is sent.
			await("ECHO registered", () -> echo.getServices().contains("ECHO"));

			Message reply = web.sendRequest("ECHOSRV.ECHO", "hola", 5000);
			assertEquals(0, reply.getStatus());
			assertEquals("echo:hola", reply.getText());
			reply = web.sendRequest("ECHOSRV.FAIL", null, 5000);
			// The failure status and text set by the program arrive unchanged at the web client.
			assertEquals(-404, reply.getStatus());
			assertEquals("nothing here", reply.getText());
			assertEquals("echo:again", web.sendRequest("ECHOSRV.ECHO", "again", 5000).getText());

			sw.command("stop ECHOSRV");
			// join gives up after 5 seconds, so isAlive decides whether the stop command ended
			// execute.
			program.join(5000);
			assertFalse(program.isAlive(), "Stop ends execute");
		}
	}

	@Test
	void switchStartsCopyAsLocalProcess() throws Exception {
		int servers = freePort(), clients = freePort();
		Path props = dir.resolve("copy.properties");
		Files.writeString(props, "mivavel.uri=tcp://127.0.0.1:" + servers + "\n");
		// The directory holding the compiled test classes becomes the copy's classPath, which lets
		// the launched process load EchoServer.
		String testClasses = Path.of(EchoServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
		try (TestSwitch sw = TestSwitch.start(dir, "sw", listeners(servers, clients) + """
				define COPYSRV : SERVER
				alter COPYSRV, mainClass "cl.mivavel.app.EchoServer"
				alter COPYSRV, classPath "%s"
				alter COPYSRV, propertyFile "%s"
				alter COPYSRV, directory "%s"
				alter COPYSRV, arguments "one two"
				alter COPYSRV, minCopies 1
				""".formatted(testClasses, props, dir))) {
			Server copy = sw.runner.findServer("COPYSRV");
			await("copy connected", () -> copy.getServices().contains("ECHO"));
			String status = sw.command("status server");
			// The status output lists COPYSRV with a dotted filler and an Up count of 1.
			assertTrue(status.matches("(?s).*COPYSRV \\.+ Up: 1 .*"), status);
			assertTrue(Files.readString(dir.resolve("COPYSRV.output")).contains("args=[one, two]"),
					"arguments passed once");

			sw.command("stop COPYSRV");
			await("copy stopped", () -> !copy.hasChannels());
			// Sleeps 600 ms, three times the 200 ms given to the serverCopies task in TestSwitch,
			// before checking that minCopies did not start the stopped server again.
			Thread.sleep(600);
			assertFalse(copy.hasChannels(), "a stopped server is not started again");
		}
	}

	@Test
	void maxCopiesAndMaxIdleTimeAreHonoured() throws Exception {
		int servers = freePort(), clients = freePort();
		try (TestSwitch sw = TestSwitch.start(dir, "sw", listeners(servers, clients) + """
				define IDLESRV : SERVER
				alter IDLESRV, maxCopies 1
				alter IDLESRV, maxIdleTime 1
				""")) {
			Server idle = sw.runner.findServer("IDLESRV");
			Properties badPid = switchAt(servers);
			// A process id that is not a number must make execute return. The first copy started
			// after it then checks that the refusal took none of the single maxCopies slot.
			badPid.setProperty("mivavel.server.process.id", "not-a-number");
			Thread refused = run(() -> new EchoServer().execute("IDLESRV", badPid, null));
			refused.join(5000);
			assertFalse(refused.isAlive(), "a bad process id is refused");
			Thread first = run(() -> new EchoServer().execute("IDLESRV", switchAt(servers), null));
			await("first copy", () -> idle.getServices().contains("ECHO"));
			Thread second = run(() -> new EchoServer().execute("IDLESRV", switchAt(servers), null));
			second.join(5000);
			assertFalse(second.isAlive(), "the second copy is refused");
			assertTrue(first.isAlive(), "the bad process id took no copy slot");

			// Takes the first channel whose class is named ServerChannel, the connection of the
			// one copy still running.
			var channel = sw.runner.getChannels().stream()
					.filter(c -> c.getClass().getSimpleName().equals("ServerChannel")).findFirst().orElseThrow();
			Field lastActivity = channel.getClass().getDeclaredField("lastActivity");
			lastActivity.setAccessible(true);
			// Backdates lastActivity by 61 seconds so the copy counts as idle past maxIdleTime;
			// stopping it is expected to end the first thread.
			lastActivity.setLong(channel, System.currentTimeMillis() - 61_000);
			first.join(5000);
			assertFalse(first.isAlive(), "an idle copy is stopped");
		}
	}
}
