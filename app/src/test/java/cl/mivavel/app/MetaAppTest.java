/*
 * Starts a switch with a SERVERS listener and a META server definition, then launches MetaApp in a
 * child JVM whose property file points at that listener. The test waits for META to gain channels
 * on the switch and expects the child to exit with status 0 within 30 seconds on its own. It then
 * checks the child's output for the unsigned-jar message and the stopping log line, and waits for
 * the channels to drop.
 */
package cl.mivavel.app;

import static cl.mivavel.app.DeviceRouteTest.freePort;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MetaAppTest {

	@TempDir
	Path dir;

	@Test
	void metaServerConnectsAndStopsAtItsFirstTimerTick() throws Exception {
		int servers = freePort();
		Files.writeString(dir.resolve("META.properties"),
				"mivavel.uri=tcp://127.0.0.1:" + servers + "\nmeta.cleanup.period=5000\n");
		try (TestSwitch sw = TestSwitch.start(dir, "sw", """
				set mivaVelName SW1
				alter SERVERS, address "tcp://127.0.0.1:%d"
				start SERVERS
				define META : METASERVER
				""".formatted(servers))) {
			Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
					"-Dserver.name=META", "-cp", SwitchStartTest.classPath(), MetaApp.class.getName())
					.directory(dir.toFile()).redirectErrorStream(true).start();
			// Channels appearing on the switch's META server show that the child process has
			// connected.
			TestSwitch.await("META connected", () -> sw.runner.findServer("META").hasChannels());
			assertTrue(p.waitFor(30, TimeUnit.SECONDS), "stops by itself");
			String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			assertEquals(0, p.exitValue(), out);
			assertTrue(out.contains("Class [cl.mivavel.app.control.MetaServer] is not in a jar signed by a trusted certificate"), out);
			// The pattern needs the INFO level, the metaserver logger name and one bracketed field
			// before the stop message.
			assertTrue(out.matches("(?s).*\\[INFO\\] \\[metaserver\\] \\[[^]]+\\] Stopping META version .*"), out);
			TestSwitch.await("META disconnected", () -> !sw.runner.findServer("META").hasChannels());
		}
	}
}
