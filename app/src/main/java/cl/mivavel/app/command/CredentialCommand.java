/*
 * Parses a CREDENTIAL line and either stores one user's credential or lists the stored credential
 * names. A user name followed by a password, then the end of line, is hashed when needed and
 * written to the Config returned by getSettings(). An empty line or a '*' instead prints one
 * "credential" line for each name that Config returns.
 */
package cl.mivavel.app.command;

import cl.mivavel.app.util.CodecUtils;

/**
 * This class handles the CREDENTIAL command, either alone or with an
 * identifier and a password.
 * 
 */
final class CredentialCommand extends Command {

    CredentialCommand(CommandProcessor parser) {
        super(parser);
    }

    @Override
    final void execute(ScriptParser script) throws Exception {
        script.nextToken();
        String username;
        switch (script.getTokenType()) {
            case ScriptParser.TOKEN_IDENTIFIER:
            case ScriptParser.TOKEN_STRING:
                username = script.getUpperText();
                String password;
                script.nextToken();
                // The password may be a quoted string or a bare identifier, and it keeps its
                // original case because getText() is read rather than getUpperText().
                if (script.getTokenType() != ScriptParser.TOKEN_STRING &&
                        script.getTokenType() != ScriptParser.TOKEN_IDENTIFIER) {
                    throw new ScriptException(script.describeExpected("the password"));
                }
                password = script.getText();
                script.nextToken();
                if (script.getTokenType() != ScriptParser.TOKEN_END) {
                    throw new ScriptException(script.describeExpected("the end of line"));
                }
                username = username.toUpperCase();
                //
                // Passwords given in requests are always hashed. In scripts,
                // a password with 40 or more characters is taken as an
                // already hashed value.
                //
                if (script.getRequest() != null || password.length() < 40) {
                    // The hash takes the uppercase user name, so "admin" and "ADMIN" produce the
                    // same stored value. For example, a 12-character password in a script is
                    // hashed, a 40-character password in a script is stored as given, and any
                    // password from a request is hashed.
                    password = CodecUtils.hashCredentials(username, password);
                }
                getSettings().setCredential(username, password);
                script.print("Credentials of %s were updated%n", username);
                break;
            case ScriptParser.TOKEN_END:
            // A '*' token arrives as its own character code, because the tokenizer returns single
            // punctuation characters as the token type; nothing after '*' is checked.
            case '*':
                for (String name : getSettings().getCredentialNames()) {
                    script.print("credential %s%n", name);
                }
                break;
            default:
                throw new ScriptException(script.describeExpected("an identifier"));
        }
    }
}
