/*
 * Sets or lists configuration settings. A parameter name followed by one token changes that
 * setting through its own parser. Unknown names are refused, and startup-only settings are refused
 * once the command comes from a request. A '*' or an empty line prints every setting with its
 * value.
 */
package cl.mivavel.app.command;

import cl.mivavel.app.config.Setting;

import java.util.Iterator;

final class ParameterCommand extends Command {
    ParameterCommand(CommandProcessor parser) {
        super(parser);
    }

    @Override
    final void execute(ScriptParser scanner) throws Exception {
        scanner.nextToken();
        // token types: -1 end of line, -2 identifier
        switch (scanner.getTokenType()) {
        case ScriptParser.TOKEN_IDENTIFIER:
            // The upper-cased name is used for lookup, while the original spelling is kept only
            // for error messages.
            final String name = scanner.getUpperText();
            final String nameString = scanner.getText();
            scanner.nextToken();
            if (scanner.getTokenType() == ScriptParser.TOKEN_END) {
                throw new ScriptException(scanner.describeExpected("a value"));
            }
            // The value may be any token type, such as an identifier, a number or a string, since
            // only its text is used.
            final String value = scanner.getText();
            scanner.nextToken();
            if (scanner.getTokenType() != ScriptParser.TOKEN_END) {
                throw new ScriptException(scanner.describeExpected("the end of line"));
            }
            Setting setting;
            if ((setting = getSettings().getSetting(name)) == null) {
                throw new ScriptException("Unknown configuration parameter [" + nameString + "]");
            }
            // hasNoRequest reports that the command has no originating request, and only then may
            // a startup-only setting change.
            if (setting.isStartupOnly() && !scanner.hasNoRequest()) {
                throw new ScriptException("Parameter [" + nameString + "] can only be changed at startup");
            }
            // Converting the text to the setting's type is left to the setting itself.
            setting.parseValue(value);
            break;
        case '*':
        case ScriptParser.TOKEN_END:
            scanner.nextToken();
            if (scanner.getTokenType() != ScriptParser.TOKEN_END) {
                throw new ScriptException(scanner.describeExpected("the end of line"));
            }
            final Iterator<Setting> iterator = getSettings().getSettings().iterator();
            while (iterator.hasNext()) {
                final Setting entry = iterator.next();
                // Appending 32 dots and cutting at 33 characters pads names to a fixed column;
                // e.g. PORT becomes PORT, a space and 28 dots, and names of 33 or more characters
                // are truncated.
                final String paddedName = (entry.getName() + " ................................");
                scanner.print("%s %s%n", paddedName.substring(0, 33), entry.getValue());
            }
            break;
        default:
            throw new ScriptException(scanner.describeExpected("a parameter name"));
        }
    }
}
