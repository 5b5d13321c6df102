/*
 * Parses MAIL SEND with a server name, a session name, a quoted subject and a quoted message. It
 * checks that the target server exists, is not hidden, is traceable and has channels, then hands a
 * SEND_MAIL request to the local server's request handler. The body can be given inline or, when
 * it starts with '@', loaded from the named file as UTF-8. Every check runs before anything is
 * sent, and nothing is sent without an originating request.
 */
package cl.mivavel.app.command;

import cl.mivavel.app.codec2.MivaVelMessage;
import cl.mivavel.app.legacy.Server;
import cl.mivavel.lib.message.Message;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

final class MailCommand extends Command {
    MailCommand(CommandProcessor parser) {
        super(parser);
    }

    @Override
    final void execute(ScriptParser scanner) throws Exception {
        scanner.nextToken();
        switch (scanner.getUpperText()) {
        case "SEND":
            scanner.nextToken();

            // token types: -1 end of line, -2 identifier, -4 quoted string
            if (scanner.getTokenType() != ScriptParser.TOKEN_IDENTIFIER) {
                throw new ScriptException(scanner.describeExpected("a server name"));
            }
            final String serverName = scanner.getUpperText();
            scanner.nextToken();

            if (scanner.getTokenType() != ScriptParser.TOKEN_IDENTIFIER) {
                throw new ScriptException(scanner.describeExpected("a session name"));
            }
            // The session name is upper-cased like the server name, while subject and message keep
            // their case.
            String sessionName = scanner.getUpperText();
            scanner.nextToken();

            if (scanner.getTokenType() != ScriptParser.TOKEN_STRING) {
                throw new ScriptException(scanner.describeExpected("a string with mail subject"));
            }
            String subject = scanner.getText();
            scanner.nextToken();

            if (scanner.getTokenType() != ScriptParser.TOKEN_STRING) {
                throw new ScriptException(scanner.describeExpected("a string with mail message"));
            }
            String message = scanner.getText();
            scanner.nextToken();

            if (scanner.getTokenType() != ScriptParser.TOKEN_END) {
                throw new ScriptException(scanner.describeExpected("the end of line"));
            }
            Server server;

            // Hidden servers are reported as undefined, the same as names that are not found.
            if ((server = parser.getServer().findServer(serverName)) == null || server.isHidden()) {
                throw new ScriptException("Server is not defined: " + serverName);
            }
            // The error text calls a server that is not traceable "not a METASERVER".
            if (!server.isTraceable()) {
                throw new ScriptException("Server is not a METASERVER: " + serverName);
            }
            if (!server.hasChannels()) {
                throw new ScriptException("Server is not executing: " + serverName);
            }
            final MivaVelMessage req = scanner.getRequest();

            if (req != null) {
                Path path;

                // a message starting with '@' names a file holding the message text
                if (!message.isEmpty() && message.charAt(0) == '@' && !Files.isReadable(path = Path.of(message.substring(1)))) {
                    throw new ScriptException("File does not exist: " + path);
                }
                if (!message.isEmpty() && message.charAt(0) == '@') {
                    final byte[] buf = Files.readAllBytes(path = Path.of(message.substring(1)));
                    message = new String(buf, StandardCharsets.UTF_8);
                }
                // The request goes to the local server's handleRequest with the target named in a
                // label, rather than being dispatched to the target directly; the label holds the
                // upper-cased name as typed.
                final MivaVelMessage nmsg = new MivaVelMessage(req.getChannel());
                nmsg.putLabel(Message.Label.ReplyPath, req.getLabel(Message.Label.ReplyPath));
                nmsg.putLabel(Message.Label.ServerName, serverName);
                nmsg.putLabel(Message.Label.ServiceName, "SEND_MAIL");
                nmsg.setType(Message.Type.Request);
                nmsg.putText("sessionName", sessionName);
                nmsg.putText("subject", subject);
                nmsg.setText(message);
                parser.getServer().handleRequest(nmsg);
            }
            break;
        default:
            throw new ScriptException(scanner.describeExpected("SEND"));
        }
    }
}
