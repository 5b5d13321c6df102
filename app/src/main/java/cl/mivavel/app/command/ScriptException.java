package cl.mivavel.app.command;

import cl.mivavel.app.core.SwitchException;

/**
 * Exception thrown when a script contains invalid syntax, references a
 * non-existent object or tries to create an object with an already used name.
 */
public final class ScriptException extends SwitchException {
    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new exception without an explanatory message.
     */
    public ScriptException() {
        // do nothing
    }

    /**
     * Creates a new exception with an explanatory message.
     * 
     * @param message explanatory message
     */
    public ScriptException(String message) {
        // expectIdentifier and the other methods throw this without a throws clause, so
        // SwitchException is unchecked.
        super(message);
    }

    /**
     * Creates a new exception with an explanatory message and an underlying
     * exception that is the cause of this exception.
     * 
     * @param message explanatory message
     * @param cause wrapped exception
     */
    public ScriptException(String message, Throwable cause) {
        // HelpCommand uses this form to keep the underlying I/O failure as the cause.
        super(message, cause);
    }
}
