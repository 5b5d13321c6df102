package cl.mivavel.app.command;

import cl.mivavel.app.channel.Channel;
import cl.mivavel.app.core.ManagedComponent;

/**
 * This class handles commands that list the parameters and state of a single
 * object.
 * 
 */
final class ObjectCommand extends Command {

    ObjectCommand(CommandProcessor parser) {
        super(parser);
    }

    @Override
    final void execute(ScriptParser script) throws Exception {
        script.nextToken();
        if (script.getTokenType() != ScriptParser.TOKEN_IDENTIFIER) {
            throw new ScriptException(script.describeExpected("an identifier"));
        }
        String name = script.getUpperText();
        script.nextToken();
        if (script.getTokenType() != ScriptParser.TOKEN_END) {
            throw new ScriptException(script.describeExpected("the end of line"));
        }
        
        ManagedComponent component;
        // Defined components take precedence over channels with the same name; channels are
        // searched only when no component matches.
        if ((component = parser.getServer().findManaged(name)) != null) {
            //
            // Show the state of a defined component that is not hidden.
            //
            if (!component.isHidden()) {
                component.printInfo(script);
            }
            else {
                throw new ScriptException("Object is not defined: " + name);
            }
        }
        else {
            //
            // Given the name of a channel, show current state.
            //
            Channel channel = parser.getServer().getChannel(name);
            if (channel != null) {
                // Output goes through the script, so for a request it ends up in the response
                // text.
                channel.dumpInfo(script);
            }
            else {
                throw new ScriptException("Object is not defined: " + name);
            }
        }
    }
}
