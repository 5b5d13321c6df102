package cl.mivavel.app;

import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Properties;

import cl.mivavel.lib.server.ServerChannel;
import cl.mivavel.lib.server.ServiceException;

/**
 * A server program for the tests: ECHO answers "echo:" and the request's object or text, FAIL
 * answers with an error.
 */
public class EchoServer extends ServerChannel {

	@Override
	protected void handleInitialize() {
		addRequestListener("ECHO", event -> {
			Object body = event.getMessage().getObject(Object.class);
			event.sendReply("echo:%s", body != null ? body : event.getMessage().getText());
		});
		addRequestListener("FAIL", event -> {
			throw new ServiceException(404, "nothing here");
		});
	}

	/** Run as a copy by the switch: the properties come from SERVER_PROPS. */
	public static void main(String[] args) throws Exception {
		System.out.println("args=" + Arrays.toString(args));
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(System.getenv("SERVER_PROPS"))) {
			props.load(in);
		}
		new EchoServer().execute(System.getProperty("server.name"), props, null);
	}
}
