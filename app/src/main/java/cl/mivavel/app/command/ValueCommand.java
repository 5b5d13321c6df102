/*
 * Handles the console VALUE GET and VALUE SET commands. Each builds a new request for the named
 * server's SVALUE_GET or SVALUE_SET service and passes it to the server's handleRequest. Both
 * forms check the whole line before anything is sent. Both stop there when the script has no
 * current request, because the new message takes that request's channel and reply path. SET also
 * carries the shared name and value as the text fields "name" and "value".
 */
package cl.mivavel.app.command;

import cl.mivavel.app.codec2.MivaVelMessage;
import cl.mivavel.app.core.ManagedComponent;
import cl.mivavel.lib.message.Message;

final class ValueCommand extends Command {
  
  ValueCommand(CommandProcessor parser)  {
    super(parser);
  }
  
  @Override
  final void execute(ScriptParser tokens) throws Exception {
    tokens.nextToken();
    // The first word is matched on its uppercased text, whatever its token type, so any token
    // other than GET or SET ends in the "GET or SET" error.
    switch (tokens.getUpperText()) {
      case "GET":
        tokens.nextToken();
        if (tokens.getTokenType() != ScriptParser.TOKEN_IDENTIFIER) {
          throw new ScriptException(tokens.describeExpected("a server name"));
        }
        String getServerName = tokens.getUpperText();
        tokens.nextToken();
        if (tokens.getTokenType() != ScriptParser.TOKEN_END) {
          throw new ScriptException(tokens.describeExpected("the end of line"));
        }
        MivaVelMessage getRequest = tokens.getRequest();
        if (getRequest != null) {
          // The server is resolved only after the syntax check and only when there is a request,
          // so a line without a request never looks the name up.
          ManagedComponent object = getServer(getServerName);
          // The new request goes out on the caller's channel and copies its ReplyPath label. It
          // addresses the server by getName rather than by the typed name.
          MivaVelMessage request = new MivaVelMessage(getRequest.getChannel());
          request.putLabel(Message.Label.ReplyPath, getRequest.getLabel(Message.Label.ReplyPath));
          request.putLabel(Message.Label.ServerName, object.getName());
          request.putLabel(Message.Label.ServiceName, "SVALUE_GET");
          request.setType(Message.Type.Request);
          parser.getServer().handleRequest(request);
        }
        break;
      case "SET":
        tokens.nextToken();
        if (tokens.getTokenType() != ScriptParser.TOKEN_IDENTIFIER) {
          throw new ScriptException(tokens.describeExpected("a server name"));
        }
        String setServerName = tokens.getUpperText();
        tokens.nextToken();
        if (tokens.getTokenType() != ScriptParser.TOKEN_STRING) {
          throw new ScriptException(tokens.describeExpected("a string with a shared name"));
        }
        // The name and value are read with getText, unlike the server name, so they keep the case
        // they were typed in.
        String shareName = tokens.getText();
        tokens.nextToken();
        if (tokens.getTokenType() != ScriptParser.TOKEN_STRING) {
          throw new ScriptException(tokens.describeExpected("a string with a shared value"));
        }
        String shareValue = tokens.getText();
        tokens.nextToken();
        if (tokens.getTokenType() != ScriptParser.TOKEN_END) {
          throw new ScriptException(tokens.describeExpected("the end of line"));
        }
        // With no current request there is no channel or reply path to copy, so the line is only
        // parsed and checked.
        MivaVelMessage setRequest = tokens.getRequest();
        if (setRequest != null) {
          ManagedComponent object = getServer(setServerName);
          // Built the same way as the GET request, except for the service name and the two text
          // fields added below.
          MivaVelMessage request = new MivaVelMessage(setRequest.getChannel());
          request.putLabel(Message.Label.ReplyPath, setRequest.getLabel(Message.Label.ReplyPath));
          request.putLabel(Message.Label.ServerName, object.getName());
          request.putLabel(Message.Label.ServiceName, "SVALUE_SET");
          request.setType(Message.Type.Request);
          request.putText("name", shareName);
          request.putText("value", shareValue);
          parser.getServer().handleRequest(request);
        }
        break;
      default:
        throw new ScriptException(tokens.describeExpected("GET or SET"));
    }
  }
}
