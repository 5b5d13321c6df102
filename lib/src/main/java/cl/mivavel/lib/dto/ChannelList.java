/*
 * Wraps channel descriptions so JAXB marshals them as repeated channel elements, and prints them
 * one per line.
 */
package cl.mivavel.lib.dto;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * A list of channel descriptions.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ChannelList implements Serializable
{
  @Serial
  private static final long serialVersionUID = 1L;

  @XmlElement(name = "channel")
  public List<ChannelInfo> channels = new ArrayList<>();

  @Override
  public String toString()
  {
    StringBuilder text = new StringBuilder(1024);
    // Each ChannelInfo prints its properties as name=[value]; an empty list yields an empty
    // string.
    for(ChannelInfo info: channels)
      text.append(info).append(System.lineSeparator());
    return text.toString();
  }
}
