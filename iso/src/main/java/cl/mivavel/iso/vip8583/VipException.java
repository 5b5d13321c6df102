/*
 * Unchecked exception that the codecs throw for undefined fields and out-of-range lengths, so
 * callers need not declare it.
 */
package cl.mivavel.iso.vip8583;

public class VipException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public VipException() {
		super();
	}

	public VipException(String message) {
		super(message);
	}

	public VipException(Throwable cause) {
		super(cause);
	}

	public VipException(String message, Throwable cause) {
		super(message, cause);
	}
}
