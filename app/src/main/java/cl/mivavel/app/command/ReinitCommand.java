/*
 * Takes one server name and reinitialises that server's channels, giving a fixed reason text. The
 * name is looked up with findManaged, which can return components that are not servers, so the
 * result is refused when it is missing, hidden or not a Server.
 */
package cl.mivavel.app.command;

import cl.mivavel.app.core.ManagedComponent;
import cl.mivavel.app.legacy.Server;

final class ReinitCommand extends Command {
    ReinitCommand(CommandProcessor parser) {
        super(parser);
    }

    @Override
    final void execute(ScriptParser scanner) throws Exception {
        scanner.nextToken();

        // token types: -1 end of line, -2 identifier
        if (scanner.getTokenType() != ScriptParser.TOKEN_IDENTIFIER) {
            throw new ScriptException(scanner.describeExpected("a server name"));
        }
        final String serverName = (scanner.getUpperText());
        scanner.nextToken();

        if (scanner.getTokenType() != ScriptParser.TOKEN_END) {
            throw new ScriptException(scanner.describeExpected("the end of line"));
        }
        ManagedComponent mc;

        // Hidden components are reported as undefined, the same as unknown names.
        if ((mc = parser.getServer().findManaged(serverName)) == null || mc.isHidden()) {
            throw new ScriptException("Server is not defined: " + serverName);
        }
        if (!(mc instanceof Server)) {
            throw new ScriptException("Object is not a server: " + mc.getName());
        }
        final Server server = (Server)mc;
        server.reinitChannels("Console REINIT command");
    }
}
