/*
 * Runs the accepting side of a twin link handshake and then takes in requests. A Connect frame in
 * CONNECTED is checked for password, twin name, switch name and server names. It is answered with
 * an Initialize listing local servers, and the link moves to RUNNING. The peer's Initialize then
 * moves it to IDLE, the only state in which requests are dispatched. The remote switch name also
 * forms the route label Hub uses to choose multicast targets.
 */
package cl.mivavel.app.link;

import cl.mivavel.app.channel.ConnectionState;
import cl.mivavel.app.channel.ListenerChannel;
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

final class TwinLink
        extends ListenerChannel {

    // ===========================
    //        MivaVel Link
    // ===========================

    // Options
    //
    private final boolean removeSwitchName;
    

    // Codec Objects
    //
    private final MessageDecoder decoder;
    private final MessageEncoder encoder;

    
    // Peer Description
    //
    private final String arrow;
    
    
	// Link State
	//
    private volatile String routeLabel;
      
    // Peer Info
    //
    private volatile String remoteServers;
    private volatile String remoteSwitch;

	    
    /**
     * RemoveSwitchName is read from the hub once here, so later option changes do not reach this
     * link.
     */
    TwinLink(
    	Hub                  parentHub,
		AsynchronousSocketChannel 	 client,
		URI                    source)
				throws Exception {

    	super(parentHub, "TWIN",
			  client, source);

	    // Init Options
	    //
	    this.removeSwitchName =
	    	parentHub
	    		.isRemoveSwitchName();

        // Set Codec Objects
        //
        this.decoder = new MessageDecoder();
        this.encoder = new MessageEncoder();
        
        // Set Properties
        //
        this.arrow =
        	(this.isSecure() ? " <= " : " <- ");
    }
    
    /**
     * The label has the form "/NAME/". It is null until Connect succeeds and after an error, and
     * Hub skips links where it is null.
     */
    final String getRouteLabel() {
    	return this.routeLabel;
    }

    @Override
    public final String getDescription() {
    	
		var peerDescription = super.getDescription();
		
		var peerSwitch = this.remoteSwitch;
		// The arrow is " <= " on a secure socket and " <- " otherwise, placed between the base
		// description and the remote switch.
		if (peerSwitch == null) {
			return peerDescription;
		}

		return peerDescription + arrow + peerSwitch;
    }
    
    @Override
    protected final void onError(Throwable error) {
    	
    	super.onError(error);

    	// Clear Fields
    	//
    	this.remoteServers = null;
    	this.remoteSwitch = null;
    	// Clearing the label drops this link from Hub's multicast fan-out.
    	this.routeLabel = null;
    }


    
	@Override protected final Message decode(
			ByteBuffer input) throws Exception {
		
		return this.decoder.decodeInbound(
				this.getReader(), input);
	}

	@Override protected final ByteBuffer encode(
			MivaVelMessage message) throws Exception {
		
		return this.encoder.encodeOutbound(
				this.getReader(), message);
	}

	@Override protected final void onMessage(
			MivaVelMessage message) throws Exception {
		
		// Check Message Type
		//
		var messageType =
				message.getType();
		
		switch (messageType) {
		case Request:
			this.onRequest(message);
			break;
		
		case Connect:
			this.onConnect(message);
			break;
			
		case Initialize:
			this.onInitialize(message);
			break;
			
		case Stop:
			this.logWarning(
				"Received error condition: %s",
				message.getText());
			
			break;
			
		// Any other type, such as Reply or Multicast, stops the link.
		default:
		    this.sendError(
		    	"Invalid inbound message type: "
				+ messageType);
		}
	}

	private void sendError(
			String errorText) throws Exception {
		
		// Empty text is refused. Otherwise STOPPED is set before the Stop frame is built, so
		// Requests still arriving are ignored rather than answered with more errors.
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
	

	private void onConnect(
			MivaVelMessage message) throws Exception {

		// Check State
		//
		var linkState =
				this.getState();

		// Connect is accepted only once, before the handshake.
		if (linkState != ConnectionState.CONNECTED) {

			this.sendError(
					"Connect in wrong state: "
					+ linkState);
			return;
		}
		
        // Check Password
		//
		var configPassword =
			this.getChannelSet()
				.getPassword();
		
		// The password is checked only when one is configured; a frame without one then fails the
		// equals test and stops the link.
		if (configPassword != null
				&& !configPassword.isEmpty()) {
			
			var messagePassword =
					message.getText("password");
			
			if (!configPassword.equals(messagePassword)) {
				
				this.sendError(
						"Invalid twin password");
				return;
			}
		}

		// Remote Server
		//
		String remoteServer;
		
		remoteServer =
			message.getText("twinName");
		
		// The twin name must be present, though only the check uses it.
		if (remoteServer == null
				|| remoteServer.isEmpty()) {

			this.sendError(
					"Missing twin name");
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
		
		if (serverNames == null) {

			this.sendError(
					"Missing remote server names");
			return;
		}

		// Build Local Server List
		//
		var server =
				this.getServer();
		
		var serverBuffer =
				new StringBuilder(100);
		
		// Uses the same filter as the dialling side: internal and traceable servers are skipped,
		// the rest joined by ';'.
		for (var names :
			server.getServers()) {
			
			if (names.isInternal()
					|| names.isTraceable()) {
				
				continue;
			}
			
			if (serverBuffer.length() > 0) {
				serverBuffer.append(';');
			}
			
			serverBuffer.append(names.getName());
		}

		var localServerNames =
				serverBuffer.toString();

		// Build Initialize Message
		//
		message =
			new MivaVelMessage(this);
		
		message.setType(Message.Type.Initialize);

		message.putText("serverNames", localServerNames);

		message.putText("mivaVelName",
			this.getConfig().getMivaVelName());
		
		message.putText("mivaVelVersion",
			SwitchRunner.readVersion());

		// Written with no callback; completion needs no state change.
		this.writeMessage(message, null);
		
		// Set Names
		//
		this.remoteServers = serverNames;
		this.remoteSwitch = remoteSwitch.toUpperCase();
		// For switch "north" the stored name is "NORTH" and the label "/NORTH/", matched by
		// substring in Hub.dispatchMulticast. The link then waits in RUNNING for the peer's
		// Initialize.
		this.routeLabel = "/" + this.remoteSwitch + "/";

		// Start Active
		this.setState(ConnectionState.RUNNING);
	}

	private void onInitialize(
			MivaVelMessage initial) throws Exception {

		// Check State
		//
		var linkState =
				this.getState();

		// Initialize is valid only as the answer to this side's own, so any state other than
		// RUNNING stops the link.
		if (linkState != ConnectionState.RUNNING) {

			this.sendError(
					"Initialize in wrong state: "
					+ linkState);
			return;
		}

		// Start Active
		//
		this.setState(ConnectionState.IDLE);
	}

	private void onRequest(
			MivaVelMessage message) throws Exception {

		// Check Link State
		//
		var linkState =
				this.getState();

		// Requests are dispatched only in IDLE; CONNECTED or RUNNING means the handshake is
		// unfinished.
		switch (linkState) {
		case IDLE:
			break;

		case STOPPED:
			// Ignored Request
			return;

		default:
			this.sendError(
					"Request in wrong state: "
					+ linkState);
			return;
		}

	    // Remove Switch Name
	    //
	    if (this.removeSwitchName) {
	    	
	    	// With the option on, the SwitchName label is removed before dispatch.
	    	message.removeLabel(
					Message.Label.SwitchName);
	    }

	    // Dispatch Message
	    //
		this.dispatchMessage(message);
	}


	@Override protected final ByteBuffer createPollMessage()
			throws Exception {
		
		return ControlFrames.pollEnq();
	}


	@Override protected final void collectInfo(
			Map<String, Object> optionsMap) {
		
		super.collectInfo(optionsMap);
		
		// Remote Info
		//
		optionsMap.put("Remote MivaVel", this.remoteSwitch);
		optionsMap.put("Remote Servers", this.remoteServers);
	}

}
