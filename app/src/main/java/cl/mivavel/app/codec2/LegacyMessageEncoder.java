/*
 * Turns a MivaVelMessage into one framed byte buffer. encodeOutbound builds the body from optional
 * header fields and labels followed by the text, then frame wraps it. frame applies optional run
 * compression and encryption through the DesCipher, then adds an 8-byte header holding length, pad
 * count and type. The constructor chosen fixes the label variant, and the crypto constructors also
 * switch compression on. The trim flag is the only field that can change after construction.
 */
package cl.mivavel.app.codec2;

import cl.mivavel.lib.channel.ChannelEncoder;
import cl.mivavel.lib.channel.CodecContext;
import cl.mivavel.lib.channel.CodecException;
import cl.mivavel.lib.message.Message;
import cl.mivavel.lib.util.ByteArray;
import cl.mivavel.app.util.CodecUtils;
import cl.mivavel.app.util.DesCipher;

import java.nio.ByteBuffer;

// Encodes outbound messages in the legacy framed format.
public final class LegacyMessageEncoder implements ChannelEncoder {

    /**
     * When false, plain ' ' frames go out unencrypted even if a cipher is present; frames already
     * typed 'B' or 'K' are still encrypted whenever crypto is non-null.
     */
    private final boolean cryptoEnabled ;
    private final DesCipher crypto ;
    private final boolean compressionEnabled ;
    /**
     * Selects the header label layout in encodeOutbound: 0, 1 and 2 have their own cases, and any
     * other value (3 and 4 here) writes only the reply path and layout.
     */
    private final int variant ;

    /**
     * The crypto constructors use variant 3 and enable compression. The other overloads differ
     * only in variant, picked by argument type: none gives 4, int 0, short 1, char or byte 2.
     */
    public LegacyMessageEncoder(DesCipher crypto, boolean cryptoEnabled) {
        this.crypto = crypto ;
        this.cryptoEnabled = cryptoEnabled;
        this.variant = 3 ;
        this.compressionEnabled = true ;
    }

    public LegacyMessageEncoder() {
        this.crypto = null ;
        this.cryptoEnabled = false ;
        this.variant = 4 ;
        this.compressionEnabled = false ;
    }

    public LegacyMessageEncoder(int marker) {
        this.crypto = null ;
        this.cryptoEnabled = false ;
        this.variant = 0 ;
        this.compressionEnabled = false ;
    }

    public LegacyMessageEncoder(char marker) {
        this.crypto = null ;
        this.cryptoEnabled = false ;
        this.variant = 2 ;
        this.compressionEnabled = false ;
    }

    public LegacyMessageEncoder(byte marker) {
        this.crypto = null ;
        this.cryptoEnabled = false ;
        this.variant = 2 ;
        this.compressionEnabled = false ;
    }

    public LegacyMessageEncoder(short marker) {
        this.crypto = null ;
        this.cryptoEnabled = false ;
        this.variant = 1 ;
        this.compressionEnabled = false ;
    }
    public LegacyMessageEncoder(DesCipher crypto, boolean cryptoEnabled, byte marker) {
        this.crypto = crypto ;
        this.cryptoEnabled = cryptoEnabled;
        this.variant = 3 ;
        this.compressionEnabled = true ;
    }

    /**
     * Volatile so a change made through the setter on another thread is seen by the next encode;
     * it only affects messages with oper code 50.
     */
    private volatile boolean trimTrailingSpaces;

    public final void setTrimTrailingSpaces(boolean trim) {
        this.trimTrailingSpaces = trim ;
    }

    @Override
    // Encodes a legacy outbound message into a framed byte buffer.
    // message: message to encode.
    // Returns [ByteBuffer] containing the framed data.
    public final ByteBuffer encodeOutbound(CodecContext context, Message message) throws Exception {

        MivaVelMessage msg = (MivaVelMessage) message ;
        byte[] msgText ;
        // A null text counts as size 0, and the buffer starts at text size plus 50 to leave room
        // for the header.
        int msgSize = (msgText  = msg.getTextBytes()) != null ? msgText.length : 0 ;
        ByteArray data = new ByteArray(msgSize+50) ;

        // Stays 0 for data-only messages, so the trailing-space trim below never applies to them.
        int operCode = 0 ;

        if (!msg.isDataOnly()) {

            data.writeByte(msg.getSequence());
            data.writeByte(operCode = msg.getOperCode());

            switch (variant) {
                case 0:
                    // Variant 0 writes the session ID here, right after the oper code, and again
                    // among the fixed fields after byte 29.
                    data.writeByte(msg.getSessionID());
                    writeLabel(data, 'C', msg.getLabel(Message.Label.ReplyPath));
                    writeLabel(data, 'S', msg.getLabel(Message.Label.ServerName));
                    writeLabel(data, 'T', msg.getLabel(Message.Label.ServiceName));
                    writeLabel(data, 't', msg.getLabel(Message.Label.Timestamp));
                    writeLabel(data, 'o', msg.getLabel(Message.Label.Originator));
                    writeLayout(data, msg);
                    break;
                case 1 : {
                    writeLabel(data, 'C', msg.getLabel(Message.Label.ReplyPath));
                    writeLabel(data, 'S', msg.getLabel(Message.Label.ServerName));
                    writeLabel(data, 'T', msg.getLabel(Message.Label.ServiceName));
                    String processID ;
                    // The extended labels are written only for a non-empty process ID, and that ID
                    // is repeated under six label codes.
                    if ((processID = msg.getProcessID()) != null && !processID.isEmpty()) {
                        writeLabel(data, 't', msg.getLabel(Message.Label.Timestamp));
                        writeLabel(data, 'o', msg.getLabel(Message.Label.Originator));
                        writeLabel(data, 'H', msg.getLabel(Message.Label.SwitchName));
                        writeLabel(data, 'l', processID);
                        writeLabel(data, 'd', processID);
                        writeLabel(data, 'b', processID);
                        writeLabel(data, 's', processID);
                        writeLabel(data, 'p', processID);
                        writeLabel(data, 'e', processID);
                        writeLabel(data, 'U', msg.getLabel(Message.Label.UniqueID));
                    }
                    writeLayout(data, msg);
                    break ;
                }
                case 2 :
                    writeLabel(data, '3', msg.getLabel(Message.Label.ServiceName));
                    writeLabel(data, '1', msg.getMulticastClass());
                    writeLabel(data, '5', msg.getMulticastClient());
                    writeLabel(data, 'p', msg.getProcessID());
                    writeLayout(data, msg);
                    break ;
                default:
                    writeLabel(data, 'C', msg.getLabel(Message.Label.ReplyPath));
                    writeLayout(data, msg);
                    break ;
            }

            // Byte 29 closes the label section. The fixed fields follow in a set order, with
            // two-byte codes high byte first: serverCode 8224 gives 0x20 0x20.
            data.writeByte(29);

            data.writeByte(msg.getServerCode() >>> 8);
            data.writeByte(msg.getServerCode());

            data.writeByte(msg.getSessionID());
            data.writeByte(msg.getTranCode());

            data.writeByte(msg.getFormCode() >>> 8);
            data.writeByte(msg.getFormCode());

            data.writeByte(msg.getProtCode());

        }

        if (msgText != null && msgSize > 0) {
            // With trimming on and oper code 50, trailing spaces are dropped, so "AB  " sends
            // "AB"; text made only of spaces sends no bytes.
            if (operCode == 50 && this.trimTrailingSpaces) {
                int len = msgSize;
                while (len > 0 && msgText[len - 1] == ' ') len--;
                if (len > 0) data.writeBytes(msgText, 0, len);
            }
            else
                data.writeBytes(msgText, 0, msgSize);
        }

        return frame(msg.getTypeCode(), data) ;

    }

    // Writes a label to the byte buffer.
    // data: destination buffer.
    // code: label code.
    // lbl: label value.
    private static void writeLabel(ByteArray data, int code, String lbl) {

        // A null or empty label writes nothing, not even the separator.
        if (lbl == null || lbl.isEmpty())
            return ;

        byte[] buf = lbl.getBytes(CodecUtils.LATIN1_CHARSET) ;
        int len = buf.length ;

        // Each label is byte 28, the code, then Latin-1 bytes, with no length or terminator; the
        // next 28 or the closing 29 marks its end.
        data.writeByte(28) ;
        data.writeByte(code) ;
        data.writeBytes(buf, 0, len) ;

    }

    // Writes layout labels to the buffer.
    // data: destination buffer.
    // msg: message containing layout data.
    private static void writeLayout(ByteArray data, MivaVelMessage msg) {

        String lbl ;
        // The checksum is written only when a layout name is present.
        if ((lbl = msg.getLabel(Message.Label.LayoutName)) != null && !lbl.isEmpty()) {
            writeLabel(data, 'F', lbl);
            if ((lbl = msg.getLabel(Message.Label.LayoutChecksum)) != null && !lbl.isEmpty()) {
                byte[] buf = lbl.getBytes(CodecUtils.LATIN1_CHARSET) ;
                int len = buf.length ;
                data.writeByte(28);
                // A 2-byte checksum is tagged 75 ('K'); a checksum of any other length is tagged
                // 77 ('M').
                data.writeByte(len == 2 ? 75 : 77);
                data.writeBytes(buf, 0, len);
            }
        }

    }

    /**
     * Source of the cipher padding; it holds 16 spaces, so a pad length above 16 cannot be served
     * from it.
     */
    private static final byte[] spacePadding =  new byte[] {' ',' ',' ',' ',' ',' ',' ',' ',' ',' ',' ',' ',' ',' ',' ',' '} ;

    public final ByteBuffer frame (int type, ByteArray data) throws Exception {

        // ' ' becomes 'B' when crypto is enabled and present, 'B' drops back to ' ' without a
        // cipher, and 'K' without a cipher throws.
        switch (type) {
            case 32 : // 32=' '
                if (this.cryptoEnabled && this.crypto != null)
                    type = 66 ;
                break ;
            case 66 : // 66='B'
                if (this.crypto == null)
                    type = 32 ;
                break ;
            case 75 : // 75='K'
                if (this.crypto == null)
                    throw new CodecException("CipherKey without Crypto") ;
        }

        // Compression runs before padding and encryption, so the cipher sees the compressed body.
        data = compressRuns(type, data);

        int padlen = 0 ;
        if (type == 66 /* 66='B' */ || type == 75 /* 75='K' */) {

            // The space padding is added before encryption, and its count is recorded in the
            // header as padlen + 32.
            if ((padlen = this.crypto.getPadLength(data.getReadableBytes())) > 0)
                data.writeBytes(spacePadding, 0, padlen);
            data = this.crypto.encrypt(data) ;

        }

        // The length counts the body plus the 8 header bytes, so a 92-byte body gives 100.
        int frameLen = data.getReadableBytes() + 8 ;
        ByteArray frame = new ByteArray(frameLen) ;

        int d5, d4, d3, d2, d1 ;

        // Up to 99999 the length is five ASCII decimal digits, most significant first: 100 becomes
        // '0','0','1','0','0'.
        if (frameLen <= 99999) {

            d1 = (frameLen / 1) % 10 + 48 ;
            d2 = (frameLen / 10) % 10 + 48 ;
            d3 = (frameLen / 100) % 10 + 48 ;
            d4 = (frameLen / 1000) % 10 + 48 ;
            d5 = (frameLen / 10000) % 10 + 48 ;

        }
        else {

            // Longer frames store the excess over 100000 as base-94 printable digits.
            int excess = frameLen - 100000 ;

            // Each digit is a base-94 value shifted into 33..126. For frameLen 100095 the excess
            // is 95, so d1 = 1+33 = 34, d2 = 1+33 = 34, and the rest are 33.
            d1 = (excess / 1) % 94 + 33 ;
            d2 = (excess / 94) % 94 + 33 ;
            d3 = (excess / 8836) % 94 + 33 ;
            d4 = (excess / 830584) % 94 + 33 ;
            d5 = (excess / 78074896) % 94 + 33 ;

        }

        frame.writeByte(30) ;
        frame.writeByte(d5) ;
        frame.writeByte(d4) ;
        frame.writeByte(d3) ;
        frame.writeByte(d2) ;
        frame.writeByte(d1) ;

        frame.writeByte(padlen +  32);          // 32=' '
        frame.writeByte(type);                  // 32=' ', 66='B', 75='K'
        frame.writeBytes(data);

        return frame.toByteBuffer();

    }

    /**
     * DLE marks both escaped 0x10 bytes and run records; MAX_REPEAT keeps a run count within one
     * byte.
     */
    private static final int DLE = 0x10 ;
    private static final int MAX_REPEAT = 255 ;

    // Compresses runs of repeated bytes if enabled and the data holds at least 3 bytes.
    // type: message type code (' ' or 'B').
    // input: input byte stream.
    // Returns compressed (or original) ByteArray.
    private ByteArray compressRuns(int type, ByteArray input) {
        // Only ' ' and 'B' bodies of at least 3 bytes are compressed, and only on instances built
        // with a cipher; 'K' and other types pass through unchanged.
        if (!this.compressionEnabled)
            return input;
        if ((type != 32 /* ' ' */ && type != 66 /* 'B' */))
            return input ;

        int size;

        if ((size = input.getReadableBytes()) < 3 )
            return input;

        ByteArray output = new ByteArray(size) ;

        // The first two bytes are copied unchanged and never take part in runs or escaping.
        int readPos = input.getReadIndex() ;
        output.writeByte(input.readByte(readPos ++)) ;
        output.writeByte(input.readByte(readPos ++)) ;

        int writePos = input.getWriteIndex() ;

        while (readPos < writePos ) {

            int b = input.readByte(readPos ++) ;

            // Each 0x10 byte is written doubled and never run-encoded, so DLE DLE cannot be
            // confused with a DLE, byte, count record.
            if (b == DLE) {
                output.writeByte(DLE) ;
                output.writeByte(DLE) ;
                continue;
            }

            // Counts how often b repeats from here and moves readPos past the whole run.
            int count = 1 ;
            for (; readPos < writePos       &&
                   (input.readByte(readPos) == b) ;
                    readPos ++, count ++) ;

            // A run longer than 3 becomes DLE, byte, count records of at most 255. For example,
            // 300 'A' gives DLE 'A' 255 then DLE 'A' 45, and 258 gives one record plus 3 literal
            // 'A'.
            while (count > 3) {

                int repeats = count ;

                if (count > MAX_REPEAT)
                    repeats = MAX_REPEAT ;

                output.writeByte(DLE) ;
                output.writeByte(b) ;
                output.writeByte(repeats) ;

                count -= repeats;
            }

            // Up to 3 leftover bytes are written as literals, since a 3-byte record would save
            // nothing.
            if (count > 0) {

                output.writeByte(b) ;
                if (count >= 2) {
                    output.writeByte(b) ;
                    if (count == 3)
                        output.writeByte(b) ;
                }

            }

        }

        return output ;

    }

}
