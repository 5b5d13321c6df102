/*
 * Handles the console TRACE command in three forms. With a name, it sets a debug flag on a visible
 * managed component or else on a channel. "*" OFF clears tracing on every visible component, and a
 * bare TRACE lists the current settings. The listing merges components and channels into one
 * TreeMap, so output is sorted by key, and a channel whose id equals a component name replaces
 * that component's entry.
 */
package cl.mivavel.app.command;

import cl.mivavel.app.channel.Channel;
import cl.mivavel.app.core.ManagedComponent;
import java.util.Map;
import java.util.TreeMap;

final class TraceCommand extends Command {

  TraceCommand(CommandProcessor parser) {
    super(parser);
  }

  @Override
  final void execute(ScriptParser tokens) throws Exception {
    tokens.nextToken();
    switch (tokens.getTokenType()) {
      case ScriptParser.TOKEN_IDENTIFIER:
        String name = tokens.getUpperText();
        tokens.nextToken();
        DebugFlag flag;
        // A bare name with no flag word defaults to ON, e.g. TRACE DB acts like TRACE DB ON.
        if (tokens.getTokenType() == ScriptParser.TOKEN_END) {
          flag = DebugFlag.ON;
        } else {
          switch (tokens.getUpperText()) {
            case "IBYTES":
              flag = DebugFlag.IBYTES;
              break;
            case "ON":
              flag = DebugFlag.ON;
              break;
            case "OFF":
              flag = DebugFlag.OFF;
              break;
            case "POLL":
              flag = DebugFlag.POLL;
              break;
            default:
              throw new ScriptException(tokens.describeExpected("OFF, IBYTES, ON or POLL"));
          }
          tokens.nextToken();
          if (tokens.getTokenType() != ScriptParser.TOKEN_END) {
            throw new ScriptException(tokens.describeExpected("the end of line"));
          }
        }
        // Any flag other than OFF first marks the start of the automatic trace off on the whole
        // server. OFF leaves other traces untouched.
        if (flag != DebugFlag.OFF) {
          parser.getServer().markAutoTraceStart();
        }
        ManagedComponent object = parser.getServer().findManaged(name);
        // Components are tried before channels, so a visible component shadows a channel with the
        // same name. A hidden component is passed over, and the name falls through to the channel
        // lookup.
        if (object != null && !object.isHidden()) {
          object.applyTraceOption(flag);
        } else {
          Channel client;
          if ((client = parser.getServer().getChannel(name)) != null) {
            client.addTraceOption(flag);
          } else {
            throw new ScriptException("Object is not defined: " + name);
          }
        }
        break;
      case '*':
        tokens.nextToken();
        // The token type is not checked here; only the uppercased text must equal OFF.
        if (!"OFF".equals(tokens.getUpperText())) {
          throw new ScriptException(tokens.describeExpected("OFF"));
        }
        tokens.nextToken();
        if (tokens.getTokenType() != ScriptParser.TOKEN_END) {
          throw new ScriptException(tokens.describeExpected("the end of line"));
        }
        // Only managed components are cleared, so channel trace options set by name stay as they
        // are.
        for (ManagedComponent component : parser.getServer().getManaged()) {
          if (component.isHidden()) continue;

          component.applyTraceOption(DebugFlag.OFF);
        }
        break;
      case ScriptParser.TOKEN_END:
        // The current token is already TOKEN_END; one more token is read and must also be the end
        // of line.
        tokens.nextToken();
        if (tokens.getTokenType() != ScriptParser.TOKEN_END) {
          throw new ScriptException(tokens.describeExpected("the end of line"));
        }
        TreeMap<String, String> list = new TreeMap<>();
        for (ManagedComponent component : parser.getServer().getManaged()) {
          if (component.isHidden()) continue;
          int traceOptions =  component.getTraceOptions();
          // Zero means no options, so untraced components and channels are left out of the
          // listing.
          if (traceOptions != 0) {
            list.put(component.getName(), DebugFlag.describe(traceOptions));
          }
        }
        for (Channel s : parser.getServer().getChannels()) {
          int options;
          if ((options = s.getTraceOptions()) != 0) {
            list.put(s.getId(), DebugFlag.describe(options));
          }
        }
        // Entries come out in ascending key order, one "trace" line each, with the described
        // options after the key.
        for (Map.Entry<String, String> entry : list.entrySet()) {
          tokens.print("trace %s %s%n", entry.getKey(), entry.getValue());
        }
        break;
      default:
        throw new ScriptException(tokens.describeExpected("an identifier or '*'"));
    }
  }
  
}
