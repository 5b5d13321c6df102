package cl.mivavel.lib.dto;

import java.io.Serial;

import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * Description of a channel, as named properties.
 */
@XmlRootElement
public class ChannelInfo extends ObjectInfo
{
  @Serial
  private static final long serialVersionUID = 1L;
}
