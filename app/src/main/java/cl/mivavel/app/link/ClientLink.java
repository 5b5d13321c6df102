/*
 * Runs the dialling side of a twin link: it opens the handshake, then passes messages in both
 * directions. onStart sends a Connect frame listing local server names and credentials. The peer's
 * Initialize, accepted only in CONNECTED, records the remote switch and server names, is answered
 * with a bare Initialize, and moves the link to IDLE. After that, trySend and writeCompleted move
 * the state between IDLE and RUNNING, so only one trySend write is outstanding at a time, while
 * inbound Reply and Multicast frames are handed on. Protocol breaches go through sendError.
 */
package cl.mivavel.app.link;

import cl.mivavel.app.channel.ConnectionState;
import cl.mivavel.app.channel.ConnectorChannel;
import cl.mivavel.app.channel.WriteCallback;
import cl.mivavel.app.codec2.ControlFrames;
import cl.mivavel.app.codec2.MessageDecoder;
import cl.mivavel.app.codec2.MessageEncoder;
import cl.mivavel.app.codec2.MivaVelMessage;
import cl.mivavel.app.core.SwitchRunner;
import cl.mivavel.lib.message.Message;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.util.Map;

final class ClientLink
		extends ConnectorChannel
		implements WriteCallback {

    // ===========================
    //        Client Link
    // ===========================
        
    
    // Codec Objects
    //
    private final MessageDecoder decoder;
    private final MessageEncoder encoder;
    
    // Peer Description
    //
    private final String arrow;
    
    // Remote Info
    //
    private volatile String remoteServers;
    /**
     * Like remoteServers, this stays null until a valid Initialize arrives, and onError sets it
     * back to null, so getDescription and collectInfo show no peer between connections.
     */
    private volatile String remoteSwitch;
    

    ClientLink(
    		RoundRobinTwinServer server,
    		AsynchronousSocketChannel client,
    		URI target)
    				throws Exception {
    	
        super(server, client, target);

        // Set Codec Objects
        //
        this.decoder = new MessageDecoder();
        this.encoder = new MessageEncoder();
        
        // Set Properties
        //
        this.arrow = this.isSecure() ? " => " : " -> ";
    }
    
	@Override
	public final String getDescription() {
		
		var peerDescription = super.getDescription();
		
		var peerSwitch = this.remoteSwitch;
		// Before the handshake or after an error, only the base description is returned. Once set,
		// a base "x" with switch "NORTH" gives "x => NORTH" on a secure socket and "x -> NORTH"
		// otherwise.
		if (peerSwitch == null) {
			return peerDescription;
		}

		return peerDescription + arrow + peerSwitch;
    }
    
    @Override
	protected final void onStart() throws Exception {

    	super.onStart();

    	// Send Connect
    	//
		var serverBuffer =
				new StringBuilder(100);

		// Internal and traceable servers are skipped and the rest are joined by ';' with no
		// trailing separator: servers A, B and C give "A;B;C", and no eligible servers give an
		// empty list.
		for (var server :
			this.getServer().getServers()) {

			if (server.isInternal()
					|| server.isTraceable()) {
				continue;
			}

			if (serverBuffer.length() > 0) {
				serverBuffer.append(';');
			}

			serverBuffer.append(server.getName());
		}

		var serverNames =
				serverBuffer.toString();

		// Build Connect Message
		//
		var message =
	    		new MivaVelMessage(this);

		message.setType(Message.Type.Connect);

		message.putText("serverNames", serverNames);
		message.putText("twinName", this.getChannelSet().getName());
		message.putText("password", this.getChannelSet().getPassword());

		message.putText("mivaVelName", this.getConfig().getMivaVelName());
		message.putText("mivaVelVersion", SwitchRunner.readVersion());

		// Send Message
		//
		this.writeMessage(message, null);
	}
	
	@Override
	protected final void onError(Throwable error) {
		
		super.onError(error);

		// Clear Fields
		//
		this.remoteServers = null;
		this.remoteSwitch = null;
	}
	
	@Override
	protected final Message decode(ByteBuffer input) throws Exception {
		
		return this.decoder.decodeInbound(
			this.getReader(), input);
	}

	@Override
	protected final ByteBuffer encode(MivaVelMessage message) throws Exception {
		
		return this.encoder.encodeOutbound(
			this.getReader(), message);
	}
	
	@Override
	protected final void onMessage(MivaVelMessage message) throws Exception {
		
		// Check Message Type
		//
		var messageType =
				message.getType();
		
		switch (messageType) {
		case Reply:
			this.onReply(message);
			break;
		
		case Multicast:
			this.onMulticast(message);
			break;
		
		case Initialize:
			this.onInitialize(message);
			break;
		
		// A Stop from the peer is only logged; the link state is not changed here.
		case Stop:
			this.logWarning(
				"Received error condition: %s",
				message.getText());
			
			break;
			
		default:
		    this.sendError(
		    	"Invalid inbound message type: "
				+ messageType);
		}
	}
	
	private void sendError(
			String errorText) throws Exception {
		
		// Empty text is refused. Otherwise the link is marked STOPPED before the Stop frame is
		// built, so Reply and Multicast frames still arriving hit the STOPPED cases and are
		// dropped instead of raising further errors.
		if (errorText == null
				|| errorText.isEmpty()) {
			
			throw new NullPointerException(
					"Error text is null or empty");
		}

		// Stop Link
		//
		this.setState(
				ConnectionState.STOPPED);

		// Send Error
		//
		this.logWarning(
				"Sending error message: %s",
				errorText);
		
		var message =
				new MivaVelMessage(this);

		message.setType(Message.Type.Stop);
		message.setText(errorText);
		
		this.sendMessage(message,
				true);
	}
	

	private void onReply(
			MivaVelMessage message) throws Exception {

		// Check State
		//
		var linkState =
				this.getState();

		// Replies are taken in IDLE and also in RUNNING, while a trySend write still awaits
		// writeCompleted. In CONNECTED, before the handshake finishes, a reply is a protocol
		// error.
		switch (linkState) {
		case IDLE:
		case RUNNING:
			break;

		case STOPPED:
			// Ignore Reply
			return;

		default:
			this.sendError(
					"Reply in wrong state: "
					+ linkState);
			return;
		}

		// Dispatch Reply
		//
		this.routeReply(message);
	}

	private void onMulticast(
			MivaVelMessage message) throws Exception {

		// Check State
		//
		var linkState =
				this.getState();

		// Uses the same state rule as onReply; accepted multicasts go to the server's
		// withdrawRequest.
		switch (linkState) {
		case IDLE:
		case RUNNING:
			break;

		case STOPPED:
			// Ignore Multicast
			return;

		default:
			this.sendError(
					"Multicast in wrong state: "
					+ linkState);
			return;
		}

		// Dispatch Broadcast
		//
		this.getServer().withdrawRequest(message);
	}

	private void onInitialize(
			MivaVelMessage initial) throws Exception {
		
		var message =
				initial;
		
		// State Check
		//
		var linkState =
				this.getState();

		// Initialize is valid only once, straight after connecting; a repeat once the link is IDLE
		// stops it.
		if (linkState != ConnectionState.CONNECTED) {

			this.sendError(
					"Initialize in wrong state: "
					+ linkState);
			return;
		}
		
		// Remote MivaVel
		//
		String remoteSwitch;
		
		remoteSwitch =
			message.getText("mivaVelName");
		
		if (remoteSwitch == null
				|| remoteSwitch.isEmpty()) {

			this.sendError(
					"Missing switch name");
			return;
		}
		
		// Check Server Names
		//
		String serverNames;
		
		serverNames =
			message.getText("serverNames");
		
		// An empty server list is accepted; only a missing field is an error.
		if (serverNames == null) {

			this.sendError(
					"Missing remote server names");
			return;
		}

		// Build Initialize Message
		//
		message =
			new MivaVelMessage(this);
		
		message.setType(Message.Type.Initialize);
		
		// This reply carries no fields and is written without a callback, so it does not go
		// through writeCompleted.
		this.writeMessage(message, null);

		// Set Names
		//
		this.remoteServers = serverNames;
		// Stored in upper case, so the peer's choice of case does not change how the name is
		// shown.
		this.remoteSwitch = remoteSwitch.toUpperCase();

		// Start Active
		//
		this.setState(ConnectionState.IDLE);
	}
	
	final boolean trySend(
			MivaVelMessage message) throws Exception {
		
		// Returns false without writing unless the link is IDLE, which covers still handshaking,
		// stopped or busy. The compare-and-set makes the check and the claim one step, so two
		// callers cannot both send. Writing with this as callback makes writeCompleted return the
		// link to IDLE.
		if (!this.compareAndSetState(
				ConnectionState.IDLE,
				ConnectionState.RUNNING)) {
			
			return false;
		}

	    // Build Reply Path
		//
	    this.buildReplyPath(message);
	    
	    // Write Message to Link
	    //
	    this.writeMessage(message, this);
	    
	    return true;
	}

	/**
	 * Returns the link from RUNNING to IDLE whether or not the write failed, so the next trySend
	 * can go ahead. A link stopped meanwhile stays STOPPED.
	 */
	@Override
	public final boolean writeCompleted(
			Throwable error) {
		
		// Set Idle State
		//
		this.compareAndSetState(
			ConnectionState.RUNNING,
			ConnectionState.IDLE);
		
		return true;
	}
	
	@Override
	protected final ByteBuffer createPollMessage()
			throws Exception {
		
		return ControlFrames.pollEnq();
	}
	
	@Override
	protected final void collectInfo(
			Map<String, Object> optionsMap) {
		
		super.collectInfo(optionsMap);
		
		// Remote Info
		//
		optionsMap.put("Remote MivaVel", this.remoteSwitch);
		optionsMap.put("Remote Servers", this.remoteServers);
	}
	
}
