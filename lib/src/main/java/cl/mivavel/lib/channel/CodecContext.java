package cl.mivavel.lib.channel;

/**
 * What a channel offers its codecs.
 */
public interface CodecContext extends FilterContext
{
  /**
   * Tells how many more bytes the decoder needs.
   */
  void setMissingDecoderBytes(int missingBytes);

  boolean isUserDefined(String realm, String userName);

  boolean authenticate(String realm, String userName, String userPass);

  String computeUserAuthDigest(String realm, String userName);

  int getCompressionThreshold();
}
