package cl.mivavel.app.codec2;

import cl.mivavel.lib.channel.ChannelDecoder;
import cl.mivavel.lib.channel.CodecContext;
import cl.mivavel.lib.channel.CodecException;
import cl.mivavel.lib.message.Message;

import java.nio.ByteBuffer;

// Decodes incoming byte buffers into messages.
public final class MessageDecoder implements ChannelDecoder {


    @Override
    // Decodes incoming byte slices into [Message] objects.
    // buffer: input byte buffer.
    // Returns the decoded [Message] or null if more bytes are needed.
    public final Message decodeInbound(CodecContext context, ByteBuffer buffer) throws Exception {

        ByteBuffer buf ;
        buf = buffer.slice() ;

        // Length prefix as a base-128 varint.
        int msgLength = 0 ;
        boolean incomplete = false ;
        int shift = 0 ;
        for (; shift < 32 ; shift += 7) {
            if (!buf.hasRemaining()) { incomplete = true ; break; }
            byte b ;
            msgLength |= ((b = buf.get()) & 0x7f) << shift ;
            if (b >= 0) break;
        }

        if (incomplete) {
            context.setMissingDecoderBytes(1) ;
            return null ;
        }

        if (shift >= 32 || msgLength < 0)
            throw new CodecException("Invalid message length") ;

        int rem = buf.remaining() ;

        if (msgLength > rem) {
            context.setMissingDecoderBytes(msgLength-rem) ;
            return null ;
        }

        final int size = buf.position() + msgLength ;
        buf.limit(size) ;
        buffer.position(buffer.position() + size) ;

        Message msg ;

        (msg = context.createMessage()).fromBuffer(buf) ;

        return msg ;

    }

}
