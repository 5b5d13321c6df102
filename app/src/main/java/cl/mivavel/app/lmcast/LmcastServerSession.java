/*
 * Server-side handler for one accepted LMCAST peer. On start it sends a PollEnq frame carrying a
 * banner made of its own name and id. An incoming PollEnq is answered with the fixed PollAck. Both
 * poll kinds reach handleBanner, which marks the link IDLE and records the peer's name and version
 * once. Unlike the client session it accepts no data frames; outbound data arrives through
 * LmcastServer.broadcast.
 */
package cl.mivavel.app.lmcast;

import cl.mivavel.app.channel.ConnectionState;
import cl.mivavel.app.channel.ListenerChannel;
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

final class LmcastServerSession extends ListenerChannel {

	// LMCAST server handler
	private final LegacyMessageDecoder decoder = new LegacyMessageDecoder('\0');
	/**
	 * The char overload ('\0') selects legacy label handling in LegacyMessageDecoder, the same mode
	 * the client gets from (byte) 0.
	 */
	private final LegacyMessageEncoder encoder = new LegacyMessageEncoder('\0');

	/**
	 * handleBanner sets these and onError clears them, so after an error the next banner is parsed
	 * again.
	 */
	private volatile String peerInfo = null; // message description info (peer address)
	private volatile String remoteVersion = null; // remote peer banner version info

	LmcastServerSession(LmcastServer server, AsynchronousSocketChannel channel, URI peerUri) throws Exception {
		super(server, "LMCAST", channel, peerUri);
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
		// The field is read once into a local, so a concurrent onError cannot null it between the
		// check and the concatenation.
		if ((info = peerInfo) == null)
			return description;

		return description + info;
	}

	// Protocol interface

	@Override
	protected final void onStart() throws Exception {
		super.onStart();

		StringBuilder info = new StringBuilder(100);
		info.append(' ');
		info.append(this.getConfig().getMivaVelName());
		info.append(".#");
		info.append(this.getId());
		// Padding to 20 chars lets the peer find ".#" within chars 1-19 and the version from char
		// 20. For example, " SW.#7" gets 14 spaces. A longer prefix is not cut.
		while (info.length() < 20) {
			info.append(' ');
		}
		info.append("MivaVel ");
		info.append(SwitchRunner.readVersion());

		String agent = info.toString();

		ByteBuffer buffer;
		{
			// Latin-1 encodes one byte per char, so the 20-char layout holds on the wire.
			ByteArray data = new ByteArray(agent.getBytes(CodecUtils.LATIN1_CHARSET));

			buffer = encoder.frame(69, data); // PollEnq carrying the banner
		}
		this.writeBufferAsync(buffer);
	}

	@Override
	protected final void onError(Throwable cause) {
		// Clearing these lets a fresh banner be accepted and stops stale peer data from being
		// reported.
		super.onError(cause);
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
		// Only polls are handled here; the data types 32 and 66 that the client session relays
		// fall through to the error log.
		switch (type) {
			case 65:
				handleBanner(message);
				return;

			case 69:
				onPollEnq(message);
				return;
		}

		this.logError("Invalid inbound message type %d [%s]", type, message);
	}

	@Override
	protected final void onPollEnq(MivaVelMessage message) throws Exception {
		ByteBuffer buffer = PollMessages.pollAckBuffer();
		// The ack is sent before the banner is parsed, so a malformed banner is still
		// acknowledged.
		this.writeBuffer(buffer);
		handleBanner(message);
	}

	@Override
	protected final void onPollAck(MivaVelMessage message) throws Exception {
		handleBanner(message);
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

	private void handleBanner(MivaVelMessage message) {
		// Any poll marks the link IDLE, even when its banner is ignored.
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
		// Server sessions tag the peer with " -> " (" => " when secure), the reverse of the client
		// session's arrows.
		peerInfo = (this.isSecure() ? " => " : " -> ") + name;

		// Everything after char 20 is the version. A blank version becomes null, so collectInfo
		// reports no value.
		remoteVersion = agent.substring(20).trim();
		if (remoteVersion.isEmpty()) {
			remoteVersion = null;
		}
	}

}
