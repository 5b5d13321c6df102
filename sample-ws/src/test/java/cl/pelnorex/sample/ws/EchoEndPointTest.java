/*
 * Starts Jetty from the application's jetty.xml, connects two JDK websocket clients to /echo, and
 * checks that a text sent by one reaches both, and that after one closes the other still receives.
 * Each Client queues incoming texts, which the test drains with a bounded wait.
 */
package cl.pelnorex.sample.ws;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.ResourceFactory;
import org.eclipse.jetty.xml.XmlConfiguration;
import org.junit.jupiter.api.Test;

/** The websocket application in Jetty, as jetty.xml starts it. */
class EchoEndPointTest {

	/** A websocket client that keeps the texts it receives. */
	static final class Client implements WebSocket.Listener {
		final BlockingQueue<String> received = new LinkedBlockingQueue<>();

		@Override
		public CompletionStage<?> onText(WebSocket socket, CharSequence data, boolean last) {
			received.add(data.toString());
			// Asks for one more message; without it the JDK WebSocket stops delivering after the
			// first.
			socket.request(1);
			return null;
		}

		String next() throws InterruptedException {
			// Returns null after ten seconds with no text, so a missing broadcast fails the
			// assertion instead of hanging.
			return received.poll(10, TimeUnit.SECONDS);
		}
	}

	@Test
	void broadcastsEachTextToEveryOpenSession() throws Exception {
		XmlConfiguration xml = new XmlConfiguration(ResourceFactory.root().newResource(Path.of("src/main/jetty/jetty.xml")));
		// Port 0 lets the system choose a free port, which is read back from the first connector.
		xml.getProperties().put("jetty.http.port", "0");
		Server jetty = (Server) xml.configure();
		jetty.start();
		try {
			URI uri = URI.create("ws://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/echo");
			HttpClient http = HttpClient.newHttpClient();
			Client a = new Client(), b = new Client();
			WebSocket wa = http.newWebSocketBuilder().buildAsync(uri, a).get(10, TimeUnit.SECONDS);
			WebSocket wb = http.newWebSocketBuilder().buildAsync(uri, b).get(10, TimeUnit.SECONDS);
			wa.sendText("hola a todos", true).get(10, TimeUnit.SECONDS);
			assertEquals("hola a todos", a.next(), "the sender gets it too");
			assertEquals("hola a todos", b.next());
			wb.sendClose(WebSocket.NORMAL_CLOSURE, "bye").get(10, TimeUnit.SECONDS);
			// With b closed, this checks that the server still delivers to the remaining session.
			wa.sendText("after", true).get(10, TimeUnit.SECONDS);
			assertEquals("after", a.next());
			wa.sendClose(WebSocket.NORMAL_CLOSURE, "bye").get(10, TimeUnit.SECONDS);
		} finally {
			jetty.stop();
		}
	}
}
