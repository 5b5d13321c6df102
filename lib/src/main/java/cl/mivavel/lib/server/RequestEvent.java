package cl.mivavel.lib.server;

import cl.mivavel.lib.message.Message;

/**
 * A request that the switch routed to one of a server's services, and the way to answer it.
 */
public final class RequestEvent
{
  private final ServerChannel channel;

  private final Message request;

  private volatile boolean replied;

  RequestEvent(ServerChannel channel, Message request)
  {
    this.channel = channel;
    this.request = request;
  }

  public Message getMessage()
  {
    return request;
  }

  boolean isReplied()
  {
    return replied;
  }

  /**
   * Replies with status 0 and the text, formatted only when arguments are given.
   */
  public void sendReply(String format, Object... args) throws Exception
  {
    sendErrorReply(0, format(format, args));
  }

  /**
   * Replies with an error status and the text, formatted only when arguments are given.
   */
  public void sendErrorReply(String format, Object... args) throws Exception
  {
    sendErrorReply(-1, format(format, args));
  }

  void sendErrorReply(int status, String text) throws Exception
  {
    Message reply = new Message();
    reply.setStatus(status);
    reply.setText(text);
    sendReply(reply);
  }

  /**
   * Sends a prepared message as the reply: it gets the request's route labels.
   */
  public void sendReply(Message reply) throws Exception
  {
    reply.setType(Message.Type.Reply);
    for(Message.Label label: new Message.Label[] {Message.Label.ReplyPath, Message.Label.RequestId,
        Message.Label.Timestamp, Message.Label.Originator})
      reply.putLabel(label, request.getLabel(label));
    replied = true;
    channel.sendReply(reply);
  }

  private static String format(String format, Object... args)
  {
    return args != null && args.length > 0? String.format(format, args): format;
  }
}
