/*
 * Implements three license subcommands, each of which must be followed by the end of line.
 * ACTIVATE re-verifies the license file and prints one of three messages: expired or invalid,
 * accepted by the server, or not later than the current license. When the command arrived as a
 * request, it then forwards an ACTIVATE request to each executable-only server that has channels.
 * EXPIRATION prints the server's stored deadline only while it lies in the future, and REQUEST
 * prints the license status text.
 */
package cl.mivavel.app.command;

import cl.mivavel.app.certificates.LicenseManager;
import cl.mivavel.app.channel.Channel;
import cl.mivavel.app.codec2.MivaVelMessage;
import cl.mivavel.app.legacy.Server;
import cl.mivavel.lib.message.Message;

final class LicenseCommand extends Command {
    LicenseCommand(CommandProcessor parser) {
        super(parser);
    }

    @Override
    final void execute(ScriptParser scanner) throws Exception {
        scanner.nextToken();
        // The subcommand is matched on upper-cased text, so any case works, and an unknown word
        // ends in a ScriptException.
        switch (scanner.getUpperText()) {
        case "ACTIVATE":
            scanner.nextToken();
            // -1 is the end of line token
            if (scanner.getTokenType() != ScriptParser.TOKEN_END) {
                throw new ScriptException(scanner.describeExpected("the end of line"));
            }
            long expiry;
            // Any failure loading or verifying the license, errors included, is folded into an
            // expiry of 0, which the check below treats as not valid.
            try {
                expiry = LicenseManager.verifyLicense(LicenseManager.loadLicenseProperties());
            } catch (Throwable th) {
                expiry = 0L;
            }
            final String fileName = LicenseManager.getLicenseFileProperty();
            // Example: a failed verify gives an expiry of 0, which is below the current time, so
            // the first format is printed with the file name and 0.
            if (expiry < System.currentTimeMillis()) {
                final byte[] format = {76, 105, 99, 101, 110, 115, 101, 32, 105, 110, 32, 39, 37, 115, 39, 32, 105, 115,
                        32, 110, 111, 116, 32, 118, 97, 108, 105, 100, 32, 40, 37, 100, 41, 37, 110};
                scanner.print(new String(format), fileName, expiry);
            } else if (parser.getServer().updateStartTime(expiry)) {
                final byte[] format = {76, 105, 99, 101, 110, 115, 101, 32, 105, 110, 32, 39, 37, 115, 39, 32, 101, 120,
                        112, 105, 114, 101, 115, 32, 111, 110, 32, 37, 115, 32, 97, 110, 100, 32, 119, 97, 115,
                        32, 97, 99, 116, 105, 118, 97, 116, 101, 100, 37, 110};
                scanner.print(new String(format), fileName, LicenseManager.formatTimestamp(parser.getServer().getStartTimeMillis()));
            } else {
                final byte[] format = {76, 105, 99, 101, 110, 115, 101, 32, 105, 110, 32, 39, 37, 115, 39, 32, 101, 120,
                        112, 105, 114, 101, 115, 32, 111, 110, 32, 37, 115, 32, 98, 101, 102, 111, 114, 101, 32,
                        99, 117, 114, 114, 101, 110, 116, 32, 108, 105, 99, 101, 110, 115, 101, 37, 110};
                scanner.print(new String(format), fileName, LicenseManager.formatTimestamp(expiry));
            }
            final String action = "ACTIVATE";
            final MivaVelMessage req = scanner.getRequest();

            // Without an originating request there is no channel or reply path to reuse, so no
            // server is notified.
            if (req != null) {
                final Channel chn = req.getChannel();
                final String replyPath = req.getLabel(Message.Label.ReplyPath);

                for (final Server server : parser.getServer().getServers()) {
                    // Only servers that are executable-only and currently have channels are sent
                    // the request, and each copy carries the caller's reply path so answers return
                    // to the original requester.
                    if (server.isExecutableOnly() && server.hasChannels()) {
                      final MivaVelMessage reply = new MivaVelMessage(chn);
                      reply.putLabel(Message.Label.ReplyPath, replyPath);
                      reply.putLabel(Message.Label.ServerName, server.getName());
                      reply.putLabel(Message.Label.ServiceName, "LICENSE");
                      reply.putText("ACTION", action);
                      reply.setType(Message.Type.Request);
                      server.dispatch(reply);
                    }
                }
            }
            break;
        case "EXPIRATION":
            scanner.nextToken();
            if (scanner.getTokenType() != ScriptParser.TOKEN_END) {
                throw new ScriptException(scanner.describeExpected("the end of line"));
            }
            final long expiration = parser.getServer().getStartTimeMillis();
            // Nothing is printed when the stored deadline is at or before the current time.
            if (expiration > System.currentTimeMillis()) {
                final byte[] format = {76, 105, 99, 101, 110, 115, 101, 32, 111, 102, 32, 37, 115, 32, 101, 120, 112, 105,
                        114, 101, 115, 32, 111, 110, 32, 37, 115, 37, 110};
                scanner.print(new String(format), "MivaVel", LicenseManager.formatTimestamp(expiration));
            }
            break;
        case "REQUEST":
            scanner.nextToken();
            if (scanner.getTokenType() != ScriptParser.TOKEN_END) {
                throw new ScriptException(scanner.describeExpected("the end of line"));
            }
            String licenseStatus;
            try {
                // Any failure producing the status text is replaced by the word Error, so the
                // command still prints a line.
                licenseStatus = LicenseManager.describeLicenseStatus(-2L);
            } catch (Throwable th) {
                licenseStatus = "Error";
            }
            final byte[] format = {82, 101, 113, 117, 101, 115, 116, 32, 102, 111, 114, 32, 37, 115, 58, 37, 110, 37, 115,
                    37, 110};
            // The format is filled with a fixed product label and the status text.
            scanner.print(new String(format), "MivaVel", licenseStatus);
            break;
        default:
            throw new ScriptException(scanner.describeExpected("for ACTIVATE, EXPIRATION or REQUEST"));
        }
    }
}
