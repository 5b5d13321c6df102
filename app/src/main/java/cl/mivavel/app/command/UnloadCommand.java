package cl.mivavel.app.command;

import cl.mivavel.app.codec2.MivaVelMessage;
import cl.mivavel.app.legacy.Server;
import cl.mivavel.lib.message.Message;

final class UnloadCommand extends Command {

  UnloadCommand(CommandProcessor command) {
    super(command);
  }

  @Override
  final void execute(ScriptParser parser) throws Exception {
    // UNLOAD ServerName
    //
    parser.nextToken();

    // -2 is a word token
    if (parser.getTokenType() != ScriptParser.TOKEN_IDENTIFIER) {
      throw new ScriptException(parser.describeExpected("a server name"));
    }

    // The name is taken in upper case, so server names typed in any case match the same server.
    String serverName = parser.getUpperText();

    parser.nextToken();

    // -1 is the end of line
    if (parser.getTokenType() != ScriptParser.TOKEN_END) {
      throw new ScriptException(parser.describeExpected("the end of line"));
    }

    Server targetServer;

    // Make sure that the server exists
    //
    if ((targetServer = this.parser.getServer().findServer(serverName)) == null) {
      parser.print("Server %s is not defined%n", serverName);
      return;
    }

    String metaName;

    // Make sure that the server runs embedded in a MetaServer
    //
    if ((metaName = targetServer.getMetaServer()) == null || metaName.isEmpty()) {
      parser.print("Server %s does not run in a MetaServer%n", serverName);
      return;
    }

    Server metaServer;

    // Make  sure   that  the   MetaServer  exists   and  it  is
    // currently loaded
    //
    if ((metaServer = this.parser.getServer().findServer(metaName)) == null ||
        !metaServer.hasChannels()) {

      parser.print("Server %s is not currently loaded%n", serverName);
      return;
    }

    // The target itself must have no channels left before it can be unloaded.
    if (targetServer.hasChannels()) {
      parser.print("Must first STOP all copies of server %s%n",
                   serverName);

      return;
    }

    MivaVelMessage request;

    // Without a current request there is no channel for the new message, so nothing is sent.
    if ((request = parser.getRequest()) == null) {
      return;
    }

    // Build an UNLOAD request for the MetaServer
    //
    MivaVelMessage message =
      new MivaVelMessage(request.getChannel());

    // The message is addressed to the MetaServer, and the server to unload travels only in the
    // "serverName" text field.
    message.putLabel(Message.Label.ReplyPath, request.getLabel(Message.Label.ReplyPath));
    message.putLabel(Message.Label.ServerName, metaName);
    message.putLabel(Message.Label.ServiceName, "UNLOAD");

    message.putText("serverName", serverName);
    message.setType(Message.Type.Request);

    metaServer.dispatch(message);
  }
}
