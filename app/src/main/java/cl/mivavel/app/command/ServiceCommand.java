/*
 * Handles the service listing command. With LIST and a server name it prints that server's
 * services; with LIST *, a bare LIST or nothing after the command it prints every server that is
 * not hidden. execute parses the tokens and checks that the line ends, listAllServers walks the
 * servers, and printServerServices formats one server as wrapped rows.
 */
package cl.mivavel.app.command;

import cl.mivavel.app.legacy.Server;

final class ServiceCommand extends Command {
    ServiceCommand(CommandProcessor parser) {
        super(parser);
    }

    @Override
    final void execute(ScriptParser scanner) throws Exception {
        scanner.nextToken();
        // The token after the command picks the form, and anything but LIST or [EOS] is a script
        // error.
        switch (scanner.getUpperText()) {
        case "LIST":
            scanner.nextToken();
            // token types: -1 end of line, -2 identifier
            switch (scanner.getTokenType()) {
            case ScriptParser.TOKEN_IDENTIFIER:
                final String serverName = scanner.getUpperText();
                scanner.nextToken();
                if (scanner.getTokenType() != ScriptParser.TOKEN_END) {
                    throw new ScriptException(scanner.describeExpected("the end of line"));
                }
                final Server server;
                // Hidden servers are reported as not defined, the same as names that are not
                // found.
                if ((server = parser.getServer().findServer(serverName)) == null || server.isHidden()) {
                    scanner.print("Server %s is not defined%n", serverName);
                    break;
                }
                printServerServices(scanner, server);
                break;
            case '*':
                scanner.nextToken();
                if (scanner.getTokenType() != ScriptParser.TOKEN_END) {
                    throw new ScriptException(scanner.describeExpected("the end of line"));
                }
                listAllServers(scanner);
                break;
            case ScriptParser.TOKEN_END:
                listAllServers(scanner);
                break;
            default:
                throw new ScriptException(scanner.describeExpected("an identifier or '*'"));
            }
            break;
        case "[EOS]":
            listAllServers(scanner);
            break;
        default:
            throw new ScriptException(scanner.describeExpected("LIST or end of line"));
        }
    }

    private void listAllServers(ScriptParser scanner) throws Exception {
        for (final Server server : parser.getServer().getServers()) {
            if (server.isHidden()) {
                continue;
            }
            printServerServices(scanner, server);
        }
    }

    private static void printServerServices(ScriptParser scanner, Server server) throws Exception {
        final String fillerData = " ................";
        final String fillerColumn = "                  ";
        // The name is padded with a space and dots and cut to 18 chars, so "ABC" gives "ABC", a
        // space and 14 dots; a name of 18 chars or more is cut with no gap.
        final String header = (server.getName() + fillerData).substring(0, fillerColumn.length());
        String column = header;
        final StringBuilder sb = new StringBuilder(100);
        for (final String service : server.getServices()) {
            // A row is printed when adding the next service would take it past 60 chars. The ", "
            // separator is not counted, and a service longer than 60 chars still goes on an empty
            // row.
            if (sb.length() > 0 && sb.length() + service.length() > 60) {
                scanner.print("%s %s%n", column, sb.toString());

                // The reference check builds the 18-dot continuation column once, after the first
                // row, and later rows reuse it.
                if (column == header) {
                    for (column = ""; column.length() < fillerColumn.length(); column += ".") {
                        // continuation lines start with a row of dots
                    }
                }
                sb.setLength(0);
            }
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(service);
        }
        // The last partial row is printed here, and a server with no services prints nothing.
        if (sb.length() > 0) {
            scanner.print("%s %s%n", column, sb.toString());
        }
    }
}
