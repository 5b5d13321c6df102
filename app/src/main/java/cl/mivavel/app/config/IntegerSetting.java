/*
 * Integer setting; the two-argument constructor makes it changeable at runtime.
 */
package cl.mivavel.app.config;

final class IntegerSetting
    extends Setting<Integer> {

    // CONSTRUCTORS: -----------------------------------------------------------
    // CONSTRUCTORS: -----------------------------------------------------------

    IntegerSetting(String name, Integer init) {
      this(name, init, false);
    }

    IntegerSetting(String name, Integer init, boolean startupOnly) {
      super(name,init, startupOnly);
    }

    // METHODS: ----------------------------------------------------------------
    // METHODS: ----------------------------------------------------------------

    @Override
    public final void parseValue(String input) {
      // Integer.parseInt throws NumberFormatException for null, blank, padded (" 5") or
      // out-of-range text, and the stored value then stays unchanged.
      this.setValue(Integer.parseInt(input));
    }

} // CLASS
