package cl.mivavel.lib.channel;

/**
 * A plug-in codec: encoder and decoder of one channel, with its set-up and tear-down.
 */
public interface ChannelCodec extends ChannelEncoder, ChannelDecoder
{
  void initialize(CodecContext context) throws Exception;

  void terminate(CodecContext context) throws Exception;
}
