/*
 * Handles the console STOP command for one target given as a name or a numeric channel id. A name
 * is looked up first among visible managed components, which are stopped if stoppable, and then
 * among channels, which are sent a notice. A number is offered to each server in turn until one
 * accepts it. A target that matches nothing raises a ScriptException.
 */
package cl.mivavel.app.command;

import cl.mivavel.app.channel.Channel;
import cl.mivavel.app.core.ManagedComponent;
import cl.mivavel.app.legacy.Server;
import cl.mivavel.app.util.CodecUtils;

final class StopCommand extends Command {
  
  StopCommand(CommandProcessor parser) {
    super(parser);
  }
  
  @Override
  final void execute(ScriptParser tokens) throws Exception {
    tokens.nextToken();
    if (tokens.getTokenType() == ScriptParser.TOKEN_IDENTIFIER) {
      String name = tokens.getUpperText();
      tokens.nextToken();
      if (tokens.getTokenType() != ScriptParser.TOKEN_END) {
        throw new ScriptException(tokens.describeExpected("the end of line"));
      }
      ManagedComponent object;
      // A hidden component with this name is passed over, so the name can still match a channel
      // below.
      if ((object = parser.getServer().findManaged(name)) != null && !object.isHidden()) {
        // A visible component that refuses to stop ends the command with an error; the channel
        // lookup is not tried.
        if (!object.isStoppable()) {
          throw new ScriptException("Object is not stoppable: " + object.getName());
        }
        object.stop("Console STOP command");
        return;
      }
      Channel client;
      if ((client = parser.getServer().getChannel(name)) != null) {
        client.sendNotice("Console STOP command");
        return;
      }
      throw new ScriptException("Could not find object " + name);
    } else if (tokens.getTokenType() == ScriptParser.TOKEN_NUMBER) {
      int channelId = CodecUtils.parseInt(tokens.getText());
      tokens.nextToken();
      if (tokens.getTokenType() != ScriptParser.TOKEN_END) {
        throw new ScriptException(tokens.describeExpected("the end of line"));
      }
      for (Server server : parser.getServer().getServers()) {
        // The first server whose routeToChannel returns true ends the search, so at most one
        // server handles the id.
        if (server.routeToChannel(channelId, "Console STOP command")) {
          return;
        }
      }
      throw new ScriptException("Could not find server channel with PID " + channelId);
    } else {
      throw new ScriptException(tokens.describeExpected("an identifier or number"));
    }
  }
}
