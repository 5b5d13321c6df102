package cl.mivavel.app.codec2;

import cl.mivavel.lib.channel.ChannelEncoder;
import cl.mivavel.lib.channel.CodecContext;
import cl.mivavel.lib.message.Message;

import java.nio.ByteBuffer;

public final class MessageEncoder implements ChannelEncoder {

    @Override
    // Encodes outbound messages into byte slices.
    // msg: message to encode.
    // Return encoded [ByteBuffer].
    public final ByteBuffer encodeOutbound(CodecContext context, Message msg) throws Exception {
        return msg.toBuffer(context.getCompressionThreshold());
    }

}
