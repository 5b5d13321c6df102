/*
 * Base class for a named component that a SwitchRunner drives. Each component has a fixed type,
 * name and default start order and a state that starts as STOPPED; subclasses hook into start,
 * stop, dispatch, describe, describeFields and fillInfo. Script options parsed by applyOption set
 * optional overrides for start delay, start order, stoppable and traceable. Each override stays
 * null until set, and its getter then gives a default. printInfo and toMap turn those values into
 * text: the first shows effective values, the second the raw overrides.
 */
package cl.mivavel.app.core;

import cl.mivavel.app.codec2.MivaVelMessage;
import cl.mivavel.app.command.DebugFlag;
import cl.mivavel.app.command.ScriptException;
import cl.mivavel.app.command.ScriptParser;
import cl.mivavel.app.config.Config;
import cl.mivavel.lib.dto.ObjectInfo;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class ManagedComponent {

  // INSTANCE FIELDS: --------------------------------------------------------
  // INSTANCE FIELDS: --------------------------------------------------------

    private final SwitchRunner serverApp;
    /**
     * Used when startOrder is unset, and passed on to children made by createChild.
     */
    private final int defaultStartOrder;
    private final String componentType;
    private final String name;
    //--------------------------------------------------------------------------
    private volatile boolean hidden;
    /**
     * Filled on the first createChild call; two threads may both look it up, and each stores an
     * equal Constructor.
     */
    private volatile Constructor<? extends ManagedComponent> constructorCache;
    /**
     * Null until the first COMMENT option, so describe and describeFields report null when there
     * are no comments.
     */
    private volatile List<String> comments;
    private volatile ManagedState state;
    /**
     * startDelay through traceable hold script overrides; null means "not set" and the getters
     * apply defaults.
     */
    private volatile Integer startDelay;
    private volatile Integer startOrder;
    private volatile Boolean stoppable;
    private volatile Boolean traceable;
    /**
     * Starts with no options; applyTraceOption adds options only while the component is traceable.
     */
    private volatile int traceOptions;
    private volatile String managedName;

  // CONSTRUCTORS: -----------------------------------------------------------
  // CONSTRUCTORS: -----------------------------------------------------------

    protected ManagedComponent(SwitchRunner serverApp, String type, String name, int defaultStartOrder) {
      if (serverApp == null) {
        throw new NullPointerException("serverApp is null");
      }
      if (type == null || type.isEmpty()) {
        throw new NullPointerException("type is null or empty");
      }
      if (name == null || name.isEmpty()) {
        throw new NullPointerException("name is null or empty");
      }
      this.serverApp = serverApp;
      this.componentType = type;
      this.name = name;
      this.defaultStartOrder = defaultStartOrder;
      this.state = ManagedState.STOPPED;
      this.traceOptions = 0;
    }

  // SERVER: ----------------------------------------------------------------
  // SERVER: ----------------------------------------------------------------

    public final SwitchRunner getServerApp() {
      return this.serverApp;
    }

    public final Config getConfig() {
      return this.serverApp.getConfig();
    }

  // IDENTIFICATION: --------------------------------------------------------
  // IDENTIFICATION: --------------------------------------------------------

    public final String getComponentType() {
      return this.componentType;
    }

    public final String getName() {
      return this.name;
    }

    public String getDescription() {
      return null;
    }

    public final boolean isHidden() {
      return this.hidden;
    }

    public final void setHidden(boolean input) {
      this.hidden = input;
    }

  // CREATE CHILD: ----------------------------------------------------------
  // CREATE CHILD: ----------------------------------------------------------

    public final ManagedComponent createChild(String managedName) throws Exception {
      // The child is built through the runtime class's public constructor taking (SwitchRunner,
      // String, int). Without one, getConstructor throws NoSuchMethodException, and an exception
      // thrown inside the constructor arrives wrapped in InvocationTargetException.
      if (managedName == null || managedName.isEmpty()) {
        throw new NullPointerException("managed name is null or empty");
      }
      if (this.constructorCache == null) {
        this.constructorCache = this.getClass().getConstructor(SwitchRunner.class, String.class, int.class);
      }
      // The managed name becomes the child's name; the child gets the same default start order but
      // none of this component's overrides, comments or managed name.
      return this.constructorCache.newInstance(this.serverApp, managedName, this.defaultStartOrder);
    }

  // MANAGED NAME: ----------------------------------------------------------
  // MANAGED NAME: ----------------------------------------------------------

    public final String getManagedName() {
      return this.managedName;
    }

    public final void setManagedName(String input) {
      // Empty input is kept as null, so getManagedName returns either null or a non-empty string.
      this.managedName = input == null || input.isEmpty() ? null : input;
    }

  // START: -----------------------------------------------------------------------
  // START: -----------------------------------------------------------------------

    public final int getStartDelay() {
      Integer value;
      // An unset delay reads as 0.
      return (value = this.startDelay) != null
          ? value
          : 0;
    }

    public final int getStartOrder() {
      Integer value;
      // An unset order falls back to the default given at construction.
      return (value = this.startOrder) != null
          ? value
          : this.defaultStartOrder;
    }

    /**
     * Does nothing by default; subclasses override it to do their own start work.
     */
    public void start() throws Exception {
    }

  // STATE: -----------------------------------------------------------------------
  // STATE: -----------------------------------------------------------------------

    public ManagedState getState() {
      return this.state;
    }

    /**
     * Not final, so subclasses may track state differently; fillInfo and describe read it through
     * getState.
     */
    public void setState(ManagedState input) {
      this.state = input;
    }

  // EXTENSION: -------------------------------------------------------------------
  // EXTENSION: -------------------------------------------------------------------

    public void stop(String reason) throws Exception {
    }

  // FLAG CONTROL: ----------------------------------------------------------------
  // FLAG CONTROL: ----------------------------------------------------------------

    public final boolean isStoppable() {
      // An unset flag reads as true, and isTraceable below works the same way.
      Boolean value;
      return (value = this.stoppable) != null
          ? value
          : true;
    }

    public final int getTraceOptions() {
      return this.traceOptions;
    }

    public void applyTraceOption(DebugFlag option) {
      if (this.isTraceable()) {
        // Options given while the component is not traceable are ignored without an error.
        this.traceOptions = DebugFlag.withFlag(this.traceOptions, option);
      }
    }

    private boolean isTraceable() {
      Boolean value;
      return (value = this.traceable) != null
          ? value
          : true;
    }

  // DISPATCH: --------------------------------------------------------------
  // DISPATCH: --------------------------------------------------------------

    public void dispatch(MivaVelMessage input) throws Exception {
      // The message names the component as type and name, for example "LISTENER:L1 cannot dispatch
      // request messages".
      final String text = this.componentType + ":" + this.name;
      throw new SwitchException(text + " cannot dispatch request messages");
    }

  // DESCRIBE: --------------------------------------------------------------
  // DESCRIBE: --------------------------------------------------------------

    public final void printInfo(ScriptParser response) throws Exception {
      Map<String, Object> map;
      String text;
      Object value;
      // TreeMap sorts the keys, so lines come out in alphabetical order whatever order describe
      // used.
      map = new TreeMap<>();
      this.describe(map);
      response.print("OBJECT .......................... %s%n", this.name);
      for (Map.Entry<String, Object> entry: map.entrySet()) {
        // The key is padded with a dotted tail and cut to 30 characters so the values line up;
        // "State" becomes "State", a space and dots up to 30 characters.
        text = entry.getKey() + " .............................";
        // Each list item gets its own line under the same label, so several comments print as
        // several lines.
        if ((value = entry.getValue()) instanceof List) {
          for (Object item: (List<?>)value) {
            response.print("   %s %s%n", text.substring(0, 30), item);
          }
        }
        else
        if (value != null) {
          response.print("   %s %s%n", text.substring(0, 30), value);
        }
      }
    }

    protected void describe(Map<String, Object> map) {
      // Stores effective values with defaults applied, unlike describeFields; subclasses can add
      // keys, and printInfo prints every key that ends up in the map.
      map.put("Comment", this.comments);
      map.put("Description", this.getDescription());
      map.put("Start Deplay", this.getStartDelay());
      map.put("Start Order", this.getStartOrder());
      map.put("State", this.getState());
      map.put("Stoppable", this.isStoppable());
      map.put("Traceable", this.isTraceable());
      map.put("Trace Options", DebugFlag.describe(this.traceOptions));
      map.put("Type", this.componentType);
    }

  // TO MAP: ----------------------------------------------------------------
  // TO MAP: ----------------------------------------------------------------

    public final Map<String, Object> toMap() {
      Map<String, Object> fields;
      // The TreeMap keeps null values, so unset overrides still show up as keys.
      fields = new TreeMap<>();
      this.describeFields(fields);
      return fields;
    }

    protected void describeFields(Map<String, Object> fields) {
      // Stores the raw override fields, so an unset one appears as null rather than as its
      // default.
      fields.put("comment", this.comments);
      fields.put("startDelay", this.startDelay);
      fields.put("startOrder", this.startOrder);
      fields.put("stoppable", this.stoppable);
      fields.put("traceable", this.traceable);
    }

  // FILL INFO: -------------------------------------------------------------
  // FILL INFO: -------------------------------------------------------------

    public void fillInfo(ObjectInfo info) {
      // The state is read through getState, so a subclass override of it is used here.
      info.put("id", this.name);
      info.put("state", this.getState().toString());
      info.put("type", this.componentType);
    }

  // APPLY OPTION: ----------------------------------------------------------
  // APPLY OPTION: ----------------------------------------------------------

    public boolean applyOption(ScriptParser request) throws Exception {
      // Returns true when the current option word is one this class handles; false lets a subclass
      // or caller try its own options.
      switch (request.getUpperText()) {
        case "COMMENT":
          String comment = request.expectString("Comment");
          // The list is created on the first COMMENT, and each further COMMENT appends, so
          // comments add up and are never replaced.
          if (this.comments == null) {
            this.comments = new ArrayList<>();
          }
          this.comments.add(comment);
          return true;
        case "STARTDELAY":
          this.startDelay = request.expectInteger("StartDelay");
          return true;
        case "STARTORDER":
          this.startOrder = request.expectInteger("StartOrder");
          return true;
        case "STOPPABLE":
          this.stoppable = request.expectBoolean("Stoppable");
          return true;
        case "TRACEABLE":
          Boolean traceable = request.expectBoolean("Traceable");
          // The value has already been read when this check throws, so a rejected option is still
          // consumed from the request; it is accepted only when hasNoRequest() is true.
          if (!request.hasNoRequest()) {
            throw new ScriptException("Option 'traceable' can only be changed at startup");
          }
          this.traceable = traceable;
          return true;
        default:
          return false;
      }
    }

} // CLASS
