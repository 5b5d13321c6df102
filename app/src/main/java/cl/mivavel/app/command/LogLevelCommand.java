/*
 * Parses GET and SET log-level commands and turns them into LOGLEVEL requests dispatched to a
 * named server. GET takes a server name and an optional quoted logger name. SET takes a server
 * name, a quoted logger name and a level identifier, where NULL clears the level. Parsing and
 * validation finish before the server is looked up, and nothing is sent without an originating
 * request, since the outgoing message reuses its channel and reply path.
 */
package cl.mivavel.app.command;

import cl.mivavel.app.codec2.MivaVelMessage;
import cl.mivavel.app.core.ManagedComponent;
import cl.mivavel.app.legacy.Server;
import cl.mivavel.lib.message.Message;

import java.util.logging.Level;

final class LogLevelCommand extends Command {
    LogLevelCommand(CommandProcessor parser) {
        super(parser);
    }

    @Override
    final void execute(ScriptParser scanner) throws Exception {
        scanner.nextToken();
        switch (scanner.getUpperText()) {
        case "GET":
            scanner.nextToken();

            // token types: -1 end of line, -2 identifier, -4 quoted string
            if (scanner.getTokenType() != ScriptParser.TOKEN_IDENTIFIER) {
                throw new ScriptException(scanner.describeExpected("a server name"));
            }
            final String serverName = scanner.getUpperText();
            scanner.nextToken();
            // Stays null when no quoted logger name follows, and is then put into the message as
            // null.
            String loggerName = null;

            if (scanner.getTokenType() == ScriptParser.TOKEN_STRING) {
                loggerName = scanner.getText();
                scanner.nextToken();
            }
            // After the server name, only a quoted string or the end of line is accepted here.
            if (scanner.getTokenType() != ScriptParser.TOKEN_END) {
                throw new ScriptException(scanner.describeExpected("the end of line"));
            }
            final ManagedComponent server = getServer(serverName);
            MivaVelMessage req = scanner.getRequest();

            if (req != null) {
                final MivaVelMessage reply = new MivaVelMessage(req.getChannel());
                // The reply path is copied from the incoming request so the target server's answer
                // reaches the original caller.
                reply.putLabel(Message.Label.ReplyPath, req.getLabel(Message.Label.ReplyPath));
                reply.putLabel(Message.Label.ServerName, server.getName());
                reply.putLabel(Message.Label.ServiceName, "LOGLEVEL");
                reply.putText("LOGGER_NAME", loggerName);
                reply.putText("ACTION", "GET");
                reply.setType(Message.Type.Request);
                server.dispatch(reply);
            }
            break;
        case "SET":
            scanner.nextToken();

            if (scanner.getTokenType() != ScriptParser.TOKEN_IDENTIFIER) {
                throw new ScriptException(scanner.describeExpected("a server name"));
            }
            final String serverName2 = scanner.getUpperText();
            scanner.nextToken();

            if (scanner.getTokenType() != ScriptParser.TOKEN_STRING) {
                throw new ScriptException(scanner.describeExpected("a string with logger name"));
            }
            final String loggerName2 = scanner.getText();
            scanner.nextToken();

            if (scanner.getTokenType() != ScriptParser.TOKEN_IDENTIFIER) {
                throw new ScriptException(scanner.describeExpected("a level name"));
            }
            String levelName = scanner.getUpperText();
            scanner.nextToken();

            if (scanner.getTokenType() != ScriptParser.TOKEN_END) {
                throw new ScriptException(scanner.describeExpected("the end of line"));
            }
            // NULL, matched in any case because the text is upper-cased, becomes a null level; any
            // other name must parse as a java.util.logging.Level such as FINE or WARNING.
            if ("NULL".equals(levelName)) {
                levelName = null;
            } else {
                try {
                    // The parsed Level is discarded: the call only validates, and the name is sent
                    // as text.
                    Level.parse(levelName);
                } catch (Throwable th) {
                    throw new ScriptException("Invalid level name: " + levelName, th);
                }
            }
            final Server server2 = getServer(serverName2);

            // SET sends nothing when the server has no channels or there is no originating
            // request; req is assigned only once the channel check passes.
            if (!server2.hasChannels() || (req = scanner.getRequest()) == null) {
                break;
            }
            final MivaVelMessage reply2 = new MivaVelMessage(req.getChannel());
            reply2.putLabel(Message.Label.ReplyPath, req.getLabel(Message.Label.ReplyPath));
            reply2.putLabel(Message.Label.ServerName, server2.getName());
            reply2.putLabel(Message.Label.ServiceName, "LOGLEVEL");
            reply2.putText("LOGGER_NAME", loggerName2);
            reply2.putText("LEVEL_NAME", levelName);
            reply2.putText("ACTION", "SET");
            reply2.setType(Message.Type.Request);
            server2.dispatch(reply2);
            break;
        default:
            throw new ScriptException(scanner.describeExpected("GET or SET"));
        }
    }
}
