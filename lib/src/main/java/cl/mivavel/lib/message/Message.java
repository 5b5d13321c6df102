package cl.mivavel.lib.message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serial;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import cl.mivavel.lib.util.ByteArray;

/**
 * A message of the switch protocol: its type and status, route labels, named text parameters, a
 * body (text or bytes, two Latin-1 views of one payload) and an optional object payload.
 * <p>
 * Wire body ({@link #toBuffer}): the type code byte; when anything else is set, a flags byte
 * (bit 0: the rest is deflated) followed by the status, the labels, the named texts, the body and
 * the object, each in the library's own layout (varints and length-prefixed UTF-8 strings).
 */
public class Message implements Serializable
{
  @Serial
  private static final long serialVersionUID = 1L;

  /**
   * Kind of message, with its one-byte wire code.
   */
  public enum Type
  {
    Connect('C'), Initialize('I'), Request('Q'), Reply('R'), Multicast('M'), PollEnq('E'),
    PollAck('A'), RunStart('S'), RunClose('X'), Stop('Z');

    private final int code;

    Type(int code)
    {
      this.code = code;
    }

    public int getCode()
    {
      return code;
    }

    static Type fromCode(int code)
    {
      for(Type type: values())
        if(type.code == code)
          return type;
      throw new IllegalArgumentException("Unknown message type code: " + code);
    }
  }

  /**
   * Route and content labels.
   */
  public enum Label
  {
    ReplyPath, RequestId, Timestamp, Originator, ServiceName, ServerName, SwitchName, LayoutName,
    LayoutChecksum, UniqueID, AcceptType, ContentType
  }

  private static final int FLAG_DEFLATED = 1;

  private static final int BODY_NONE = 0, BODY_TEXT = 1, BODY_BYTES = 2;

  private Type type = Type.Request;

  private int status;

  private final EnumMap<Label, String> labels = new EnumMap<>(Label.class);

  private final LinkedHashMap<String, String> texts = new LinkedHashMap<>();

  private String text;

  private byte[] bytes;

  private Serializable object;

  private byte[] objectBytes;

  public Message()
  {
  }

  public Type getType()
  {
    return type;
  }

  public void setType(Type type)
  {
    this.type = type;
  }

  public int getStatus()
  {
    return status;
  }

  public void setStatus(int status)
  {
    this.status = status;
  }

  public String getLabel(Label label)
  {
    return labels.get(label);
  }

  /**
   * Sets a label; a null value removes it.
   */
  public void putLabel(Label label, String value)
  {
    if(value == null)
      labels.remove(label);
    else
      labels.put(label, value);
  }

  public boolean hasLabel(Label label)
  {
    return labels.containsKey(label);
  }

  public String removeLabel(Label label)
  {
    return labels.remove(label);
  }

  /**
   * Body as text; bytes set by {@link #setBytes} read as Latin-1.
   */
  public String getText()
  {
    if(text == null && bytes != null)
      return new String(bytes, StandardCharsets.ISO_8859_1);
    return text;
  }

  public void setText(String text)
  {
    this.text = text;
    this.bytes = null;
  }

  /**
   * Body as bytes; text set by {@link #setText} is given as Latin-1.
   */
  public byte[] getBytes()
  {
    if(bytes == null && text != null)
      return text.getBytes(StandardCharsets.ISO_8859_1);
    return bytes;
  }

  public void setBytes(byte[] bytes)
  {
    this.bytes = bytes;
    this.text = null;
  }

  public String getText(String name)
  {
    return texts.get(name);
  }

  public void putText(String name, String value)
  {
    texts.put(name, value);
  }

  /**
   * Named text as a boolean, or null when absent.
   */
  public Boolean getBoolean(String name)
  {
    String value = texts.get(name);
    return value == null? null: Boolean.valueOf(value.trim());
  }

  public void setObject(Serializable object)
  {
    this.object = object;
    this.objectBytes = null;
  }

  /**
   * Object payload as the given type, read with that type's class loader when it came over the
   * wire; null when there is none.
   *
   * @throws ClassCastException The payload is of another type.
   */
  public <T> T getObject(Class<T> type)
  {
    if(object == null && objectBytes != null)
    {
      try(ObjectInputStream in = new LoaderObjectInputStream(new ByteArrayInputStream(objectBytes),
          type.getClassLoader()))
      {
        object = (Serializable)in.readObject();
      }
      catch(IOException e)
      {
        throw new UncheckedIOException(e);
      }
      catch(ClassNotFoundException e)
      {
        throw new IllegalStateException("Object payload class not found: " + e.getMessage(), e);
      }
    }
    return type.cast(object);
  }

  /**
   * Whole frame: a base-128 varint length, then the body.
   *
   * @param compressionThreshold Bodies longer than this are deflated; 0 turns compression off.
   */
  public ByteBuffer toBuffer(int compressionThreshold)
  {
    ByteArray rest = new ByteArray(64);
    boolean headerOnly = status == 0 && labels.isEmpty() && texts.isEmpty() && text == null
        && bytes == null && object == null && objectBytes == null;
    if(!headerOnly)
    {
      writeVarint(rest, (status << 1) ^ (status >> 31));
      writeVarint(rest, labels.size());
      for(Map.Entry<Label, String> e: labels.entrySet())
      {
        rest.writeByte(e.getKey().ordinal());
        writeString(rest, e.getValue());
      }
      writeVarint(rest, texts.size());
      for(Map.Entry<String, String> e: texts.entrySet())
      {
        writeString(rest, e.getKey());
        writeString(rest, e.getValue());
      }
      if(text != null)
      {
        rest.writeByte(BODY_TEXT);
        writeString(rest, text);
      }
      else if(bytes != null)
      {
        rest.writeByte(BODY_BYTES);
        writeBytes(rest, bytes);
      }
      else
        rest.writeByte(BODY_NONE);
      writeBytes(rest, serializeObject());
    }
    int flags = 0;
    byte[] data = rest.toBytes();
    if(compressionThreshold > 0 && data.length > compressionThreshold)
    {
      flags = FLAG_DEFLATED;
      data = deflate(data);
    }
    ByteArray body = new ByteArray(data.length + 8);
    body.writeByte(type.getCode());
    if(!headerOnly)
    {
      body.writeByte(flags);
      body.writeBytes(data, 0, data.length);
    }
    ByteArray frame = new ByteArray(body.getReadableBytes() + 5);
    writeVarint(frame, body.getReadableBytes());
    frame.writeBytes(body);
    return frame.toByteBuffer();
  }

  /**
   * Reads a body written by {@link #toBuffer} (without its length) into this message.
   */
  public void fromBuffer(ByteBuffer buffer)
  {
    type = Type.fromCode(buffer.get() & 0xFF);
    if(!buffer.hasRemaining())
      return;
    int flags = buffer.get();
    ByteBuffer in = buffer;
    if((flags & FLAG_DEFLATED) != 0)
      in = ByteBuffer.wrap(inflate(buffer));
    int zigzag = readVarint(in);
    status = (zigzag >>> 1) ^ -(zigzag & 1);
    labels.clear();
    for(int n = readVarint(in); n > 0; n--)
      labels.put(Label.values()[in.get()], readString(in));
    texts.clear();
    for(int n = readVarint(in); n > 0; n--)
      texts.put(readString(in), readString(in));
    text = null;
    bytes = null;
    switch(in.get())
    {
    case BODY_TEXT:
      text = readString(in);
      break;
    case BODY_BYTES:
      bytes = readBytes(in);
      break;
    default:
    }
    object = null;
    objectBytes = readBytes(in);
  }

  private byte[] serializeObject()
  {
    if(object == null)
      return objectBytes;
    ByteArrayOutputStream out = new ByteArrayOutputStream(256);
    try(ObjectOutputStream oos = new ObjectOutputStream(out))
    {
      oos.writeObject(object);
    }
    catch(IOException e)
    {
      throw new UncheckedIOException(e);
    }
    return out.toByteArray();
  }

  static private void writeVarint(ByteArray out, int value)
  {
    while((value & ~0x7F) != 0)
    {
      out.writeByte((value & 0x7F) | 0x80);
      value >>>= 7;
    }
    out.writeByte(value);
  }

  static private int readVarint(ByteBuffer in)
  {
    int value = 0;
    for(int shift = 0; shift < 35; shift += 7)
    {
      byte b = in.get();
      value |= (b & 0x7F) << shift;
      if(b >= 0)
        return value;
    }
    throw new IllegalArgumentException("Invalid varint");
  }

  /** Length + 1 as a varint (0 for null), then the bytes. */
  static private void writeBytes(ByteArray out, byte[] data)
  {
    writeVarint(out, data == null? 0: data.length + 1);
    if(data != null)
      out.writeBytes(data, 0, data.length);
  }

  static private byte[] readBytes(ByteBuffer in)
  {
    int length = readVarint(in) - 1;
    if(length < 0)
      return null;
    byte[] data = new byte[length];
    in.get(data);
    return data;
  }

  static private void writeString(ByteArray out, String value)
  {
    writeBytes(out, value == null? null: value.getBytes(StandardCharsets.UTF_8));
  }

  static private String readString(ByteBuffer in)
  {
    byte[] data = readBytes(in);
    return data == null? null: new String(data, StandardCharsets.UTF_8);
  }

  static private byte[] deflate(byte[] data)
  {
    Deflater deflater = new Deflater();
    deflater.setInput(data);
    deflater.finish();
    ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 16);
    byte[] chunk = new byte[4096];
    while(!deflater.finished())
      out.write(chunk, 0, deflater.deflate(chunk));
    deflater.end();
    return out.toByteArray();
  }

  static private byte[] inflate(ByteBuffer data)
  {
    Inflater inflater = new Inflater();
    inflater.setInput(data);
    ByteArrayOutputStream out = new ByteArrayOutputStream(data.remaining() * 3 + 16);
    byte[] chunk = new byte[4096];
    try
    {
      while(!inflater.finished())
      {
        int n = inflater.inflate(chunk);
        if(n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
          throw new IllegalArgumentException("Truncated compressed message");
        out.write(chunk, 0, n);
      }
    }
    catch(DataFormatException e)
    {
      throw new IllegalArgumentException("Invalid compressed message: " + e.getMessage(), e);
    }
    finally
    {
      inflater.end();
    }
    return out.toByteArray();
  }

  /**
   * Resolves classes with a given loader first.
   */
  static private final class LoaderObjectInputStream extends ObjectInputStream
  {
    private final ClassLoader loader;

    LoaderObjectInputStream(InputStream in, ClassLoader loader) throws IOException
    {
      super(in);
      this.loader = loader;
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
    {
      try
      {
        return Class.forName(desc.getName(), false, loader);
      }
      catch(ClassNotFoundException e)
      {
        return super.resolveClass(desc);
      }
    }
  }
}
