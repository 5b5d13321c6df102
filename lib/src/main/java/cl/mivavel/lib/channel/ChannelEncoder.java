package cl.mivavel.lib.channel;

import java.nio.ByteBuffer;

import cl.mivavel.lib.message.Message;

/**
 * Frames outbound messages into bytes.
 */
public interface ChannelEncoder
{
  ByteBuffer encodeOutbound(CodecContext context, Message msg) throws Exception;
}
