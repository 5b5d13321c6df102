package cl.pelnorex.netclient;

/**
 * An error of a server program or of its link to the switch. Thrown by a transaction, it becomes
 * an error reply (NAK) to the request.
 */
public class NetException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NetException(String message) {
        super(message);
    }
}
