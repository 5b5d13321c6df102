/*
 * Accepts twin connections, creates one TwinLink per connection, and fans multicast payloads out
 * to those links. It also holds the script option RemoveSwitchName. Each TwinLink copies that
 * option once when created, so a change affects only links accepted later.
 */
package cl.mivavel.app.link;

import cl.mivavel.app.channel.Channel;
import cl.mivavel.app.channel.Listener;
import cl.mivavel.app.codec2.MivaVelMessage;
import cl.mivavel.app.command.ScriptParser;
import cl.mivavel.app.core.SwitchRunner;
import cl.mivavel.app.util.AppLogger;
import cl.mivavel.lib.message.Message;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.util.Map;

public final class Hub
		extends Listener<TwinLink> {

    // =====================
    //        NetHub
    // =====================


    // Codec Options
    //
    private volatile Boolean removeSwitchName;


	public Hub(
			SwitchRunner  app,
    		String        name,
    		int           startOrder) throws Exception {

	    super(app,
			  name, startOrder,
			  20107);
	}


	// ===========================
	//        TWIN Interface
	// ===========================
	
    final boolean isRemoveSwitchName() {

		// removeSwitchName stays null until a script sets it; null is read as false.
		var value =
				this.removeSwitchName;

    	return (
    		value != null
			? value
			: false);
    }

    public final ByteBuffer dispatchMulticast(
    		String         serverText,
    		MivaVelMessage message,
    		ByteBuffer     payload)
    			throws Exception {

    	// Send Broadcast to Twins
    	//
	    for (var remote :
	    	this.<TwinLink>getChannels()) {
	
	    	// Check Server
	    	//
	    	var remoteServers =
	    			remote.getRouteLabel();
	    	
	    	// Links with no route label (still handshaking or after an error) are skipped, as are
	    	// links whose label already appears in serverText.
	    	if (remoteServers == null
	    			|| serverText.indexOf(remoteServers) >= 0) {
	    		
	    		continue;
	    	}
	
	    	// Encode Message
	    	//
	        if (payload == null) {
	    	    // Encoded at most once, by the first eligible link, then reused for the rest and
	    	    // returned to the caller.
	    	    payload =
	    	    	remote.encodeMessage(message);
	        }
	
	        // Send Remote
	        //
	        try {
	        	// Each write gets its own read-only view, so one write moving its position does
	        	// not disturb the buffer passed to the next link.
	        	remote.writeBufferAsync(
	        			payload.asReadOnlyBuffer());
	        	
	            // With serverText "/A/", a "/B/" link is written and serverText becomes "/A//B/",
	            // so a second "/B/" link is skipped. A failed write leaves serverText unchanged.
	            serverText += remoteServers;
	        }
	        catch (IOException exception) {
	            var serviceName =
	            		message.getLabel(Message.Label.ServiceName);
	
	            AppLogger.severe(exception,
					"Error dispatching multicast %s",
					serviceName);
	        }
	    }
    		
    	return payload;
    }


	// ===========================
	//          Properties
	// ===========================
	
	@Override
	protected final void describe(
			Map propMap) {
		
		// Set Super Properties
		//
		super.describe(propMap);
		
		// Set Local Properties
		//
	    propMap.put("Remove Switch Name",
	    	this.isRemoveSwitchName());
	}


	// ===========================
	//        Script Interface
	// ===========================
	
	@Override
	protected final void describeFields(
			Map propMap) {
		
		// Unlike describe, this shows the raw field, so null means the option was never set.
		super.describeFields(propMap);
		
		propMap.put("removeSwitchName",
				this.removeSwitchName);
	}
	

	@Override
	public final boolean applyOption(
			ScriptParser parser) throws Exception {

		// Process Options
		//
		switch (parser.getUpperText()) {
		case "REMOVESWITCHNAME":
														// REMOVESWITCHNAME <boolean>
			// Parse Flag
			this.removeSwitchName
				= parser.expectBoolean("RemoveSwitchName");
			
			break;
			
		default:

			// Parse Super
			//
			if (!super.applyOption(parser)) {
				// false means neither this class nor the superclass knew the option.
				return false;
			}
		}

		return true;
	}


    // ============================
    //          Factory
    // ============================


    @Override protected final TwinLink createChannel(
			AsynchronousSocketChannel client,
			URI 				      source) throws Exception {

		return new TwinLink(this, client, source);
    }

}
