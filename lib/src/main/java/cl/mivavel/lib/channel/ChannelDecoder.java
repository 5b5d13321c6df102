package cl.mivavel.lib.channel;

import java.nio.ByteBuffer;

import cl.mivavel.lib.message.Message;

/**
 * Reads inbound bytes into messages.
 */
public interface ChannelDecoder
{
  /**
   * Decodes one message, or returns null after {@link CodecContext#setMissingDecoderBytes} when
   * more bytes are needed.
   */
  Message decodeInbound(CodecContext context, ByteBuffer buffer) throws Exception;
}
