/*
 * Models one named server of a switch: it keeps a bounded queue of incoming messages and a set of
 * registered channels, and starts new copies of the server when the channels cannot keep up.
 * dispatch queues a message and pokes the channels; if none accepts work, adjustCopies compares
 * the channel count with the min/max copies, the backlog and idle times and may call startServer.
 * startServer either launches a local process through ProcessBuilder or sends a RUN request to a
 * meta server. The startDeadline field, guarded by the lock, keeps repeated adjust calls from
 * launching several copies before the first one registers; resetStart clears it. Settings arrive
 * as script options through applyOption and stay null until set, so each getter falls back to a
 * fixed or configured default.
 */
package cl.mivavel.app.legacy;

import cl.mivavel.app.codec2.MivaVelMessage;
import cl.mivavel.app.command.DebugFlag;
import cl.mivavel.app.command.ScriptException;
import cl.mivavel.app.command.ScriptParser;
import cl.mivavel.app.core.ManagedComponent;
import cl.mivavel.app.core.ManagedState;
import cl.mivavel.app.core.SwitchException;
import cl.mivavel.app.core.SwitchRunner;
import cl.mivavel.app.util.AppLogger;
import cl.mivavel.app.util.CodecUtils;
import cl.mivavel.app.util.LockedStringMap;
import cl.mivavel.lib.dto.ObjectInfo;
import cl.mivavel.lib.message.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The four boolean hooks below return false here and are not final, so a subclass changes start,
 * copy and describe behaviour by overriding them; most other methods are final.
 */
public class Server extends ManagedComponent {

    /**
     * Sorted and concurrent, so getServices returns names in sorted order without extra locking;
     * stop empties it.
     */
    private final SortedSet<String> serviceNames = new ConcurrentSkipListSet();
    /**
     * SETENV pairs with upper-cased names; they go into the child process environment, into both
     * meta-server request formats and into the describe output.
     */
    private final LockedStringMap environment = new LockedStringMap();
    /**
     * Starts at zero, so the first nextCounter call returns 1.
     */
    private final AtomicInteger counter = new AtomicInteger(0);
    /**
     * Registered copies of this server; the copy limit is enforced by addChannel against
     * getMaxCopies, not by the queue's own capacity.
     */
    private final LinkedBlockingQueue<AbstractChannel> channels
            = new LinkedBlockingQueue();
    /**
     * The queue itself is unbounded; dispatch enforces the configured message queue size before
     * offering.
     */
    private final LinkedBlockingQueue<MivaVelMessage> messages
            = new LinkedBlockingQueue();
    /**
     * Guards only startDeadline, so the check-and-set in startServer and the reset in resetStart
     * cannot interleave.
     */
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Zero means no start is pending; otherwise the epoch millis until which further starts are
     * suppressed.
     */
    private long startDeadline;
    /**
     * List options grow by one entry per script occurrence and stay null until the first one.
     */
    private volatile List<String> arguments;
    private volatile List<String> options;
    private volatile List<String> classPath;
    private volatile String metaServer;
    private volatile String executable;
    private volatile String directory;
    private volatile String mainClass;
    private volatile String propertyFile;
    private volatile String javaHome;
    /**
     * Boxed settings: null means "not configured" and the matching getter supplies the default.
     */
    private volatile Integer autoStartBacklog;
    private volatile Integer messageQueueSize;
    private volatile Integer startTimeout;
    private volatile Integer maxCopies;
    private volatile Integer minCopies;
    private volatile Integer maxIdleTime;
    private volatile Boolean disabled;
    private volatile Boolean rightTrimRequests;
    private volatile Boolean logConnections;

    public Server(SwitchRunner app, String serverName, int startOrder) {
        this(app, "SERVER", serverName, startOrder);
    }

    public Server(SwitchRunner app, String type, String serverName,
                  int startOrder) {
        super(app, type, serverName, startOrder);
    }

    public boolean isInternal() {
        return false;
    }

    public boolean isTraceable() {
        return false;
    }

    public boolean usesMainClass() {
        return false;
    }

    public boolean isExecutableOnly() {
        return false;
    }

    /**
     * Defaults to 1, so once at least one copy is up, any single queued message is enough to
     * request another copy while below MaxCopies.
     */
    private int getAutoStartBacklog() {
        final Integer autoStart = this.autoStartBacklog;
        if (autoStart != null) {
            return autoStart;
        }
        return 1;
    }

    public final boolean isDisabled() {
        final Boolean disabled = this.disabled;
        if (disabled != null) {
            return disabled;
        }
        return false;
    }

    /**
     * A null or false value counts as enabled, and re-enabling pokes the channels so messages
     * already queued get picked up; setting true does no poke.
     */
    private void setDisabled(Boolean disabled) throws Exception {
        this.disabled = disabled;
        if (!isDisabled()) {
            pokeChannels();
        }
    }

    private String getEnvironmentValue(String nameKey) {
        return environment.get(nameKey);
    }

    /**
     * An unset per-server value defers to the global configuration.
     */
    public final boolean isLogConnections() {
        final Boolean log = this.logConnections;
        if (log != null) {
            return log;
        }
        return getConfig().isLogConnections();
    }

    public final String getMainClass() {
        return mainClass;
    }

    public final void setMainClass(String mainClass) {
        // Blank names are stored as null so later checks only need a null test.
        this.mainClass = mainClass == null || mainClass.isBlank() ? null : mainClass;
    }

    public final int getMaxCopies() {
        final Integer max = this.maxCopies;
        if (max != null) {
            return max;
        }
        return 1;
    }

    /**
     * Minutes; adjustCopies skips idle stopping when the effective value is zero or less.
     */
    private final int getMaxIdleTime() {
        final Integer idle = this.maxIdleTime;
        if (idle != null) {
            return idle;
        }
        return getConfig().getMaxServerIdleTime();
    }

    private int getMessageQueueSize() {
        final Integer size = this.messageQueueSize;
        if (size != null) {
            return size;
        }
        return getConfig().getMessageQueueSize();
    }

    public final String getMetaServer() {
        return metaServer;
    }

    void setMetaServer(String metaServer) {
        // Blank names become null, which makes startServer launch a local process instead of
        // forwarding.
        this.metaServer = metaServer == null || metaServer.isBlank() ? null : metaServer;
    }

    /**
     * Internal servers default to one copy, other servers to none, so an idle external server may
     * have no running process at all.
     */
    public final int getMinCopies() {
        final Integer min = this.minCopies;
        if (min != null) {
            return min;
        }
        if (isInternal()) {
            return 1;
        }
        return 0;
    }

    /**
     * Passed to each channel as it is added, so changing the option later does not affect channels
     * already registered.
     */
    private boolean isRightTrimRequests() {
        final Boolean trim = this.rightTrimRequests;
        if (trim != null) {
            return trim;
        }
        return false;
    }

    private int getStartTimeout() {
        final Integer timeout = this.startTimeout;
        if (timeout != null) {
            return timeout;
        }
        return getConfig().getServerStartTimeout();
    }

    /**
     * The state is derived from the channel set rather than stored: an internal server or one with
     * any registered channel reports LISTENING.
     */
    @Override
    public final ManagedState getState() {
        if (isInternal() || hasChannels()) {
            return ManagedState.LISTENING;
        }
        return ManagedState.STOPPED;
    }

    @Override
    public final void setState(ManagedState newState) {
        /* getState() is overridden anyway. */
    }

    /**
     * Returns a new list on each call, so callers may modify it without touching the registered
     * names.
     */
    public final List<String> getServices() {
        return new ArrayList(serviceNames);
    }

    public final void addService(String serviceName) {
        // Explicit check, since ConcurrentSkipListSet would otherwise throw its own
        // NullPointerException without this message.
        if (serviceName == null) {
            throw new NullPointerException("serviceName is null");
        }
        serviceNames.add(serviceName);
    }

    @Override
    public final void applyTraceOption(DebugFlag flags) {
        // The superclass recomputes the trace options first; the loop then pushes the new value to
        // every channel already registered, while later channels get it in addChannel.
        super.applyTraceOption(flags);

        final int trace = getTraceOptions();
        for (AbstractChannel ch : channels) {
            ch.setTraceOptions(trace);
        }
    }

    /**
     * Atomic, so concurrent callers each get a distinct value; it wraps to negative after
     * Integer.MAX_VALUE increments.
     */
    final int nextCounter() {
        return counter.incrementAndGet();
    }

    public final boolean hasChannels() {
        if (channels.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Rejects the channel when the copy limit is already reached; for example with MaxCopies 2 and
     * two channels registered, a third call returns false and nothing is applied to it.
     */
    final boolean addChannel(AbstractChannel channel) throws Exception {
        if (channels.size() >= getMaxCopies()) {
            return false;
        }
        if (!channels.offer(channel)) {
            return false;
        }
        channel.setTraceOptions(getTraceOptions());
        channel.setRightTrim(isRightTrimRequests());
        return true;
    }

    /**
     * An unknown channel is only logged; adjustCopies runs in every case, so losing a copy can
     * start a replacement when the count falls below MinCopies or a backlog remains.
     */
    final void removeChannel(AbstractChannel channel) {
        if (channels.size() > 0) {
            if (!channels.remove(channel)) {
                String id = channel.getId();
                AppLogger.warning("Server channel %s was not registered", id);
            }
        }
        adjustCopies();
    }

    @Override
    public final void start() throws Exception {
        if (isInternal()) {
            throw new SwitchException("Cannot start internal server "
                    + getName());
        }
        if (isDisabled()) {
            throw new SwitchException("Cannot start disabled server "
                    + getName());
        }
        startServer();
    }

    @Override
    public final void stop(String reason) throws Exception {
        // The order matters: disabling before clearing makes dispatch throw and pollMessage return
        // null while the queue and channels are torn down, and setDisabled(TRUE) does not poke the
        // channels.
        super.stop(reason);
        setDisabled(Boolean.TRUE);
        messages.clear();
        serviceNames.clear();
        // Each failure is logged and swallowed so every channel still receives its stop; the
        // server stays disabled until a DISABLED option re-enables it.
        for (AbstractChannel ch : channels) {
            String id = ch.getId();
            try {
                ch.sendStop(reason);
            } catch (Throwable ignore) {
                AppLogger.severe(ignore, "Error stopping channel %s", id);
            }
        }
        channels.clear();
    }

    public final boolean routeToChannel(int switchCode, String stopText) throws Exception {
        // Stops only the first channel whose process id equals the given code and returns false
        // when none matches.
        for (AbstractChannel ch : channels) {
            if (ch.getProcessId() == switchCode) {
                ch.sendStop(stopText);
                return true;
            }
        }
        return false;
    }

    public final void reinitChannels(String stopText) {
        // Failures are logged per channel, so one broken channel does not keep the others from
        // reinitializing.
        for (AbstractChannel ch : channels) {
            try {
                ch.sendInitialize(stopText);
            } catch (Throwable ignore) {
                String id = ch.getId();
                AppLogger.severe(ignore, "Error reinitializing channel %s", id);
            }
        }
    }

    @Override
    public void dispatch(MivaVelMessage message) throws Exception {
        if (isDisabled()) {
            throw new SwitchException("Server " + getName()
                    + " is disabled");
        }
        final int queueSize = getMessageQueueSize();
        if (messages.size() < queueSize) {
            // After a successful first offer the channels are poked so an idle one takes the new
            // message at once.
            if (messages.offer(message)) {
                pokeChannels();
                return;
            }
        }
        pokeChannels();
        if (messages.size() < queueSize) {
            if (messages.offer(message)) {
                return;
            }
        }
        throw new SwitchException("Queue of server " + getName()
                + " is full");
    }

    /**
     * Stops at the first channel whose sendNext returns true; only when no channel accepts does it
     * fall back to adjustCopies, which may start another copy.
     */
    private void pokeChannels() throws Exception {
        for (AbstractChannel ch : channels) {
            if (ch.sendNext()) {
                return;
            }
        }
        adjustCopies();
    }

    /**
     * Returns null both when the server is disabled and when the queue is empty, so a caller
     * cannot tell the two apart.
     */
    final MivaVelMessage pollMessage() {
        if (isDisabled()) {
            return null;
        }
        return messages.poll();
    }

    /**
     * Makes at most one start or one stop per call; internal and disabled servers are never
     * adjusted, and every Throwable is logged rather than thrown, so callers such as removeChannel
     * never fail because of it.
     */
    public final void adjustCopies() {
        try {
            if (isInternal() || isDisabled()) {
                return;
            }
            lock.lock();
            try {
                long deadline = startDeadline;
                // A passed deadline means the last launch never registered a channel; it is logged
                // once and cleared so the next startServer may try again.
                if (0L < deadline && deadline < System.currentTimeMillis()) {
                    AppLogger.warning("Server %s did not start in %d seconds",
                                      getName(), getStartTimeout());
                    startDeadline = 0L;
                }
            } finally {
                lock.unlock();
            }

            // The count is read once; each later comparison and the idle check use this snapshot
            // even if a channel registers meanwhile.
            final int nowCopies = channels.size();
            final int minCopies = getMinCopies();
            // Below the minimum a start is requested and nothing else is checked in this call.
            if (nowCopies < minCopies) {
                startServer();
                return;
            }
            final int maxCopies = getMaxCopies();
            // Above the maximum only the first channel that agrees to stop in stopIfNotRunning is
            // stopped; the call returns whether or not any channel agreed.
            if (nowCopies > maxCopies) {
                for (AbstractChannel ch : this.channels) {
                    if (ch.stopIfNotRunning("Too many copies of server")) {
                        ch.logInfo("Stopping server: too many copies");
                        return;
                    }
                }
                return;
            }
            // Demand-driven start: with zero copies any queued message starts one; otherwise the
            // backlog must reach AutoStartBacklog, e.g. backlog 3 with one copy and MaxCopies 2
            // starts on the third queued message but not on the second.
            if (nowCopies < maxCopies) {
                final int count = messages.size();
                if (count > 0) {
                    if (nowCopies <= 0) {
                        startServer();
                    } else if (count >= getAutoStartBacklog()) {
                        startServer();
                    }
                }
            }

            // Runs even after a demand start above, still using the earlier snapshot count.
            final int maxIdleTime = getMaxIdleTime();
            if (maxIdleTime > 0) {
                if (nowCopies > minCopies) {
                    // Minutes to millis, e.g. 5 minutes gives 300000 ms; the long literal keeps
                    // the product in long arithmetic.
                    final long maxIdle = maxIdleTime * 60000L;
                    final long now = System.currentTimeMillis();
                    // Only copies above MinCopies may be retired, and at most one per call, the
                    // first idle one that stopIfNotRunning accepts.
                    for (AbstractChannel ch : this.channels) {
                        if (now - ch.getLastActivity() >= maxIdle) {
                            if (ch.stopIfNotRunning("Server idle for too long")) {
                                ch.logInfo("Stopping server: idle for too long");
                                return;
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            AppLogger.severe(t, "Error adjusting copies of server %s",
                                getName());
        }
    }

    private void startServer() throws Exception {
        // Nothing is launched while the application itself is not running.
        if (!getServerApp().isRunning()) {
            return;
        }
        lock.lock();
        try {
            long deadline = startDeadline;
            long now = System.currentTimeMillis();
            // A start is already pending: with StartTimeout 30 and a launch at time T, calls up to
            // T+30000 return here; later the deadline is overwritten with a fresh one.
            if (0L < deadline && now <= deadline) {
                return;
            }
            startDeadline = now + 1000L * getStartTimeout();
        } finally {
            lock.unlock();
        }

        // A configured meta server launches the copy on the server's behalf; otherwise a local
        // process is spawned.
        if (metaServer != null) {
            forwardToMetaServer();
        } else {
            startProcess();
        }
    }

    /**
     * Clears the pending start so the next adjust may launch at once, then asks the application to
     * schedule an adjust of this server.
     */
    final void resetStart() {
        lock.lock();
        try {
            startDeadline = 0L;
        } finally {
            lock.unlock();
        }
        getServerApp().scheduleServerAdjust(this);
    }

    private final void startProcess() throws Exception {
        // A missing directory setting means the current working directory, and the directory must
        // exist before anything is launched.
        String dirRawName = directory;
        if (dirRawName == null || dirRawName.isBlank()) {
            dirRawName = ".";
        }
        File dirFile = new File(dirRawName);
        if (!dirFile.isDirectory()) {
            throw new SwitchException("Directory does not exist: " + dirFile);
        }

        String exeRawName = executable;
        boolean javaProcess = false;
        File exeFile;
        // Without an executable the server runs as a Java program; a relative executable name is
        // resolved against the working directory, while an absolute one stays as given by
        // Path.resolve.
        if (exeRawName == null || exeRawName.isBlank()) {
            javaProcess = true;
            exeFile = getJavaExecutable();
        } else {
            exeFile = dirFile.toPath().resolve(exeRawName).toFile();
        }
        if (!exeFile.canExecute()) {
            throw new SwitchException("Executable does not exist: " + exeFile);
        }

        ArrayList<String> process = new ArrayList(10);
        process.add(exeFile.getAbsolutePath());

        String name2 = getName();
        if (javaProcess) {
            final String argsName = name2 + ".args";
            // An existing "<name>.args" file in the directory is passed to the Java launcher as an
            // @-argument file, and the classpath, options and main class settings are then not
            // added.
            if (new File(dirFile, argsName).canRead()) {
                process.add("-Dserver.name=" + name2);
                process.add('@' + argsName);
            } else {
                final ArrayList<String> pathList = new ArrayList();
                // The global classpath comes first, then the server's own entries; joinPaths
                // splits each entry on ';' and joins the results with the platform path separator.
                pathList.add(getConfig().getClasspath());
                final List<String> classPath = this.classPath;
                if (classPath != null) {
                    pathList.addAll(classPath);
                }
                if (!pathList.isEmpty()) {
                    process.add("-classpath");
                    process.add(joinPaths(pathList, File.pathSeparatorChar));
                }
                process.add("-Dserver.name=" + name2);
                // Options are joined with spaces and split again, so one OPTIONS value may carry
                // several quoted words; they go before the main class as JVM options.
                splitArguments(process, joinValues(options, ' '));
                final String mainClass = this.mainClass;
                if (mainClass != null && !mainClass.isBlank()) {
                    process.add(mainClass);
                }
            }
        }
        // Arguments are appended for every kind of process, after the main class for Java servers.
        splitArguments(process, joinValues(arguments, ' '));

        // Standard error is merged into standard output, and Redirect.to truncates this file on
        // each launch, so only the latest copy's output is kept.
        final File outputFile = new File(dirFile, name2 + ".output");

        final ProcessBuilder builder = new ProcessBuilder();
        builder.command(process);
        builder.directory(dirFile);
        builder.redirectErrorStream(true);
        builder.redirectOutput(ProcessBuilder.Redirect.to(outputFile));

        // The environment starts from a copy of the current process's environment; configuration
        // properties are added first and SETENV values after them, so on equal names the SETENV
        // value wins.
        final Map<String, String> envMap = builder.environment();
        for (String key : getConfig().getPropertyNames()) {
            String value = getConfig().getProperty(key);
            envMap.put(key, value);
        }
        for (String key : environment.keys()) {
            String value = environment.get(key);
            envMap.put(key, value);
        }
        if (propertyFile != null) {
            envMap.put("SERVER_PROPS", propertyFile);
        }
        envMap.put("LICEXPDATE", getServerApp().getStartTimeText());

        // The returned Process is not kept; the new copy is only known once it registers a
        // channel, which startDeadline waits for.
        try {
            builder.start();
        } catch (Throwable t) {
            throw new SwitchException("Could not start process of server "
                    + name2, t);
        }
        AppLogger.info("Starting %s executable %s", name2, exeFile);
    }

    private File getJavaExecutable() {
        // An unset Java home falls back to the running JVM's java.home.
        String home = javaHome;
        if (home == null || home.isEmpty()) {
            home = System.getProperty("java.home");
        }
        String programName;
        String osName = System.getProperty("os.name");
        // On Windows javaw.exe is used, which runs without a console window.
        if (osName.startsWith("Win")) {
            programName = "bin" + File.separatorChar + "javaw.exe";
        } else {
            programName = "bin" + File.separatorChar + "java";
        }
        File exeFile = new File(home, programName);
        return exeFile;
    }

    /**
     * Split the service arguments into words.
     */
    private static void splitArguments(List<String> list, final String args) {
        // Only spaces separate words, and quote characters are dropped; e.g. -Xmx1g "a b" 'c"d'
        // gives -Xmx1g, a b and c"d, since a quote of the other kind inside a quoted run is kept
        // literally.
        if (args == null || args.isBlank()) {
            return;
        }
        final int argsLen = args.length();
        char quote = '\0';
        StringBuilder curr = new StringBuilder(64);
        for (int i = 0; i < argsLen; ++i) {
            char ch = args.charAt(i);
            switch (ch) {
                case ' ':
                    if (quote != '\0') {
                        curr.append(ch);
                    } else if (curr.length() > 0) {
                        list.add(curr.toString());
                        curr.setLength(0);
                    }
                    break;
                case '"':
                case '\'':
                    // An unclosed quote runs to the end of the string, which then becomes one
                    // word; an empty pair like "" adds no word because curr stays empty.
                    if (quote == '\0') {
                        quote = ch;
                    } else if (quote == ch) {
                        quote = '\0';
                    } else {
                        curr.append(ch);
                    }
                    break;
                default:
                    curr.append(ch);
                    break;
            }
        }
        if (curr.length() > 0) {
            list.add(curr.toString());
        }
    }

    private String joinPaths(List<String> pathList, char separator) {
        // Returns null for a null list or when every entry is blank, so callers must handle a
        // missing path.
        if (pathList == null) {
            return null;
        }
        StringBuilder buffer = new StringBuilder(64);
        for (String path : pathList) {
            if (path == null || path.isEmpty()) {
                continue;
            }
            // Entries are always split on ';' whatever the platform, and each part is trimmed and
            // resolved through the configuration before joining.
            for (String file : path.split(";")) {
                file = file.trim();
                if (file.isEmpty()) {
                    continue;
                }
                if (buffer.length() > 0) {
                    buffer.append(separator);
                }
                buffer.append(getConfig().resolvePath(file).toString());
            }
        }
        if (buffer.isEmpty()) {
            return null;
        }
        return buffer.toString();
    }

    private static String joinValues(List<String> valueList, char separator) {
        // Null and empty values are skipped, e.g. "-a", "" and "-b" joined with ' ' give "-a -b";
        // nothing left gives null rather than an empty string.
        if (valueList == null) {
            return null;
        }
        StringBuilder buffer = new StringBuilder(64);
        for (String value : valueList) {
            if (value == null || value.isEmpty()) {
                continue;
            }
            if (buffer.length() > 0) {
                buffer.append(separator);
            }
            buffer.append(value);
        }
        if (buffer.isEmpty()) {
            return null;
        }
        return buffer.toString();
    }

    private void forwardToMetaServer() throws Exception {
        // The target is checked again at launch time, since it is looked up by name when the
        // request is built.
        String metaName = metaServer;
        if (metaName == null || metaName.isEmpty()) {
            throw new SwitchException("MetaServer name is null or empty");
        }
        Server meta = getServerApp().findServer(metaName);
        if (meta == null) {
            throw new SwitchException("MetaServer is not defined: " + metaName);
        }
        if (!meta.isTraceable()) {
            throw new SwitchException("Server is not a MetaServer: " + metaName);
        }

        MivaVelMessage request;
        // The meta server's usesMainClass selects the request format: a single tab-separated text
        // or a request with named fields.
        if (meta.usesMainClass()) {
            request = buildRunText();
        } else {
            request = buildRunRequest();
        }
        // Dispatch may throw when the meta server is disabled or its queue is full; the exception
        // propagates to startServer's caller.
        meta.dispatch(request);
    }

    /**
     * Each setting travels as a named text field; list values are tab-joined so entries containing
     * spaces remain separable, and each environment name gets the "environ" prefix.
     */
    private MivaVelMessage buildRunRequest() throws Exception {
        MivaVelMessage message = new MivaVelMessage();
        message.putLabel(Message.Label.ServerName, metaServer);
        message.putLabel(Message.Label.ServiceName, "RUN");
        message.setType(Message.Type.Request);
        message.putText("serverName", getName());
        message.putText("mainClass", mainClass);
        message.putText("directory", directory);
        message.putText("executable", executable);
        message.putText("propertyFile", propertyFile);
        message.putText("classPath", joinPaths(classPath, ';'));
        message.putText("options", joinValues(options, '\t'));
        message.putText("arguments", joinValues(arguments, '\t'));
        for (String nameKey : environment.keys()) {
            String value = environment.get(nameKey);
            String name = "environ" + nameKey;
            message.putText(name, value);
        }
        return message;
    }

    private MivaVelMessage buildRunText() throws Exception {
        // This format has no field for the executable, so a main class is required.
        String name = mainClass;
        if (name == null || name.isEmpty()) {
            throw new SwitchException("Main class not defined for server: " + getName());
        }
        List<String> pathList = classPath;
        if (pathList != null && !pathList.isEmpty()) {
            // The classpath rides on the main class after '@', joined with the platform path
            // separator.
            name += '@' + joinPaths(pathList, File.pathSeparatorChar);
        }
        String dirname = directory;
        if (dirname == null) {
            dirname = ".";
        }
        String arSubs = joinValues(arguments, ' ');
        if (arSubs == null) {
            arSubs = "";
        }
        StringBuilder subs = new StringBuilder(300);
        // Fields are server name, main class, directory, arguments and environment, each followed
        // by a tab except the last; e.g. server S1, main class app.Main, no directory and argument
        // -x give "S1\tapp.Main\t.\t-x\t" before the environment.
        subs.append(getName()).append('\t').append(name).append('\t')
                .append(dirname).append('\t').append(arSubs).append('\t');
        int index = 0;
        for (String nameKey : environment.keys()) {
            if (index > 0) {
                // Environment pairs are written as NAME=value, separated by this single control
                // character rather than tabs.
                subs.append((char) 0x1C);
            }
            String value = environment.get(nameKey);
            subs.append(nameKey).append('=').append(value);
            ++index;
        }

        MivaVelMessage request = new MivaVelMessage();
        // The reply path is the server name prefixed with "S".
        request.putLabel(Message.Label.ReplyPath, "S" + getName());
        request.putLabel(Message.Label.ServerName, metaServer);
        request.putLabel(Message.Label.ServiceName, "RUN");
        request.setText(subs.toString());
        request.setType(Message.Type.Request);
        return request;
    }

    /**
     * An internal server always reports one idle, up copy. Up counts idle, running and connected
     * copies.
     */
    public final Counters getStats() {
        // Channels in any state other than IDLE, RUNNING or CONNECTED are counted in none of the
        // totals, and the queue count is the size at the moment of the call.
        int runCount = 0;
        int idleCount = 0;
        int upCount = 0;
        if (isInternal()) {
            idleCount = 1;
            upCount = 1;
        } else {
            for (AbstractChannel ch : channels) {
                switch (ch.getState()) {
                    case IDLE:
                        ++idleCount;
                        ++upCount;
                        break;
                    case RUNNING:
                        ++runCount;
                        ++upCount;
                        break;
                    case CONNECTED:
                        ++upCount;
                        break;
                    default:
                }
            }
        }
        Counters counters = new Counters();
        counters.setQueueCount(messages.size());
        counters.setIdleCount(idleCount);
        counters.setRunCount(runCount);
        counters.setUpCount(upCount);
        return counters;
    }

    @Override
    protected final void describe(Map<String, Object> map) {
        super.describe(map);
        map.put("Arguments", arguments);
        map.put("Auto Start Backlog", getAutoStartBacklog());
        map.put("Class Path", classPath);
        map.put("Directory", directory);
        map.put("Java Home", javaHome);
        map.put("Log Connections", isLogConnections());
        map.put("Message Queue Count", messages.size());
        map.put("Message Queue Size", getMessageQueueSize());
        map.put("Options", options);
        map.put("Property File", propertyFile);
        map.put("Right Trim Requests", isRightTrimRequests());
        map.put("Start Timeout", getStartTimeout() + " secs");
        if (isTraceable()) {
            if (!isExecutableOnly()) {
                if (usesMainClass()) {
                    map.put("Main Class", mainClass);
                } else {
                    map.put("Main Class", mainClass);
                    map.put("Executable", executable);
                }
            }
        } else {
            map.put("Main Class", mainClass);
            map.put("Executable", executable);
            map.put("Disabled", isDisabled());
            map.put("Max Copies", getMaxCopies());
            map.put("Max Idle Time", getMaxIdleTime() + " mins");
            map.put("Meta Server", metaServer);
            map.put("Min Copies", getMinCopies());
        }
        for (String nameKey : environment.keys()) {
            map.put("Setenv " + nameKey, getEnvironmentValue(nameKey));
        }
    }

    @Override
    protected final void describeFields(Map<String, Object> fields) {
        super.describeFields(fields);
        fields.put("arguments", arguments);
        fields.put("autoStartBacklog", autoStartBacklog);
        fields.put("classPath", classPath);
        fields.put("directory", directory);
        fields.put("javaHome", javaHome);
        fields.put("logConnections", logConnections);
        fields.put("messageQueueSize", messageQueueSize);
        fields.put("options", options);
        fields.put("propertyFile", propertyFile);
        fields.put("rightTrimRequests", rightTrimRequests);
        fields.put("startTimeout", startTimeout);
        if (isTraceable()) {
            if (!isExecutableOnly()) {
                if (usesMainClass()) {
                    fields.put("mainClass", mainClass);
                } else {
                    fields.put("mainClass", mainClass);
                    fields.put("executable", executable);
                }
            }
        } else {
            fields.put("mainClass", mainClass);
            fields.put("executable", executable);
            fields.put("disabled", disabled);
            fields.put("maxCopies", maxCopies);
            fields.put("maxIdleTime", maxIdleTime);
            fields.put("metaServer", CodecUtils.copyToBuilder(metaServer));
            fields.put("minCopies", minCopies);
        }
        for (String nameKey : environment.keys()) {
            fields.put("setenv " + nameKey, getEnvironmentValue(nameKey));
        }
    }

    @Override
    public final void fillInfo(ObjectInfo info) {
        super.fillInfo(info);
        info.put("disabled", isDisabled());
        info.put("minCopies", getMinCopies());
        info.put("maxCopies", getMaxCopies());
        info.put("metaServer", metaServer);
        info.put("services", getServices());
        final Counters stats = getStats();
        info.put("upCount", stats.getUpCount());
        info.put("idleCount", stats.getIdleCount());
        info.put("runCount", stats.getRunCount());
        info.put("queueCount", stats.getQueueCount());
    }

    @Override
    public final boolean applyOption(ScriptParser parser) throws Exception {
        // Keywords are matched in upper case; anything not handled here goes to the superclass,
        // whose result is returned.
        final String option = parser.getUpperText();
        switch (option) {
            case "AUTOSTARTBACKLOG":
                final Integer backlog = parser.expectInteger("AutoStartBacklog");
                // Missing, zero or negative values reset to the default of 1.
                if (backlog == null || backlog <= 0) {
                    autoStartBacklog = null;
                } else {
                    autoStartBacklog = backlog;
                }
                return true;
            case "ARGUMENTS":
                String argValue = parser.expectString("Arguments");
                // ARGUMENTS, CLASSPATH and OPTIONS append on each occurrence; stop does not
                // clear them.
                if (arguments == null) {
                    arguments = new ArrayList();
                }
                arguments.add(argValue);
                return true;
            case "CLASSPATH":
                String cpValue = parser.expectString("ClassPath");
                if (classPath == null) {
                    classPath = new ArrayList();
                }
                classPath.add(cpValue);
                return true;
            case "DIRECTORY":
                final String dirname = parser.expectString("Directory");
                // A missing directory only produces a warning here; startProcess refuses to launch
                // until it exists.
                final File directory = new File(dirname);
                if (!directory.isDirectory()) {
                    AppLogger.warning("Server directory does not exist: %s", dirname);
                }
                this.directory = dirname;
                return true;
            case "DISABLED":
                setDisabled(parser.expectBoolean("Disabled"));
                return true;
            case "EXECUTABLE":
                final String exeName = parser.expectString("Executable");
                this.executable = exeName;
                return true;
            case "JAVAHOME":
                this.javaHome = parser.expectString("JavaHome");
                return true;
            case "LOGCONNECTIONS":
                logConnections = parser.expectBoolean("LogConnections");
                return true;
            case "MAINCLASS":
                this.setMainClass(parser.expectString("MainClass"));
                return true;
            case "MAXCOPIES":
                // Validation uses the current effective MinCopies, so MinCopies 3 followed by
                // MaxCopies 2 is rejected; null passes validation and resets to the default of 1.
                Integer max = parser.expectInteger("MaxCopies");
                if (max != null) {
                    if (max <= 0) {
                        throw new ScriptException("MaxCopies must be positive: " + max);
                    }
                    if (max < getMinCopies()) {
                        throw new ScriptException("MaxCopies is less than MinCopies");
                    }
                }
                // Checked after the value checks, so an internal or traceable server reports a bad
                // value before the refusal.
                if (isInternal() || isTraceable()) {
                    throw new SwitchException("Cannot change MaxCopies of server "
                            + getName());
                }
                maxCopies = max;
                return true;
            case "MAXIDLETIME":
                final Integer maxIdle = parser.expectInteger("MaxIdleTime");
                if (isInternal() || isTraceable()) {
                    throw new SwitchException("Cannot change MaxIdleTime of server "
                            + getName());
                }
                // Zero, negative or missing values fall back to the configured default idle time.
                if (maxIdle != null && maxIdle > 0) {
                    maxIdleTime = maxIdle;
                } else {
                    maxIdleTime = null;
                }
                return true;
            case "MESSAGEQUEUESIZE":
                final Integer size = parser.expectInteger("MessageQueueSize");
                // A missing value restores the configured default, while zero or negative is an
                // error.
                if (size == null) {
                    messageQueueSize = null;
                } else if (size <= 0) {
                    throw new ScriptException("MessageQueueSize must be positive: " + size);
                } else {
                    messageQueueSize = size;
                }
                return true;
            case "METASERVER":
                // The meta server must already be known to the application when this option is
                // read, and must be traceable, since it is looked up immediately.
                final String metaName = parser.expectIdentifier("MetaServer");
                final String serverName = getName();
                if (isTraceable()) {
                    throw new ScriptException("Server is a MetaServer: " + serverName);
                }
                Server meta = getServerApp().findServer(metaName);
                if (meta == null) {
                    throw new ScriptException("MetaServer is not defined: " + metaName);
                }
                if (!meta.isTraceable()) {
                    throw new ScriptException("Server is not a MetaServer: " + metaName);
                }
                setMetaServer(metaName);
                return true;
            case "MINCOPIES":
                final Integer min = parser.expectInteger("MinCopies");
                // Zero is allowed; the check uses the current effective MaxCopies, so with
                // MaxCopies unset (default 1) MinCopies 2 is rejected until MaxCopies is raised
                // first.
                if (min != null) {
                    if (min < 0) {
                        throw new ScriptException("MinCopies is negative: " + min);
                    }
                    if (min > getMaxCopies()) {
                        throw new ScriptException("MinCopies is greater than MaxCopies");
                    }
                }
                if (isInternal()) {
                    throw new SwitchException("Cannot change MinCopies of server "
                            + getName());
                }
                minCopies = min;
                return true;
            case "OPTIONS":
                String opValue = parser.expectString("Options");
                if (options == null) {
                    options = new ArrayList();
                }
                options.add(opValue);
                return true;
            case "PROPERTYFILE":
                this.propertyFile = parser.expectString("PropertyFile");
                return true;
            case "RIGHTTRIMREQUESTS":
                rightTrimRequests = parser.expectBoolean("RightTrimRequests");
                return true;
            case "SETENV":
                parser.nextToken();
                // the name token (type -2) must come first
                if (parser.getTokenType() != ScriptParser.TOKEN_IDENTIFIER) {
                    throw new ScriptException("Setenv must be followed by"
                            + " a name and a string");
                }
                // Names are upper-cased, so SETENV path and SETENV PATH address the same entry.
                final String nameKey = parser.getUpperText();

                parser.nextToken();
                // then the string token (type -4)
                if (parser.getTokenType() != ScriptParser.TOKEN_STRING) {
                    throw new ScriptException("Setenv must be followed by"
                            + " a name and a string");
                }
                final String value = parser.getText();

                environment.put(nameKey, value);
                return true;
            case "STARTTIMEOUT":
                // The value is in seconds, since startServer multiplies it by 1000; null resets to
                // the configured default.
                final Integer tOut = parser.expectInteger("StartTimeout");
                if (tOut != null) {
                    if (tOut <= 0) {
                        throw new ScriptException("StartTimeout"
                                + " must be positive: " + tOut);
                    }
                }
                startTimeout = tOut;
                return true;
            default:
                return super.applyOption(parser);
        }
    }

}
