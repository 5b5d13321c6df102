/*
 * Runs as a server program hosted by a meta-server in the tests, with each request service using
 * one resource of its ServerContext and replying with the text that resource returns. Request
 * listeners are registered in handleInitialize, so they exist only once the hosted server has been
 * initialised. Every stop reason goes into the static STOPS queue, which the tests poll to see
 * that an instance stopped.
 */
package cl.mivavel.app.control;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ProxySelector;
import java.net.URI;
import java.sql.ResultSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import cl.mivavel.lib.server.DeplayedEvent;
import cl.mivavel.lib.server.PendingReply;
import cl.mivavel.lib.server.ServerChannel;
import cl.mivavel.lib.server.ServerContext;

/**
 * A server program that a meta-server hosts in the tests; each service uses one resource of its
 * ServerContext.
 */
public class HostedServer extends ServerChannel {

	/** The reasons the instances were given when they stopped. */
	static final BlockingQueue<String> STOPS = new LinkedBlockingQueue<>();

	@Override
	protected void handleStop(String reason) {
		STOPS.add(reason);
	}

	@Override
	protected void handleInitialize() {
		ServerContext ctx = getServerContext();
		addRequestListener("HELLO", event -> event.sendReply("hello from %d", ctx.getProcessID()));
		// The table survives between calls because the database URL keeps the in-memory database
		// open, so the reply counts every row inserted so far: the first call gives rows=1.
		addRequestListener("SQL", event -> event.sendReply("%s", ctx.<String>executeSQL("main", con -> {
			con.createStatement().execute("create table if not exists t(v varchar(20))");
			var insert = con.prepareStatement("insert into t values (?)");
			insert.setString(1, event.getMessage().getText());
			insert.executeUpdate();
			try (ResultSet rs = con.createStatement().executeQuery("select count(*) from t")) {
				rs.next();
				return "rows=" + rs.getInt(1);
			}
		}, getName(), "insert")));
		// The message text names the SSH configuration to use, such as box or stranger, so one
		// service can test both an accepted and a refused host key.
		addRequestListener("SSH", event -> event.sendReply("%s", ctx.<String>executeJsch(event.getMessage().getText(), session -> session.getServerVersion(), getName(), "version")));
		// Writes the message text as one line and replies with the first line read back; against
		// the test's echo server "ping" comes back as "echo:ping".
		addRequestListener("SOCKET", event -> event.sendReply("%s", ctx.<String>executeSocket("echo", socket -> {
			new PrintWriter(socket.getOutputStream(), true).println(event.getMessage().getText());
			return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
		}, getName(), "echo")));
		addRequestListener("TASK", event -> event.sendReply("%s", ctx.<String>executeTask(() -> "task done", getName(), "job")));
		addRequestListener("SHARED", event -> event.sendReply("counter=%s", ctx.enterSharedInteger("counter", 5)));
		// Registers a pending reply under the message text, then replies after a 200 ms delay,
		// reporting whether that pending reply could still be removed by its key.
		addRequestListener("LATER", event -> {
			String key = event.getMessage().getText();
			ctx.addPendingReply(new Pending(key));
			ctx.addDelayedEvent(new DeplayedEvent(200) {
				@Override
				public void dispatch() throws Exception {
					event.sendReply("later %s, pending %s", key, ctx.removePendingReply(key) != null);
				}
			});
		});
		// Replies with the proxies the default selector picks for a test URI, showing whether the
		// meta-server's proxy settings are in effect.
		addRequestListener("PROXY", event -> event.sendReply(
				ProxySelector.getDefault().select(URI.create("http://example.test/x")).toString()));
		addRequestListener("MAIL", event -> {
			ctx.sendMail(getName(), "alerts", "From a hosted server", event.getMessage().getText());
			event.sendReply("mailed");
		});
	}

	/**
	 * The record component is named getReplyKey, so its accessor gives the key, and isStale always
	 * returns false.
	 */
	record Pending(String getReplyKey) implements PendingReply {
		@Override
		public boolean isStale(long nowMillis, long timeoutMillis) {
			return false;
		}
	}

}
