package cl.mivavel.app.control;

import java.lang.reflect.Field;
import java.util.Properties;

import cl.mivavel.app.TestSwitch;

/**
 * A meta-server run in the test JVM against a test switch. Its licence check refuses; with
 * {@link #license()} the test sets its expiry itself, through the tests alone.
 */
public final class TestMeta implements AutoCloseable {

	public final MetaServer meta = new MetaServer();

	private final Thread thread;

	/** Connects as the switch's server NAME (defined there as a METASERVER). */
	public TestMeta(TestSwitch sw, int serversPort, String name, Properties extra) throws Exception {
		Properties props = new Properties();
		props.setProperty("mivavel.uri", "tcp://127.0.0.1:" + serversPort);
		props.setProperty("meta.keep.stdio", "true");
		props.setProperty("meta.cleanup.period", "5000");
		props.putAll(extra);
		thread = new Thread(() -> {
			try {
				meta.execute(name, props, new ServerContextImpl(meta, meta.getMetaLog(), 0));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}, "TestMeta");
		thread.start();
		TestSwitch.await(name + " initialised", () -> sw.runner.findServer(name).getServices().contains("RUN"));
	}

	/** Gives the meta-server a valid licence for an hour. */
	public TestMeta license() throws Exception {
		Field expiry = MetaServer.class.getDeclaredField("expiryTime");
		expiry.setAccessible(true);
		expiry.setLong(meta, System.currentTimeMillis() + 3_600_000L);
		return this;
	}

	@Override
	public void close() throws Exception {
		meta.stop();
		thread.join(5000);
	}
}
