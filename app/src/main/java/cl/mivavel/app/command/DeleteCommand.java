/*
 * Parses a line that names one managed component and checks that nothing follows the name. It then
 * removes that component from the server's registry; an unknown name raises a ScriptException
 * before anything is removed.
 */
package cl.mivavel.app.command;

import cl.mivavel.app.core.ManagedComponent;

/**
 * This class handles commands that remove a defined object.
 * 
 */
final class DeleteCommand extends Command {

    DeleteCommand(CommandProcessor parser) {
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
        if (script.getTokenType() != ScriptParser.TOKEN_END) {
            throw new ScriptException(script.describeExpected("the end of line"));
        }
        ManagedComponent component;
        // The lookup does not check isHidden(), so a hidden component is found and removed like
        // any other.
        if ((component = parser.getServer().findManaged(name)) == null) {
            throw new ScriptException("Object is not defined: " + name);
        }
        parser.getServer().removeManaged(component);
    }
}
