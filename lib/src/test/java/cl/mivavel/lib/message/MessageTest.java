package cl.mivavel.lib.message;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class MessageTest
{
  /** Reads a whole frame as the switch's peers do. */
  static Message readFrame(ByteBuffer frame) throws IOException
  {
    byte[] bytes = new byte[frame.remaining()];
    frame.get(bytes);
    return MessageFrames.read(new DataInputStream(new ByteArrayInputStream(bytes)));
  }

  static Message sample(String text)
  {
    Message msg = new Message();
    msg.setType(Message.Type.Reply);
    msg.setStatus(-400);
    msg.putLabel(Message.Label.ReplyPath, "DEV1/ñ");
    msg.putLabel(Message.Label.ServerName, "ECHO");
    msg.putText("userName", "ana");
    msg.putText("empty", null);
    msg.setText(text);
    msg.setObject(new ArrayList<>(List.of("a", "b")));
    return msg;
  }

  @Test
  void carriesEverythingBelowAndAboveTheCompressionThreshold() throws IOException
  {
    String longText = "x".repeat(5000);
    for(int threshold: new int[] {0, 100})
    {
      ByteBuffer frame = sample(longText).toBuffer(threshold);
      if(threshold > 0)
        assertTrue(frame.remaining() < 1000, "compressed: " + frame.remaining());
      Message back = readFrame(frame);
      assertEquals(Message.Type.Reply, back.getType());
      assertEquals(-400, back.getStatus());
      assertEquals("DEV1/ñ", back.getLabel(Message.Label.ReplyPath));
      assertEquals("ECHO", back.getLabel(Message.Label.ServerName));
      assertFalse(back.hasLabel(Message.Label.ServiceName));
      assertEquals("ana", back.getText("userName"));
      assertNull(back.getText("empty"));
      assertEquals(longText, back.getText());
      assertEquals(List.of("a", "b"), back.getObject(ArrayList.class));
    }

    Message bytes = new Message();
    bytes.setBytes(new byte[] {0, (byte)0xFF, 0x10});
    Message back = readFrame(bytes.toBuffer(1));
    assertArrayEquals(new byte[] {0, (byte)0xFF, 0x10}, back.getBytes());
    assertEquals(Message.Type.Request, back.getType(), "default type");
    assertEquals("\u0000\u00FF\u0010", back.getText(), "bytes read as Latin-1 text");
  }

  @Test
  void headerOnlyBodyIsTheTypeCode()
  {
    Message poll = new Message();
    poll.setType(Message.Type.PollEnq);
    ByteBuffer frame = poll.toBuffer(0);
    assertEquals(2, frame.remaining());
    assertEquals(1, frame.get(0));
    assertEquals('E', frame.get(1));
    Message back = new Message();
    back.fromBuffer(ByteBuffer.wrap(new byte[] {(byte)Message.Type.PollAck.getCode()}));
    assertEquals(Message.Type.PollAck, back.getType());
    assertThrows(IllegalArgumentException.class, () -> new Message().fromBuffer(ByteBuffer.wrap(new byte[] {'?'})));
  }
}
