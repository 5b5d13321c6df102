package cl.mivavel.app.command;

import cl.mivavel.app.core.ManagedComponent;
import cl.mivavel.app.core.StartLaterQueue;
import cl.mivavel.app.codec2.MivaVelMessage;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Tokenizer used to parse configuration scripts and administrative requests.
 * The methods related to request processing do nothing useful here and are
 * overridden by RequestScriptParser.
 *
 */
public class ScriptParser {
    /**
     * Token returned at the end of line, comment or input.
     */
    public static final int TOKEN_END = -1;
    /**
     * Token returned when an identifier is found.
     */
    public static final int TOKEN_IDENTIFIER = -2;
    /**
     * Token returned when a number is found.
     */
    public static final int TOKEN_NUMBER = -3;
    /**
     * Token returned when a string is found.
     */
    public static final int TOKEN_STRING = -4;

    /**
     * Holds the text of the current token; nextToken clears it before reading each new token.
     */
    private final StringBuilder buffer = new StringBuilder();
    /**
     * Files being parsed, innermost first; pushFile refuses a file already on it, so an INCLUDE
     * cycle ends with an error.
     */
    private final Deque<File> includeStack = new ArrayDeque<>();
    private StartLaterQueue context;
    /**
     * Both cached strings are rebuilt lazily from buffer and are reset by nextToken.
     */
    private String upperText;
    private String text;
    /**
     * Stays null until setInput is called, so nextToken must not run before that.
     */
    private String input;
    private int position;
    /**
     * Token codes are negative, so they never collide with single-character tokens, whose char
     * values are 0 to 65535.
     */
    private int tokenType;
    
    /**
     * Creates a parser without a StartLaterQueue.
     */
    public ScriptParser() {
    }
    
    /**
     * Constructor used by configuration scripts.
     * 
     * @param context the current StartLaterQueue to pass to objects
     *     being started until the end of scripts
     */
    public ScriptParser(StartLaterQueue context) {
        this();
        this.context = context;
    }
    
    /**
     * Returns the last token detected.
     * 
     * @return one of the TOKEN_* constants or the code of a single character,
     *     zero if @nextToken()@ was not called
     */
    public final int getTokenType() {
        return tokenType;
    }
    
    /**
     * Returns the text of the last token found.
     * 
     * @return token text
     */
    public final String getText() {
        if (text == null) {
            text = buffer.toString();
        }
        return text;
    }
    
    /**
     * Returns the text of the last token found converted to uppercase.
     * 
     * @return token text in uppercase
     */
    public final String getUpperText() {
        if (upperText == null) {
            upperText = getText().toUpperCase();
        }
        return upperText;
    }
    
    /**
     * Sets a new input string.
     * 
     * @param input next input, null to clear
     */
    public final void setInput(String input) {
        this.input = (input != null) ? input : "";
        position = 0;
    }

    /**
     * Returns next input character.
     * 
     * @return input character, '\uFFFF' at the end of input text
     */
    private final char nextChar() {
        // 0xFFFF marks the end of input, so a U+FFFF character in the text also ends tokenizing.
        return position < input.length() ? input.charAt(position++) : 0xFFFF;
    }
    
    /**
     * Undoes the last call to @nextChar()@.
     * 
     * @param c the last returned character
     */
    private final void unreadChar(char c) {
        // At the end of input, position was not advanced, so it must not move back either.
        if (c != 0xFFFF) {
            --position;
        }
    }
    
    /**
     * Extracts next token from the input text.
     */
    public final void nextToken() {
        // Resetting the caches makes getText and getUpperText reflect the new token.
        buffer.setLength(0);
        upperText = null;
        text = null;

        // skip initial whitespace
        char ch, qt;
        // Every control character and the space, up to 0x20, counts as whitespace.
        do {
            ch = nextChar();
        } while (ch != 0xFFFF && ch <= 0x20);

        // Identifiers start with a letter, '_' or '$' and may then contain digits and '-', so
        // LINK-2 is one token.
        if (isIdentifierChar(ch)) {
            //
            // Extract an identifier.
            //
            do {
                buffer.append(ch);
                ch = nextChar();
            } while (isIdentifierChar(ch) || isDigit(ch) || ch == '-');
            unreadChar(ch);
            tokenType = TOKEN_IDENTIFIER;
        }
        else if (ch == '\'' || ch == '"') {
            //
            // Extract a string enclosed in a single or double quotation mark.
            // Inside strings, two quotation marks are an escape character
            // for a single mark.
            //
            qt = ch;
            // Example: 'it''s' yields it's. A string with no closing mark runs to the end of input
            // and is still a string token.
            while ((ch = nextChar()) != 0xFFFF) {
                if (ch == qt) {
                    // After a closing mark, a second mark is an escaped quote; anything else is
                    // pushed back.
                    ch = nextChar();
                    if (ch != qt) {
                        unreadChar(ch);
                        break;
                    }
                }
                buffer.append(ch);
            }
            tokenType = TOKEN_STRING;
        }
        else if (isDigit(ch)) {
            //
            // Extract a number.
            //
            do {
                // Only unsigned decimal digits are read: -5 becomes the token '-' followed by the
                // number 5.
                buffer.append(ch);
                ch = nextChar();
            } while (isDigit(ch));
            unreadChar(ch);
            tokenType = TOKEN_NUMBER;
        }
        else if (ch == '\uFFFF' || ch == ';' || ch == '#') {
            //
            // Skip comments.
            //
            buffer.append("[EOS]");
            // Jumping to the end discards the rest of the line, so later calls keep returning
            // TOKEN_END. The [EOS] text is what describeExpected shows for a premature end.
            position = input.length();
            tokenType = TOKEN_END;
        }
        else {
            buffer.append(ch);
            // Any other character is its own token, with its char code as the type, e.g. ',' or
            // ':'.
            tokenType = ch;
        }
    }


    /**
     * Returns true if the specified character is an ASCII digit.
     * 
     * @param c the specified character
     * @return true if the specified character is an ASCII digit
     */
    private static boolean isDigit(char c) {
        return '0' <= c && c <= '9';
    }
    
    /**
     * Returns true if the specified character is an ASCII letter.
     * 
     * @param c the specified character
     * @return true if the specified character is an ASCII letter
     */
    private static boolean isLetter(char c) {
        return  ('a' <= c && c <= 'z') ||
                ('A' <= c && c <= 'Z');
    }
    
    /**
     * Returns true if the specified character is an ASCII letter, '_' or '$'.
     * 
     * @param c the specified character
     * @return true if the specified character may start an identifier
     */
    private static boolean isIdentifierChar(char c) {
        return isLetter(c) || c == '_' || c == '$';
    }

    /**
     * Builds a message telling which token was found instead of the expected one.
     * 
     * @param expected description of the expected token
     * @return the message text
     */
    public final String describeExpected(String expected) {
        // Uses the current token text, so call it before reading any further token.
        return "Found [" + buffer.toString() + "] while expecting " + expected;
    }
    
    /**
     * Extracts the name of a single identifer following the specified command.
     * 
     * @param command command to mention in the possible exception message
     * @return an uppercase identifier
     * @throws ScriptException thrown when no identifier is found
     */
    public final String expectIdentifier(String command) {
        nextToken();
        if (getTokenType() != TOKEN_IDENTIFIER) {
            throw new ScriptException(command + " must be followed by an identifier");
        }
        // Taken before the next nextToken call, which would replace the cached text.
        String name = getUpperText();
        nextToken();
        if (getTokenType() != ScriptParser.TOKEN_END) {
            throw new ScriptException(describeExpected("the end of line"));
        }
        return name;
    }
    
    /**
     * Extracts a single string following the specified command.
     * 
     * @param command command to mention in the possible exception message
     * @return the string text
     * @throws ScriptException thrown when the next token is not a string
     */
    public final String expectString(String command) {
        String text;
        nextToken();
        if (getTokenType() != TOKEN_STRING) {
            throw new ScriptException(command + " must be followed by a string");
        }
        // Surrounding blanks are trimmed, so a string of only spaces is rejected.
        if ((text = getText().trim()) == null || text.isEmpty()) {
            throw new ScriptException(command + " must be followed by a non-empty string");
        }
        nextToken();
        if (getTokenType() != TOKEN_END) {
            throw new ScriptException(describeExpected("the end of line"));
        }
        return text;
    }
    
    /**
     * Extracts a single TRUE, FALSE or DEFAULT following the specified command.
     * 
     * @param command command to mention in the possible exception message
     * @return TRUE if TRUE was found, FALSE if FALSE was found
     *     or null if DEFAULT was found
     * @throws ScriptException thrown when the next token is not an identifier
     */
    public final Boolean expectBoolean(String command) {
        nextToken();
        if (getTokenType() != TOKEN_IDENTIFIER) {
            throw new ScriptException(command + " must be followed by TRUE, FALSE or DEFAULT");
        }
        String id = getUpperText();
        nextToken();
        if (getTokenType() != TOKEN_END) {
            throw new ScriptException(describeExpected("the end of line"));
        }
        // The identifier is uppercased, so default, Default and DEFAULT all match.
        if ("DEFAULT".equals(id)) {
            return null;
        }
        else {
            // Boolean.parseBoolean returns true only for TRUE, so any other identifier, e.g. YES,
            // yields FALSE.
            return Boolean.parseBoolean(id);
        }
    }
    
    /**
     * Extracts a single number or DEFAULT following the specified command.
     * 
     * @param command command to mention in the possible exception message
     * @return the number found or null if DEFAULT was found
     * @throws ScriptException thrown when anything other than a single integer
     *     number or DEFAULT was found
     */
    public final Integer expectInteger(String command) {
        String value = null;
        nextToken();
        if (getTokenType() == TOKEN_NUMBER) {
            value = getText();
        }
        else if (getTokenType() == TOKEN_IDENTIFIER && "DEFAULT".equals(getUpperText())) {
            value = null;
        }
        else {
            throw new ScriptException(command + " must be followed by a number or DEFAULT");
        }
        nextToken();
        if (getTokenType() != TOKEN_END) {
            throw new ScriptException(describeExpected("the end of line"));
        }
        // Parsing waits until the line is known to be complete. Digits beyond int range, e.g.
        // 99999999999, raise a ScriptException instead of NumberFormatException.
        try {
            return value != null ? Integer.parseInt(value) : null;
        }
        catch (NumberFormatException x) {
            throw new ScriptException(command + " is an invalid number: " + value);
        }
    }
    
    /**
     * Return the source request from which this server command was decoded, or
     * null if the command was read from a configuration script.
     * 
     * @return a MivaVel message, usually an administrative request
     */
    public MivaVelMessage getRequest() {
        // Configuration scripts have no source request; RequestScriptParser overrides this.
        return null;
    }
    
    /* ---   Methods used for request/response processing   --------------- */
    
    /**
     * True if this parser runs a configuration script.
     * 
     * @return true if this parser is used with configuration scripts
     */
    public final boolean hasNoRequest() {
        // Depends on getRequest being overridden; the base parser always reports true.
        return getRequest() == null;
    }
    
    /**
     * Returns the StartLaterQueue used to hold objects that should be
     * started at the end of scripts.
     * 
     * @return the current StartLaterQueue
     */
    public final StartLaterQueue getContext() {
        return context;
    }
    
    /**
     * Sets the current StartLaterQueue used to hold objects that should be
     * started at the end of scripts.
     * 
     * @param context the current StartLaterQueue
     */
    public final void setContext(StartLaterQueue context) {
        this.context = context;
    }
    
    /**
     * Adds the specified component to the current StartLaterQueue.
     * 
     * @param component the component to start later
     * @param flags component-specific flags
     * @return true if there is a StartLaterQueue, false otherwise
     */
    public final boolean applyOption(ManagedComponent component, int flags) {
        // Without a queue, the component is not enqueued and the caller decides what to do.
        if (context == null) {
            return false;
        }
        context.enqueue(component, flags);
        return true;
    }
    
    /**
     * Returns the current configuration file.
     * 
     * @return the file being parsed or null if none is being parsed
     */
    public final File currentFile() {
        // The head of the stack is the innermost file being parsed.
        return includeStack.peekFirst();
    }
    
    /**
     * Exits from the current configuration file.
     * 
     * @return the next configuration file to parse or null if there is none
     */
    public final File popFile() {
        return includeStack.pollFirst();
    }
    
    /**
     * Pushes a file to the stack of configuration files to parse.
     * 
     * @param file the file to parse. This method throws an exception if the
     *     same file is already being parsed
     * @throws Exception i.e. IOException
     */
    public final void pushFile(File file) throws Exception {
        // Canonical paths make the same file, reached through different relative paths or links,
        // compare equal.
        String path = file.getCanonicalPath();
        for (File fi : includeStack) {
            if (fi.getCanonicalPath().equals(path)) {
                throw new ScriptException("Already including file: " + file);
            }
        }
        // The file is added only after the check, so a rejected file leaves the stack unchanged.
        includeStack.addFirst(file);
    }

    /**
     * Dummy method that writes a message to this parser's output. This
     * implementation discards the message, descendants handle actual output.
     * 
     * @param message format of the message to print
     * @param params format arguments
     * @throws Exception i.e. an IOException
     */
    public void print(String message, Object...params) throws Exception {
        // do nothing
    }
    
    /**
     * Returns the output written by print() calls.
     * 
     * @return contents of the output buffer or null if none is being kept
     */
    public String getOutput() {
        return null;
    }
}
