package cl.mivavel.app;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;

import cl.mivavel.lib.message.Message;
import cl.mivavel.lib.message.MessageFrames;

/**
 * A terminal of the CLIENTS listener for the tests: it logs on, sends messages and reads what the
 * switch sends it (polls are answered).
 */
public final class TestClient implements AutoCloseable {

	private final Socket socket;

	private final DataInputStream in;

	public TestClient(int port, String clientName) throws IOException {
		this(port, clientName, null, null);
	}

	/** Logs on with a user and the hash of its password. */
	public TestClient(int port, String clientName, String userName, String userPass) throws IOException {
		socket = new Socket("127.0.0.1", port);
		socket.setSoTimeout(10_000);
		in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		Message connect = new Message();
		connect.setType(Message.Type.Connect);
		connect.putText("clientName", clientName);
		connect.putText("userName", userName);
		connect.putText("userPass", userPass);
		send(connect);
		Message answer = receive();
		if (answer.getStatus() != 0)
			throw new IOException("Refused: " + answer.getText());
	}

	public void send(Message msg) throws IOException {
		MessageFrames.write(socket.getOutputStream(), msg);
	}

	/** Sends a request with a text body to SERVER.SERVICE and returns the next message. */
	public Message request(String server, String service, String text) throws IOException {
		Message msg = new Message();
		msg.putLabel(Message.Label.ServerName, server);
		msg.putLabel(Message.Label.ServiceName, service);
		msg.setText(text);
		send(msg);
		return receive();
	}

	/** The next message that is not a poll. */
	public Message receive() throws IOException {
		while (true) {
			Message msg = MessageFrames.read(in);
			if (msg == null)
				throw new IOException("Closed by the switch");
			if (msg.getType() != Message.Type.PollEnq)
				return msg;
			Message ack = new Message();
			ack.setType(Message.Type.PollAck);
			send(ack);
		}
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}
}
