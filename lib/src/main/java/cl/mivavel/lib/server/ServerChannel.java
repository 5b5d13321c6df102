package cl.mivavel.lib.server;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import cl.mivavel.lib.message.Message;
import cl.mivavel.lib.message.MessageFrames;

/**
 * A server program of the switch: it connects to the switch's SERVERS listener, logs on with its
 * name, registers the services it has listeners for, and answers the requests the switch routes to
 * them until the switch or the program stops it.
 * <p>
 * Properties read: {@code mivavel.uri} (the switch, default {@value #DEFAULT_URI}),
 * {@code mivavel.password} (the listener's password, if it has one) and
 * {@code mivavel.server.process.id} (default: this process's id).
 */
public abstract class ServerChannel
{
  /**
   * The switch's SERVERS listener on this machine.
   */
  public static final String DEFAULT_URI = "tcp://localhost:20106";

  private volatile Logger logger = Logger.getLogger("server");

  private volatile String name;

  private volatile Map<String, String> properties = Collections.emptyMap();

  private volatile URI mivaVelURI;

  private volatile ServerContext context;

  private volatile String mivaVelName = "";

  private final Map<String, RequestListener> listeners = new ConcurrentHashMap<>();

  private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(
      r -> daemon(r, "timer"));

  private ScheduledFuture<?> timerTask;

  private volatile Socket socket;

  private OutputStream output;

  private volatile boolean initialized;

  private volatile String stopReason;

  protected ServerChannel()
  {
  }

  /**
   * Called once logged on, before the services are registered: add the request listeners here.
   */
  protected abstract void handleInitialize() throws Exception;

  /**
   * Called when the switch initialises this server again (REINIT).
   */
  protected void handleReinitialize() throws Exception
  {
  }

  /**
   * Called periodically once {@link #startTimer} was called.
   */
  protected void handleTimer() throws Exception
  {
  }

  /**
   * Called when the server stops.
   */
  protected void handleStop(String reason) throws Exception
  {
  }

  /**
   * Connects to the switch and serves requests until stopped.
   */
  public void execute(String name, Properties props, ServerContext context) throws Exception
  {
    this.name = name.toUpperCase();
    Map<String, String> map = new HashMap<>();
    for(String key: props.stringPropertyNames())
      map.put(key, props.getProperty(key));
    this.properties = Collections.unmodifiableMap(map);
    this.context = context;
    this.mivaVelURI = URI.create(getProperty("mivavel.uri", DEFAULT_URI));
    Socket s = new Socket(mivaVelURI.getHost(), mivaVelURI.getPort());
    ExecutorService worker = Executors.newSingleThreadExecutor(r -> daemon(r, "worker"));
    try(s)
    {
      s.setTcpNoDelay(true);
      this.socket = s;
      this.output = s.getOutputStream();
      Message connect = new Message();
      connect.setType(Message.Type.Connect);
      connect.putText("serverName", this.name);
      connect.putText("serverPass", getProperty("mivavel.password"));
      connect.putText("processID",
          getProperty("mivavel.server.process.id", Long.toString(ProcessHandle.current().pid())));
      send(connect);
      info("Server %s connected to %s", this.name, mivaVelURI);
      DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
      Message msg;
      while(stopReason == null && (msg = MessageFrames.read(in)) != null)
        onMessage(msg, worker);
    }
    catch(IOException e)
    {
      if(stopReason == null)
        throw e;
    }
    finally
    {
      worker.shutdown();
      try
      {
        worker.awaitTermination(10, TimeUnit.SECONDS);
      }
      catch(InterruptedException e)
      {
        // stopped by the host: keep the interrupt and go on with the stop
        Thread.currentThread().interrupt();
      }
      timer.shutdownNow();
      try
      {
        handleStop(stopReason != null? stopReason: "Connection closed");
      }
      catch(Exception e)
      {
        severe(e, "Error stopping server %s", this.name);
      }
    }
  }

  private void onMessage(Message msg, ExecutorService worker) throws IOException
  {
    switch(msg.getType())
    {
    case PollEnq:
      Message ack = new Message();
      ack.setType(Message.Type.PollAck);
      send(ack);
      break;
    case Initialize:
      if(!initialized)
      {
        initialized = true;
        if(msg.getText("mivaVelName") != null)
          mivaVelName = msg.getText("mivaVelName");
        worker.execute(() -> run(() -> {
          handleInitialize();
          Message init = new Message();
          init.setType(Message.Type.Initialize);
          init.putText("serviceNames", String.join("\t", listeners.keySet()));
          send(init);
          sendRunClose();
        }));
      }
      else
        worker.execute(() -> run(() -> {
          handleReinitialize();
          sendRunClose();
        }));
      break;
    case Request:
      worker.execute(() -> run(() -> dispatch(msg)));
      break;
    case Stop:
      stopReason = msg.getText() != null? msg.getText(): "Stopped by the switch";
      break;
    default:
    }
  }

  private void dispatch(Message request) throws Exception
  {
    RequestEvent event = new RequestEvent(this, request);
    String service = request.getLabel(Message.Label.ServiceName);
    RequestListener listener = service != null? listeners.get(service): null;
    long start = System.nanoTime();
    try
    {
      if(listener == null)
        throw new ServiceException("Service is not defined: " + service);
      listener.handleRequest(event);
    }
    catch(Exception e)
    {
      if(!(e instanceof ServiceException))
        severe(e, "Error in service %s", service);
      if(!event.isReplied())
        event.sendErrorReply(e instanceof ServiceException se? -Math.max(1, se.getErrorCode()): -1,
            e.getMessage() != null? e.getMessage(): e.toString());
    }
    finally
    {
      // the program that hosts this server keeps each service's statistics
      if(listener != null && context != null)
        context.getExecutionStats(service).updateStats(start);
    }
  }

  /**
   * Sends a reply, then acknowledges the request it answers.
   */
  final void sendReply(Message reply) throws IOException
  {
    synchronized(this)
    {
      send(reply);
      sendRunClose();
    }
  }

  private void sendRunClose() throws IOException
  {
    Message close = new Message();
    close.setType(Message.Type.RunClose);
    close.setStatus(1);
    send(close);
  }

  private synchronized void send(Message msg) throws IOException
  {
    MessageFrames.write(output, msg);
  }

  private interface Task
  {
    void run() throws Exception;
  }

  private void run(Task task)
  {
    try
    {
      task.run();
    }
    catch(Exception e)
    {
      severe(e, "Error in server %s", name);
    }
  }

  private Thread daemon(Runnable r, String kind)
  {
    Thread t = new Thread(r, getClass().getSimpleName() + "-" + kind);
    t.setDaemon(true);
    return t;
  }

  public void addRequestListener(String serviceName, RequestListener listener)
  {
    listeners.put(serviceName, listener);
  }

  /**
   * Calls {@link #handleTimer} every period, replacing the timer started before.
   */
  public synchronized void startTimer(int periodMillis)
  {
    if(timerTask != null)
      timerTask.cancel(false);
    timerTask = timer.scheduleAtFixedRate(() -> run(this::handleTimer), periodMillis, periodMillis,
        TimeUnit.MILLISECONDS);
  }

  /**
   * Stops serving: {@link #execute} returns after {@link #handleStop}.
   */
  public void stop()
  {
    if(stopReason == null)
      stopReason = "Server stopped";
    Socket s = socket;
    try
    {
      if(s != null)
        s.close();
    }
    catch(IOException e)
    {
      // closing anyway
    }
  }

  public String getName()
  {
    return name;
  }

  /**
   * What the program that hosts this server offers it, as given to {@link #execute}.
   */
  public ServerContext getServerContext()
  {
    return context;
  }

  public String getProperty(String key)
  {
    return properties.get(key);
  }

  public String getProperty(String key, String def)
  {
    return properties.getOrDefault(key, def);
  }

  public Map<String, String> getProperties()
  {
    return properties;
  }

  /**
   * Name of the switch this server is connected to; empty before it logged on.
   */
  public String getMivaVelName()
  {
    return mivaVelName;
  }

  public URI getMivaVelURI()
  {
    return mivaVelURI;
  }

  public Logger getLogger()
  {
    return logger;
  }

  public void setLogger(Logger logger)
  {
    this.logger = logger;
  }

  public boolean isLoggable(Level level)
  {
    return logger.isLoggable(level);
  }

  public void info(String format, Object... args)
  {
    log(Level.INFO, null, format, args);
  }

  public void fine(String format, Object... args)
  {
    log(Level.FINE, null, format, args);
  }

  public void severe(Throwable cause, String format, Object... args)
  {
    log(Level.SEVERE, cause, format, args);
  }

  private void log(Level level, Throwable cause, String format, Object... args)
  {
    if(logger.isLoggable(level))
      logger.log(level, args != null && args.length > 0? String.format(format, args): format, cause);
  }
}
