package cl.mivavel.lib.util;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Growable byte buffer with a read index and a write index. Multi-byte values are written
 * big-endian, as {@link ByteBuffer} reads them by default.
 */
public final class ByteArray
{
  private byte[] array;

  private int readIndex;

  private int writeIndex;

  public ByteArray(int initialCapacity)
  {
    array = new byte[Math.max(initialCapacity, 16)];
  }

  /**
   * Wraps the given bytes: all of them are readable.
   */
  public ByteArray(byte[] data)
  {
    array = data;
    writeIndex = data.length;
  }

  private void ensureWritable(int count)
  {
    int needed = writeIndex + count;
    if(needed > array.length)
      array = Arrays.copyOf(array, Math.max(needed, array.length * 2));
  }

  /**
   * Appends the low 8 bits of the given value.
   */
  public void writeByte(int b)
  {
    ensureWritable(1);
    array[writeIndex++] = (byte)b;
  }

  /**
   * Overwrites an already written byte; the write index does not move.
   */
  public void writeByte(int index, int b)
  {
    if(index < 0 || index >= writeIndex)
      throw new IndexOutOfBoundsException("index: " + index);
    array[index] = (byte)b;
  }

  public void writeBytes(byte[] src, int off, int len)
  {
    ensureWritable(len);
    System.arraycopy(src, off, array, writeIndex, len);
    writeIndex += len;
  }

  /**
   * Appends the readable bytes of another buffer.
   */
  public void writeBytes(ByteArray src)
  {
    writeBytes(src.array, src.readIndex, src.getReadableBytes());
  }

  public void writeShort(int v)
  {
    writeByte(v >> 8);
    writeByte(v);
  }

  public void writeInt(int v)
  {
    writeShort(v >> 16);
    writeShort(v);
  }

  public void writeLong(long v)
  {
    writeInt((int)(v >> 32));
    writeInt((int)v);
  }

  public int getWriteIndex()
  {
    return writeIndex;
  }

  public int getReadIndex()
  {
    return readIndex;
  }

  public int getReadableBytes()
  {
    return writeIndex - readIndex;
  }

  /**
   * Gets the byte at the given absolute index; no index moves.
   */
  public byte readByte(int index)
  {
    if(index < 0 || index >= writeIndex)
      throw new IndexOutOfBoundsException("index: " + index);
    return array[index];
  }

  /**
   * Backing array, not a copy.
   */
  public byte[] getArray()
  {
    return array;
  }

  /**
   * Offset of the first readable byte in {@link #getArray()}.
   */
  public int getArrayOffset()
  {
    return readIndex;
  }

  public void clear()
  {
    readIndex = 0;
    writeIndex = 0;
  }

  /**
   * Copy of the readable bytes.
   */
  public byte[] toBytes()
  {
    return Arrays.copyOfRange(array, readIndex, writeIndex);
  }

  /**
   * Buffer over the readable bytes, position 0 and limit their count.
   */
  public ByteBuffer toByteBuffer()
  {
    return ByteBuffer.wrap(array, readIndex, getReadableBytes()).slice();
  }

  public String toString(Charset charset)
  {
    return new String(array, readIndex, getReadableBytes(), charset);
  }
}
