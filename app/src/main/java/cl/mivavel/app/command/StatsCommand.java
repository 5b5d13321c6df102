/*
 * Parses STATS commands made of a type, then CLEAR or GET, then a server name and an optional exec
 * name, with GET also taking an optional format. Each command becomes a STATS_CLEAR or STATS_GET
 * request handed to the local server's handleRequest. The parsed pieces collect in a StatsArgs
 * holder as parsing proceeds, and sendStatsRequest turns them into message labels and text fields.
 * The type word is checked first, so an unknown type fails before the action word is read.
 */
package cl.mivavel.app.command;

import cl.mivavel.app.codec2.MivaVelMessage;
import cl.mivavel.app.core.ManagedComponent;
import cl.mivavel.lib.message.Message;

final class StatsCommand extends Command {
    StatsCommand(CommandProcessor parser) {
        super(parser);
    }

    @Override
    final void execute(ScriptParser scanner) throws Exception {
        final StatsArgs args = new StatsArgs();
        scanner.nextToken();
        // assignStatsType reads the current token without advancing, which is why nextToken is
        // called both before and after it.
        assignStatsType(scanner, args);
        scanner.nextToken();
        switch (scanner.getUpperText()) {
            case "CLEAR":
                // parseStatsTarget leaves the scanner on the token after the target, so this check
                // sees whatever follows the exec name.
                parseStatsTarget(scanner, args);
                // token types: -1 end of line, -2 identifier, -4 quoted string
                if (scanner.getTokenType() != ScriptParser.TOKEN_END) {
                    throw new ScriptException(scanner.describeExpected("the end of line"));
                }
                sendStatsRequest(scanner,  "STATS_CLEAR", args);
                break;
            case "GET":
                parseStatsTarget(scanner, args);
                // The format is optional: an identifier is upper-cased, a quoted string is kept as
                // written, and end of line leaves it null. Example: STATS JDBC GET SRV EXEC1
                // "json" gives the format json.
                switch (scanner.getTokenType()) {
                    case ScriptParser.TOKEN_IDENTIFIER:
                        args.format = scanner.getUpperText();
                        break;
                    case ScriptParser.TOKEN_STRING:
                        args.format = scanner.getText();
                        break;
                    case ScriptParser.TOKEN_END:
                        args.format = null;
                        break;
                    default:
                        throw new ScriptException(scanner.describeExpected("the format or end of line"));
                }
                scanner.nextToken();
                if (scanner.getTokenType() != ScriptParser.TOKEN_END) {
                    throw new ScriptException(scanner.describeExpected("the end of line"));
                }
                sendStatsRequest(scanner,  "STATS_GET", args);
                break;
            default:
                throw new ScriptException(scanner.describeExpected("CLEAR or GET"));
        }
    }

    private static void parseStatsTarget(ScriptParser scanner, StatsArgs args) {
        scanner.nextToken();

        if (scanner.getTokenType() != ScriptParser.TOKEN_IDENTIFIER) {
            throw new ScriptException(scanner.describeExpected("a server name"));
        }
        args.serverName = scanner.getUpperText();
        scanner.nextToken();

        switch (scanner.getTokenType()) {
            case ScriptParser.TOKEN_IDENTIFIER:
                args.execName = scanner.getUpperText();
                scanner.nextToken();
                break;

            case ScriptParser.TOKEN_STRING:
                args.execName = scanner.getText();
                scanner.nextToken();
                break;

            // Without an exec name the field is an empty string, not null, and the scanner is not
            // advanced because it already sits at the end of line.
            case ScriptParser.TOKEN_END:
                args.execName = "";
                break;

            default:
                throw new ScriptException(scanner.describeExpected("an exec name"));
        }
    }

    private static void assignStatsType(ScriptParser scanner, StatsArgs args) {
        // Maps each accepted keyword to the lower-case type name sent in the statsType field; e.g.
        // JDBC becomes jdbc.
        switch (scanner.getUpperText()) {
            case "JDBC":
                args.statsType = "jdbc";
                break;

            case "JSCH":
                args.statsType = "jsch";
                break;

            case "SOCKET":
                args.statsType = "socket";
                break;

            case "SERVICE":
                args.statsType = "service";
                break;

            case "TASK":
                args.statsType = "task";
                break;

            default:
                throw new ScriptException(scanner.describeExpected("JDBC, JSCH, SERVICE, SOCKET or TASK"));
        }
    }

    private void sendStatsRequest(ScriptParser scanner, String serviceName, StatsArgs args) throws Exception {
        final MivaVelMessage req = scanner.getRequest();

        // Without an originating request nothing is sent, and the server name is not looked up
        // either.
        if (req == null) {
            return;
        }
        final ManagedComponent server = getServer(args.serverName);
        final MivaVelMessage reply = new MivaVelMessage(req.getChannel());
        reply.putLabel(Message.Label.ReplyPath, req.getLabel(Message.Label.ReplyPath));
        reply.putLabel(Message.Label.ServerName, server.getName());
        reply.putLabel(Message.Label.ServiceName, serviceName);
        reply.setType(Message.Type.Request);
        // toMimeType turns the optional format into the AcceptType label, and it is passed null
        // when no format was given.
        reply.putLabel(Message.Label.AcceptType, toMimeType(args.format));
        reply.putText("statsType", args.statsType);
        // The serverName text field holds the name as typed and upper-cased, while the ServerName
        // label uses the name of the resolved component.
        reply.putText("serverName", args.serverName);
        reply.putText("execName", args.execName);
        parser.getServer().handleRequest(reply);
    }

    /**
     * Mutable holder filled in parse order: statsType first, then serverName and execName, then
     * format for GET only; fields never set stay null.
     */
    private static final class StatsArgs {
        private String statsType;
        private String serverName;
        private String execName;
        private String format;
    }
}
