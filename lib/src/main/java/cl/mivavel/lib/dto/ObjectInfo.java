package cl.mivavel.lib.dto;

import java.io.Serial;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * Description of a managed component, as named properties.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ObjectInfo implements Serializable
{
  @Serial
  private static final long serialVersionUID = 1L;

  public Map<String, Object> properties = new LinkedHashMap<>();

  /**
   * Adds a property. Numbers, booleans and strings keep their type; other values are kept as text.
   */
  public Object put(String name, Object value)
  {
    if(value != null && !(value instanceof Number || value instanceof Boolean || value instanceof String))
      value = value.toString();
    return properties.put(name, value);
  }

  @Override
  public String toString()
  {
    StringBuilder text = new StringBuilder(256);
    properties.forEach((name, value) -> text.append(text.isEmpty()? "": " ").append(name).append("=[")
        .append(value).append(']'));
    return text.toString();
  }
}
