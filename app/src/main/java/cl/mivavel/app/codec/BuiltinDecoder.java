package cl.mivavel.app.codec;

import cl.mivavel.app.connection.ChannelConfig;
import cl.mivavel.lib.channel.ChannelDecoder;

/**
 * Base class for builtin decoders.
 */
public abstract class BuiltinDecoder
    implements ChannelDecoder {

  /**
   * Constructor.
   */
  protected BuiltinDecoder() {}


  /**
   * Creates a new decoder for the given type.
   * @param config - The channel configuration.
   * @return The decoder.
   */
  public static final BuiltinDecoder create(
      final ChannelConfig config
  ) {
    int codecType;

    // Codec types 1 to 5 pick a decoder. Any other configured value throws here, so a bad type
    // fails when the decoder is created rather than on the first read.
    switch (codecType = config.getCodecType()) {
      case 1:
        return new BigEndianLengthDecoder(config);
      case 2:
        return new LittleEndianLengthDecoder(config);
      case 3:
        return new RawDecoder();
      case 4:
        return new StxEtxDecoder();
      case 5:
        return new FixedTextDecoder(config);
      default:
        throw new IllegalArgumentException(
            "Invalid builtin codec type: " + codecType);
    }
  }
}
