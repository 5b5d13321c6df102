/*
 * Handles a settings property command: a key followed by a quoted string stores that string under
 * the key, and a key followed by NULL removes it. A bare '*' or an empty line instead prints every
 * property with its value. The key is read upper-cased, so one spelling is stored whatever case
 * the user typed.
 */
package cl.mivavel.app.command;

final class EnvironmentCommand extends Command {
    EnvironmentCommand(CommandProcessor parser) {
        super(parser);
    }

    @Override
    final void execute(ScriptParser scanner) throws Exception {
        scanner.nextToken();
        // token types: -1 end of line, -2 identifier, -4 quoted string
        switch (scanner.getTokenType()) {
        case ScriptParser.TOKEN_IDENTIFIER:
            final String key = scanner.getUpperText();
            scanner.nextToken();
            String value;
            switch (scanner.getTokenType()) {
            case ScriptParser.TOKEN_STRING:
                value = scanner.getText();
                break;
            case ScriptParser.TOKEN_IDENTIFIER:
                // An identifier in the value position is accepted only when it reads NULL in any
                // case, and it means delete rather than store that word as text.
                if (!"NULL".equals(scanner.getUpperText())) {
                    throw new ScriptException(scanner.describeExpected("NULL"));
                }
                value = null;
                break;
            default:
                throw new ScriptException(scanner.describeExpected("a string or NULL"));
            }
            scanner.nextToken();
            if (scanner.getTokenType() != ScriptParser.TOKEN_END) {
                throw new ScriptException(scanner.describeExpected("the end of line"));
            }
            if (value != null) {
                getSettings().setProperty(key, value);
            } else {
                getSettings().removeProperty(key);
            }
            break;
        case '*':
        case ScriptParser.TOKEN_END:
            // Lists each property name with its current value, one line per property, re-reading
            // each value by name.
            for (final String NS : getSettings().getPropertyNames()) {
                value = getSettings().getProperty(NS);
                scanner.print("setenv %s \"%s\"%n", NS, value);
            }
            break;
        default:
            throw new ScriptException(scanner.describeExpected("an identifier or '*'"));
        }
    }
}
