/*
 * A server channel that handles three transaction kinds. A CLIENT request is padded and relayed as
 * DAEDEVICE.TRAN, and its reply is returned to the caller. DEVICE and DAEDEVICE payloads are
 * unpacked, logged with label 83, and followed by releaseHold. main picks a properties file, reads
 * the hub URI and layouts URL with defaults, and runs execute, logging any failure as severe.
 */
package cl.pelnorex.devserver;

import cl.pelnorex.netclient.Message;
import cl.pelnorex.netclient.NetException;
import cl.pelnorex.netclient.ServerChannel;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Servidor que maneja las transacciones:
 * 
 * CLIENT    - Reenvia los datos como DAEDEVICE.TRAN y responde con la respuesta
 * DEVICE    - Registra el mensaje original y libera la espera
 * DAEDEVICE - Registra el mensaje original y libera la espera
 * 
 */
public final class DevServer extends ServerChannel {

	private static Logger log = Logger.getLogger(DevServer.class.getName());
	
	//-----------------------------------------------------------------------------

	public final void processInit(boolean connect) {
		// The connect flag is not checked, so the hold is released on every init call.
		this.releaseHold();
	}
	
	//-----------------------------------------------------------------------------

	public final void processTransaction(String transaction, Message message) {
		
		if ("CLIENT".equals(transaction)) {
			// client --> CLIENT --> DAEDEVICE.TRAN --> client
			String application = message.getData();
			// Pads on the right, so "ABC" becomes "ABC@@@@@@@". Data of 10 or more characters is
			// sent unchanged, not truncated.
			while (application.length() < 10) {
				application += "@"; // Pad hasta 10 caracteres
			}
			log.info("Sending transaction DAEDEVICE.TRAN: " + application);
			// Waits for the reply inside this handler, then passes that reply's data back as the
			// ack.
			String reply = sendTransaction("DAEDEVICE.TRAN", application).getData();
			log.info("Received reply DAEDEVICE.TRAN: " + reply);
			sendAckReply(reply);
			return;
		}
		
		if ("DEVICE".equals(transaction)) {
			byte binary[] = message.getDataBytes();
			final boolean MACHINE_ENDIAN = true;
			// The payload is itself a serialized message, and the whole byte array from offset 0
			// is decoded.
			Message original = Message.unserialize(binary, 0, binary.length, MACHINE_ENDIAN);
			String serverName = original.getLabel(83);
			log.info("message=[" + message.getData() + "] original=[" + original.getData() + "] serverName=[" + serverName + "]");
			releaseHold();	
			return;
		}
		
		if ("DAEDEVICE".equals(transaction)) {
			byte binary[] = message.getDataBytes();
			final boolean MACHINE_ENDIAN = true;
			Message original = Message.unserialize(binary, 0, binary.length, MACHINE_ENDIAN);
			String serverName = original.getLabel(83);
			log.info("message=[" + message.getData() + "] original=[" + original.getData() + "] serverName=[" + serverName + "]");
			releaseHold();	
			return;
		}	

		// Every other transaction name ends here.
		throw new NetException("Unknown transaction: " + transaction);
	}
	
	//-----------------------------------------------------------------------------
	
	public static void main(String[] args) {

		try {
			// The name is upper-cased, so "devser" also looks for DEVSER.properties.
			String name = (args.length == 0) ? "DEVSER" : args[0].toUpperCase();
			String filename = name + ".properties";
			// The lookup order is NAME.properties, then DEVSER.properties, then
			// METASER.properties, which is used even if it does not exist.
			if (!new File(filename).exists()) {
				filename = "DEVSER.properties"; // Default
				if (!new File(filename).exists()) {
					filename = "METASER.properties"; // Default
				}
			}
			
			Properties properties = ServerChannel.loadProperties(filename);
			
			final String uri		= properties.getProperty("netserver.uri", "NETSERVER");
			final String layouts	= properties.getProperty("layouts.url", "file:///./layouts/*.asp");
			
			// Lanzar servidor ...			
			DevServer server = new DevServer();
			server.execute(name, uri, layouts);

			log.info("Server terminated successfully");
		}
		
		catch (Throwable th) {
			// Because this catches Throwable, errors end here too and main returns normally.
			log.log(Level.SEVERE, "Unexpected server termination", th);
		}
	}
			
}
//-----------------------------------------------------------------------------
