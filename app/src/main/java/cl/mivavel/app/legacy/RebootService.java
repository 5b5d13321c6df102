/*
 * Answers the BOOT request, or its "[*]" alias, with two replies in order: first a reply with
 * protocol code 53 granting the reboot, then a notice with protocol code 36. Before replying it
 * stores a label on the caller's channel, built from the request.
 */
package cl.mivavel.app.legacy;

import cl.mivavel.app.channel.Channel;
import cl.mivavel.app.codec2.MivaVelMessage;
import cl.mivavel.app.core.ManagedState;
import cl.mivavel.app.core.SwitchException;
import cl.mivavel.app.core.SwitchRunner;
import cl.mivavel.lib.message.Message;

public final class RebootService extends ContentService {


public RebootService(SwitchRunner appRunner, String name, int startOrder) {

	super(appRunner, "PDTSER", name, startOrder);

	this.addService("BOOT");
	this.setState(ManagedState.IDLE);
}

//==============================================================================
// Server Dispatching
//==============================================================================

@Override
public final void dispatch(MivaVelMessage request) throws Exception {

	final String label;

	switch (((label = request.getLabel(Message.Label.ServiceName)) != null) ? label : "null") {

		case "BOOT":
		case "[*]": {
			Channel channel;

			if ((channel = request.getChannel()) != null) {
				// Casting the protocol code to char makes the label start with that character:
				// code 65 and text "X1" give "AX1". Without a channel no label is set, but both
				// replies are still sent.
				channel.setLabel((char)request.getProtCode() + request.getText());
			}

			final MivaVelMessage reply;
			(reply = request.replyOk("")).setProtCode(53);
			reply.setText("Reboot permission granted");

			// The grant goes out before the notice. Each reply is built with replyOk("") and then
			// given its own code and text.
			request.send(reply);

			final MivaVelMessage notice;
			(notice = request.replyOk("")).setProtCode(36);
			notice.setText(" Aplicacion REINICIADA por el procesador de comunicaciones");

			request.send(notice);
			break;
		}

		default:
			throw new SwitchException("Undefined PDTSER service: "
				+ label);
	}
}

} // end of RebootService class
