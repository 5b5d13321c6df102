/*
 * Text setting that stores parsed input as given, with no trimming or case change.
 */
package cl.mivavel.app.config;

final class StringSetting
    extends Setting<String> {

    // CONSTRUCTORS: -----------------------------------------------------------
    // CONSTRUCTORS: -----------------------------------------------------------

    StringSetting(String name, String init) {
      this(name, init, false);
    }

    StringSetting(String name, String init, boolean startupOnly) {
      super(name, init, startupOnly);
    }

    // METHODS: ----------------------------------------------------------------
    // METHODS: ----------------------------------------------------------------

    @Override
    public final boolean isSecret() {
      return true;
    }

    @Override
    public final void parseValue(String input) {
      // A null input clears the value, so the default is read again; input equal to the default is
      // also stored as unset.
      setValue(input);
    }

} // CLASS
