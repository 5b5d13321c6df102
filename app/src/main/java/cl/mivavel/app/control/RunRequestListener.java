/*
 * Handles the RUN request. It builds a ServerLaunchConfig from the message, which assigns a new
 * process ID, gets or creates the named child server and starts an instance with that
 * configuration, then logs and replies with the server name and PID.
 */
package cl.mivavel.app.control;

import cl.mivavel.lib.server.RequestEvent;
import cl.mivavel.lib.server.RequestListener;

final class RunRequestListener implements RequestListener {

	private final MetaServer server;
	
	RunRequestListener(final MetaServer server) {
		this.server = server;
	}

	@Override
	public final void handleRequest(final RequestEvent message) throws Exception {
		
		// Once expiryTime has passed, the request is refused with an error reply before the
		// message is read.
		if (!this.server.isExpired()) {
			message.sendErrorReply("Invalid RUN arguments");
			return;
		}
		
		final ServerLaunchConfig properties = new ServerLaunchConfig(this.server, message.getMessage());
		// startServer goes through getOrCreateServer, so a server already registered under the
		// name is reused.
		this.server.startServer(properties).startInstance(properties);
		
		final int processId = properties.getProcessId();
		final String serverName = properties.getServerName();
		this.server.info("Starting Server %s with PID=%d", serverName, processId);
		message.sendReply("Starting Server %s with PID=%d", serverName, processId);
	}
	
}
