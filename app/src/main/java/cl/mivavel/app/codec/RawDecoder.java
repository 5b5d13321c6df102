package cl.mivavel.app.codec;

import cl.mivavel.lib.channel.CodecContext;
import cl.mivavel.lib.message.Message;

import java.nio.ByteBuffer;

/**
 * A decoder that doesn't expect a header.
 */
final class RawDecoder
    extends BuiltinDecoder {

  /**
   * Constructor.
   */
  RawDecoder() {}


  /**
   * Every call turns whatever is buffered into one message with no framing. This includes an empty
   * message when no bytes are buffered.
   */
  @Override
  public final Message decodeInbound(
      final CodecContext context,
      final ByteBuffer inBuf
  )
      throws Exception {

    int remaining;

    // Copy ALL the bytes we got.
    byte[] bytes = new byte[remaining = inBuf.remaining()];
    if (remaining > 0) {
      inBuf.get(
          bytes,
          0,
          remaining);
    }

    // Create a simple message and fill the bytes with the raw data.
    Message msg;
    (msg = context.createMessage()).setBytes(bytes);

    // Return the created message
    return msg;
  }
}
