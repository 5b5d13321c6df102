/*
 * Parses "DEFINE name : type" and registers a new managed component under that name with the
 * server. The name is refused if it equals a built-in type keyword or an existing component. The
 * type selects either a built-in class, built from the server, the name and a fixed integer, or an
 * existing component whose createChild() builds the new one. The new component then records the
 * type name and is added with addManaged().
 */
package cl.mivavel.app.command;

import cl.mivavel.app.core.ManagedComponent;
import cl.mivavel.app.connection.DeviceConnector;
import cl.mivavel.app.lmcast.LmcastClient;
import cl.mivavel.app.aca.LtermClient;
import cl.mivavel.app.proxy.ProxyHandler;
import cl.mivavel.app.legacy.MetaServerService;
import cl.mivavel.app.legacy.Server;
import cl.mivavel.app.link.LtwinServer;
import cl.mivavel.app.link.RoundRobinTwinServer;

/**
 * This class handles the DEFINE command.
 * 
 */
final class DefineCommand extends Command {

    DefineCommand(CommandProcessor parser) {
        super(parser);
    }

    @Override
    final void execute(ScriptParser script) throws Exception {
        script.nextToken();
        if (script.getTokenType() != ScriptParser.TOKEN_IDENTIFIER) {
            throw new ScriptException(script.describeExpected("an object name"));
        }
        String name = script.getUpperText();
        script.nextToken();
        if (script.getTokenType() != ':') {
            throw new ScriptException(script.describeExpected("a ':'"));
        }
        script.nextToken();
        if (script.getTokenType() != ScriptParser.TOKEN_IDENTIFIER) {
            throw new ScriptException(script.describeExpected("a type name"));
        }
        String type = script.getUpperText();
        script.nextToken();
        if (script.getTokenType() != ScriptParser.TOKEN_END) {
            throw new ScriptException(script.describeExpected("the end of line"));
        }
        
        // Names equal to a built-in type keyword are refused before the registry lookup, even when
        // no component with that name exists yet.
        switch (name) {
            case "DEVICE", "SERVER", "PROXY", "METASERVER", "LTERM", "LMCAST", "TWIN", "LTWIN" ->
                    throw new ScriptException("Object " + name + " is already defined");
        }
        
        if (parser.getServer().findManaged(name) != null) {
            throw new ScriptException("Object " + name + " is already defined");
        }
        
        // The integers 40, 30 and 0 are passed to each constructor as given. A user-defined type
        // such as "DEFINE B : A", after A was defined, yields whatever A.createChild("B") returns.
        ManagedComponent component = switch (type) {
            case "DEVICE" -> new DeviceConnector(parser.getServer(), name, 40);
            case "PROXY" -> new ProxyHandler(parser.getServer(), name, 0);
            case "SERVER" -> new Server(parser.getServer(), name, 0);
            case "LTERM" -> new LtermClient(parser.getServer(), name, 40);
            case "LMCAST" -> new LmcastClient(parser.getServer(), name, 30);
            case "TWIN" -> new RoundRobinTwinServer(parser.getServer(), name, 30);
            case "LTWIN" -> new LtwinServer(parser.getServer(), name, 30);
            case "METASERVER" -> new MetaServerService(parser.getServer(), name, 0);
            default -> {
                ManagedComponent base = parser.getServer().findManaged(type);
                if (base == null) {
                    throw new ScriptException("Object " + type + " is not defined");
                }
                yield base.createChild(name);
            }
        };
        // The type name, not the object name, is stored as the managed name; for "DEFINE B : A"
        // this is "A". The component is added only after construction succeeds, so a failing
        // constructor or createChild() leaves the registry unchanged.
        component.setManagedName(type);
        parser.getServer().addManaged(component);
    }
}
