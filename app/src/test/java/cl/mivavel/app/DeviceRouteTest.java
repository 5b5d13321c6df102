/*
 * Checks the basic device route: a client sends a frame with a two-byte length prefix to a
 * listener, the switch forwards it through a connector to a plain ServerSocket peer, and the
 * peer's answer comes back to the client. freePort also serves the other tests, which import it
 * statically to pick listener ports.
 */
package cl.mivavel.app;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class DeviceRouteTest {

	@TempDir
	Path dir;

	/** Next port to try: below the system's range of ephemeral ports, so no client socket takes it meanwhile. */
	private static final java.util.concurrent.atomic.AtomicInteger nextPort =
			new java.util.concurrent.atomic.AtomicInteger(20200 + (int) (ProcessHandle.current().pid() % 50) * 200);

	/** A port that no socket holds now, for a listener the test starts. */
	public static int freePort() throws IOException {
		while (true) {
			int port = nextPort.getAndIncrement();
			// Binding and closing at once proves the port free right now; a busy port throws, and
			// the loop moves on to the next number.
			try (ServerSocket s = new ServerSocket(port)) {
				return s.getLocalPort();
			} catch (IOException busy) {
				// try the next one
			}
		}
	}

	static byte[] readFrame(DataInputStream in) throws IOException {
		// The length is an unsigned big-endian short, the same layout as BENDIAN/2B/DATA, so
		// frames hold 0 to 65535 bytes; readFully throws EOFException on a short read.
		byte[] data = new byte[in.readUnsignedShort()];
		in.readFully(data);
		return data;
	}

	static void writeFrame(DataOutputStream out, byte[] data) throws IOException {
		out.writeShort(data.length);
		out.write(data);
		out.flush();
	}

	@Test
	void routesDeviceRequestToDeviceAndBack() throws Exception {
		int listenPort = freePort();
		try (ServerSocket device = new ServerSocket(0);
				TestSwitch sw = TestSwitch.start(dir, "sw", """
						set mivaVelName SW1
						define DEVIN : DEVICES
						alter DEVIN, address "tcp://127.0.0.1:%d"
						alter DEVIN, destination "DEVOUT"
						define DEVOUT : DEVICE
						alter DEVOUT, address "tcp://127.0.0.1:%d"
						alter DEVOUT, waitReadReply TRUE
						alter DEVOUT, enqueueWhenOffline TRUE
						start DEVIN
						start DEVOUT
						""".formatted(listenPort, device.getLocalPort()))) {
			Thread peer = new Thread(() -> {
				try (Socket s = device.accept()) {
					DataInputStream in = new DataInputStream(s.getInputStream());
					DataOutputStream out = new DataOutputStream(s.getOutputStream());
					byte[] request = readFrame(in);
					writeFrame(out, ("PONG:" + new String(request, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1));
					// Blocks until the switch closes the connection, so the peer side stays open
					// while the reply travels back.
					in.read();
				} catch (IOException e) {
					// closed by the switch
				}
			});
			peer.start();
			try (Socket client = new Socket("127.0.0.1", listenPort)) {
				client.setSoTimeout(10_000);
				writeFrame(new DataOutputStream(client.getOutputStream()), "PING".getBytes(StandardCharsets.ISO_8859_1));
				assertEquals("PONG:PING", new String(readFrame(new DataInputStream(client.getInputStream())), StandardCharsets.ISO_8859_1));
			}
		}
	}
}
