package cl.mivavel.app.codec;

import cl.mivavel.app.util.CodecUtils;
import cl.mivavel.lib.channel.CodecContext;
import cl.mivavel.lib.channel.CodecException;
import cl.mivavel.lib.message.Message;
import cl.mivavel.lib.util.ByteArray;

import java.nio.ByteBuffer;

/**
 * A decoder that reads the STX-ETX codec messages.
 * Returns a poll acknowledgement message on ACK.
 */
final class StxEtxDecoder
    extends BuiltinDecoder {

  /**
   * Constructor.
   */
  StxEtxDecoder() {}


  /**
   * This expects a start byte of 0x01 or 0x02, then text up to 0x03. A 0x06 start byte alone
   * yields a PollAck message.
   */
  @Override
  public final Message decodeInbound(
      final CodecContext context,
      final ByteBuffer inBuf
  ) {

    int startByte;

    // There MUST be at least one byte
    if ((inBuf.remaining()) > 0) {
      // get() returns a signed byte, so a start byte of 0x80 or above appears as negative in the
      // error.
      startByte = inBuf.get();

      switch (startByte) {
        case 0x01:
        case 0x02:
          break;
        case 0x06:
          // Return a poll acknowledgement message.
          Message message;
          (message = context.createMessage()).setType(Message.Type.PollAck);
          return message;
        default:
          throw new CodecException(
              "Invalid start of STXETX inbound message: " + startByte);
      }
    }
    else {
      // With an empty buffer, nothing is consumed and no message is produced.
      return null;
    }
    // The start byte has been consumed.
    // Are there any more bytes left
    int remaining;
    if ((remaining = inBuf.remaining()) > 0) {
      // The initial size is capped at 4096, which is the most text accepted before 0x03.
      ByteArray ba = new ByteArray(Math.min(remaining, 4096));

      // Look for the stop character.
      byte value;
      Message message;
      for (int i = 0; i < remaining; i++) {
        // The 0x03 byte is consumed but is not part of the text.
        if ((value = inBuf.get()) == 0x03) {
          (message = context.createMessage()).setText(
              new String(ba.toBytes(), CodecUtils.LATIN1_CHARSET));
          return message;
        }
        else if (i < 4096) {
          ba.writeByte(value);
        }
        else {
          throw new IllegalArgumentException(
              "STXETX inbound message is longer than "
                  + 4096
                  + " bytes"
          );
        }
      }
    }
    return null;
  }
}
