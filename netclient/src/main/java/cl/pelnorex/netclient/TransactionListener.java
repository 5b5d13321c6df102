package cl.pelnorex.netclient;

/**
 * Serves one transaction (service) of a server program.
 */
public interface TransactionListener {

    void processTransaction(String tranId, Message request) throws Exception;
}
