/*
 * Holds switch settings as a map from name to value that JAXB marshals by its field and Java
 * serialization can carry; toString lists one setting per line.
 */
package cl.mivavel.lib.dto;

import java.io.Serial;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * Switch settings by name.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ParamInfo implements Serializable
{
  @Serial
  private static final long serialVersionUID = 1L;

  /**
   * A LinkedHashMap keeps insertion order, so toString lists settings in the order they were put.
   */
  public Map<String, Object> parameters = new LinkedHashMap<>();

  @Override
  public String toString()
  {
    StringBuilder text = new StringBuilder(1024);
    // For example, timeout mapped to 30 gives "timeout = [30]" and a line separator.
    parameters.forEach((name, value) -> text.append(name).append(" = [").append(value).append(']')
        .append(System.lineSeparator()));
    return text.toString();
  }
}
