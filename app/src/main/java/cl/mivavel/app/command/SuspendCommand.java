/*
 * Takes an object name and an optional number and looks the name up with findManaged, so any
 * managed component qualifies, not only servers. It applies the number, or the component's start
 * delay, through applyOption, and schedules a start when that returns false. It then clears the
 * component's hidden flag.
 */
package cl.mivavel.app.command;

import cl.mivavel.app.core.ManagedComponent;

final class SuspendCommand extends Command {
    SuspendCommand(CommandProcessor parser) {
        super(parser);
    }

    @Override
    final void execute(ScriptParser scanner) throws Exception {
        scanner.nextToken();
        // token types: -1 end of line, -2 identifier, -3 number
        if (scanner.getTokenType() != ScriptParser.TOKEN_IDENTIFIER) {
            throw new ScriptException(scanner.describeExpected("an object name"));
        }
        final String serverName = scanner.getUpperText();
        Integer delay = null;
        scanner.nextToken();

        if (scanner.getTokenType() == ScriptParser.TOKEN_NUMBER) {
            delay = Integer.parseInt(scanner.getText());
            scanner.nextToken();
        }
        if (scanner.getTokenType() != ScriptParser.TOKEN_END) {
            throw new ScriptException(scanner.describeExpected("the end of line"));
        }
        final ManagedComponent mc = parser.getServer().findManaged(serverName);

        if (mc == null) {
            throw new ScriptException("Object is not defined: " + serverName);
        }
        // Example: SUSPEND X 10 uses 10, while SUSPEND X alone uses the start delay of X.
        int priority = (delay != null) ? delay : mc.getStartDelay();

        if (!scanner.applyOption(mc, priority)) {
            parser.getServer().scheduleStart(mc, priority);
        }
        // Clearing the hidden flag after scheduling makes the component visible to commands that
        // reject hidden ones, such as REINIT and MAIL.
        mc.setHidden(false);
    }
}
