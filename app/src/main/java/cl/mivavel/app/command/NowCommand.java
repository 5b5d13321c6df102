/*
 * Accepts only the word NOW followed by the end of line, then stops the server; any other word or
 * any extra token raises a ScriptException before stop is called.
 */
package cl.mivavel.app.command;

final class NowCommand extends Command {
    NowCommand(CommandProcessor parser) {
        super(parser);
    }

    @Override
    final void execute(ScriptParser scanner) throws Exception {
        scanner.nextToken();

        if (!"NOW".equals(scanner.getUpperText())) {
            throw new ScriptException(scanner.describeExpected("NOW"));
        }
        scanner.nextToken();

        // -1 is the end of line token
        if (scanner.getTokenType() != ScriptParser.TOKEN_END) {
            throw new ScriptException(scanner.describeExpected("the end of line"));
        }
        parser.getServer().stop();
    }
}
