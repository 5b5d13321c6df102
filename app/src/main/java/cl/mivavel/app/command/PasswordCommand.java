/*
 * Encodes a password given as a quoted string and prints the encoded text in double quotes. An
 * optional user name and context, each a quoted string or an identifier, must appear together.
 * With them, the password is encrypted for that user and context; without them, it is encrypted as
 * a plain value.
 */
package cl.mivavel.app.command;

import cl.mivavel.app.util.CodecUtils;

/**
 * This class handles the PASSWORD command.
 * 
 */
final class PasswordCommand extends Command {

    PasswordCommand(CommandProcessor parser) {
        super(parser);
    }

    @Override
    final void execute(ScriptParser script) throws Exception {
        String username = null;
        String context = null;
        script.nextToken();
        if (script.getTokenType() != ScriptParser.TOKEN_STRING) {
            throw new ScriptException(script.describeExpected("a password"));
        }
        String password = script.getText();
        script.nextToken();
        
        // A user name given alone is rejected, because a context must follow it.
        if (script.getTokenType() == ScriptParser.TOKEN_STRING || 
                script.getTokenType() == ScriptParser.TOKEN_IDENTIFIER) {
            username = script.getUpperText();
            // An empty quoted string such as "" passes the token type test, so emptiness is
            // checked explicitly for both the user name and the context.
            if (username.isEmpty()) {
                throw new ScriptException(script.describeExpected("a username"));
            }
            script.nextToken();
            if (script.getTokenType() != ScriptParser.TOKEN_STRING &&
                    script.getTokenType() != ScriptParser.TOKEN_IDENTIFIER) {
                throw new ScriptException(script.describeExpected("a context"));
            }
            context = script.getUpperText();
            if (context.isEmpty()) {
                throw new ScriptException(script.describeExpected("a context"));
            }
            script.nextToken();
        }
        
        if (script.getTokenType() != ScriptParser.TOKEN_END) {
            throw new ScriptException(script.describeExpected("the end of line"));
        }
        //
        // If asked for a specific user and context, encrypt accordingly.
        //
        password = (username != null) ? 
            CodecUtils.encryptForUser(password, username, context) :
            CodecUtils.encryptValue(password);
        // For requests, RequestScriptParser collects this line in its output buffer; a plain
        // ScriptParser running a configuration script discards it.
        script.print("Encoded password is \"%s\"%n", password);
    }
}
