package cl.mivavel.lib.client;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.Socket;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import cl.mivavel.lib.message.Message;
import cl.mivavel.lib.message.MessageFrames;

/**
 * A client application's link to the switch: a client of its CLIENTS listener that sends requests
 * and waits for their replies. One connection is shared by all requests; it is made on first use
 * and again after it closes.
 * <p>
 * Properties: {@code mivavel.uri} (default {@value #DEFAULT_URI}), {@code mivavel.client.name}
 * (default {@code WEB}), {@code mivavel.client.password}, {@code mivavel.user.name} and
 * {@code mivavel.user.password} (the listener's and the user's password hashes, when they have
 * them), and whatever else the application reads with {@link #getProperty}.
 */
public class WebContext implements AutoCloseable
{
  /**
   * The switch's CLIENTS listener on this machine.
   */
  public static final String DEFAULT_URI = "tcp://localhost:20101";

  private final Map<String, String> properties;

  private final Map<String, CompletableFuture<Message>> pending = new ConcurrentHashMap<>();

  private final AtomicLong sequence = new AtomicLong();

  private Socket socket;

  private OutputStream output;

  public WebContext(Map<String, String> properties)
  {
    this.properties = Map.copyOf(properties);
  }

  public String getProperty(String name, String def)
  {
    return properties.getOrDefault(name, def);
  }

  /**
   * Sends a request with the body as its object payload and waits for the reply.
   *
   * @param destination {@code SERVER.SERVICE}, or {@code SERVER} alone.
   * @throws TimeoutException No reply came in time.
   */
  public Message sendRequest(String destination, Serializable body, int timeoutMs) throws Exception
  {
    Message request = new Message();
    int dot = destination.indexOf('.');
    request.putLabel(Message.Label.ServerName, dot < 0? destination: destination.substring(0, dot));
    if(dot >= 0)
      request.putLabel(Message.Label.ServiceName, destination.substring(dot + 1));
    if(body != null)
      request.setObject(body);
    String key = Long.toString(sequence.incrementAndGet());
    request.putLabel(Message.Label.ReplyPath, key);
    CompletableFuture<Message> reply = new CompletableFuture<>();
    pending.put(key, reply);
    try
    {
      synchronized(this)
      {
        if(socket == null || socket.isClosed())
          connect();
        send(request);
      }
      return reply.get(timeoutMs, TimeUnit.MILLISECONDS);
    }
    finally
    {
      pending.remove(key);
    }
  }

  private void connect() throws Exception
  {
    URI uri = URI.create(getProperty("mivavel.uri", DEFAULT_URI));
    Socket s = new Socket(uri.getHost(), uri.getPort());
    s.setTcpNoDelay(true);
    DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
    socket = s;
    output = s.getOutputStream();
    Message connect = new Message();
    connect.setType(Message.Type.Connect);
    connect.putText("clientName", getProperty("mivavel.client.name", "WEB"));
    connect.putText("clientPass", getProperty("mivavel.client.password", null));
    connect.putText("userName", getProperty("mivavel.user.name", null));
    connect.putText("userPass", getProperty("mivavel.user.password", null));
    send(connect);
    Message answer = MessageFrames.read(in);
    if(answer == null || answer.getStatus() != 0)
    {
      s.close();
      throw new IOException("Switch refused the connection: " + (answer != null? answer.getText(): "closed"));
    }
    Thread reader = new Thread(() -> readReplies(s, in), "WebContext-reader");
    reader.setDaemon(true);
    reader.start();
  }

  private void readReplies(Socket s, DataInputStream in)
  {
    try(s)
    {
      Message msg;
      while((msg = MessageFrames.read(in)) != null)
      {
        if(msg.getType() == Message.Type.PollEnq)
        {
          Message ack = new Message();
          ack.setType(Message.Type.PollAck);
          synchronized(this)
          {
            send(ack);
          }
        }
        else if(msg.getType() == Message.Type.Reply)
        {
          CompletableFuture<Message> reply = pending.get(msg.getLabel(Message.Label.ReplyPath));
          if(reply != null)
            reply.complete(msg);
        }
      }
    }
    catch(IOException e)
    {
      // the connection is made again on the next request
    }
  }

  private void send(Message msg) throws IOException
  {
    MessageFrames.write(output, msg);
  }

  @Override
  public synchronized void close() throws IOException
  {
    if(socket != null)
      socket.close();
  }
}
