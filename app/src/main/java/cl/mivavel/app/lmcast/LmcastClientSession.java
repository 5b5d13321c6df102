package cl.mivavel.app.lmcast;

import cl.mivavel.app.channel.ConnectionState;
import cl.mivavel.app.channel.ConnectorChannel;
import cl.mivavel.app.codec2.LegacyMessageEncoder;
import cl.mivavel.app.codec2.LegacyMessageDecoder;
import cl.mivavel.app.codec2.MivaVelMessage;
import cl.mivavel.app.codec2.PollMessages;
import cl.mivavel.app.core.SwitchRunner;
import cl.mivavel.app.util.CodecUtils;
import cl.mivavel.lib.message.Message;
import cl.mivavel.lib.util.ByteArray;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.util.Map;

/**
 * Client side of an LMCAST link. It relays inbound data frames to every session of the
 * LmcastServer from getServer(). The (byte) 0 decoder argument selects LegacyMessageDecoder's
 * legacy label mode; a plain 0 would pick the int overload instead.
 */
final class LmcastClientSession extends ConnectorChannel {

	// LMCAST client handler
	private final LegacyMessageDecoder decoder = new LegacyMessageDecoder((byte) 0);
	private final LegacyMessageEncoder encoder = new LegacyMessageEncoder((byte) 0);

	private volatile String peerInfo = null; // message description info (peer address)
	private volatile String remoteVersion = null; // remote peer banner version info

	LmcastClientSession(LmcastClient server, AsynchronousSocketChannel channel, URI peerUri) throws Exception {
		super(server, channel, peerUri);
	}

	// Connection interface

	@Override
	public final boolean isPersistent() {
		return true;
	}

	@Override
	public final String getDescription() {
		String description = super.getDescription();
		String info;
		if ((info = peerInfo) == null)
			return description;

		return description + info;
	}

	// Protocol interface

	@Override
	protected final void onStart() throws Exception {
		super.onStart();

		// Banner layout that the peer's handleBanner splits at index 20: " name.#id", padded with
		// spaces to 20 chars, then the version text. Example: " SRV.#AB" is 8 chars and gets 12
		// spaces. A prefix of 20 or more chars gets no padding, but the peer still splits at index
		// 20.
		StringBuilder info = new StringBuilder(100);
		info.append(' ');
		info.append(this.getConfig().getMivaVelName());
		info.append(".#");
		info.append(this.getConnector().getName());
		while (info.length() < 20) {
			info.append(' ');
		}
		info.append("MivaVel ");
		info.append(SwitchRunner.readVersion());

		String agent = info.toString();

		ByteBuffer buffer;
		{
			ByteArray data = new ByteArray(agent.getBytes(CodecUtils.LATIN1_CHARSET));

			buffer = encoder.frame(69, data); // PollEnq carrying the banner
		}
		this.writeBufferAsync(buffer);
	}

	@Override
	protected final void onError(Throwable cause) {
		super.onError(cause);
		// Cleared so that after the persistent link reconnects, the next banner is parsed instead
		// of being skipped by handleBanner.
		peerInfo = null;
		remoteVersion = null;
	}

	@Override
	protected final Message decode(ByteBuffer buffer) throws Exception {
		return decoder.decodeInbound(this.getReader(), buffer);
	}

	@Override
	protected final ByteBuffer encode(MivaVelMessage message) throws Exception {
		return encoder.encodeOutbound(this.getReader(), message);
	}

	@Override
	protected final void onMessage(MivaVelMessage message) throws Exception {
		int type = message.getTypeCode();
		// As decoded by LegacyMessageDecoder, 32 and 66 are escaped and ciphered data frames, 69 is
		// PollEnq and 65 is PollAck.
		switch (type) {
			case 32:
			case 66:
				dispatchData(message);
				return;

			case 69:
				onPollEnq(message);
				return;

			case 65:
				handleBanner(message);
				return;
		}

		this.logError("Invalid inbound message type %d [%s]", type, message);
	}

	@Override
	protected final void onPollEnq(MivaVelMessage message) throws Exception {
		ByteBuffer buffer = PollMessages.pollAckBuffer();
		// Every PollEnq is acked, whether or not its banner parses.
		this.writeBuffer(buffer);
		handleBanner(message);
	}

	@Override
	protected final void onPollAck(MivaVelMessage message) throws Exception {
		handleBanner(message);
	}

	private void dispatchData(MivaVelMessage message) throws Exception {
		int operCode = message.getOperCode();
		switch (operCode) {
			case 'U': // primary multicasts
			case 'Z': // secondary multicasts
				deliverData(message);
				return;
		}

		this.logError("Invalid inbound data message oper %d [%s]", operCode, message);
	}

	private void deliverData(MivaVelMessage dataIn) throws Exception {
		for (LmcastServer server : this.getServer().getMulticasts())
			server.broadcast(dataIn);
	}

	@Override
	protected final ByteBuffer createPollMessage() throws Exception {
		return PollMessages.pollEnqBuffer();
	}

	@Override
	protected final void collectInfo(Map<String, Object> map) {
		super.collectInfo(map);

		map.put("Remote Version", remoteVersion);
	}

	/**
	 * Any poll marks the link IDLE, but only the first valid banner is kept. A valid banner needs
	 * 20+ chars and exactly one ".#" in chars 1-19. Example: " SRV.#AB" + 12 spaces + "MivaVel
	 * x" gives " <- SRV:AB" (" <= " when secure) and version "MivaVel x". An empty version
	 * becomes null.
	 */
	private void handleBanner(MivaVelMessage message) {
		this.setState(ConnectionState.IDLE);

		if (peerInfo != null)
			return; // already got peer information

		String agent;
		if ((agent = message.getText()) == null || agent.length() < 20)
			return;

		String[] parts = agent.substring(1, 20).split("\\.\\#");
		if (parts.length != 2)
			return; // invalid peer name

		String name = parts[0].trim() + ":" + parts[1].trim();
		peerInfo = (this.isSecure() ? " <= " : " <- ") + name;

		remoteVersion = agent.substring(20).trim();
		if (remoteVersion.isEmpty()) {
			remoteVersion = null;
		}
	}

}
