/*
 * Checks how a switch starts. Run as SwitchApp in a child JVM with the shipped configuration, it
 * stops at the licence check, exits 0 and removes its lock file. A second start, made while this
 * test holds the lock, exits 1. Loaded in this JVM, a script with comments, an include and two bad
 * lines defines both devices while logging exactly two file-and-line errors. classPath gives child
 * JVMs the same class and module path as this one.
 */
package cl.mivavel.app;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import cl.mivavel.app.command.ScriptParser;
import cl.mivavel.app.core.SwitchRunner;
import cl.mivavel.app.util.AppLogger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SwitchStartTest {

	@TempDir
	Path dir;

	static String classPath() {
		String mp = System.getProperty("jdk.module.path");
		// The module path, when set, is appended after the class path with the platform separator.
		return System.getProperty("java.class.path") + (mp != null ? File.pathSeparator + mp : "");
	}

	@Test
	void stopsAtTheLicenceGate() throws Exception {
		Path cfg = dir.resolve("mivavel-app.cfg");
		// The configuration is copied into the temporary directory so its lock file, the
		// configuration name plus .lck, is made there too.
		Files.copy(Path.of("mivavel-app.cfg"), cfg);
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", classPath(), SwitchApp.class.getName(), cfg.toString())
				.directory(dir.toFile()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, p.waitFor(), out);
		assertTrue(out.contains("Loading configuration file: " + cfg), out);
		assertTrue(out.contains("[SEVERE] [mivavel] [MivaVel] No valid licence in [mivavel.lic]"), out);
		assertFalse(out.contains("Starting MivaVel"), out);
		assertFalse(Files.exists(dir.resolve("mivavel-app.cfg.lck")), "lock file deleted");

		// This test holds a file lock on the .lck path, so the second process must fail to lock
		// it, exit 1 and leave the file in place.
		try (var lock = java.nio.channels.FileChannel.open(dir.resolve("mivavel-app.cfg.lck"),
				java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.WRITE);
				var held = lock.lock()) {
			Process second = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", classPath(),
					SwitchApp.class.getName(), cfg.toString()).redirectErrorStream(true).start();
			String out2 = new String(second.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			assertEquals(1, second.waitFor(), out2);
			assertTrue(out2.contains("Could not lock file"), out2);
			assertTrue(Files.exists(dir.resolve("mivavel-app.cfg.lck")), "the holder's lock file stays");
		}
	}

	@Test
	void loadsScriptAndReportsBadLinesWithFileAndLine() throws Exception {
		Path inc = dir.resolve("devices.cfg");
		Files.writeString(inc, "define DEV2 : DEVICE\nfrobnicate DEV2\n");
		Path cfg = dir.resolve("main.cfg");
		Files.writeString(cfg, """
				# a comment line
				set mivaVelName SW1 ; trailing comment
				define DEV1 : DEVICES
				alter DEV1, address "tcp://127.0.0.1:7001"
				alter DEV1, noSuchOption 5
				include "%s"
				start DEV1
				""".formatted(inc));
		List<String> log = new ArrayList<>();
		// Formats each record's message with its parameters so the assertions match the finished
		// text.
		Handler handler = new Handler() {
			@Override public void publish(LogRecord r) { log.add(String.format(r.getMessage(), r.getParameters())); }
			@Override public void flush() { }
			@Override public void close() { }
		};
		AppLogger.LOGGER.addHandler(handler);
		try {
			SwitchRunner runner = new SwitchRunner(new String[] { cfg.toString() });
			// Loads with a ScriptParser on the start-later queue, as TestSwitch does, but starts
			// nothing and runs no periodic tasks.
			runner.getConfigLoader().load(cfg.toFile(), new ScriptParser(runner.getConfig().getStartLaterQueue()));
			assertNotNull(runner.findManaged("DEV1"));
			assertNotNull(runner.findManaged("DEV2"), "INCLUDE ran the other file");
			assertTrue(log.stream().anyMatch(l -> l.matches("File \\[.*main.cfg\\] line 5: Option \\[noSuchOption\\].*")), log.toString());
			assertTrue(log.stream().anyMatch(l -> l.matches("File \\[.*devices.cfg\\] line 2: Unknown command.*")), log.toString());
			// Exactly two messages begin with "File [", so the comment line and the trailing
			// comment raise no error.
			assertEquals(2, log.stream().filter(l -> l.startsWith("File [")).count(), log.toString());
		} finally {
			AppLogger.LOGGER.removeHandler(handler);
		}
	}
}
