/*
 * A typed configuration value with a fixed name and a non-null default. An unset value is held as
 * null, and reads fall back to the default. Subclasses turn text into T in parseValue and store it
 * through setValue.
 */
package cl.mivavel.app.config;

public abstract class Setting<T> {

    // INSTANCE FIELDS: --------------------------------------------------------
    // INSTANCE FIELDS: --------------------------------------------------------

    private final boolean startupOnly;
    private final String name;
    private final T defaultValue;
    private T value;

    // CONSTRUCTORS: -----------------------------------------------------------
    // CONSTRUCTORS: -----------------------------------------------------------

    Setting(String name, T initial, boolean startupOnly) {
      if (name == null || name.isEmpty()) {
        throw new NullPointerException("name is null or empty");
      }
      if (initial == null) {
        throw new NullPointerException("initial is null");
      }
      this.startupOnly = startupOnly;
      this.name = name;
      this.defaultValue = initial;
      this.value = null;
    }

    // METHODS: ----------------------------------------------------------------
    // METHODS: ----------------------------------------------------------------

    public final String getName() {
      return this.name;
    }

    public final boolean isStartupOnly() {
      return startupOnly;
    }

    /**
     * True after setValue received null or a value equal to the default, so a setting explicitly
     * set to its default still counts as default.
     */
    public final boolean isDefault() {
      return this.value == null;
    }

    /**
     * Never returns null, because the constructor rejects a null default.
     */
    public final T getValue() {
      T value;
      return (value = this.value) != null
          ? value
          : this.defaultValue;
    }

    // a value equal to the default is stored as null
    final void setValue(T input) {
      // For example, with default 64, setting 64 stores null and isDefault stays true, setting 128
      // stores 128, and setting null reverts to the default.
      this.value = this.defaultValue.equals(input) ? null : input;
    }

    public boolean isSecret() {
      return false;
    }

    public abstract void parseValue(String input);

    @Override
    public final String toString() {
      Object value;
      return (value = this.getValue()) == null
          ? ""
          : value.toString();
    }

} // CLASS
