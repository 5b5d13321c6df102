/*
 * Tests the log merger end to end. It writes one log through a FileHandler with Logging's
 * formatter and hand-writes another in a GMT-04:00 zone. merge then runs Main in a separate JVM,
 * and the checks are that lines come out prefixed by file number in time order and that a filter
 * property keeps only matching entries.
 */
package cl.mivavel.log;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Logger;

import cl.mivavel.lib.util.Logging;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

	@TempDir
	Path dir;

	/** Runs the merger as its own program and returns its standard output lines. */
	private List<String> merge(String filter, Path... logs) throws Exception {
		// Uses the Java installation running the tests and Main's own class-path location.
		List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
		if (filter != null) {
			// The filter goes in as a system property only when given.
			cmd.add("-Dfilter=" + filter);
		}
		cmd.addAll(List.of("-cp", new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(),
				Main.class.getName()));
		for (Path log : logs) {
			cmd.add(log.toString());
		}
		// Stderr is merged so that a failure message shows in the exit-code assertion.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// ISO-8859-1 maps each byte to one char, so any output decodes.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
		assertEquals(0, p.waitFor(), out);
		return out.lines().toList();
	}

	/**
	 * Builds a header in Logging's layout but in the given zone, with a fixed logger and thread
	 * name.
	 */
	private static String header(long millis, String zone, String level, String text) {
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
		fmt.setTimeZone(TimeZone.getTimeZone(zone));
		return "[" + fmt.format(new Date(millis)) + "] [" + level + "] [metaserver] [main] " + text;
	}

	@Test
	void mergesLibraryLogWithNegativeZoneLogInTimeOrder() throws Exception {
		Path local = dir.resolve("switch.log");
		Logger root = Logger.getLogger("");
		Handler file = new FileHandler(local.toString());
		root.addHandler(file);
		// Remote start falls a second before the local entries and remote later an hour after
		// them, so the merge must interleave remote, local, remote.
		long before = System.currentTimeMillis() - 1000;
		try {
			Logging.changeDefaultFormatters();
			Logger log = Logger.getLogger("mivavel");
			log.info("first local entry");
			log.log(java.util.logging.Level.SEVERE, "local failure", new IOException("boom"));
		} finally {
			root.removeHandler(file);
			file.close();
		}
		// The local file must hold an offset header and, on later lines, the exception stack.
		assertTrue(Files.readString(local).matches("(?s)\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}[-+]\\d{4}\\] "
				+ "\\[INFO\\] \\[mivavel\\] \\[[^]]+\\] first local entry\\R.*java.io.IOException: boom.*"));

		Path remote = dir.resolve("meta.log");
		// The banner precedes any header and the indented detail follows the later entry; both
		// must stay with their neighbours.
		Files.write(remote, List.of("banner before any header",
				header(before, "GMT-04:00", "INFO", "remote start"),
				header(before + 3_600_000, "GMT-04:00", "WARNING", "remote later"),
				"  detail of later"), StandardCharsets.ISO_8859_1);

		// The missing file gets no number, so the remote log is 02.
		List<String> out = merge(null, local, dir.resolve("missing.log"), remote);
		assertEquals("01: " + local.toFile().getCanonicalPath(), out.get(0));
		assertEquals("02: " + remote.toFile().getCanonicalPath(), out.get(1));
		assertEquals("02: banner before any header", out.get(2));
		assertTrue(out.get(3).startsWith("02: [") && out.get(3).endsWith("remote start"), out.get(3));
		assertTrue(out.get(4).endsWith("first local entry"), out.get(4));
		// The stack line keeps its entry's 01 prefix.
		assertTrue(out.get(5).contains("[SEVERE] [mivavel]") && out.get(6).equals("01: java.io.IOException: boom"), out.toString());
		assertTrue(out.get(out.size() - 2).endsWith("remote later"), out.toString());
		assertEquals("02:   detail of later", out.get(out.size() - 1));

		// With SEVERE, only the failure entry and its stack remain; the remote INFO and WARNING
		// entries are dropped.
		List<String> severe = merge("SEVERE", local, remote);
		assertEquals(List.of("01: " + local.toFile().getCanonicalPath()), severe.subList(0, 1));
		assertTrue(severe.get(1).endsWith("local failure") && severe.get(2).equals("01: java.io.IOException: boom"), severe.toString());
		assertTrue(severe.stream().noneMatch(l -> l.startsWith("02:")), severe.toString());
	}
}
