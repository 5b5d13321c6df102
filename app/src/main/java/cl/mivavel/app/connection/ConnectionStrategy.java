/*
 * Base for the policies that hand a connector's or listener's queued messages to its sessions.
 * Subclasses also build the session for each new socket, and may override the no-op reset to drop
 * cached session lists when the set of channels changes.
 */
package cl.mivavel.app.connection;

import cl.mivavel.app.channel.Channel;

import java.net.URI;
import java.nio.channels.AsynchronousSocketChannel;

abstract class ConnectionStrategy<C extends Channel> {
	abstract boolean dispatch(final boolean force) throws Exception;
	
	void reset() {}
	
	abstract C createSession(final AsynchronousSocketChannel channel, final URI channelUri) throws Exception;
}
