package cl.mivavel.app.core;

/**
 * Specific switch exception.
 */
public class SwitchException extends RuntimeException {

	/** Serial Version */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new Exception
	 */
	public SwitchException() {}

	/**
	 * Creates a new Exception
	 * @param message Error message
	 */
	public SwitchException(String message) {
		// Unchecked, so handleRequest can throw it for a missing or unknown destination without
		// declaring it.
		super(message);
	}

	/**
	 * Creates a new Exception
	 * @param message Error message
	 * @param cause Invoking Throwable
	 */
	public SwitchException(String message, Throwable cause) {
		super(message, cause);
	}
}
