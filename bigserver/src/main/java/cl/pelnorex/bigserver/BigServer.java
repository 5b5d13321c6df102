/*
 * Runs an echo server: main chooses a server name and properties file, reads the netserver URI and
 * layout URL with defaults, then builds the server and hands control to execute. A BIG-MESSAGE
 * request gets an acknowledgement carrying its own data bytes.
 */
package cl.pelnorex.bigserver;

import cl.pelnorex.netclient.Message;
import cl.pelnorex.netclient.ServerChannel;
import cl.pelnorex.netclient.TransactionListener;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Test server that answers every BIG-MESSAGE transaction by sending
 * the received data bytes back to the caller.
 */
public final class BigServer extends ServerChannel {
    
    private static Logger logger = Logger.getLogger(BigServer.class.getName());
    
    /** Creates a new instance of BigServer */
    public BigServer() {
        // bigMessageListener is declared below, but Java runs field initializers before this
        // constructor body, so the listener passed here is not null.
        registerTransaction("BIG-MESSAGE", bigMessageListener);
    }
    
    private final TransactionListener bigMessageListener = new TransactionListener() {
        public final void processTransaction(String tranId, Message request) throws Exception {
            byte[] sendData = request.getDataBytes();
            /* Sending response */
            Message response = new Message();
            response.setDataBytes(sendData);
            sendAckReply(response);
        }
    };
    
    public static void main(String[] args) {
        try {
            // For args {"foo"} the name is FOO and the file tried first is FOO.properties.
            String serverName = (args.length == 0) ? "BIGSER" : args[0].toUpperCase();
            String propFileName = serverName + ".properties";
            // Try to locate the config file
            if (!new File(propFileName).exists()) {
                // Fallback order is BIGSER.properties, then METASER.properties, which is used
                // without checking that it exists.
                propFileName = "BIGSER.properties";
                if (!new File(propFileName).exists())
                    propFileName = "METASER.properties";
            }
            Properties props = loadProperties(propFileName);
            String netserverUri = props.getProperty("netserver.uri", "NETSERVER");
            String layoutUrl = props.getProperty("layouts.url", "file:///./layouts/*.asp");
            BigServer bigSer = new BigServer();
            bigSer.execute(serverName, netserverUri, layoutUrl);
            logger.info("Server terminated successfully");
        } catch (Throwable e) {
            // Catching Throwable routes Errors from startup or execute to this logger as well.
            logger.log(Level.SEVERE, "Unexpected server termination", e);
        }
    }
}
