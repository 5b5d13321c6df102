package cl.mivavel.app;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.DelayQueue;

import cl.mivavel.app.codec2.MivaVelMessage;
import cl.mivavel.app.command.RequestScriptParser;
import cl.mivavel.app.command.ScriptParser;
import cl.mivavel.app.core.SwitchRunner;
import cl.mivavel.app.util.DelayedTask;
import cl.mivavel.app.util.JmxRegistry;

/**
 * Runs a switch from a configuration script as {@code SwitchRunner.runSwitch} does after its
 * licence gate: load, validate, start the queued components and run the periodic tasks (with
 * short periods) on a thread of its own. It touches neither LicenseManager nor
 * CertificateVerifier: the run time window is set on the runner directly.
 */
public final class TestSwitch implements AutoCloseable {

	public final SwitchRunner runner;

	private final Thread loop;

	/** Writes the script to a file in the directory and runs it. */
	public static TestSwitch start(Path dir, String name, String script) throws Exception {
		Path cfg = dir.resolve(name + ".cfg");
		Files.writeString(cfg, script);
		return new TestSwitch(cfg.toFile());
	}

	public TestSwitch(File cfg) throws Exception {
		runner = new SwitchRunner(new String[] { cfg.getPath() });
		runner.getConfigLoader().load(cfg, new ScriptParser(runner.getConfig().getStartLaterQueue()));
		call("setStartTime", new Class<?>[] { long.class }, System.currentTimeMillis() + 3_600_000L);
		runner.getConfig().validate();
		JmxRegistry.register(runner, "cl.mivavel.switch", "Switch", null);
		runner.getConfig().getStartLaterQueue().startAll();
		DelayQueue<DelayedTask> queue = delayQueue();
		queue.offer(new DelayedTask("pollIdle", 300L, () -> call("sendPolls", new Class<?>[0])));
		queue.offer(new DelayedTask("serverCopies", 200L, () -> call("adjustServerCopies", new Class<?>[0])));
		queue.offer(new DelayedTask("connectDiscon", 100L, () -> call("connectConnectors", new Class<?>[0])));
		queue.offer(new DelayedTask("changeCypherKeys", 1000L, () -> call("rotateCypherKeys", new Class<?>[0])));
		loop = new Thread(() -> {
			while (runner.isRunning()) {
				try {
					DelayedTask task = queue.take();
					task.run();
					if (task.restart())
						queue.offer(task);
				} catch (InterruptedException e) {
					return;
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}, "TestSwitch");
		loop.setDaemon(true);
		loop.start();
	}

	@SuppressWarnings("unchecked")
	private DelayQueue<DelayedTask> delayQueue() throws Exception {
		Field field = SwitchRunner.class.getDeclaredField("delayQueue");
		field.setAccessible(true);
		return (DelayQueue<DelayedTask>) field.get(runner);
	}

	private void call(String method, Class<?>[] types, Object... args) {
		try {
			Method m = SwitchRunner.class.getDeclaredMethod(method, types);
			m.setAccessible(true);
			m.invoke(runner, args);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs one command as a request does, and returns its output. */
	public String command(String line) throws Exception {
		RequestScriptParser parser = new RequestScriptParser(new MivaVelMessage(), line);
		runner.getConfigLoader().execute(parser);
		return parser.getOutput();
	}

	/** A switch with the server listener (SERVERS or LSERVERS) and CLIENTS on these ports. */
	public static String listeners(String serverListener, int servers, int clients) {
		return """
				set mivaVelName SW1
				alter %1$s, address "tcp://127.0.0.1:%2$d"
				alter CLIENTS, address "tcp://127.0.0.1:%3$d"
				start %1$s
				start CLIENTS
				""".formatted(serverListener, servers, clients);
	}

	public interface Condition {
		boolean test() throws Exception;
	}

	/** Waits up to ten seconds for the condition. */
	public static void await(String what, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 10_000;
		while (!condition.test()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("Timed out waiting for " + what);
			Thread.sleep(50);
		}
	}

	/** Stops the loop, then stops every component as runSwitch's shutdown does. */
	@Override
	public void close() throws Exception {
		runner.stop();
		loop.join(5000);
		JmxRegistry.unregister(runner, "cl.mivavel.switch", "Switch", null);
		for (var managed : runner.getManaged()) {
			try {
				managed.stop("Switch is shutting down");
			} catch (Throwable e) {
				// keep stopping the others
			}
		}
	}
}
