/*
 * Drives a running switch over real TCP sockets to check its device endpoints: listeners (DEVICES)
 * that accept clients and connectors (DEVICE) that dial out to devices. Each test starts a
 * TestSwitch from a script whose ports come from freePort. It sets up peers with the Device class
 * or plain sockets, and exchanges frames built by frame and parsed by readFrame, which both
 * interpret the same codec string. Device records the frames it got on each accepted connection,
 * so assertions can check which connection carried which request. Tests wait with await or short
 * sleeps before sending, because the switch starts its sessions asynchronously.
 */
package cl.mivavel.app;

import static cl.mivavel.app.DeviceRouteTest.freePort;
import static cl.mivavel.app.TestSwitch.await;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.UnaryOperator;

import cl.mivavel.lib.message.Message;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class DeviceEndpointTest {

	@TempDir
	Path dir;

	/**
	 * Control bytes of the STXETX framing: data sits between STX and ETX, and a poll is an ENQ
	 * that readFrame answers with ACK.
	 */
	static final byte STX = 2, ETX = 3, ENQ = 5, ACK = 6;

	/**
	 * ISO-8859-1 maps each char 0 to 255 to one byte and back, so bytes and text round-trip any
	 * byte value unchanged.
	 */
	static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.ISO_8859_1);
	}

	static String text(byte[] data) {
		return new String(data, StandardCharsets.ISO_8859_1);
	}

	/** One frame of the built-in codec (FIXEDSIZE and STREAM data go as they are). */
	static byte[] frame(String codec, byte[] data) {
		// The codec string is split on '/'. For length-prefixed codecs, p[1] is the header size
		// ("2B", anything else means four bytes) and p[2] says whether the length counts the
		// header too ("FULL") or only the data.
		String[] p = codec.split("/");
		switch (p[0]) {
		case "BENDIAN", "LENDIAN": {
			int size = p[1].equals("2B") ? 2 : 4;
			// Example: "PING" under BENDIAN/4B/FULL gets header value 4 + 4 = 8, under
			// BENDIAN/2B/DATA header value 4; the buffer holds just header plus data either way.
			int length = data.length + (p[2].equals("FULL") ? size : 0);
			ByteBuffer b = ByteBuffer.allocate(size + data.length)
					.order(p[0].equals("BENDIAN") ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
			// A two-byte length is written as a signed short; values above 32767 still carry the
			// right low 16 bits, which readFrame reads back unsigned.
			if (size == 2)
				b.putShort((short) length);
			else
				b.putInt(length);
			return b.put(data).array();
		}
		case "STXETX": {
			byte[] f = new byte[data.length + 2];
			f[0] = STX;
			System.arraycopy(data, 0, f, 1, data.length);
			f[f.length - 1] = ETX;
			return f;
		}
		// STREAM and FIXEDSIZE data go out bare, so the frame boundary is whatever the reader
		// decides.
		default:
			return data;
		}
	}

	/**
	 * Reads one frame; ENQ polls on an STXETX link are answered with ACK. fixedSize is the size of
	 * a FIXEDSIZE frame.
	 */
	static byte[] readFrame(String codec, InputStream in, OutputStream out, int fixedSize) throws IOException {
		String[] p = codec.split("/");
		switch (p[0]) {
		case "BENDIAN", "LENDIAN": {
			int size = p[1].equals("2B") ? 2 : 4;
			// readNBytes returns fewer bytes only at end of stream, so a short header means the
			// peer closed.
			byte[] header = in.readNBytes(size);
			if (header.length < size)
				throw new IOException("closed");
			ByteBuffer b = ByteBuffer.wrap(header)
					.order(p[0].equals("BENDIAN") ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
			// Masking with 0xFFFF reads the two-byte length as unsigned, and FULL lengths drop the
			// header size again: header 8 under 4B/FULL yields 4 data bytes.
			int length = (size == 2 ? b.getShort() & 0xFFFF : b.getInt()) - (p[2].equals("FULL") ? size : 0);
			return in.readNBytes(length);
		}
		case "STXETX": {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			int b;
			// Bytes before STX are skipped, and an ENQ among them is a poll that is acknowledged
			// at once, so only this path needs a non-null out.
			while ((b = in.read()) != STX) {
				if (b < 0)
					throw new IOException("closed");
				if (b == ENQ) {
					out.write(ACK);
					out.flush();
				}
			}
			while ((b = in.read()) != ETX)
				data.write(b);
			return data.toByteArray();
		}
		case "STREAM": {
			byte[] buf = new byte[4096];
			// A STREAM frame is whatever one read returns, up to 4096 bytes; at end of stream read
			// gives -1, which becomes an empty array.
			int n = in.read(buf);
			return java.util.Arrays.copyOf(buf, Math.max(n, 0));
		}
		default:
			// FIXEDSIZE reads exactly fixedSize bytes, fewer only at end of stream; the sizes in
			// the codec string are not parsed here, so the caller passes the size.
			return in.readNBytes(fixedSize);
		}
	}

	/** A device that answers each frame on each connection it accepts; it records what it got. */
	static final class Device implements AutoCloseable {
		final ServerSocket server;
		/**
		 * One list per accepted connection in accept order, each holding the frames that
		 * connection delivered; copy-on-write lets test threads read while the accept thread
		 * appends.
		 */
		final List<List<String>> connections = new CopyOnWriteArrayList<>();

		Device(String codec, int fixedSize, UnaryOperator<String> answer) throws IOException {
			// Port 0 lets the system pick a free port, which port() reports to the test.
			this(new ServerSocket(0), codec, fixedSize, answer);
		}

		/**
		 * This form takes a socket bound beforehand, so a test can bring up a device on the port a
		 * connector is already dialing.
		 */
		Device(ServerSocket server, String codec, int fixedSize, UnaryOperator<String> answer) {
			this.server = server;
			Thread t = new Thread(() -> {
				while (!server.isClosed()) {
					try {
						Socket s = server.accept();
						// The list is registered before the reader starts, so a connection appears
						// in connections even before it sends anything.
						List<String> got = Collections.synchronizedList(new ArrayList<>());
						connections.add(got);
						new Thread(() -> {
							try (s) {
								while (true) {
									byte[] data = readFrame(codec, s.getInputStream(), s.getOutputStream(), fixedSize);
									// An empty frame means the peer closed and ends this
									// connection's thread; FIXEDSIZE links skip that check.
									if (data.length == 0 && !codec.startsWith("FIXEDSIZE"))
										return;
									got.add(text(data));
									String reply = answer.apply(text(data));
									// A null answer keeps the device silent, which tests use for
									// one-way routes.
									if (reply != null) {
										s.getOutputStream().write(frame(codec, bytes(reply)));
										s.getOutputStream().flush();
									}
								}
							} catch (IOException e) {
								// closed
							}
						}).start();
					} catch (IOException e) {
						// accept throws once close() closes the server socket, and that ends the
						// accept loop.
						return;
					}
				}
			});
			// As a daemon, the accept thread cannot hold the JVM open after the tests finish.
			t.setDaemon(true);
			t.start();
		}

		int port() {
			return server.getLocalPort();
		}

		@Override
		public void close() throws IOException {
			server.close();
		}
	}

	static Socket client(int port) throws IOException {
		Socket s = new Socket("127.0.0.1", port);
		// The ten-second read timeout turns a missing reply into a SocketTimeoutException instead
		// of a hung test.
		s.setSoTimeout(10_000);
		return s;
	}

	static String call(Socket s, String codec, String text, int fixedSize) throws IOException {
		s.getOutputStream().write(frame(codec, bytes(text)));
		s.getOutputStream().flush();
		// The reply is read with the same codec; fixedSize matters only under FIXEDSIZE.
		return text(readFrame(codec, s.getInputStream(), s.getOutputStream(), fixedSize));
	}

	/**
	 * Each row routes client to DEVIN (inCodec), then DEVOUT (outCodec), then Device, and back. In
	 * the FIXEDSIZE row the client sends four-byte "PING" and reads the six-byte "R:PING", while
	 * the device reads four-byte frames.
	 */
	@ParameterizedTest
	@CsvSource({ "BENDIAN/2B/DATA,BENDIAN/2B/DATA", "BENDIAN/4B/FULL,BENDIAN/4B/FULL",
			"LENDIAN/2B/DATA,LENDIAN/2B/DATA", "LENDIAN/4B/FULL,LENDIAN/4B/FULL", "STREAM,STREAM", "STXETX,STXETX",
			"FIXEDSIZE/4/6,FIXEDSIZE/6/4" })
	void builtinFramingRoundTrips(String inCodec, String outCodec) throws Exception {
		boolean fixed = inCodec.startsWith("FIXEDSIZE");
		int listenPort = freePort();
		// Only the STXETX run sets a poll period, so DEVOUT sends ENQ polls the Device must
		// acknowledge; enqueueWhenOffline lets a request arriving before the connection is up wait
		// for it.
		try (Device device = new Device(outCodec, 4, data -> "R:" + data);
				TestSwitch sw = TestSwitch.start(dir, "sw", """
						set mivaVelName SW1
						define DEVIN : DEVICES
						alter DEVIN, address "tcp://127.0.0.1:%d"
						alter DEVIN, builtinCodec "%s"
						alter DEVIN, destination "DEVOUT"
						define DEVOUT : DEVICE
						alter DEVOUT, address "tcp://127.0.0.1:%d"
						alter DEVOUT, builtinCodec "%s"
						alter DEVOUT, waitReadReply TRUE
						alter DEVOUT, enqueueWhenOffline TRUE
						alter DEVOUT, pollPeriod %d
						start DEVIN
						start DEVOUT
						""".formatted(listenPort, inCodec, device.port(), outCodec, inCodec.equals("STXETX") ? 1 : 0));
				Socket client = client(listenPort)) {
			// The switch dials the device asynchronously; waiting for the accepted connection
			// keeps the first request from racing it.
			await("connector connected", () -> !device.connections.isEmpty());
			if (inCodec.equals("STXETX"))
				Thread.sleep(1500); // a poll goes out and is acknowledged
			assertEquals("R:PING", call(client, inCodec, "PING", 6));
			assertEquals("R:PONG", call(client, inCodec, "PONG", 6));
			// Both requests travelled over the single connector connection, in order.
			assertEquals(List.of("PING", "PONG"), device.connections.get(0));
			// A 300-byte request needs both length bytes (300 > 255); fixed-size frames cannot
			// carry it.
			if (!fixed)
				assertEquals("R:" + "x".repeat(300), call(client, inCodec, "x".repeat(300), 0));
		}
	}

	/**
	 * Prefixes the switch name, which DropFilter later reads back as mivaVelName.
	 */
	static String script(String body) {
		return "set mivaVelName SW1\n" + body;
	}

	static void send(Socket s, String text) throws IOException {
		s.getOutputStream().write(frame("BENDIAN/2B/DATA", bytes(text)));
		s.getOutputStream().flush();
	}

	static String receive(Socket s) throws IOException {
		// A null out is acceptable here because readFrame only writes to out for STXETX polls.
		return text(readFrame("BENDIAN/2B/DATA", s.getInputStream(), null, 0));
	}

	@Test
	void connectorStrategiesSpreadOrHoldRequests() throws Exception {
		// offDevice is a free port nobody listens on yet, so OFFOUT starts offline.
		int seqPort = freePort(), rrPort = freePort(), fbPort = freePort(), offPort = freePort(), offDevice = freePort();
		try (Device seqDevice = new Device("BENDIAN/2B/DATA", 0, data -> null);
				Device rrDevice = new Device("BENDIAN/2B/DATA", 0, data -> null);
				Device fbDevice = new Device("BENDIAN/2B/DATA", 0, data -> "R:" + data);
				TestSwitch sw = TestSwitch.start(dir, "sw", script("""
						define SEQIN : DEVICES
						alter SEQIN, address "tcp://127.0.0.1:%d"
						alter SEQIN, destination "SEQOUT"
						define SEQOUT : DEVICE
						alter SEQOUT, address "tcp://127.0.0.1:%d"
						alter SEQOUT, maxConnections 2
						define RRIN : DEVICES
						alter RRIN, address "tcp://127.0.0.1:%d"
						alter RRIN, destination "RROUT"
						define RROUT : DEVICE
						alter RROUT, address "tcp://127.0.0.1:%d"
						alter RROUT, maxConnections 2
						alter RROUT, outboundScheduler "ROUND_ROBIN"
						define FBIN : DEVICES
						alter FBIN, address "tcp://127.0.0.1:%d"
						alter FBIN, destination "FBOUT"
						define FBOUT : DEVICE
						alter FBOUT, address "tcp://127.0.0.1:%d"
						alter FBOUT, waitReadReply TRUE
						alter FBOUT, closeAfterRead TRUE
						define OFFIN : DEVICES
						alter OFFIN, address "tcp://127.0.0.1:%d"
						alter OFFIN, destination "OFFOUT"
						define OFFOUT : DEVICE
						alter OFFOUT, address "tcp://127.0.0.1:%d"
						alter OFFOUT, enqueueWhenOffline TRUE
						alter OFFOUT, deviceQueueSize 2
						start SEQIN
						start SEQOUT
						start RRIN
						start RROUT
						start FBIN
						start FBOUT
						start OFFIN
						start OFFOUT
						""".formatted(seqPort, seqDevice.port(), rrPort, rrDevice.port(), fbPort, fbDevice.port(),
						offPort, offDevice)))) {
			// SEQOUT and RROUT each open their two connections before any request, so both lists
			// exist before the assertions index them.
			await("two connections each", () -> seqDevice.connections.size() == 2 && rrDevice.connections.size() == 2);
			Thread.sleep(300); // the sessions start
			try (Socket seq = client(seqPort); Socket rr = client(rrPort); Socket fb = client(fbPort); Socket off = client(offPort)) {
				// Sends alternate between the sequential and round-robin routes, with pauses so
				// each request is dispatched before the next.
				for (String m : List.of("a", "b", "c", "d")) {
					send(seq, m);
					send(rr, m);
					Thread.sleep(100);
				}
				await("sequential", () -> seqDevice.connections.get(0).size() == 4);
				// Sequential scheduling keeps using the first connection while it is up.
				assertTrue(seqDevice.connections.get(1).isEmpty(), "sequential uses the first connection");
				await("round robin", () -> rrDevice.connections.get(0).size() + rrDevice.connections.get(1).size() == 4);
				// With four requests, alternation puts two on each connection.
				assertEquals(2, rrDevice.connections.get(0).size(), "round robin alternates");

				await("fallback connected", () -> fbDevice.connections.size() == 1);
				send(fb, "one");
				assertEquals("R:one", receive(fb));
				// closeAfterRead makes FBOUT drop the connection after reading a reply and dial
				// again, which gives a second recorded connection.
				await("reconnected after read", () -> fbDevice.connections.size() == 2);
				Thread.sleep(300); // the new session starts
				send(fb, "two");
				assertEquals("R:two", receive(fb));
				// The second connection carried only "two", so "one" stayed on the first
				// connection, which was closed.
				assertEquals(List.of("two"), fbDevice.connections.get(1), "each reply closes the connection");

				// With OFFOUT offline and deviceQueueSize 2, only the first two requests are held;
				// q3 does not fit.
				for (String m : List.of("q1", "q2", "q3"))
					send(off, m);
				Thread.sleep(300);
				// The late device binds the port OFFOUT has been dialing, and the held requests go
				// out once it connects.
				try (Device late = new Device(new ServerSocket(offDevice), "BENDIAN/2B/DATA", 0, data -> null)) {
					await("held requests delivered", () -> !late.connections.isEmpty() && late.connections.get(0).size() == 2);
					// The extra wait shows that q3 does not arrive afterwards.
					Thread.sleep(300);
					assertEquals(List.of("q1", "q2"), late.connections.get(0), "DeviceQueueSize 2 holds two");
				}
			}
		}
	}

	/**
	 * REP and NOREP are listeners used as destinations: a request is written to the terminal
	 * connected to them, and the terminal's next frame goes back as the reply.
	 */
	@Test
	void listenerReplyAndNoReplySessions() throws Exception {
		int in1 = freePort(), in2 = freePort(), repPort = freePort(), norepPort = freePort();
		try (TestSwitch sw = TestSwitch.start(dir, "sw", script("""
				define IN1 : DEVICES
				alter IN1, address "tcp://127.0.0.1:%d"
				alter IN1, destination "REP"
				define IN2 : DEVICES
				alter IN2, address "tcp://127.0.0.1:%d"
				alter IN2, destination "NOREP"
				define REP : DEVICES
				alter REP, address "tcp://127.0.0.1:%d"
				alter REP, waitReadReply TRUE
				define NOREP : DEVICES
				alter NOREP, address "tcp://127.0.0.1:%d"
				alter NOREP, waitReadReply TRUE
				alter NOREP, closeAfterRead TRUE
				start IN1
				start IN2
				start REP
				start NOREP
				""".formatted(in1, in2, repPort, norepPort)));
				Socket terminal = client(repPort); Socket terminal2 = client(norepPort);
				Socket c1 = client(in1); Socket c2 = client(in2)) {
			// Lets the listener sessions for the four sockets start before traffic begins.
			Thread.sleep(300);
			for (String m : List.of("a", "b")) {
				send(c1, m);
				assertEquals(m, receive(terminal), "request reaches the terminal");
				send(terminal, "R:" + m);
				assertEquals("R:" + m, receive(c1), "the terminal's answer is the reply");
			}
			send(c2, "c");
			assertEquals("c", receive(terminal2));
			send(terminal2, "R:c");
			assertEquals("R:c", receive(c2));
			// NOREP's closeAfterRead closes the terminal's socket once the answer is read, so the
			// next read sees end of stream.
			assertEquals(-1, terminal2.getInputStream().read(), "no-reply session closes after the read");
		}
	}

	@Test
	void listenerAdmissionPollsAndNotices() throws Exception {
		// taken holds a port so that LATE's first start meets a port in use.
		int servicesPort = freePort(), clients = freePort(), denied = freePort(), single = freePort(), polled = freePort();
		try (Device device = new Device("BENDIAN/2B/DATA", 0, data -> null);
				ServerSocket taken = new ServerSocket(0);
				TestSwitch sw = TestSwitch.start(dir, "sw", script("""
						alter CLIENTS, address "tcp://127.0.0.1:%d"
						start CLIENTS
						define LATE : DEVICES
						alter LATE, address "tcp://127.0.0.1:%d"
						define DENIED : DEVICES
						alter DENIED, address "tcp://127.0.0.1:%d"
						alter DENIED, allowConnectionFrom "10.9.9.9"
						define SINGLE : DEVICES
						alter SINGLE, address "tcp://127.0.0.1:%d"
						alter SINGLE, maxConnections 1
						alter SINGLE, onAccept "NOTICES"
						alter SINGLE, onDisconnect "NOTICES"
						define POLLED : DEVICES
						alter POLLED, address "tcp://127.0.0.1:%d"
						alter POLLED, pollPeriod 1
						define OUT : DEVICE
						alter OUT, address "tcp://127.0.0.1:%d"
						alter OUT, onConnect "NOTICES"
						start DENIED
						start SINGLE
						start POLLED
						""".formatted(clients, taken.getLocalPort(), denied, single, polled, device.port())));
				TestClient watcher = new TestClient(clients, "watcher")) {
			// The first start meets the port held by taken; after it is closed, the second start
			// binds it, which the connection below proves.
			sw.command("start LATE");
			taken.close();
			sw.command("start LATE");
			client(taken.getLocalPort()).close(); // listens after a start on a port in use

			// An empty command result means the change was accepted; with one attempt, POLLED
			// closes a silent client after its first unanswered poll.
			assertEquals("", sw.command("alter POLLED, maxPollAttempts 1"));
			// Subscribes the watcher to NOTICES multicasts, where onAccept, onDisconnect and
			// onConnect publish.
			assertEquals(0, watcher.request("MIVAVEL", "MCAST_ENABLE", "NOTICES").getStatus());

			try (Socket refused = client(denied)) {
				assertEquals(-1, refused.getInputStream().read(), "address not allowed");
			}
			try (Socket first = client(single)) {
				Message accepted = watcher.receive();
				assertEquals(Message.Type.Multicast, accepted.getType());
				assertEquals("SINGLE", accepted.getText("ListenerName"));
				try (Socket second = client(single)) {
					// maxConnections 1 refuses the second client while the first is still open.
					assertEquals(-1, second.getInputStream().read(), "MaxConnections 1");
				}
			}
			// Closing first made SINGLE publish its disconnect notice.
			Message gone = watcher.receive();
			assertEquals("SINGLE", gone.getText("ChannelName"), "OnDisconnect");

			// OUT was defined but not started, so its connect notice comes only now.
			sw.command("start OUT");
			assertEquals("OUT", watcher.receive().getText("ConnectorName"), "OnConnect");

			try (Socket silent = client(polled)) {
				assertEquals(ENQ, silent.getInputStream().read(), "polled");
				long start = System.currentTimeMillis();
				int b;
				// Every byte before end of stream must be another ENQ; the five-second bound shows
				// the close follows the unanswered polls promptly.
				while ((b = silent.getInputStream().read()) == ENQ)
					;
				assertEquals(-1, b, "closed after unanswered polls");
				assertTrue(System.currentTimeMillis() - start < 5000);
			}
		}
	}

	@Test
	void pluginCodecAndFilterAreRefusedUnlessSigned() throws Exception {
		int port = freePort();
		try (TestSwitch sw = TestSwitch.start(dir, "sw", script("""
				define LINES : DEVICES
				alter LINES, address "tcp://127.0.0.1:%d"
				alter LINES, destination "MIVAVEL.ECHO"
				start LINES
				""".formatted(port)))) {
			// Setting a plug-in class by command requires a verified class; the test classes are
			// not verified, so both are refused with the class name in the message.
			Exception codec = assertThrows(Exception.class, () -> sw.command("alter LINES, channelCodec \"" + LineCodec.class.getName() + "\""));
			assertEquals("Class cannot be verified: " + LineCodec.class.getName(), codec.getMessage());
			Exception filter = assertThrows(Exception.class, () -> sw.command("alter LINES, channelFilter \"" + DropFilter.class.getName() + "\""));
			assertEquals("Class cannot be verified: " + DropFilter.class.getName(), filter.getMessage());

			// Behind the check: the classes set as a verified option would set them.
			Object lines = sw.runner.findManaged("LINES");
			// The codec class lives in the listener's settings object and the filter class in a
			// field declared two superclasses up; field() only finds fields declared on the exact
			// class given.
			Object settings = field(lines.getClass(), "settings").get(lines);
			field(settings.getClass(), "channelCodecClass").set(settings, LineCodec.class);
			field(lines.getClass().getSuperclass().getSuperclass(), "channelFilterClass").set(lines, DropFilter.class);
			try (Socket c = client(port)) {
				// Three newline-ended lines go in raw, and the echoes come back one per line
				// through LineCodec.
				c.getOutputStream().write(bytes("hello\nDROP\nagain\n"));
				var in = new java.io.BufferedReader(new java.io.InputStreamReader(c.getInputStream(), StandardCharsets.ISO_8859_1));
				assertEquals("hello!SW1#1", in.readLine(), "the filter reads a setting by its name");
				// DropFilter rejects the decoded "DROP" message, so its echo never comes; the
				// filter's "!SW1" marks each outbound reply.
				assertEquals("again!SW1#3", in.readLine(), "DROP was dropped after decoding");
			}
		}
	}

	/**
	 * getDeclaredField searches only the given class, not its superclasses; setAccessible lets the
	 * test reach private fields.
	 */
	static java.lang.reflect.Field field(Class<?> type, String name) throws NoSuchFieldException {
		java.lang.reflect.Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	@Test
	void closeAfterWriteDestinationTextAndUserLogin() throws Exception {
		int port = freePort(), clients = freePort();
		try (TestSwitch sw = TestSwitch.start(dir, "sw", script("""
				alter CLIENTS, address "tcp://127.0.0.1:%d"
				start CLIENTS
				credential ana "secret"
				define ONCE : DEVICES
				alter ONCE, address "tcp://127.0.0.1:%d"
				alter ONCE, destination "MIVAVEL.ECHO"
				alter ONCE, closeAfterWrite TRUE
				alter ONCE, pollPeriod 1
				start ONCE
				define NOSVC : DEVICE
				alter NOSVC, destination "SW2:MIVAVEL"
				""".formatted(clients, port)))) {
			// NOSVC is only defined, and its detail must still print the destination after a
			// dotted leader.
			String detail = sw.command("detail NOSVC");
			assertTrue(detail.matches("(?s).*Destination \\.+ SW2:MIVAVEL\\R.*"), detail);
			try (Socket c = client(port)) {
				// ONCE polls with ENQ, and closeAfterWrite must not count the poll as a write.
				assertEquals(ENQ, c.getInputStream().read(), "polled, and not closed after the poll");
				send(c, "x");
				assertEquals("x", receive(c));
				// Once the echo has been written, the listener closes the connection.
				assertEquals(-1, c.getInputStream().read(), "closed after the write");
			}
			// The hash is built from the uppercased user name, and it still logs in as the
			// lowercase credential ana.
			String hash = cl.mivavel.app.util.CodecUtils.hashCredentials("ANA", "secret");
			try (TestClient ana = new TestClient(clients, "web", "ana", hash)) {
				assertEquals(0, ana.request("MIVAVEL", "TIMESTAMP", null).getStatus());
			}
			// A wrong password makes the TestClient constructor fail with IOException.
			assertThrows(IOException.class, () -> new TestClient(clients, "web", "ana", "wrong").close());
		}
	}
}
