package cl.mivavel.app.channel;

import cl.mivavel.app.codec2.ControlFrames;
import cl.mivavel.app.codec2.MivaVelMessage;
import cl.mivavel.app.command.DebugFlag;
import cl.mivavel.app.command.ScriptParser;
import cl.mivavel.app.config.Config;
import cl.mivavel.app.core.SwitchException;
import cl.mivavel.app.core.SwitchRunner;
import cl.mivavel.app.util.AppLogger;
import cl.mivavel.app.util.CodecUtils;
import cl.mivavel.lib.dto.ChannelInfo;
import cl.mivavel.lib.message.Message;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import javax.net.ssl.SSLEngine;

/**
 * Abstract implementation of a communication direct channel with the client.
 */
public abstract class Channel {

  private final ChannelSet<?> channelSet;
  private final AsynchronousSocketChannel socket;
  private final String type;
  private final URI uri;
  private final String channelId;
  private final SwitchRunner server;
  private final ChannelWriter handler;
  private final ReadHandler pipeline;
  private final boolean secure;
  private final AtomicReference<ConnectionState> state;
  private final FilterContextImpl writer;
  private final CodecContextImpl reader;
  private final int typeCode;
  private final String suffix;
  private final AtomicInteger pollMessages;
  private final AtomicInteger pollAttempts;
  private final AtomicInteger readerMessages;
  private final AtomicLong readerBytes;
  private final AtomicInteger writerMessages;
  private final AtomicLong writerBytes;
  private final long createdTime;
  private volatile String label;
  private volatile String logonUserName;
  private volatile long lastActivity;
  private volatile int traceOptions;

  /**
   * protected constructor.
   *
   * @param channelSet the channel set.
   * @param type the type.
   * @param asocket the asocket.
   * @param uri the uri.
   *
   * @throws Exception if an error occurs.
   */
  protected Channel(ChannelSet<?> channelSet,
                    String type,
                    AsynchronousSocketChannel asocket,
                    URI uri) throws Exception {
    if(channelSet == null) {
      throw new NullPointerException("channel set is null");
    }
    if(type == null || type.isEmpty()) {
      throw new NullPointerException("channel type is null or empty");
    }
    if(asocket == null) {
      throw new NullPointerException("channel asocket is null");
    }
    if(uri == null) {
      throw new NullPointerException("channel uri is null");
    }
    this.channelSet = channelSet;
    this.type = type;
    this.socket = asocket;
    this.uri = uri;
    this.state = new AtomicReference<>(ConnectionState.CONNECTED);
    this.server = channelSet.getServerApp();
    this.traceOptions = 0;
    this.typeCode = channelSet.nextId();
    this.suffix = CodecUtils.toBase36(this.typeCode);
    this.channelId = channelSet.getName() + this.suffix;
    this.reader = new CodecContextImpl(channelSet, this);
    this.writer = new FilterContextImpl(channelSet, this);
    switch(uri.getScheme()) {
    case "sec":
    case "tls12":
    case "tls13":
      this.secure = true;
      break;
    case "tcp":
      this.secure = false;
      break;
    default:
      throw new IllegalArgumentException("Invalid scheme: " + uri.getScheme());
    }
    // the SSL read handler needs the SSL writer
    if(this.secure) {
      SSLEngine engine = channelSet.createSslEngine(uri);
      this.handler = new SslChannelWriter(channelSet, this, engine);
      this.pipeline = new SslReadHandler(channelSet, this, engine, this.handler);
    } else {
      this.handler = new ChannelWriter(channelSet, this);
      this.pipeline = new ReadHandler(channelSet, this);
    }
    this.pollMessages = new AtomicInteger(0);
    this.pollAttempts = new AtomicInteger(0);
    this.readerMessages = new AtomicInteger(0);
    this.readerBytes = new AtomicLong(0);
    this.writerMessages = new AtomicInteger(0);
    this.writerBytes = new AtomicLong(0);
    this.createdTime = System.currentTimeMillis();
    this.lastActivity = this.createdTime;
    this.server.addChannel(this);
  }

  /**
   * returns the server.
   *
   * @return the server.
   */
  public final SwitchRunner getServer() {
    return this.server;
  }

  /**
   * returns the configuration.
   *
   * @return the configuration.
   */
  public final Config getConfig() {
    return this.server.getConfig();
  }

  /**
   * returns the channel set.
   *
   * @return the channel set.
   */
  public final ChannelSet<?> getChannelSet() {
    return this.channelSet;
  }

  /**
   * returns the type.
   *
   * @return the type.
   *
   * @see #getDisplayName()
   */
  public final String getType() {
    return this.type;
  }

  /**
   * returns the uri.
   *
   * @return the uri.
   */
  public final URI getUri() {
    return this.uri;
  }

  /**
   * returns the channel id.
   *
   * @return the channel id.
   */
  public final String getId() {
    return this.channelId;
  }

  /**
   * returns TRUE if the channel is secure.
   *
   * @return TRUE if the channel is secure.
   */
  public final boolean isSecure() {
    return this.secure;
  }

  /**
   * returns the channel type code.
   *
   * @return the channel type code.
   */
  public final int getTypeCode() {
    return this.typeCode;
  }

  /**
   * returns the small type code in Base36.
   *
   * @return the suffix.
   */
  public final String getSuffix() {
    return this.suffix;
  }

  /**
   * returns TRUE if the channel is stopped.
   *
   * @return TRUE if the channel is stopped.
   */
  public final boolean isStopped() {
    return this.getState() == ConnectionState.STOPPED;
  }

  /**
   * returns TRUE if the channel is persistent.
   *
   * @return TRUE if the channel is persistent.
   */
  public boolean isPersistent() {
    return false;
  }

  /**
   * returns the display name.
   *
   * @return the display name.
   */
  public String getDisplayName() {
    return this.type;
  }

  /**
   * returns the description.
   *
   * @return the description.
   */
  public abstract String getDescription();

  /**
   * returns the label.
   *
   * @return the label.
   */
  public final String getLabel() {
    return this.label;
  }

  /**
   * sets the label.
   *
   * @param label the label to set (nullable).
   */
  public final void setLabel(String label) {
    this.label = (label != null ? label.trim() : null);
  }

  /**
   * returns the trace options.
   *
   * @return the trace options.
   */
  public final int getTraceOptions() {
    return this.traceOptions;
  }

  /**
   * sets the trace options.
   *
   * @param options the trace options.
   */
  public final void setTraceOptions(int options) {
    this.traceOptions = options;
  }

  /**
   * adds a trace flag.
   *
   * @param flag the trace flag.
   */
  public final void addTraceOption(DebugFlag flag) {
    this.traceOptions = DebugFlag.withFlag(this.traceOptions, flag);
  }

  /**
   * returns the state.
   *
   * @return the state.
   */
  public final ConnectionState getState() {
    return this.state.get();
  }

  /**
   * assigns a new state.
   *
   * @param state the state to set.
   */
  public final void setState(ConnectionState state) {
    this.state.set(state);
  }

  /**
   * atomically sets the state.
   *
   * @param expect the expected state (non-null).
   * @param update the update state (non-null).
   *
   * @return TRUE if succeeded, FALSE otherwise.
   */
  public final boolean compareAndSetState(ConnectionState expect, ConnectionState update) {
    return this.state.compareAndSet(expect, update);
  }

  /**
   * returns the channel asocket.
   *
   * @return the channel asocket.
   */
  public final AsynchronousSocketChannel getSocket() {
    return this.socket;
  }

  /**
   * returns the local address.
   *
   * @return the local address.
   */
  public final InetSocketAddress getLocalAddress() {
    try {
      return (InetSocketAddress)this.socket.getLocalAddress();
    } catch(IOException e) {
      return null;
    }
  }

  /**
   * returns the remote address (or NULL).
   *
   * @return the remote address.
   */
  public final InetSocketAddress getRemoteAddress() {
    try {
      return (InetSocketAddress)this.socket.getRemoteAddress();
    } catch(Throwable e) {
      return null;
    }
  }

  /**
   * returns TRUE if the asocket is still open.
   *
   * @return TRUE if the asocket is still open.
   */
  public final boolean isOpen() {
    return this.socket.isOpen();
  }

  /**
   * returns TRUE if there is a current login.
   *
   * @return TRUE if there is a current login.
   */
  public final boolean isLoggedIn() {
    return this.logonUserName != null;
  }

  /**
   * checks the login.
   *
   * @param message the message.
   * @param loginName the login name.
   *
   * @return TRUE or FALSE.
   */
  protected final boolean checkLogin(MivaVelMessage message, String loginName) {
    if(message == null) {
      throw new NullPointerException("login inbound message is null");
    }
    if(loginName == null || loginName.isEmpty()) {
      throw new NullPointerException("login name is null or empty");
    }
    String user = message.getText("userName");
    if(user == null || user.isEmpty()) return true;
    String pass = message.getText("userPass");
    if(pass == null || pass.isEmpty()) return true;
    String p = this.server.getConfig().getCredential(user.toUpperCase());
    if(p == null || p.isEmpty()) return false;
    if(!MessageDigest.isEqual(p.getBytes(StandardCharsets.UTF_8),
                              pass.getBytes(StandardCharsets.UTF_8))) return false;
    this.logonUserName = user;
    this.logInfo("User %s starts session for %s from %s", user, loginName, this.getRemoteAddress());
    return true;
  }

  /**
   * starts the write filter and the read pipeline.
   *
   * @throws Exception for internal errors.
   */
  protected void onStart() throws Exception {
    this.writer.initializeFilter();
    this.pipeline.startReading();
  }

  /**
   * called when the socket is closed at the end of the read pipeline.
   */
  protected void onReadClose() {
    this.sendNotice("Close after read");
  }

  /**
   * sends an error notice to the client.
   *
   * @param text the error text.
   */
  public void sendNotice(String text) {
    this.handler.abort(new SwitchException(text));
  }

  /**
   * called when an exception occurs.
   *
   * @param e the exception.
   */
  protected void onError(Throwable e) {
    this.setState(ConnectionState.STOPPED);
    this.logonUserName = null;
    this.writer.terminateFilter();
    try {
      this.server.removeChannel(this);
    } catch(Throwable e2) {
      String msg = CodecUtils.describeThrowable(e2);
      this.logError("Error unregistering channel: %s", msg);
    }
    try {
      this.socket.close();
    } catch(Throwable e2) {
      String msg = CodecUtils.describeThrowable(e2);
      this.logError("Error closing channel socket: %s", msg);
    }
  }

  /**
   * passes the missing byte count to the read pipeline.
   *
   * @param missingBytes the missing bytes.
   */
  final void applyFlowControl(int missingBytes) {
    this.pipeline.setMissingBytes(missingBytes);
  }

  /**
   * returns the decoder.
   *
   * @return the decoder.
   */
  protected final CodecContextImpl getReader() {
    return this.reader;
  }

  /**
   * decodes a byte buffer into messages.
   *
   * @param data the data.
   *
   * @return the message.
   *
   * @throws Exception for internal errors.
   */
  protected abstract Message decode(ByteBuffer data) throws Exception;

  /**
   * encodes a message into byte buffer.
   *
   * @param message the message.
   *
   * @return the encoded data.
   *
   * @throws Exception for internal errors.
   */
  protected abstract ByteBuffer encode(MivaVelMessage message) throws Exception;

  /**
   * encodes a message into byte buffer.
   *
   * @param message the message.
   *
   * @return the encoded data.
   *
   * @throws Exception for internal errors.
   */
  public final ByteBuffer encodeMessage(MivaVelMessage message) throws Exception {
    return this.encode(message);
  }

  /**
   * processes a decoded message from the channel.
   *
   * @param message the decoded message.
   *
   * @return the close-after-read flag of the channel set.
   *
   * @throws Exception for internal errors.
   */
  final boolean dispatch(Message message) throws Exception {
    MivaVelMessage nsm = (MivaVelMessage)message;
    if(this.writer.afterInbound(nsm)) {
      switch(nsm.getType()) {
      case PollEnq:
        this.onPollEnq(nsm);
        break;
      case PollAck:
        this.onPollAck(nsm);
        break;
      default:
        this.onMessage(nsm);
        break;
      }
    }
    return this.channelSet.isCloseAfterRead();
  }

  /**
   * called when a poll message is received. The default behavior sends back an ACK.
   *
   * @param message the message.
   *
   * @throws Exception if an error occurs.
   */
  protected void onPollEnq(MivaVelMessage message) throws Exception {
    this.writeBuffer(ControlFrames.pollAck());
  }

  /**
   * called when a poll acknowledgement is received. The default behavior is do nothing.
   *
   * @param message the message.
   *
   * @throws Exception if an error occurs.
   */
  protected void onPollAck(MivaVelMessage message) throws Exception {
  }

  /**
   * process the message.
   *
   * @param message the message.
   *
   * @throws Exception for internal errors.
   */
  protected abstract void onMessage(MivaVelMessage message) throws Exception;

  /**
   * writes a buffer to the socket.
   *
   * @param data the data.
   *
   * @throws IOException if an I/O error occurs.
   */
  public final void writeBuffer(ByteBuffer data) throws IOException {
    this.handler.write(data);
  }

  /**
   * queues a buffer for submission to the socket, without callback.
   *
   * @param data the data.
   *
   * @throws IOException if an I/O error occurs.
   */
  public final void writeBufferAsync(ByteBuffer data) throws IOException {
    this.handler.writeWithListener(data, (WriteCallback)null);
  }

  /**
   * Sends a Switch message to the client.
   *
   * @param message the message.
   * @param async TRUE to abort the writer on write errors, FALSE for no callback.
   *
   * @throws Exception if an error occurs.
   */
  public final void sendMessage(MivaVelMessage message, boolean async) throws Exception {
    this.writeMessage(message, async ? this::handleError : null);
  }

  /**
   * default write error handler.
   *
   * @param e the exception or NULL.
   *
   * @return FALSE.
   */
  private boolean handleError(Throwable e) {
    this.handler.abort(e);
    return false;
  }

  /**
   * Sends a message to the channel. If an exception is thrown, the callback receives it
   * before it is rethrown.
   *
   * @param message the request message.
   * @param handler the callback.
   *
   * @throws Exception if an error occurs.
   */
  public void writeMessage(MivaVelMessage message, WriteCallback handler) throws Exception {
    boolean done = false;
    try {
      if(this.writer.beforeOutbound(message)) {
        ByteBuffer data = this.encode(message);
        this.handler.writeWithListener(data, handler);
      } else if(handler != null) {
        done = true;
        handler.writeCompleted(null);
      }
    } catch(Throwable e) {
      if(handler != null && !done) {
        try {
          handler.writeCompleted(e);
        } catch(Throwable e2) {
          e.addSuppressed(e2);
        }
      }
      throw e;
    }
  }

  /**
   * checks for inactivity.
   *
   * @param currentTime the current time (since the EPOCH).
   * @param timeoutPolls the poll interval (msec).
   *
   * @throws Exception for internal errors.
   */
  public final void checkInactivity(long currentTime, long timeoutPolls) throws Exception {
    long delta = currentTime - this.lastActivity;
    if(delta >= timeoutPolls) {
      // check for switch idle poll
      if(this.pollAttempts.getAndIncrement() < this.channelSet.getMaxPollAttempts()) {
        ByteBuffer poll = this.createPollMessage();
        this.writeBuffer(poll);
        this.pollMessages.incrementAndGet();
        this.channelSet.incrementPollMessages();
      } else {
        this.channelSet.incrementPollTimeouts();
        if(this.channelSet.isLogPollTimeouts()) {
          String desc = this.getDescription();
          long dsecs = (delta + 500) / 1000L; // round to nearest second
          this.logWarning("Closing channel '%s' inactive %d seconds", desc, dsecs);
        }
        String msg = "Channel inactive too long";
        this.sendNotice(msg);
      }
    }
  }

  /**
   * returns a channel poll message.
   *
   * @return the encoded poll message.
   *
   * @throws Exception for internal errors.
   */
  protected ByteBuffer createPollMessage() throws Exception {
    throw new IllegalStateException("Channel does not send poll messages");
  }

  /**
   * changes keys.
   *
   * @param digits the generator.
   *
   * @throws Exception for internal errors.
   */
  protected void changeCryptoKeys(Random digits) throws Exception {
    throw new IllegalStateException("Channel does not change crypto keys");
  }

  /**
   * routes the reply to the sender. If the destination channel is not found, the reply is
   * discarded.
   *
   * @param reply the reply message.
   *
   * @throws Exception for internal errors.
   */
  protected final void routeReply(MivaVelMessage reply) throws Exception {
    String replyPath = reply.getLabel(Message.Label.ReplyPath);
    if(replyPath == null || replyPath.isEmpty()) {
      String msg = "Message reply path is null or empty";
      this.logWarning(msg, new Object[0]);
      return;
    }
    int pos = replyPath.indexOf('/');
    if(pos <= 0) {
      if(pos < 0) {
        this.logWarning("Missing '/' separator in replyPath=[%s]", replyPath);
      }
      return;
    }
    String name = replyPath.substring(0, pos);
    Channel channel = this.server.getChannel(name);
    if(channel == null) {
      if(!this.server.getConfig().isLogRepliesToClosed()) {
        return;
      }
      String score = reply.getText();
      if(score == null || score.isEmpty()) {
        this.logWarning("Reply destination [%s] not found", replyPath);
        return;
      }
      score = score.substring(0, Math.min(score.length(), 300));
      this.logWarning("Reply destination [%s] not found [%s]", replyPath, score);
      return;
    }
    replyPath = replyPath.substring(pos + 1);
    reply.putLabel(Message.Label.ReplyPath, replyPath);
    channel.writeMessage(reply, (WriteCallback)null);
  }

  /**
   * prepends the source channel id to the current reply path.
   *
   * @param request the request.
   *
   * @return the updated label.
   */
  protected static String buildReplyPath(MivaVelMessage request) {
    Channel source = request.getChannel();
    String prefix = source != null ? source.channelId : "";
    String replyPath = request.getLabel(Message.Label.ReplyPath);
    if(replyPath == null) replyPath = "";
    replyPath = prefix + '/' + replyPath;
    request.putLabel(Message.Label.ReplyPath, replyPath);
    return replyPath;
  }

  /**
   * protected method for dispatching a message to the application server. All exceptions
   * are captured and a failed reply is sent back.
   *
   * @param message the message.
   *
   * @throws Exception for errors writing the reply message (connection related).
   *                   Application related exceptions are handled locally.
   */
  protected final void dispatchMessage(MivaVelMessage message) throws Exception {
    try {
      this.server.handleRequest(message);
    } catch(SwitchException e) {
      String msg = CodecUtils.describeThrowable(e);
      msg = "Error dispatching " + CodecUtils.describeMessage(message) + ": " + msg;
      this.logError(msg, new Object[0]);
      this.writeMessage(message.replyFailure(msg), (WriteCallback)null);
    } catch(Throwable e) {
      String msg = CodecUtils.describeMessage(message);
      this.logException(e, "Error dispatching %s", msg);
      msg = CodecUtils.describeThrowable(e);
      this.writeMessage(message.replyFailure(msg), (WriteCallback)null);
    }
  }

  /**
   * returns the log prefix (excluding the level).
   *
   * @return the log prefix.
   */
  protected String getLogPrefix() {
    return this.channelId;
  }

  /**
   * returns TRUE if level is loggable.
   *
   * @param level the level.
   *
   * @return TRUE if level is loggable.
   */
  public static boolean isLoggable(Level level) {
    return AppLogger.isLoggable(level);
  }

  /**
   * logs a message at FINE level.
   *
   * @param format the message format.
   * @param args more arguments.
   */
  public final void logFine(String format, Object... args) {
    if(AppLogger.isLoggable(Level.FINE)) {
      AppLogger.fine(this.getLogPrefix() + ": " + format, args);
    }
  }

  /**
   * logs a message at INFO level.
   *
   * @param format the message format.
   * @param args more arguments.
   */
  public final void logInfo(String format, Object... args) {
    AppLogger.info(this.getLogPrefix() + ": " + format, args);
  }

  /**
   * logs a message at WARNING level.
   *
   * @param format the message format.
   * @param args more arguments.
   */
  public final void logWarning(String format, Object... args) {
    AppLogger.warning(this.getLogPrefix() + ": " + format, args);
  }

  /**
   * logs a message at SEVERE level.
   *
   * @param format the message format.
   * @param args more arguments.
   */
  public final void logError(String format, Object... args) {
    AppLogger.severe(this.getLogPrefix() + ": " + format, args);
  }

  /**
   * logs a throwable at SEVERE level.
   *
   * @param throwable the throwable.
   * @param format the message format.
   * @param args more arguments.
   */
  public final void logException(Throwable throwable, String format, Object... args) {
    AppLogger.severe(throwable, this.getLogPrefix() + ": " + format, args);
  }

  /**
   * dumps info to the script parser.
   *
   * @param parser the parser.
   *
   * @throws Exception for I/O errors.
   */
  public final void dumpInfo(ScriptParser parser) throws Exception {
    Map<String, Object> map = new TreeMap<>();
    this.collectInfo(map);
    parser.print("CHANNEL ......................... %s%n", this.channelId);
    for(var entry: map.entrySet()) {
      Object value;
      if((value = entry.getValue()) != null) {
        String hdr = entry.getKey() + " .............................";
        parser.print("   %s %s%n", hdr.substring(0, 30), value);
      }
    }
  }

  /**
   * returns info.
   *
   * @param map the map.
   */
  protected void collectInfo(Map<String, Object> map) {
    long dt = System.currentTimeMillis() - this.createdTime;
    int ms = (int)(dt % 1000L);
    dt /= 1000L; // seconds
    int ss = (int)(dt % 60L);
    dt /= 60L; // minutes
    int mm = (int)(dt % 60L);
    dt /= 60L; // hours
    int hh = (int)(dt % 24L);
    dt /= 24L; // days
    int dd = (int)dt;
    String uptime = "%d %02d:%02d:%02d.%03d".formatted(dd, hh, mm, ss, ms);
    map.put("Connected Time", uptime);
    map.put("Description", this.getDescription());
    map.put("Display Name", this.getDisplayName());
    map.put("Local Address", this.getLocalAddress());
    map.put("Logon User Name", this.logonUserName);
    map.put("Poll Messages", this.pollMessages.get());
    map.put("Reader Bytes", this.readerBytes.get());
    map.put("Reader Messages", this.readerMessages.get());
    map.put("Remote Address", this.getRemoteAddress());
    map.put("State", this.getState());
    map.put("Trace Options", DebugFlag.describe(this.getTraceOptions()));
    map.put("Type", this.type);
    map.put("Writer Bytes", this.writerBytes.get());
    map.put("Writer Messages", this.writerMessages.get());
    map.put("Writer Queue Count", this.handler.queueSize());
    map.put("Writer Queue Size", this.handler.channelSet.getWriterQueueSize());
  }

  /**
   * returns info.
   *
   * @param info the result.
   */
  public void fillInfo(ChannelInfo info) {
    info.put("id", this.channelId);
    info.put("type", this.type);
    info.put("state", this.getState().toString());
    info.put("displayName", this.getDisplayName());
    info.put("owner", this.channelSet.getName());
    info.put("localAddress", CodecUtils.formatAddress(this.getLocalAddress()));
    info.put("remoteAddress", CodecUtils.formatAddress(this.getRemoteAddress()));
    info.put("pollMessages", this.pollMessages.get());
    info.put("pollAttempts", this.pollAttempts.get());
    info.put("readerMessages", this.readerMessages.get());
    info.put("readerBytes", this.readerBytes.get());
    info.put("writerMessages", this.writerMessages.get());
    info.put("writerBytes", this.writerBytes.get());
  }

  /**
   * records bytes read and resets the poll attempts.
   *
   * @param bytesRead the bytes read.
   */
  final void onBytesRead(int bytesRead) {
    this.lastActivity = System.currentTimeMillis();
    this.pollAttempts.set(0); // reset count
    this.readerBytes.addAndGet(bytesRead);
    this.channelSet.addReaderBytes(bytesRead);
  }

  /**
   * records a message read.
   */
  final void onMessageRead() {
    this.readerMessages.incrementAndGet();
    this.channelSet.incrementReaderMessages();
  }

  /**
   * records bytes written.
   *
   * @param bytesWritten the bytes written.
   */
  final void onBytesWritten(int bytesWritten) {
    this.writerBytes.addAndGet(bytesWritten);
    this.channelSet.addWriterBytes(bytesWritten);
  }

  /**
   * records a message written.
   */
  final void onMessageWritten() {
    this.writerMessages.incrementAndGet();
    this.channelSet.incrementWriterMessages();
  }
}
