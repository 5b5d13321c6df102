/*
 * Builds and holds the application's configuration. The constructor picks the config file from the
 * mivavel.cfg system property, the first argument or a fixed name, registers each typed setting
 * with its default, and indexes the settings by upper-case name. A setting found with
 * getSetting(name) can take text through parseValue, and the typed getters read values back with
 * fallbacks and lower bounds applied. SSL contexts see store paths and passwords only after
 * validate has run, because validate is the only place that hands them to the provider. Free-form
 * properties and credentials live in two separate locked string maps.
 */
package cl.mivavel.app.config;

import cl.mivavel.app.SwitchApp;
import cl.mivavel.app.channel.SslContexts;
import cl.mivavel.app.core.StartLaterQueue;
import cl.mivavel.app.core.SwitchException;
import cl.mivavel.app.core.SwitchRunner;
import cl.mivavel.app.util.LockedStringMap;
import cl.mivavel.lib.message.Message;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

/**
 * Holds the typed settings, free-form properties and credentials. Also holds the config file
 * location and the directory that "~/" paths resolve against.
 */
public final class Config {

    // INSTANCE FIELDS: --------------------------------------------------------
    // INSTANCE FIELDS: --------------------------------------------------------

    private final int listenerPortOffset;
    /**
     * Built here around the same SwitchRunner the config is given, so each Config has its own
     * queue.
     */
    private final StartLaterQueue startLaterQueue;
    private final String classpath;
    /**
     * Only named by the constructor; nothing here checks that the file exists or reads it.
     */
    private final File configFile;
    /**
     * Parent of the config file, or "." when the file is a bare name: "conf/app.cfg" gives "conf",
     * "mivavel-app.cfg" gives ".". resolvePath uses it for "~/" paths.
     */
    private final File baseDirectory;
    /**
     * Created with no stores; validate fills in the key and trust store paths and passwords.
     */
    private final SslContexts sslContextProvider;
    /**
     * Keys are upper-cased setting names, so lookups through getSetting ignore letter case.
     */
    private final Map<String, Setting> settingsByName;
    /**
     * Properties and credentials are separate maps, so one name can hold different values in each.
     */
    private final LockedStringMap properties;
    private final LockedStringMap credentials;
    /**
     * Sorted by name at the end of the constructor, so getSettings lists settings in name order.
     */
    private final List<Setting> settings;
    // setting fields: >>>>>
    private final BooleanSetting directBuffers;
    private final BooleanSetting logAcceptErrors;
    private final BooleanSetting logConnectErrors;
    private final BooleanSetting logConnections;
    private final BooleanSetting logPollTimeouts;
    private final BooleanSetting logReaderErrors;
    private final BooleanSetting logRepliesToClosed;
    private final BooleanSetting logWriterErrors;
    private final BooleanSetting soKeepAlive;
    private final BooleanSetting soReuseAddress;
    private final BooleanSetting tcpNoDelay;
    //--------------------------------------------------------------------------
    private final IntegerSetting autoTraceOffTime;
    private final IntegerSetting deviceQueueSize;
    private final IntegerSetting listenerPortOffsetSetting;
    private final IntegerSetting maxPollAttempts;
    private final IntegerSetting maxServerIdleTime;
    private final IntegerSetting messageQueueSize;
    private final IntegerSetting pollTaskPeriod;
    private final IntegerSetting readerBufferFreeSize;
    private final IntegerSetting readerBufferMaxSize;
    private final IntegerSetting readerBufferMinSize;
    private final IntegerSetting readerBufferWarnSize;
    private final IntegerSetting serverStartTimeout;
    private final IntegerSetting sslHandshakeTimeout;
    private final IntegerSetting writerQueueSize;
    //--------------------------------------------------------------------------
    private final StringSetting domainName;
    private final StringSetting helpDirectory;
    private final StringSetting keyStoreFile;
    private final StringSetting mivaVelName;
    private final StringSetting trustStoreFile;
    //--------------------------------------------------------------------------
    private final PasswordSetting keyStorePassword;
    private final PasswordSetting trustStorePassword;
    // <<<<<:settings fields

    // CONSTRUCTORS: -----------------------------------------------------------
    // CONSTRUCTORS: -----------------------------------------------------------

    public Config(SwitchRunner switchRunner, String[] args) {
      String value;
      File parentFile;
    // 1) resolve config file location:
      if ((value = System.getProperty("mivavel.cfg")) == null || value.isEmpty()) {
        // With no system property, the first argument names the file and any further arguments are
        // ignored; with no arguments, mivavel-app.cfg in the working directory is used.
        if (args == null || args.length <= 0) {
          this.configFile = new File("mivavel-app.cfg");
        }
        else {
          this.configFile = new File(args[0]);
        }
      }
      else {
        // A non-empty mivavel.cfg property wins even when arguments are given.
        this.configFile = new File(value);
      }
    // 2) set base directory:
      this.baseDirectory = (parentFile = this.configFile.getParentFile()) == null
          ? new File(".")
          : parentFile;
      this.startLaterQueue = new StartLaterQueue(switchRunner);
      this.sslContextProvider = new SslContexts(null);
      this.properties = new LockedStringMap();
      this.credentials = new LockedStringMap();
      this.settings = new ArrayList<>(100);
      this.classpath = locationOf(SwitchApp.class) + ";" + locationOf(Message.class);
    // 3) prepare config settings:
      this.settings.add(this.directBuffers = new BooleanSetting("directBuffers", Boolean.FALSE));
      this.settings.add(this.logAcceptErrors = new BooleanSetting("logAcceptErrors", Boolean.FALSE));
      this.settings.add(this.logConnectErrors = new BooleanSetting("logConnectErrors", Boolean.FALSE));
      this.settings.add(this.logConnections = new BooleanSetting("logConnections", Boolean.FALSE));
      this.settings.add(this.logPollTimeouts = new BooleanSetting("logPollTimeouts", Boolean.FALSE));
      this.settings.add(this.logReaderErrors = new BooleanSetting("logReaderErrors", Boolean.FALSE));
      this.settings.add(this.logRepliesToClosed = new BooleanSetting("logRepliesToClosed", Boolean.FALSE));
      this.settings.add(this.logWriterErrors = new BooleanSetting("logWriterErrors", Boolean.FALSE));
      this.settings.add(this.soKeepAlive = new BooleanSetting("soKeepAlive", Boolean.FALSE));
      this.settings.add(this.soReuseAddress = new BooleanSetting("soReuseAddress", Boolean.FALSE));
      this.settings.add(this.tcpNoDelay = new BooleanSetting("tcpNoDelay", Boolean.FALSE));
      //------------------------------------------------------------------------
      this.settings.add(this.autoTraceOffTime = new IntegerSetting("autoTraceOffTime", 30, true));
      this.settings.add(this.deviceQueueSize = new IntegerSetting("deviceQueueSize", 64));
      this.settings.add(this.listenerPortOffsetSetting = new IntegerSetting("listenerPortOffset", 0));
      this.settings.add(this.maxPollAttempts = new IntegerSetting("maxPollAttempts", 3));
      this.settings.add(this.maxServerIdleTime = new IntegerSetting("maxServerIdleTime", 0));
      this.settings.add(this.messageQueueSize = new IntegerSetting("messageQueueSize", 256));
      this.settings.add(this.pollTaskPeriod = new IntegerSetting("pollTaskPeriod", 3));
      this.settings.add(this.readerBufferFreeSize = new IntegerSetting("readerBufferFreeSize", 4096));
      this.settings.add(this.readerBufferMaxSize = new IntegerSetting("readerBufferMaxSize", 0));
      this.settings.add(this.readerBufferMinSize = new IntegerSetting("readerBufferMinSize", 8192));
      this.settings.add(this.readerBufferWarnSize = new IntegerSetting("readerBufferWarnSize", 8192));
      this.settings.add(this.serverStartTimeout = new IntegerSetting("serverStartTimeout", 30));
      this.settings.add(this.sslHandshakeTimeout = new IntegerSetting("sslHandshakeTimeout", 5000));
      this.settings.add(this.writerQueueSize = new IntegerSetting("writerQueueSize", 64));
      //------------------------------------------------------------------------
      this.settings.add(this.domainName = new StringSetting("domainName", "", true));
      this.settings.add(this.helpDirectory = new StringSetting("helpDirectory", "./help"));
      this.settings.add(this.keyStoreFile = new StringSetting("keyStoreFile", ""));
      // The empty default is passed through CodecUtils.encryptValue inside the PasswordSetting
      // constructor.
      this.settings.add(this.keyStorePassword = new PasswordSetting("keyStorePassword", ""));
      this.settings.add(this.mivaVelName = new StringSetting("mivaVelName", "", true));
      this.settings.add(this.trustStoreFile = new StringSetting("trustStoreFile", ""));
      this.settings.add(this.trustStorePassword = new PasswordSetting("trustStorePassword", ""));
    // 4) read listener port offset from system property:
      this.listenerPortOffset = Integer.getInteger("mivavel.listener.port.offset", 0);
    // 5) initialize setting name mapping:
      Collections.sort(this.settings, Comparator.comparing(Setting::getName));
      // 11 boolean, 14 integer and 7 text settings make 32, so the capacity is 64; at the default
      // load factor of 0.75 the map resizes only past 48 entries, and it never does here.
      this.settingsByName = new HashMap<>(this.settings.size() << 1);
      for (Setting setting: this.settings) {
        // Two names that differ only in case would share one key; the one later in sorted order
        // would replace the earlier.
        this.settingsByName.put(setting.getName().toUpperCase(), setting);
      }
    } // constructor

    /**
     * May name a file that does not exist.
     */
    public final File getConfigFile() {
      return this.configFile;
    }

    public final StartLaterQueue getStartLaterQueue() {
      return this.startLaterQueue;
    }

    // SETTINGS: --------------------------------------------------------------
    // SETTINGS: --------------------------------------------------------------

    public final Collection<Setting> getSettings() {
      // Returns the list itself, in the name order set by the constructor.
      return this.settings;
    }

    /**
     * An unknown name also gives null, so callers must check the result before calling parseValue.
     */
    public final Setting getSetting(String name) {
      // A null name gives null rather than an exception. Other names are looked up in upper case,
      // as the keys are stored.
      return name == null ? null : this.settingsByName.get(name.toUpperCase());
    }

    // PROPERTIES: ------------------------------------------------------------
    // PROPERTIES: ------------------------------------------------------------

    public final String getProperty(String name) {
      return this.properties.get(name);
    }

    public final void setProperty(String name, String value) {
      this.properties.put(name, value);
    }

    public final void removeProperty(String name) {
      this.properties.remove(name);
    }

    public final Collection<String> getPropertyNames() {
      return this.properties.keys();
    }

    // CREDENTIALS: -----------------------------------------------------------
    // CREDENTIALS: -----------------------------------------------------------

    public final String getCredential(String name) {
      return this.credentials.get(name);
    }

    public final void setCredential(String name, String value) {
      this.credentials.put(name, value);
    }

    public final Collection<String> getCredentialNames() {
      return this.credentials.keys();
    }

    // RESOLVE PATH: ----------------------------------------------------------
    // RESOLVE PATH: ----------------------------------------------------------

    public final File resolvePath(String path) {
      // "~/help" becomes baseDirectory/help, while "./help" or "help" stay relative to the working
      // directory. A null path throws NullPointerException.
      return path.startsWith("~/")
          ? new File(this.baseDirectory, path.substring(2))
          : new File(path);
    }

    // HELP DIRECTORY: --------------------------------------------------------
    // HELP DIRECTORY: --------------------------------------------------------

    public final File getHelpDirectory() {
      // A null or empty setting falls back to "./help", which has no "~/" prefix and so resolves
      // against the working directory, not the config directory.
      String path;
      File file;
      if (
          (path = this.helpDirectory.getValue()) == null
          ||
          path.isEmpty()
      ) {
        path = "./help";
      }
      // Also throws when the path exists but is a regular file.
      if (!(file = resolvePath(path)).isDirectory()) {
        throw new SwitchException("Help directory does not exist: " + file);
      }
      return file;
    }

    // SERVER SETTINGS: -------------------------------------------------------
    // SERVER SETTINGS: -------------------------------------------------------

    public final boolean isDirectBuffers() {
      // Unboxing is safe here and in the getters below: Setting.getValue falls back to the
      // non-null default, so it never returns null.
      return this.directBuffers.getValue();
    }

    public final boolean isLogAcceptErrors() {
      return this.logAcceptErrors.getValue();
    }

    public final boolean isLogConnectErrors() {
      return this.logConnectErrors.getValue();
    }

    public final boolean isLogConnections() {
      return this.logConnections.getValue();
    }

    public final boolean isLogPollTimeouts() {
      return this.logPollTimeouts.getValue();
    }

    public final boolean isLogReaderErrors() {
      return this.logReaderErrors.getValue();
    }

    public final boolean isLogRepliesToClosed() {
      return this.logRepliesToClosed.getValue();
    }

    public final boolean isLogWriterErrors() {
      return this.logWriterErrors.getValue();
    }

    public final boolean isSoKeepAlive() {
      return this.soKeepAlive.getValue();
    }

    public final boolean isSoReuseAddress() {
      return this.soReuseAddress.getValue();
    }

    public final boolean isTcpNoDelay() {
      return this.tcpNoDelay.getValue();
    }

    // DOMAIN NAME & SWITCH NAME: ---------------------------------------------
    // DOMAIN NAME & SWITCH NAME: ---------------------------------------------

    public final String getDomainName() {
      // An empty domain name falls back to the MivaVel name; for example, domainName "" and
      // mivaVelName "node1" give "NODE1" once validate has run. No trimming happens here, so
      // before validate a value of "  " is returned as it is.
      String domainName;
      return (domainName = this.domainName.getValue()).isEmpty()
          ? this.getMivaVelName()
          : domainName;
    }

    public final String getMivaVelName() {
      return this.mivaVelName.getValue();
    }

    // SSL CONTEXTS: ----------------------------------------------------------
    // SSL CONTEXTS: ----------------------------------------------------------

    public final String getKeyStoreFile() {
      return this.keyStoreFile.getValue();
    }

    /**
     * Returns the text as PasswordSetting stored it, that is, after CodecUtils.encryptValue; the
     * trust store password below works the same way.
     */
    public final String getKeyStorePassword() {
      return this.keyStorePassword.getValue();
    }

    public final String getTrustStoreFile() {
      return this.trustStoreFile.getValue();
    }

    public final String getTrustStorePassword() {
      return this.trustStorePassword.getValue();
    }

    // CREATE SSL CONTEXT: ----------------------------------------------------
    // CREATE SSL CONTEXT: ----------------------------------------------------

    public final SSLContext createSslContext(String alias) throws Exception {
      // Builds on the stores that the last validate call passed to the provider.
      return this.sslContextProvider.buildContext(alias);
    }

    // OTHER SETTINGS: --------------------------------------------------------
    // OTHER SETTINGS: --------------------------------------------------------

    public final int getAutoTraceOffTime() {
      // No lower bound is applied, unlike the poll getters below.
      return this.autoTraceOffTime.getValue();
    }

    public final int getDeviceQueueSize() {
      return this.deviceQueueSize.getValue();
    }

    public final int getMaxPollAttempts() {
      // Values below 1 read as 1, so 0 or -5 give one attempt.
      return Math.max(this.maxPollAttempts.getValue(), 1);
    }

    public final int getMaxServerIdleTime() {
      // Negative values read as 0; 0 is also the default.
      return Math.max(this.maxServerIdleTime.getValue(), 0);
    }

    public final int getMessageQueueSize() {
      return this.messageQueueSize.getValue();
    }

    /**
     * Values below 1 read as 1, so the period is never zero or negative.
     */
    public final int getPollTaskPeriod() {
      return Math.max(this.pollTaskPeriod.getValue(), 1);
    }

    public final long getPollTaskPeriodMillis() {
      // The 1000L literal makes the product a long, so even Integer.MAX_VALUE seconds cannot
      // overflow; the default 3 gives 3000.
      return 1000L * this.getPollTaskPeriod();
    }

    public final int getReaderBufferFreeSize() {
      return this.readerBufferFreeSize.getValue();
    }

    public final int getReaderBufferMaxSize() {
      // Returned raw with no bound, and its default is 0.
      return this.readerBufferMaxSize.getValue();
    }

    public final int getReaderBufferMinSize() {
      int readerBufferMinSize = this.readerBufferMinSize.getValue();
      return readerBufferMinSize;
    }

    public final int getReaderBufferWarnSize() {
      int readerBufferWarnSize = this.readerBufferWarnSize.getValue();
      return readerBufferWarnSize;
    }

    public final int getServerStartTimeout() {
      return this.serverStartTimeout.getValue();
    }

    public final int getSslHandshakeTimeout() {
      return this.sslHandshakeTimeout.getValue();
    }

    public final int getWriterQueueSize() {
      return  this.writerQueueSize.getValue();
    }

  // ----------------------------------------------------------------------------
  // ----------------------------------------------------------------------------

    public final String getClasspath() {
      return classpath;
    }

  // ----------------------------------------------------------------------------
  // ----------------------------------------------------------------------------

    private static String locationOf(Class<?> refClass) {
      // Tries two ways to find the path the class was loaded from, and returns null when neither
      // works.
      URI uri;
      URL url;
      String text;
      try {
        // Any null along this chain, or a scheme other than "file", falls through to the
        // class-resource attempt below.
        if ("file".equals((uri = refClass.getProtectionDomain().getCodeSource().getLocation().toURI()).getScheme())) {
          // A file URI converts to a local path, which can be a directory or a jar.
          return new File(uri).getPath();
        }
      }
      catch (Throwable ignored) {
        // fall back to the class resource URL
      }
      try {
        // For example, cl.mivavel.lib.message.Message becomes
        // "/cl/mivavel/lib/message/Message". The leading slash makes the resource name absolute
        // rather than package-relative.
        text = '/' + refClass.getName().replace('.', '/');
        // getResource may return null; the toURI call then throws, the catch below absorbs it, and
        // the method returns null.
        url = refClass.getResource(text + ".class");
        // Only jar:file: resources are handled here; a plain "file:" resource URL falls through to
        // null.
        if ((text = (uri = url.toURI()).toString()).startsWith("jar:file:")) {
          int pos = text.indexOf('!');
          if (pos < 0) {
            return null;
          }
          // "jar:file:" has 9 characters, so "jar:file:/opt/app/lib.jar!/cl/x/Y.class" gives
          // "/opt/app/lib.jar".
          return text.substring(9, pos);
        }
      }
      catch (Throwable ignored) {
        // give up...
      }
      return null;
    }

  // ----------------------------------------------------------------------------
  // ----------------------------------------------------------------------------

    public final void validate() {
      // Normalizes the two names and then pushes store settings into the SSL provider. A blank
      // name fails before anything is changed.
      String value;
      if ((value = this.mivaVelName.getValue()) == null || value.isBlank()) {
        throw new SwitchException("MivaVel name is not defined");
      }
      // The name is stored trimmed and upper-cased, so later reads of getMivaVelName and of the
      // domain fallback return that form.
      this.mivaVelName.setValue(value.trim().toUpperCase());
      //---------------
      value = this.domainName.getValue();
      // getValue never returns null, because an unset value falls back to the default "", so trim
      // cannot fail here; a result equal to "" is stored as unset.
      this.domainName.setValue(value.trim().toUpperCase());
      //---------------
      this.sslContextProvider.setKeyStorePath(this.getKeyStoreFile());
      this.sslContextProvider.setKeyStorePassword(this.getKeyStorePassword());
      //---------------
      this.sslContextProvider.setTrustStorePath(this.getTrustStoreFile());
      this.sslContextProvider.setTrustStorePassword(this.getTrustStorePassword());
    }

} // CLASS
