package cl.mivavel.app;

import cl.mivavel.lib.channel.ChannelFilter;
import cl.mivavel.lib.channel.FilterContext;
import cl.mivavel.lib.message.Message;

/** A plug-in filter for the tests: drops inbound "DROP", marks what goes out with '!' and the switch's name. */
public class DropFilter implements ChannelFilter {

	@Override
	public void initialize(FilterContext context) {
		context.info("filter on %s", context.getName());
	}

	@Override
	public boolean afterInboundReceived(FilterContext context, Message msg) {
		return !"DROP".equals(msg.getText());
	}

	@Override
	public boolean beforeOutboundSent(FilterContext context, Message msg) {
		msg.setText(msg.getText() + "!" + context.getServerParam("mivaVelName"));
		return true;
	}

	@Override
	public void terminate(FilterContext context) {
	}
}
