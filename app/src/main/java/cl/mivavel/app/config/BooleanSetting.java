/*
 * Boolean setting that can be changed at runtime, because its startupOnly flag is always false.
 */
package cl.mivavel.app.config;

final class BooleanSetting
    extends Setting<Boolean> {

    // CONSTRUCTORS: -----------------------------------------------------------
    // CONSTRUCTORS: -----------------------------------------------------------

    BooleanSetting(String name, Boolean initial) {
      super(name, initial, false);
    }

    // METHODS: ----------------------------------------------------------------
    // METHODS: ----------------------------------------------------------------

    @Override
    public final void parseValue(String input) {
      // Boolean.parseBoolean gives true only for "true" in any letter case; "yes", "1" or null
      // give false, and with a false default that clears the stored value.
      setValue(Boolean.parseBoolean(input));
    }

} // CLASS
