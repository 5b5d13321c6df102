/*
 * Runs the control server process: main loads a properties file named after the server.name system
 * property or given by SERVER_PROPS, then calls the inherited execute. The handle* overrides of
 * ServerChannel do the rest. handleInitialize builds the task pool and delayed-event thread, sets
 * expiryTime, registers the request listeners and starts the periodic timer. The listeners call
 * the package-private accessors to reach the JDBC, JSch, socket and mail-sender registries, shared
 * values, pending replies and child servers. Each timer tick stops the server once expiryTime has
 * passed and purges stale pending replies, and handleStop tears every registry down.
 */
package cl.mivavel.app.control;

import cl.mivavel.app.certificates.CertificateVerifier;
import cl.mivavel.app.certificates.LicenseManager;
import cl.mivavel.app.util.CodecUtils;
import cl.mivavel.app.util.JmxRegistry;
import cl.mivavel.lib.aio.Waiter;
import cl.mivavel.lib.jmx.ServerMXBean;
import cl.mivavel.lib.server.DeplayedEvent;
import cl.mivavel.lib.server.PendingReply;
import cl.mivavel.lib.server.ServerChannel;
import cl.mivavel.lib.server.SharedBoolean;
import cl.mivavel.lib.server.SharedInteger;
import cl.mivavel.lib.server.SharedLong;
import cl.mivavel.lib.server.SharedString;
import cl.mivavel.lib.server.SharedValue;
import cl.mivavel.lib.util.Logging;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

public final class MetaServer extends ServerChannel implements ServerMXBean {

	private final String serverVersion;
	
	/**
	 * Source of process IDs for launched servers; it starts at 0, so the first ID handed out is 1.
	 */
	private final AtomicInteger idSequence;
	
	private final JdbcPoolRegistry resourcePool;
	private final JschPoolRegistry clientPool;
	private final MailSenderCache timerRegistry;
	private final PendingReplies pendingReplies;
	private final SocketPoolRegistry sessionPool;
	private final SharedValueRegistry sharedValues;
	private final ServerRegistry serviceRegistry;
	private final ServiceRegistry metaLog;
	private final ProxyRouter proxySelector;

	private final WaiterPool waiterPool;
	/**
	 * Created in handleInitialize and cleared in handleStop; volatile so that submitTask on
	 * another thread sees either the live pool or null.
	 */
	private volatile TaskThreadFactory taskThreadPool;
	
	private volatile boolean evaluationMode;
	/**
	 * Epoch milliseconds before which RUN and SEND_MAIL are accepted and the timer keeps the
	 * server running; it stays 0 until handleInitialize sets it.
	 */
	private volatile long expiryTime;
	/**
	 * Age limit in milliseconds passed to PendingReplies.removeStale; it is recomputed on every
	 * reinitialize.
	 */
	private volatile long cleanupTimeout;
	
	/**
	 * Null before handleInitialize and after handleStop; in that state events passed to
	 * handleDelayedEvent are dropped.
	 */
	private volatile DelayedEventThread delayedEventQueue;

	public MetaServer() {
		
		setLogger(Logger.getLogger("metaserver"));
		
		final Package pkg;
		// The version comes from the package's manifest; when there is no package or no
		// implementation version, the fixed fallback string below is used.
		final String version = (pkg = MetaServer.this.getClass().getPackage()) != null ? pkg.getImplementationVersion() : null;
		this.serverVersion = version != null ? version : "1.1.19601220.093000";

		this.idSequence = new AtomicInteger(0);
		this.serviceRegistry = new ServerRegistry(this);
		this.metaLog = new ServiceRegistry("METASERVER");
		// Constructing ProxyRouter installs it as the JVM-wide default ProxySelector, so creating
		// a MetaServer changes proxy selection for the whole process.
		this.proxySelector = new ProxyRouter(this);
		this.pendingReplies = new PendingReplies(this);
		this.waiterPool = new WaiterPool();
		this.resourcePool = new JdbcPoolRegistry(this);
		this.clientPool = new JschPoolRegistry(this);
		this.sessionPool = new SocketPoolRegistry(this);
		this.timerRegistry = new MailSenderCache(this);
		this.sharedValues = new SharedValueRegistry();
	}
	
	final boolean isEvaluationMode() {
		return this.evaluationMode;
	}

	/**
	 * Thread-safe and unique per MetaServer; after Integer.MAX_VALUE calls the counter wraps to
	 * negative numbers.
	 */
	final int nextSequenceId() {
		return idSequence.incrementAndGet();
	}
	
	final ServiceRegistry getMetaLog() {
		return this.metaLog;
	}

	final long getExpiryTime() {
		return this.expiryTime;
	}

	/**
	 * Returns true while the current time is still before expiryTime. With expiryTime 0 it always
	 * returns false, so handleTimer stops the server and RUN and SEND_MAIL are refused.
	 */
	final boolean isExpired() {
		return System.currentTimeMillis() < this.expiryTime;
	}
	
	/**
	 * Only moves the expiry forward, and only while it has not yet passed. With expiryTime 1000
	 * and now 500, extendExpiry(2000) stores 2000 and returns true. extendExpiry(900), or any call
	 * made after time 1000, leaves the expiry unchanged and returns false.
	 */
	final boolean extendExpiry(final long nextExpiry) {
		final long timestamp = System.currentTimeMillis();
		final long expiry = this.expiryTime;
		if (timestamp < expiry && expiry <= nextExpiry) {
			this.expiryTime = nextExpiry;
			return true;
		}
		return false;
	}

	@Override
	public final String getServerVersion() {
		return this.serverVersion;
	}

	@Override
	public final int getInstanceCount() {
		return 1;
	}

	/**
	 * Throws IllegalStateException before handleInitialize and after handleStop, when no pool
	 * exists.
	 */
	final void submitTask(final Runnable task) {
		final TaskThreadFactory threadPool;
		if ((threadPool = this.taskThreadPool) == null)
			throw new IllegalStateException("Task thread pool not available");
		threadPool.submit(task);
	}


	final Waiter acquireWaiter() {
		return this.waiterPool.poll();
	}
	
	final void releaseWaiter(final Waiter waiter) {
		this.waiterPool.release(waiter);
	}
	
	final JdbcPool getResource(final String resourceName) {
		return this.resourcePool.get(resourceName);
	}
	
	final JdbcPool createResource(final String resourceName) {
		return this.resourcePool.getOrCreate(resourceName);
	}
	
	final JschPool getClient(final String clientName) {
		return this.clientPool.get(clientName);
	}
	
	final JschPool createClient(final String clientName) throws Exception {
		return this.clientPool.getOrCreate(clientName);
	}
	
	final SocketPool getSession(final String sessionName) {
		return this.sessionPool.get(sessionName);
	}
	
	final SocketPool createSession(final String sessionName) throws Exception {
		return this.sessionPool.getOrCreate(sessionName);
	}
	
	final MailSender getTimer(final String timerName) {
		return this.timerRegistry.getSession(timerName);
	}
	
	final List<SharedValue> getSharedValues() {
		return this.sharedValues.getValues();
	}
	
	final boolean updateSharedValue(final String name, final String text) {
		return this.sharedValues.updateValue(name, text);
	}
	
	final SharedBoolean getSharedBoolean(final String name, final boolean value) {
		return this.sharedValues.getOrCreateBoolean(name, value);
	}
	
	final SharedInteger getSharedInteger(final String name, final int value) {
		return this.sharedValues.getOrCreateInteger(name, value);
	}
	
	final SharedLong getSharedLong(final String name, final long value) {
		return this.sharedValues.getOrCreateLong(name, value);
	}
	
	final SharedString getSharedString(final String name, final String value) {
		return this.sharedValues.getOrCreateString(name, value);
	}
	
	final ServerClassLoader getService(final String serverName) {
		return this.serviceRegistry.getServer(serverName);
	}
	
	final ServerClassLoader startServer(final ServerLaunchConfig properties) throws Exception {
		return this.serviceRegistry.getOrCreateServer(properties);
	}
	
	/**
	 * Delegates to removeServer on the server registry, not to getServer as getService does.
	 */
	final ServerClassLoader findService(final String serviceName) {
		return this.serviceRegistry.removeServer(serviceName);
	}
	
	final void addPendingReply(final PendingReply replyRecord) {
		this.pendingReplies.add(replyRecord);
	}
	
	final PendingReply removePendingReply(final String replyKey) {
		return this.pendingReplies.remove(replyKey);
	}
	
	/**
	 * Schedules the event on the delayed-event thread; if that thread does not exist yet or has
	 * been shut down, the event is silently dropped.
	 */
	final void handleDelayedEvent(final DeplayedEvent event) {
		final DelayedEventThread queue;
		if ((queue = this.delayedEventQueue) != null) {
			queue.schedule(event);
		}
	}
	
	/**
	 * Asks the delayed-event thread to cancel the event and returns its answer; returns false when
	 * there is no thread.
	 */
	final boolean tryHandleDelayedEvent(final DeplayedEvent event) {
		final DelayedEventThread queue;
		if ((queue = this.delayedEventQueue) != null) {
			return queue.cancel(event);
		}
		return false;
	}

	@Override
	protected final void handleInitialize() throws Exception {
		
		info("=".repeat(80));

		info("%s", CodecUtils.getOsInfo());
		info("%s", CodecUtils.getJavaInfo());
		info("Starting %s version %s", getName(), this.serverVersion);

		// Unless meta.keep.stdio parses as true (Boolean.valueOf ignores case), standard input is
		// replaced with an EmptyInputStream and both System.out and System.err are redirected to
		// one NullPrintStream.
		if (!(Boolean.valueOf(getProperty("meta.keep.stdio", "false")))) {
			final NullPrintStream output = new NullPrintStream();
			System.setIn(new EmptyInputStream());
			System.setOut(output);
			System.setErr(output);
		}

		JmxRegistry.register(this, "cl.mivavel.metaser", "SERVER", getName());

		this.metaLog.setServerName(getName());
		// Created before the request listeners are registered, so submitTask and
		// handleDelayedEvent already work when the first request is handled.
		this.taskThreadPool = new TaskThreadFactory(this);
		this.delayedEventQueue = new DelayedEventThread(this);
		this.delayedEventQueue.start();
	
		// There are three cases. If CodecUtils.isDebuggerAttached() is true, the expiry is now
		// plus 1,800,000 ms (30 minutes). Otherwise, if CertificateVerifier.isSignedByTrustedJar
		// accepts this class, the value comes from LicenseManager.checkLicenseExpiry. Otherwise it
		// is 0, which makes the first timer tick stop the server.
		this.evaluationMode = CodecUtils.isDebuggerAttached();
		if (this.evaluationMode) {
			this.expiryTime = System.currentTimeMillis() + 1_800_000L;
		}
		else if (CertificateVerifier.isSignedByTrustedJar(this.getClass())) {
			this.expiryTime = LicenseManager.checkLicenseExpiry(getLogger());
		}
		else {
			this.expiryTime = 0;
		}
	
		this.addRequestListener("KILL", new KillRequestListener(this));
		this.addRequestListener("LICENSE", new LicenseRequestListener(this));
		this.addRequestListener("LOGLEVEL", new LogLevelRequestListener(this));
		this.addRequestListener("RUN", new RunRequestListener(this));
		this.addRequestListener("SEND_MAIL", new SendMailRequestListener(this));
		this.addRequestListener("STATS_CLEAR", new StatsClearListener(this));
		this.addRequestListener("STATS_GET", new StatsGetListener(this));
		this.addRequestListener("SVALUE_GET", new SharedValueGetListener(this));
		this.addRequestListener("SVALUE_SET", new SharedValueSetListener(this));
		this.addRequestListener("UNLOAD", new UnloadListener(this));
	
		// Reuses the reconfiguration path, so the timer and proxy routes are set up the same way
		// at start and on reload.
		this.handleReinitialize();
	}
	
	@Override
	protected final void handleReinitialize() throws Exception {
		
		// The period is clamped to at least 5000 ms and the cleanup timeout to at least one
		// period. Period 2000 with timeout 3000 becomes 5000 and 5000; period 60000 with the
		// default 30000 timeout gives a 60000 timeout. A non-numeric value throws
		// NumberFormatException.
		int period = Integer.parseInt(getProperty("meta.cleanup.period", "30000"));
		period = Math.max(period, 5000); 
		
		long reply = Long.parseLong(getProperty("meta.cleanup.max.timeout", "30000"));
		this.cleanupTimeout = Math.max(reply, period);
		
		this.startTimer(period);
		
		// Rebuilds the proxy routes from the meta.proxy.* properties and discards the previous
		// set.
		this.proxySelector.loadProxies();
	}
	
	@Override
	protected final void handleTimer() throws Exception {
		// Stops the server once the current time reaches expiryTime; stale replies are still
		// purged on this same tick.
		if (!this.isExpired()) {
			this.stop();
		}
		this.pendingReplies.removeStale(this.cleanupTimeout);
	}

	@Override
	protected final void handleStop(final String reason) throws Exception {
	
		// Child servers are stopped with the given reason before the task pool and the event
		// thread are shut down.
		this.serviceRegistry.stopServers(reason);
	
		final TaskThreadFactory threadPool;
		if ((threadPool = this.taskThreadPool) != null) {
			try {
				threadPool.shutdown();
			}
			catch (final Throwable e) {
				MetaServer.this.severe(e, "Error terminating Task Thread Pool");
			}
			// Cleared even if shutdown threw, so later submitTask calls fail fast instead of using
			// a half-stopped pool.
			this.taskThreadPool = null;
		}
	
		final DelayedEventThread queue;
		if ((queue = this.delayedEventQueue) != null) {
			// The field is cleared before shutdown, so concurrent handleDelayedEvent calls stop
			// scheduling onto a thread that is ending.
			this.delayedEventQueue = null;
			queue.shutdown();
		}

		// Clean up all active objects
		this.pendingReplies.clear();     // Clear pending reply records	
		this.serviceRegistry.closeAll(); // Close all server connections
		this.proxySelector.clearRoutes(); // Clear all proxy routes
		this.timerRegistry.clearSessions(); // Close all mail sender sessions		
		this.sessionPool.closeAll();     // Close all socket connections		
		this.resourcePool.closeAll();    // Close all JDBC connection pools		
		this.clientPool.closeAll();	     // Stop all JSCH client connections
		this.metaLog.clearServices();    // Clear service registry
	
		// Output meta server shutdown reason
		this.info("Stopping %s version %s [%s]", getName(), this.serverVersion, reason);
	}

	/**
	 * Main entry point for the Meta Server process.
	 * <p>
	 * Loads the META Server's properties from a <code>Properties</code> file
	 * and starts the server.
	 */
	public final void main(final String[] args) throws Exception {

		// This is an instance method, not the static JVM entry point, so it needs a constructed
		// MetaServer. The uppercased server.name becomes the server name and, when SERVER_PROPS is
		// unset or empty, the base of the file name: server.name=meta reads META.properties from
		// the working directory.
		if (args == null)
			throw new NullPointerException("command arguments is null");

		final String serverName;
		if ((serverName = System.getProperty("server.name")) == null || serverName.isBlank())
			throw new NullPointerException("Missing property 'server.name'");

		final String upperName = serverName.toUpperCase();

		String propertyFile = System.getenv("SERVER_PROPS");

		if (propertyFile == null || propertyFile.isEmpty()) {
			propertyFile = upperName + ".properties";
		}

		final File propertyFileRef = new File(propertyFile);
		final Properties properties = new Properties();
		// A missing or unreadable file is not an error; the server then starts with only the
		// entries added below.
		if (propertyFileRef.canRead()) {
			try (FileInputStream propertyInput = new FileInputStream(propertyFileRef)) {
				properties.load(propertyInput);
			}
			properties.setProperty("mivavel.server.property.file", propertyFile);
		}

		if (args.length > 0) {
			// Arguments are joined with tab characters, so the arguments a and b c are stored as
			// a, a tab, then b c.
			properties.setProperty("mivavel.server.main.args", String.join("\t", args));
		}

		Logging.changeDefaultFormatters();

		this.execute(upperName, properties, new ServerContextImpl(this, this.metaLog, 0));
	}
}
