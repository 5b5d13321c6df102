package cl.mivavel.app.command;

import cl.mivavel.app.codec2.MivaVelMessage;

/**
 * This class is used to decode requests to the administration service and
 * gather messages written by commands.
 * 
 */
public final class RequestScriptParser extends ScriptParser {
    private final StringBuilder output;
    private final MivaVelMessage request;
    
    /**
     * Creates a new parser object that decodes a single MivaVel administrative
     * request and execute it, storing any printed messages.
     * 
     * @param request the original request message
     * @param input script containing a single command to decode
     */
    public RequestScriptParser(MivaVelMessage request,String input) {
        // Rejecting null keeps getRequest non-null, which is how hasNoRequest tells requests from
        // scripts.
        if (request == null) {
            throw new NullPointerException("request message is null");
        }
        this.request = request;
        // Collects all text printed while running this one request; getOutput returns it.
        output = new StringBuilder(200);
        // The single command text is tokenized from its start.
        setInput(input);
    }
    
    /**
     * Returns the original request message.
     * 
     * @return the last request processed by this parser
     */
    @Override
    public final MivaVelMessage getRequest() {
        return request;
    }
    
    /**
     * Prints a formatted message which is appended to current output.
     * 
     * @param message format of a message to print
     * @param params format arguments
     * @throws NullPointerException thrown when the message is null
     */
    @Override
    public final void print(String message,Object...params) throws Exception {
        if (message == null) {
            throw new NullPointerException("message is null");
        }
        // Formatting only when arguments are given lets a message containing '%' be appended
        // literally, as help text is.
        if (params.length > 0) {
            message = String.format(message, params);
        }
        output.append(message);
    }
    
    /**
     * Returns the output written by print() calls.
     * 
     * @return the text of the output buffer, can be empty but never null
     */
    @Override
    public final String getOutput() {
        return output.toString();
    }
}
