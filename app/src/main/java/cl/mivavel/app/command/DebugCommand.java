/*
 * Dispatches DEBUG subcommands by their uppercased name. Only DELAYED is recognized, and it
 * requires the end of line right after the name before the server dumps its delay queue through
 * the script.
 */
package cl.mivavel.app.command;

/**
 * This class handles debug commands given with a debug name.
 * 
 */
final class DebugCommand extends Command {

    DebugCommand(CommandProcessor parser) {
        super(parser);
    }

    @Override
    final void execute(ScriptParser script) throws Exception {
        script.nextToken();
        if (script.getTokenType() != ScriptParser.TOKEN_IDENTIFIER) {
            throw new ScriptException(script.describeExpected("a debug name"));
        }
        String name = script.getUpperText();
        switch (name) {
            case "DELAYED":
                //
                // DEBUG DELAYED
                //
                script.nextToken();
                if (script.getTokenType() != ScriptParser.TOKEN_END) {
                    throw new ScriptException(script.describeExpected("the end of line"));
                }
                // This runs only after the whole line has been validated, so a trailing token
                // raises an exception before any dump starts.
                parser.getServer().dumpDelayQueue(script);
                break;
            default:
                throw new ScriptException("Undefined debug name: " + name);
        }
    }
}
