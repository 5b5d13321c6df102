/*
 * Forwards requests to another destination by overwriting their switch, server and service labels
 * and handing them back to the server application. applyOption parses the DESTINATION option into
 * optional switch, server and service parts. start checks those parts, builds the description text
 * and copies them into the label fields that dispatch reads. Requests are accepted only in IDLE
 * state, which a successful start sets, and stop moves the proxy to STOPPED; describe reports how
 * many requests were forwarded.
 */
package cl.mivavel.app.proxy;

import cl.mivavel.app.codec2.MivaVelMessage;
import cl.mivavel.app.command.ScriptException;
import cl.mivavel.app.command.ScriptParser;
import cl.mivavel.app.core.ManagedComponent;
import cl.mivavel.app.core.ManagedState;
import cl.mivavel.app.core.SwitchException;
import cl.mivavel.app.core.SwitchRunner;
import cl.mivavel.lib.message.Message;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ProxyHandler extends ManagedComponent {

private final AtomicInteger requestCount = new AtomicInteger(0);
private volatile String resolvedDestination = "<none>";

private volatile String destination;
private volatile String switchName;
private volatile String serverName;
private volatile String serviceName;

/**
 * Snapshot taken in start and read by dispatch. A destination changed through applyOption after
 * start takes effect only at the next start.
 */
private volatile String switchLabel;
private volatile String serverLabel;
private volatile String serviceLabel;


public ProxyHandler(
	SwitchRunner appRunner,
	String name,
	int startOrder) {

	this(appRunner, "PROXY", name, startOrder);
}

private ProxyHandler(
	SwitchRunner appRunner,
	String type,
	String name,
	int startOrder) {

	super(appRunner, type, name, startOrder);
}

@Override
public final String getDescription() {
	return resolvedDestination;
}

//==============================================================================
// Switch Life-Cycle
//==============================================================================

private static final Pattern DESTINATION_PATTERN = Pattern.compile(
	"^(?:([\\w-]+)\\:)?([\\w-]+)?(?:\\.(\\[.\\]|[\\w-]+))?$");


@Override
public final void start() throws Exception {

	super.start();

	if (this.destination == null) {
		throw new SwitchException("Proxy missing destination: "
			+ this.getName());
	}

	// A switch part that names this switch, by its own name or by its domain name, is rejected.
	// The comparison is exact, and switchName was already upper-cased in applyOption.
	if (getConfig().getMivaVelName().equals(this.switchName)) {
		throw new SwitchException("Invalid Proxy destination Switch: "
			+ this.destination);
	}

	if (getConfig().getDomainName().equals(this.switchName)) {
		throw new SwitchException("Invalid Proxy destination Switch: "
			+ this.destination);
	}

	// Without a switch part, the server part may not be missing or this proxy's own name: either
	// would route the request back to this proxy.
	if ((this.switchName == null) && (this.serverName == null || this.getName().equals(this.serverName))) {
		throw new SwitchException("Invalid Proxy destination Server: "
			+ this.destination);
	}

	StringBuilder builder = new StringBuilder();

	if (this.switchName != null) {
		builder.append(this.switchName).append(':');
	}

	// A missing server shows as the proxy's own name and a missing service as "*". Switch null,
	// server "GW" and service null give "GW.*"; "sw1:gw.[C]" gives "SW1:GW.[C]".
	builder.append((this.serverName != null) ? this.serverName :
		this.getName());

	builder.append('.').append((this.serviceName != null) ? this.serviceName :
		"*");

	this.resolvedDestination = builder.toString();

	this.switchLabel = this.switchName;
	this.serverLabel = this.serverName;
	this.serviceLabel = this.serviceName;

	this.setState(ManagedState.IDLE);
}

@Override
public final void stop(String reason) throws Exception {

	this.setState(ManagedState.STOPPED);
}

//==============================================================================
// Switch Operations
//==============================================================================

@Override
public final void dispatch(MivaVelMessage request) throws Exception {

	// Only IDLE accepts requests; stop moves the proxy to STOPPED.
	if (this.getState() != ManagedState.IDLE) {
		throw new SwitchException("Proxy not started: " + this.getName());
	}

	final String switchName;
	final String serverName;
	final String serviceName;

	// Only the parts that are present overwrite labels. A destination of "GW" changes the server
	// name and leaves the request's own service label as sent.
	if ((switchName = this.switchLabel) != null) {
		request.putLabel(Message.Label.SwitchName, switchName);
	}

	if ((serverName = this.serverLabel) != null) {
		request.putLabel(Message.Label.ServerName, serverName);
	}

	if ((serviceName = this.serviceLabel) != null) {
		request.putLabel(Message.Label.ServiceName, serviceName);
	}

	this.requestCount.incrementAndGet();

	// The count rises before the hand-off, so a request that then fails in handleRequest is still
	// counted.
	this.getServerApp().handleRequest(request);
}

//==============================================================================
// Switch Inspection
//==============================================================================

@Override
protected final void describe(Map<String, Object> attributes) {

	super.describe(attributes);

	attributes.put("Destination", this.destination);
	attributes.put("Request Count", this.requestCount.get());
}

@Override
protected final void describeFields(Map<String, Object> parameters) {

	super.describeFields(parameters);

	parameters.put("destination", this.destination);
}

//==============================================================================
// Config Properties
//==============================================================================

@Override
public final boolean applyOption(ScriptParser options) throws Exception {

	switch (options.getUpperText()) {

		case "DESTINATION": {
			final String destination = options.expectString("Destination");
			final Matcher matcher;

			// The pattern takes an optional "switch:" prefix, an optional server and an optional
			// ".service". Each part uses word characters or hyphens, except that a service may
			// instead be one character in brackets, such as "[C]". "sw1:gw.LOG_INFO" gives switch
			// "sw1", server "gw" and service "LOG_INFO". An empty string also matches, with every
			// part null, and start then rejects it.
			if (!(matcher = DESTINATION_PATTERN.matcher(destination)).matches()) {
				throw new ScriptException("Invalid destination: " + destination);
			}

			final String switchName = matcher.group(1);
			final String serverName = matcher.group(2);
			final String serviceName = matcher.group(3);

			this.destination = destination;
			this.switchName = (switchName != null) ? switchName.toUpperCase() : null;
			this.serverName = (serverName != null) ? serverName.toUpperCase() : null;
			// The service is kept as written, while the switch and server parts are upper-cased.
			this.serviceName = serviceName;

			return true;
		}

		default: {
			// Any other option goes to the base class, whose result is returned.
			return super.applyOption(options);
		}
	}
}

} // end of ProxyHandler class
