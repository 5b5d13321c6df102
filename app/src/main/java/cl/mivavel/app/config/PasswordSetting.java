/*
 * Secret text setting; its default and each parsed value pass through CodecUtils.encryptValue
 * before being stored.
 */
package cl.mivavel.app.config;

import cl.mivavel.app.util.CodecUtils;

final class PasswordSetting
    extends Setting<String> {

    // CONSTRUCTORS: -----------------------------------------------------------
    // CONSTRUCTORS: -----------------------------------------------------------

    PasswordSetting(String name, String init) {
      super(name, CodecUtils.encryptValue(init), false);
    }

    // METHODS: ----------------------------------------------------------------
    // METHODS: ----------------------------------------------------------------

    @Override
    public final boolean isSecret() {
      return true;
    }

    @Override
    public final void parseValue(String input) {
      // Both sides of the default comparison in setValue are encryptValue results, so the input is
      // compared in its encrypted form.
      setValue(CodecUtils.encryptValue(input));
    }

} // CLASS
