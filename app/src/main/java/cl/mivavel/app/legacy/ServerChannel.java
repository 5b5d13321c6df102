/*
 * Serves one connection from an external server process: it decodes inbound frames, checks each
 * message type against the connection state, and drives the CONNECTED, RUNNING, IDLE and STOPPED
 * states. Connect authenticates the peer, claims a copy slot on its Server and replies with
 * Initialize. Each non-Stop write marks the channel RUNNING and raises runCount. RunClose lowers
 * that count, returns the channel to IDLE at zero, then pulls the next queued message from the
 * active server through sendNext. An error detaches the channel from its server, and any protocol
 * violation is answered with a STOP.
 */
package cl.mivavel.app.legacy;

import cl.mivavel.app.channel.ConnectionState;
import cl.mivavel.app.channel.WriteCallback;
import cl.mivavel.app.codec2.ControlFrames;
import cl.mivavel.app.codec2.MessageDecoder;
import cl.mivavel.app.codec2.MessageEncoder;
import cl.mivavel.app.codec2.MivaVelMessage;
import cl.mivavel.app.core.SwitchRunner;
import cl.mivavel.lib.message.Message;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;

final class ServerChannel extends AbstractChannel {
  private final MessageDecoder decoder = new MessageDecoder();
  private final MessageEncoder encoder = new MessageEncoder();
  /**
   * Refreshed on every inbound message and on every outbound write.
   */
  private volatile long lastActivity = System.currentTimeMillis();
  /**
   * Shown as the display name: "?" until Connect succeeds and again after an error, otherwise the
   * server name plus a counter.
   */
  private volatile String status = "?";
  /**
   * Assigned only after Connect claims a copy slot, so onError removes only channels that were
   * actually added.
   */
  private volatile Server activeServer;
  private volatile int processId;
  /**
   * Writes not yet acknowledged by RunClose; changed only while lock is held.
   */
  private int runCount = 0;

  ServerChannel(ServerAcceptor channelSet, String id, AsynchronousSocketChannel socketChannel, URI associated) throws Exception {
    super(channelSet, id, socketChannel, associated);
  }

  @Override
  final int getProcessId() {
    return this.processId;
  }

  @Override
  final Server getActiveServer() {
    return this.activeServer;
  }

  @Override
  public final String getDisplayName() {
    return this.status;
  }

  @Override
  final long getLastActivity() {
    return this.lastActivity;
  }

  @Override
  protected final void onError(Throwable cause) {
    super.onError(cause);

    Server server;
    if ((server = this.activeServer) != null) {
      this.activeServer = null;
      server.removeChannel(this);
    }

    this.status = "?";
  }

  @Override
  protected final Message decode(ByteBuffer buffer) throws Exception {
    return this.decoder.decodeInbound(getReader(), buffer);
  }

  @Override
  protected final ByteBuffer encode(MivaVelMessage message) throws Exception {
    return this.encoder.encodeOutbound(getReader(), message);
  }

  @Override
  protected final void onMessage(final MivaVelMessage message) throws Exception {
    this.lastActivity = System.currentTimeMillis();

    Message.Type type = message.getType();

    switch (type) {
    case Initialize: {
      MivaVelMessage msg = message;
      ConnectionState state;
      if ((state = getState()) != ConnectionState.RUNNING) {
        sendStop("Initialize in wrong state: " + state);
        break;
      }

      Server server;
      if ((server = activeServer) == null) {
        sendStop("Initialize with no active server");
        break;
      }

      String serviceList;
      // Service names arrive tab-separated, e.g. "A\tB" adds services A and B to the server.
      if ((serviceList = msg.getText("serviceNames")) != null && !serviceList.isEmpty()) {
        if (serviceList == null) {
          throw new NullPointerException("serviceNames is null");
        }

        for (String service : serviceList.split("\t")) {
          server.addService(service);
        }
      }

      if (server.isLogConnections()) {
        logInfo("Server completed initialization");
      }

      server.resetStart();
      break;
    }

    case Connect: {
      MivaVelMessage msg = message;
      ConnectionState state;
      if ((state = getState()) != ConnectionState.CONNECTED) {
        sendStop("Connect in wrong state: " + state);
        break;
      }

      // Check the server's password.

      String password;
      // The password is checked only when one is configured and non-empty; a missing serverPass
      // then fails the equals test.
      if ((password = getChannelSet().getPassword()) != null && !password.isEmpty() && !password.equals(msg.getText("serverPass"))) {
        sendStop("Invalid server password");
        break;
      }

      // Save the server's name.

      String serverName;
      if ((serverName = msg.getText("serverName")) == null || serverName.isEmpty()) {
        sendStop("Missing server name");
        break;
      }

      // Uppercased before the login check and lookup, so a peer sending "abc" is matched as server
      // ABC.
      serverName = serverName.toUpperCase();

      // Check the server's login credentials.

      if (!checkLogin(msg, serverName)) {
        sendStop("Invalid user credentials");
        break;
      }

      // Look up the server.

      Server server;
      if ((server = getServer().findServer(serverName)) == null) {
        sendStop("Undefined server: " + serverName);
        break;
      }

      // Only accept external servers.

      if (server.isInternal()) {
        sendStop("Server is internal: " + serverName);
        break;
      }

      // Get the remote process id.

      processId = 0;

      // processId was just reset to 0, so a missing or empty processID leaves no PID in the
      // description.
      String idText;
      if ((idText = msg.getText("processID")) != null && !idText.isEmpty()) {
        // Non-numeric text throws NumberFormatException out of onMessage, before a copy slot is
        // taken.
        processId = Integer.parseInt(idText);
      }

      // Only allow a limited number of servers.

      if (!server.addChannel(this)) {
        sendStop("Too many copies of server: " + serverName);
        break;
      }

      // The status is the server name plus the server's next counter, e.g. "ABC" and 3 give
      // "ABC3".
      status = serverName + server.nextCounter();

      activeServer = server;

      if (server.isLogConnections()) {
        logInfo("Server connected to %s", getChannelSet().getName());
      }

      // Create a reply message.

      MivaVelMessage loginMessage = new MivaVelMessage(this);

      loginMessage.setType(Message.Type.Initialize);
      loginMessage.putText("channelName", getId());
      loginMessage.putText("mivaVelName", getConfig().getMivaVelName());
      loginMessage.putText("mivaVelVersion", SwitchRunner.readVersion());

      // Sent through this class's writeMessage, which moves the channel from CONNECTED to RUNNING
      // with runCount 1; the Initialize the peer later sends requires RUNNING.
      writeMessage(loginMessage, null);
      break;
    }

    case Multicast: {
      MivaVelMessage msg = message;
      ConnectionState state;
      // Multicast, like Request below, is rejected only in CONNECTED and STOPPED, so it is
      // accepted in IDLE and RUNNING.
      switch (state = getState()) {
      case CONNECTED:
      case STOPPED:
        sendStop("Multicast in wrong state: " + state);
        return;
      }

      // Forward the message to the right servers.

      getServer().submitRequest(msg);
      break;
    }

    case Request: {
      MivaVelMessage msg = message;
      ConnectionState state;
      switch (state = getState()) {
      case CONNECTED:
      case STOPPED:
        sendStop("Request in wrong state: " + state);
        return;
      }

      dispatchMessage(msg);
      break;
    }

    case Reply: {
      MivaVelMessage msg = message;
      ConnectionState state;
      if ((state = getState()) != ConnectionState.RUNNING) {
        sendStop("Reply in wrong state: " + state);
        break;
      }

      routeReply(msg);
      break;
    }

    case RunStart: {
      MivaVelMessage msg = message;
      ConnectionState state;
      switch (state = getState()) {
      case IDLE:
      case RUNNING:
        break;
      default:
        sendStop("RunStart in wrong state: " + state);
        return;
      }

      // Echo the message back to the server.

      writeMessage(msg, null);
      break;
    }

    case RunClose: {
      MivaVelMessage msg = message;
      // The state check and runCount update happen under the lock so writeMessage cannot change
      // them in between. Example: with runCount 3, a close of 2 leaves 1 and stays RUNNING, a
      // close of 3 reaches 0 and goes IDLE, a close of 4 gives -1 and sends STOP.
      lock.lock();

      try {
        ConnectionState state;
        if ((state = getState()) != ConnectionState.RUNNING) {
          sendStop("RunClose in wrong state: " + state);
          return;
        }

        int closeCount;
        if ((closeCount = msg.getStatus()) <= 0) {
          sendStop("RunClose count is too small: " + closeCount);
          return;
        }

        int remaining;
        if ((remaining = runCount -= closeCount) < 0) {
          sendStop("RunClose count is too big: " + closeCount);
          return;
        }

        if (remaining == 0) {
          setState(ConnectionState.IDLE);
        }
      }

      finally {
        // Released before sendNext, which sends only if this close brought the channel to IDLE.
        lock.unlock();
      }

      // Send the next queued message if any.

      sendNext();
      break;
    }

    default:
      sendStop("Invalid inbound message type: " + type);
    }
  }

  @Override
  final void sendInitialize(String reason) throws Exception {
    if (reason == null || reason.isEmpty()) {
      reason = "Unknown reason";
    }

    logInfo("Sending INITIALIZE message: %s", reason);

    MivaVelMessage message = new MivaVelMessage(this);

    message.setType(Message.Type.Initialize);
    message.putText("channelName", getId());
    message.putText("mivaVelName", getConfig().getMivaVelName());
    message.putText("mivaVelVersion", SwitchRunner.readVersion());
    message.putText("reason", reason);

    writeMessage(message, null);
  }

  @Override
  public final void writeMessage(MivaVelMessage message, WriteCallback subscriber) throws Exception {
    this.lastActivity = System.currentTimeMillis();

    this.lock.lock();

    try {
      if (message.getType() == Message.Type.Stop) {
        setState(ConnectionState.STOPPED);
      }
      else {
        setState(ConnectionState.RUNNING);
        this.runCount++;
      }
    }

    finally {
      this.lock.unlock();
    }

    super.writeMessage(message, subscriber);
  }

  @Override
  final boolean sendNext() throws Exception {
    if (getState() != ConnectionState.IDLE) {
      return false;
    }

    MivaVelMessage message;
    if ((message = activeServer.pollMessage()) == null) {
      return false;
    }

    buildReplyPath(message);

    writeMessage(message, null);
    return true;
  }

  @Override
  protected final ByteBuffer createPollMessage() throws Exception {
    return ControlFrames.pollEnq();
  }
}
