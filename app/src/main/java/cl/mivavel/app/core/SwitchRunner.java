package cl.mivavel.app.core;

import cl.mivavel.app.SwitchApp;
import cl.mivavel.app.certificates.CertificateVerifier;
import cl.mivavel.app.certificates.LicenseManager;
import cl.mivavel.app.channel.Channel;
import cl.mivavel.app.channel.ChannelSet;
import cl.mivavel.app.codec2.MivaVelMessage;
import cl.mivavel.app.command.CommandProcessor;
import cl.mivavel.app.command.DebugFlag;
import cl.mivavel.app.command.ScriptParser;
import cl.mivavel.app.config.Config;
import cl.mivavel.app.config.Setting;
import cl.mivavel.app.legacy.Server;
import cl.mivavel.app.link.Hub;
import cl.mivavel.app.lmcast.LmcastServer;
import cl.mivavel.app.util.AppLogger;
import cl.mivavel.app.util.CodecUtils;
import cl.mivavel.app.util.DelayedTask;
import cl.mivavel.app.util.JmxRegistry;
import cl.mivavel.app.util.UniqueMicros;
import cl.mivavel.lib.jmx.SwitchMXBean;
import cl.mivavel.lib.message.Message;

import java.io.File;
import java.io.RandomAccessFile;
import java.security.SecureRandom;
import java.security.Security;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.TimeUnit;

/**
 * MivaVel Runner
 */
public final class SwitchRunner implements SwitchMXBean {
	
	/**
	 * Formats start times in the JVM default zone, with milliseconds and a numeric offset such as
	 * -0300.
	 */
	private static final DateTimeFormatter timestampFormat 
		= DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
			.withZone(ZoneId.systemDefault());

	private final CommandProcessor configLoader;
	/**
	 * Keyed by Channel.getId(). A capacity of 500 at load factor 0.5 gives a first table of 1024
	 * bins, which is resized only past 768 entries.
	 */
	private final ConcurrentHashMap<String, Channel> channels;
	private final MulticastDispatcher router;
	private final ManagedRegistry managedRegistry;
	/**
	 * Copy-on-write sets let polls and key rotation iterate over a snapshot while other threads
	 * add or remove channel sets.
	 */
	private final Set<ChannelSet<?>> pollListeners;
	private final Set<ChannelSet<?>> cypherListeners;
	private final Random random;
	private final Config config;
	private final DelayQueue<DelayedTask> delayQueue;
	private final CountDownLatch stopLatch;
	/**
	 * Holds the time until which isRunning reports true; 0 means stopped. It is volatile so the
	 * run loop sees a stop() made from another thread.
	 */
	private volatile long startTimeMillis;
	private volatile String startTimeText;
	/**
	 * Boxed so that null can mean no mark. It is set by markAutoTraceStart and cleared by
	 * stopIdleTrace.
	 */
	private volatile Long autoTraceStart;

	/**
	 * Creates a new SwitchRunner
	 * @param args The command line arguments
	 */
	public SwitchRunner(String [] args) throws Exception {
		if (args == null)
			throw new NullPointerException("command args is null");
		// INITIALIZE
		setStartTime(0L);
		stopLatch = new CountDownLatch(1);
		this.config = new Config(this, args);
		this.configLoader = new CommandProcessor(this);
		this.pollListeners = new CopyOnWriteArraySet<>();
		this.delayQueue = new DelayQueue<>();
		this.channels = new ConcurrentHashMap<>(500, 0.5f);
		this.router = new MulticastDispatcher(this);
		this.managedRegistry = new ManagedRegistry(this);
		// The keys handed to cypher listeners come from this generator.
		this.random = new SecureRandom();
		this.cypherListeners = new CopyOnWriteArraySet<>();
	}
	
	// Bean
	public final CommandProcessor getConfigLoader() { return configLoader; }
	
	// State
	@Override
	public final String getSwitchVersion() { return readVersion(); }
	
	/**
	 * Reads the current libraries version
	 * @return The library version
	 */
	public static String readVersion() {
		Package pkg;
		String result;
		// Uses the manifest Implementation-Version of the SwitchApp package. When there is none,
		// as when running outside a packaged jar, the fixed string below is returned.
		if ((result = (pkg = SwitchApp.class.getPackage()) != null
				? pkg.getImplementationVersion()
				: null) != null)
			return result;
		return "1.1.19601220.093000";
	}
	
	/**
	 * Checks if the server is running.
	 * @return <code>true</code> if the server is running.
	 */
	public final boolean isRunning() 
		{ return (System.currentTimeMillis() < startTimeMillis); }
	
	/**
	 * Returns the time when the server was started
	 * as a system millisecond value.
	 * @return Server start time or 0 when the server 
	 * is not running.
	 */
	public final long getStartTimeMillis() { return startTimeMillis; }
	
	/**
	 * Returns the time when the server was started
	 * as a text timestamp value.
	 * @return Server start time as a text timestamp
	 */
	public final String getStartTimeText() { return startTimeText; }
	
	/**
	 * Sets the start time text and milliseconds values.
	 * @param startTime Start time in system milliseconds
	 */
	private void setStartTime(long startTime) {
		// Any value of 0 or below resets to the stopped state, with a fixed text that cannot be
		// taken for a real timestamp.
		if (startTime > 0L) {
			this.startTimeText = timestampFormat.format(Instant.ofEpochMilli(startTime));
			this.startTimeMillis = startTime;						
		} else {
			this.startTimeText = "0000-00-00T00:00:00.000-0000";
			this.startTimeMillis = 0L;
		}
	}
	
	/**
	 * <p>Updates the server start time if the specified start time 
	 * is not less than the server current start time 
	 * and if the current time is less than the server current start time.</p>
	 * 
	 * @param startTime The new start time
	 * 
	 * @return <code>true</code> if the start time has been updated
	 */
	public final boolean updateStartTime(long startTime) {
		var currentTime = System.currentTimeMillis();
		var serverStartTime = startTimeMillis;
		// Accepts a value only while running and only if it is not earlier than the current one,
		// so the window can be extended but never shortened or reopened. With startTimeMillis =
		// 5000 and now = 4000, 6000 is accepted and 4500 rejected.
		if (!(currentTime < serverStartTime && serverStartTime <= startTime))
			return false;
		setStartTime(startTime);
		return true;
	}
	
	/**
	 * Returns the command line and configuration file settings.
	 * @return The configuration
	 */
	public final Config getConfig() { return config; }
	
	/**
	 * Returns the text of the specified setting.
	 * @param name The setting name
	 * @return The setting text or <code>null</code> if undefined
	 */
	public final String getOption(String name) {
		Setting opt;
		// An unknown setting gives null, not an empty string.
		if ((opt = config.getSetting(name)) != null)
			return opt.toString();
		return null;
	}
	
	// MANAGED
	public final ManagedComponent findManaged(String name) 
		{ return managedRegistry.getManaged(name); }
	
	public final Server findServer(String name) 
		{ return managedRegistry.getServer(name); }
	
	/**
	 * Add a Managed element.
	 * @param managed The element
	 */
	public final void addManaged(ManagedComponent managed) 
		{ managedRegistry.register(managed); }
	
	/**
	 * Removes a Managed element.
	 * @param managed The element
	 * @throws Exception Error removing element
	 */
	public final void removeManaged(ManagedComponent managed) throws Exception 
		{ managedRegistry.unregister(managed); }
	
	public final Collection<ManagedComponent> getManaged() 
		{ return managedRegistry.getAllManaged(); }
	
	public final Collection<Hub> getTwins() 
		{ return managedRegistry.getTwins(); }
	
	public final Collection<LmcastServer> getMulticasts() 
		{ return managedRegistry.getMulticasts(); }
	
	public final Collection<Server> getServers() 
		{ return managedRegistry.getServers(); }
	
	public final Collection<Server> getSortedServers() 
		{ return managedRegistry.getSortedServers(); }
	
	// CHANNELS
	public final Collection<Channel> getChannels() { return channels.values(); }
	
	public final Channel getChannel(String name) {
		// Null or empty names throw NullPointerException; an unknown name returns null.
		if (name == null || name.isEmpty())
			throw new NullPointerException("channel name is null or empty");
		return channels.get(name);
	}
	
	/**
	 * Adds the specified channel
	 * @param channel The channel
	 */
	public final void addChannel(Channel channel) {
		var name = channel.getId();
		// putIfAbsent makes the duplicate check atomic. On a duplicate id, the channel already
		// registered stays in place.
		if (channels.putIfAbsent(name, channel) != null)
			throw new IllegalArgumentException("Channel already added: "+name);
	}
	
	/**
	 * Removes the specified channel
	 * @param channel The channel
	 */
	public final void removeChannel(Channel channel) {
		var name = channel.getId();
		// The two-argument remove drops the entry only while it still maps to this channel, so a
		// different channel added later under the same id is kept.
		channels.remove(name, channel);
	}
	
	/**
	 * Routes the specified channel using a new name
	 * @param name The route name
	 * @param channel The channel
	 */
	public final void routeChannel(String name, Channel channel) 
		{ router.subscribe(name, channel); }
	
	/**
	 * Unroutes the specified channel using a registered name
	 * @param name The route name
	 * @param channel The channel
	 */
	public final void unrouteChannel(String name, Channel channel) 
		{ router.unsubscribe(name, channel); }
	
	/**
	 * Unroutes all channels having the specified name
	 * @param channel The channel
	 */
	public final void unrouteAll(Channel channel) 
		{ router.unsubscribeAll(channel); }
	
	public final String getChannelRoute(String name) 
		{ return router.listNames(name); }
	
	// REQUEST
	/**
	 * Submits the specified request message
	 * @param message The request message
	 * @throws Exception Error submitting message
	 */
	public final void submitRequest(MivaVelMessage message) throws Exception 
		{ router.dispatchMulticast(message); }
	
	/**
	 * Withdraws the specified request message
	 * @param message The request message
	 * @throws Exception Error withdrawing message
	 */
	public final void withdrawRequest(MivaVelMessage message) throws Exception 
		{ router.relayMulticast(message); }
	
	public final void dumpRoutes(ScriptParser parser, String name) throws Exception 
		{ router.dumpStatus(parser, name); }
	
	// Poll
	/**
	 * Adds a ChannelSet to the active channels polled list
	 * @param channelSet The ChannelSet
	 */
	public final void addPollListener(ChannelSet<?> channelSet) 
		{ pollListeners.add(channelSet); }
	
	/**
	 * Removes a ChannelSet from the active channels polled list
	 * @param channelSet The ChannelSet
	 */
	public final void removePollListener(ChannelSet<?> channelSet) 
		{ pollListeners.remove(channelSet); }
	
	private void sendPolls() {
		// One timestamp serves every set, so all timeout checks in a pass compare against the same
		// instant.
		var timeMillis = System.currentTimeMillis();
		for (var channelSet : pollListeners)
			try {
				channelSet.poll(timeMillis);
			} catch (Throwable e) {
				AppLogger.severe(e, "Error sending poll message to %s", channelSet.getName());
			}
	}
	
	// Cypher
	/**
	 * Adds a ChannelSet to the active cypher key applications list
	 * @param channelSet The ChannelSet
	 */
	public final void addCypherListener(ChannelSet<?> channelSet) 
		{ cypherListeners.add(channelSet); }
	
	/**
	 * Removes a ChannelSet from the active cypher key applications list
	 * @param channelSet The ChannelSet
	 */
	public final void removeCypherListener(ChannelSet<?> channelSet) 
		{ cypherListeners.remove(channelSet); }
	
	private void rotateCypherKeys() {
		for (var channelSet : cypherListeners) {
			// Failures are logged per set, so the remaining sets still get a new key.
			try {
				channelSet.changeKeys(random);
			} catch (Throwable e) {
				AppLogger.severe(e, "Error changing cypher key of %s", channelSet.getName());
			}
		}
	}
	
	/**
	 * Marks the current time as the start of the automatic trace off period
	 */
	public final void markAutoTraceStart() 
		{ autoTraceStart = System.currentTimeMillis(); }
	
	private void stopIdleTrace() {
		int minutes;
		// An off time of zero or less turns automatic trace off.
		if ((minutes = config.getAutoTraceOffTime()) <= 0)
			return;
		Long autoStartTime;
		if ((autoStartTime = autoTraceStart) == null)
			return;
		var currentTime = System.currentTimeMillis();
		var elapsedTime = currentTime - autoStartTime;
		// toMinutes truncates, so with 30 minutes configured an elapsed time of 29 min 59 s still
		// waits.
		if (TimeUnit.MILLISECONDS.toMinutes(elapsedTime) < minutes)
			return;
		AppLogger.info("Executing automatic 'trace * off' command");
		
		DebugFlag option = DebugFlag.OFF;
		// Every managed ChannelSet is switched off, not only the ones traced since the mark.
		for (var element : managedRegistry.getAllManaged())
			if (element instanceof ChannelSet<?> channelSet)
				channelSet.applyTraceOption(option);
		
		// CLEAR ONLY IF NOT MARKED AGAIN MEANWHILE
		if (autoStartTime == autoTraceStart)
			autoTraceStart = null;
	}
	
	// Executions
	/**
	 * Executes or adds the specified managed element to the delay queue
	 * @param managed The element
	 * @param delay The delay in seconds
	 */
	public final void scheduleStart(ManagedComponent managed, int delay) {
		// The delay is in seconds. Zero or a negative delay starts the element at once on the
		// calling thread; otherwise the run loop starts it when the delay expires.
		if (delay > 0) {
			var milliseconds = TimeUnit.SECONDS.toMillis(delay);
			var title = "start:" + managed.getName();
			delayQueue.offer(new DelayedTask(
				title, milliseconds, () -> startManaged(managed), false
			));
		} else {
			startManaged(managed);
		}
	}
	
	private static void startManaged(ManagedComponent managed) {
		// Start failures are logged, not thrown, so one failing element does not block the rest of
		// a start sequence.
		try {
			managed.start();
		} catch (Throwable e) {
			var componentType = managed.getComponentType();
			var componentName = managed.getName();
			var errorMsg = CodecUtils.describeThrowable(e);
			AppLogger.severe("Error starting %s named %s: %s", componentType, componentName, errorMsg);
		}
	}
	
	/**
	 * Adds the specified server to the delay adjust list
	 * @param server The server
	 */
	public final void scheduleServerAdjust(Server server) {
		// The queued task adjusts every server, not only this one; the name only labels it. Each
		// call queues its own task 100 ms ahead.
		var title = "server:" + server.getName();
		delayQueue.offer(new DelayedTask(
			title, 100L, this::adjustServerCopies, false
		));
	}
	
	/**
	 * Package-private so StartLaterQueue.startAll can call it directly. Servers are handled in the
	 * order getSortedServersByKind gives, and a failing server does not stop the others.
	 */
	final void adjustServerCopies() {
		for (var server : managedRegistry.getSortedServersByKind()) {
			try {
				server.adjustCopies();
			} catch (Throwable e) {
				var componentName = server.getName();
				var errorMsg = CodecUtils.describeThrowable(e);
				AppLogger.severe("Error adjusting copies of server %s: %s", componentName, errorMsg);
			}
		}
	}
	
	private void connectConnectors() {
		// Each connector is tried on its own; errors are only logged.
		for (var connector : managedRegistry.getDevices()) {
			try {
				connector.connect();
			} catch (Throwable e) {
				var componentName = connector.getName();
				var errorMsg = CodecUtils.describeThrowable(e);
				AppLogger.severe("Error connecting connector %s: %s", componentName, errorMsg);
			}
		}
	}
	
	/**
	 * Prints the name and remaining delay of every queued task
	 * @param parser The output
	 * @throws Exception Error printing
	 */
	public final void dumpDelayQueue(ScriptParser parser) throws Exception {
		// DelayQueue iteration is weakly consistent and not in expiry order. It also lists tasks
		// whose delay has not yet expired.
		for (var task : delayQueue) {
			var name = task.getName();
			var delay = task.getDelay(TimeUnit.MILLISECONDS);
			parser.print("Queued name=[%s] delay=[%d ms]%n", name, delay);
		}
	}
	
	// Start Runner
	/**
	 * Handles the specified request message within this switch
	 * @param message The request
	 * @throws Exception Error handling request
	 */
	public final void handleRequest(MivaVelMessage message) throws Exception {
		String destinyName, tmp;
		ManagedComponent managed;
		if ((destinyName = message.getLabel(Message.Label.ServerName)) == null || destinyName.isEmpty())
			throw new SwitchException("Missing request server name");
		// When SwitchName names this switch, by domain or switch name, the server name is looked
		// up. Any other switch name becomes the lookup key instead.
		if ((tmp = message.getLabel(Message.Label.SwitchName)) != null && !tmp.isEmpty()) {
			if (tmp.equals(config.getDomainName())) {
				// REQUEST TARGET = SERVER IN THIS SWITCH (WITH DOMAIN NAME)
				destinyName = destinyName;
			} else if (tmp.equals(config.getMivaVelName())) {
				// REQUEST TARGET = SERVER IN THIS SWITCH (WITH NET SWITCH NAME)
				destinyName = destinyName;
			} else {
				// REQUEST TARGET = SERVER IN OTHER SWITCH
				destinyName = tmp;
			}
		}
		if ((managed = findManaged(destinyName)) == null)
			throw new SwitchException("Undefined destination: "+destinyName);
		// 0 marks that no value has been drawn yet. When both labels are missing, RequestId and
		// Timestamp come from the same microsecond value and so agree.
		var unique = 0L;
		if (!message.hasLabel(Message.Label.RequestId)) {
			unique = UniqueMicros.nextMicros();
			message.putLabel(Message.Label.RequestId, CodecUtils.toBase36(unique));
		}
		// An existing RequestId is kept as it is, and the Timestamp then takes a fresh value.
		if (!message.hasLabel(Message.Label.Timestamp)) {
			if (unique == 0L)
				unique = UniqueMicros.nextMicros();
			message.putLabel(Message.Label.Timestamp, CodecUtils.formatTimestamp(unique));
		}
		managed.dispatch(message);
	}
	
	/**
	 * Runs the switch as a Server.
	 * @throws Exception Error starting server
	 */
	public final void runSwitch() throws Exception {
		// DNS CACHE
		Integer networkCacheTtl;
		// Values below -1 are ignored; -1 means lookups are cached forever. It is set before
		// configuration opens any connections, so the first lookups already use it.
		if ((networkCacheTtl = Integer.getInteger("mivavel.networkaddress.cache.ttl")) != null
				&& networkCacheTtl >= -1)
			Security.setProperty("networkaddress.cache.ttl", Integer.toString(networkCacheTtl));
		// SSL
		if (System.getProperty("jdk.tls.rejectClientInitiatedRenegotiation") == null)
			System.setProperty("jdk.tls.rejectClientInitiatedRenegotiation", "true");
		// Like the renegotiation setting above, this default applies only when the property was
		// not given on the command line.
		if (System.getProperty("jdk.tls.ephemeralDHKeySize") == null)
			System.setProperty("jdk.tls.ephemeralDHKeySize", "2048");
		// OS INFO
		AppLogger.info("=".repeat(80));
		AppLogger.info("%s", CodecUtils.getOsInfo());
		AppLogger.info("%s", CodecUtils.getJavaInfo());
		File configFile;
		// A missing or unreadable file stops startup before the lock is taken; a null file shows
		// as "null" in the message.
		if ((configFile = config.getConfigFile()) == null || !configFile.canRead())
			throw new Exception("Cannot read configuration file: " + configFile);
		// ONLY ONE SWITCH MAY RUN WITH THIS CONFIGURATION FILE
		File portControlFile = new File(configFile.getPath() + ".lck");
		// The lock file is the config path with ".lck" appended. tryLock returns null while
		// another process holds the lock, so a second switch on the same file fails to start.
		var locked = false;
		try (var portLock = new RandomAccessFile(portControlFile, "rw");
			 var portChannel = portLock.getChannel();
			 var channelLock = portChannel.tryLock()) {
			if (channelLock == null)
				throw new Exception("Could not lock file: "+portControlFile);
			locked = true;
			// LOAD CONFIG AS A SERVER
			final StartLaterQueue managedFactory;
			ScriptParser parser = new ScriptParser(
				managedFactory = config.getStartLaterQueue()
			);
			// Loading must finish before startAll, which freezes the queue of elements gathered
			// while loading.
			configLoader.load(configFile, parser);
			// END LOAD CONFIG
			setStartTime(LicenseManager.checkLicenseExpiry(AppLogger.LOGGER));
			if (!CertificateVerifier.isSignedByTrustedJar(getClass()))
				setStartTime(0L);
			if (startTimeMillis > 0L) {
				config.validate();
				var domainName = config.getDomainName();
				var mivaVelName = config.getMivaVelName();
				// This alias is needed because inside the anonymous Thread below, this refers to
				// the thread, not the runner.
				var SwitchBean = this;
				var switchVersion = readVersion();
				// REGISTER SWITCH AND SERVERS MBEAN
				AppLogger.info("Starting MivaVel %s@%s version %s",
					mivaVelName, domainName, switchVersion);
				JmxRegistry.register(SwitchBean, "cl.mivavel.switch", "Switch", null);
				// START SERVERS
				config.getStartLaterQueue().startAll();
				// START POLLS AND LSOCKETS AND ADJUST COPIES
				delayQueue.offer(new DelayedTask(
					"pollIdle", config.getPollTaskPeriodMillis(), this::sendPolls
				));
				// Each task first runs after its delay in milliseconds; later runs depend on
				// restart() in the loop below.
				delayQueue.offer(new DelayedTask(
					"serverCopies", 4001L, this::adjustServerCopies
				));
				delayQueue.offer(new DelayedTask(
					"connectDiscon", 5003L, this::connectConnectors
				));
				delayQueue.offer(new DelayedTask(
					"autoTraceOff", 31013L, this::stopIdleTrace
				));
				delayQueue.offer(new DelayedTask(
					"changeCypherKeys", 59009L, this::rotateCypherKeys
				));
				// CLOSE SWITCH RUNNER ON SHUTDOWN
				Runtime.getRuntime().addShutdownHook(new Thread() {
					@Override
					public final void run() {
						SwitchBean.onShutdown();
					}
				});
				// WAIT FOR SWITCH TO END
				while (isRunning()) {
					try {
						// take() blocks until a task is due. stop() queues a task so the loop
						// wakes and finds isRunning false. Passing startTimeMillis is noticed only
						// when the next task is taken.
						var runnable = delayQueue.take();
						try {
							// EXECUTE RUNNABLE (ADJUST COPIES OR SEND POLLS OR CONNECT CONNECTORS)
							runnable.run();
						} catch (Throwable e) {
							AppLogger.severe(e, "Error executing delayed runnable");
						}
						// A task is queued again only after it has run, so a periodic task never
						// overlaps itself.
						if (runnable.restart())
							delayQueue.offer(runnable);
					} catch (InterruptedException ignore) {
						// CLOSE SWITCH RUNNER NOW
						setStartTime(0L);
					}
				}
				// STOP SERVER
				setStartTime(0L);
				// Drops pending starts and periodic tasks so none of them run during shutdown.
				delayQueue.clear();
				// DISCONNECT NEW SERVER WORKS
				for (var server : managedRegistry.getServers())
					if (server.getMetaServer() == null)
						server.stop("MivaVel is shutting down");
				// THEN WAIT 0.5 SECONDS
				Thread.sleep(500L);
				// FINALLY, CLOSE ALL OTHER MANAGED OBJECTS WITHOUT WAITING
				for (var managed : managedRegistry.getAllManaged())
					if (!(managed instanceof Server))
						managed.stop("Switch is shutting down");
				// JMX UNREGISTER
				JmxRegistry.unregister(SwitchBean, "cl.mivavel.switch", "Switch", null);
				AppLogger.info("Stopping MivaVel %s@%s version %s",
					mivaVelName, domainName, switchVersion);
			}
		} finally {
			// Try-with-resources has already released the lock by here. The lock file of another
			// switch that holds it stays. The latch is counted down even when startup fails, so a
			// waiting onShutdown is released.
			if (locked)
				portControlFile.delete();
			stopLatch.countDown();
		}
	}
	
	final void onShutdown() {
		// There is nothing to wait for when the switch never started or has already stopped.
		if (startTimeMillis <= 0L)
			return;
		// CLOSE SWITCH RUNNER ON SHUTDOWN
		// 1) STOP THE SWITCH AND WAKE UP THE DELAY QUEUE
		// 2) WAIT FOR THE SWITCH THREAD TO FINISH
		AppLogger.info("Stopping MivaVel due to JVM shutdown");
		stop();
		try {
			// Holds the shutdown hook, and so the JVM, until runSwitch has finished its shutdown
			// steps and deleted the lock file.
			stopLatch.await();
		} catch (InterruptedException ignore) {
			// Restores the interrupt flag for the caller.
			Thread.currentThread().interrupt();
		}
	}
	
	/**
	 * Stops the switch
	 */
	public final void stop() {
		// Clearing the time first makes isRunning false before the wake-up task reaches the loop.
		setStartTime(0L);
		// This task only wakes a run loop blocked in take().
		delayQueue.offer(new DelayedTask("stop"));
	}
}
