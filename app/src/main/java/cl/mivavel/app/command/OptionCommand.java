/*
 * Parses "name , option" and hands the parser to the named component, which reads the option and
 * any value from the same line. The component must exist before the comma is read, applyOption()
 * must accept the option, and the line must then end. Only when all of this succeeds is the
 * component marked as not hidden.
 */
package cl.mivavel.app.command;

import cl.mivavel.app.core.ManagedComponent;

/**
 * This class handles commands that ask an object to set an option.
 * 
 */
final class OptionCommand extends Command {

    OptionCommand(CommandProcessor parser) {
        super(parser);
    }

    @Override
    final void execute(ScriptParser script) throws Exception {
        script.nextToken();
        if (script.getTokenType() != ScriptParser.TOKEN_IDENTIFIER) {
            throw new ScriptException(script.describeExpected("an object name"));
        }
        String name = script.getUpperText();
        ManagedComponent component;
        if ((component = parser.getServer().findManaged(name)) == null) {
            throw new ScriptException("Object " + name + " is not defined");
        }
        script.nextToken();
        if (script.getTokenType() != ',') {
            throw new ScriptException(script.describeExpected("a ','"));
        }
        script.nextToken();
        if (script.getTokenType() != ScriptParser.TOKEN_IDENTIFIER) {
            throw new ScriptException(script.describeExpected("an option name"));
        }
        // getText() keeps the option's original case for the error message. The option token is
        // still current when applyOption() is called, so the component reads from that token
        // onward.
        name = script.getText();
        if (!component.applyOption(script)) {
            throw new ScriptException("Option [" + name + "] is not defined");
        }
        // This reads past whatever token the component left current, so the token after it must be
        // the end of line.
        script.nextToken();
        if (script.getTokenType() != ScriptParser.TOKEN_END) {
            throw new ScriptException(script.describeExpected("the end of line"));
        }
        // This step is reached only when parsing succeeded, so a rejected option leaves the hidden
        // state unchanged. A hidden component becomes visible to ObjectCommand once an option is
        // applied to it.
        component.setHidden(false);
    }
}
