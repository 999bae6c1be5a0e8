package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The byte rules the chat jobs rest on: helper widths and byte order, framing, texts, failures. */
public class ChatProtocolTest {

  static byte[] bytes(int... values) {
    byte[] b = new byte[values.length];
    for (int i = 0; i < b.length; i++) {
      b[i] = (byte) values[i];
    }
    return b;
  }

  @Test
  public void builderWidthsAndByteOrder() {
    Config c = new Config();
    c.writeInt(0x1234);
    c.writeShort(0x1234);
    c.writeLong(0x1234567890L);
    c.writeUnsigned(0x12345678L);
    c.writeField(5, null);
    c.writeIntField(10, 1);
    c.writeString("ab");
    c.writeShortString("ab");
    assertArrayEquals(bytes(0x12, 0x34, 0x34, 0x12, 0x34, 0x56, 0x78, 0x90, 0x78, 0x56, 0x34, 0x12,
        0, 5, 0, 0, 0, 10, 0, 2, 0, 1, 2, 'a', 'b', 0, 2, 'a', 'b'), c.toBytes());

    // a meta string TLV: a byte-swapped type written BE equals the natural type written LE
    Config swapped = new Config();
    swapped.writeShortField(0x5401, StringUtil.toBytes("ab"));
    Config natural = new Config();
    natural.writeStringField(0x0154, "ab");
    assertArrayEquals(bytes(0x54, 0x01, 5, 0, 3, 0, 'a', 'b', 0), natural.toBytes());
    assertArrayEquals(natural.toBytes(), swapped.toBytes());
  }

  @Test
  public void readersWidthsAndSigns() throws Exception {
    byte[] b = bytes(0xFF, 0xFE, 0x01, 0x02, 0x03, 0x04);
    assertEquals(0xFFFE, Config.readShort(b, 0));
    assertEquals(-257, Config.readWord(b, 0, false));
    assertEquals(0x04030201L, Config.readInt32(b, 2, false));
    assertEquals(0x01020304L, Config.readDword(b, 2));
    assertEquals(0xFF, Config.readByte(b, 0));
    assertArrayEquals(bytes(9, 8), Config.readTlv(bytes(0, 6, 0, 2, 9, 8, 7), 0));

    byte[] put = new byte[8];
    Config.putShort(put, 0, 0x0102);
    Config.putWord(put, 2, 0x0102, false);
    Config.putLong(put, 4, 1001L);
    assertArrayEquals(bytes(1, 2, 2, 1, 0xE9, 3, 0, 0), put);

    java.io.DataInputStream in = Config.streamOf(bytes(0xC8, 0, 3, 0, 'h', 'i', 0));
    assertEquals(200, Config.readInt(in));
    assertEquals("hi", Config.readString(in));
  }

  @Test
  public void snacFramingRoundTrip() {
    byte[] frame = new Packet(4, 6, 7, bytes(1, 2, 3)).serialize();
    assertEquals(0x2A, frame[0] & 0xFF);
    assertEquals(2, frame[1]);
    assertEquals(frame.length - 6, Config.readShort(frame, 4));
    assertArrayEquals(bytes(0, 4, 0, 6, 0, 0, 0, 0, 0, 7, 1, 2, 3), java.util.Arrays.copyOfRange(frame, 6, frame.length));

    Packet p = (Packet) Packet.parse(2, java.util.Arrays.copyOfRange(frame, 6, frame.length));
    assertEquals(4, p.getChannel());
    assertEquals(6, p.getType());
    assertArrayEquals(bytes(1, 2, 3), p.getPayload());
    // flag 0x8000: a length-prefixed block before the body is skipped
    p = (Packet) Packet.parse(2, bytes(0, 3, 0, 11, 0x80, 0, 0, 0, 0, 0, 0, 2, 9, 9, 5));
    assertArrayEquals(bytes(5), p.getPayload());
  }

  @Test
  public void metaRequestAndReplyLayout() {
    byte[] frame = new TimedMessage("1001", 2000, new byte[0], bytes(0xB2, 0x04)).serialize();
    assertEquals(32, frame.length);
    assertEquals(21, Config.readShort(frame, 6));
    assertArrayEquals(bytes(0, 1, 0, 12, 10, 0, 0xE9, 3, 0, 0, 0xD0, 7, 0xFF, 0xFF, 0xB2, 0x04),
        java.util.Arrays.copyOfRange(frame, 16, 32));

    byte[] body = bytes(0, 1, 0, 13, 11, 0, 0xE9, 3, 0, 0, 0xDA, 7, 2, 0, 0x3F, 0x0C, 10);
    ReplyPacket r = (ReplyPacket) Packet.parse(2, concat(bytes(0, 21, 0, 3, 0, 0, 0, 0, 0, 0), body));
    assertEquals(2010, r.getReplyType());
    assertArrayEquals(bytes(0x3F, 0x0C, 10), r.getPayload());
  }

  static byte[] concat(byte[] a, byte[] b) {
    byte[] r = new byte[a.length + b.length];
    System.arraycopy(a, 0, r, 0, a.length);
    System.arraycopy(b, 0, r, a.length, b.length);
    return r;
  }

  @Test
  public void textsAndCharsets() {
    assertEquals("h\u00e9", StringUtil.decodeAll(bytes('h', 0xC3, 0xA9, 0)));
    assertEquals("h\u00e9", StringUtil.decodeAll(bytes('h', 0xE9)));
    assertEquals("\u0416a", StringUtil.decode(StringUtil.encodeUcs2("\u0416a"), 0, 4, (byte) 2));
    assertEquals("a?", new String(StringUtil.encodeBytes("a\u0416", false)));
    assertEquals("ab", StringUtil.readString(bytes('a', 'b', 0, 'c'), 0, 4));
    assertEquals("a\r\nb", StringUtil.clean("a\nb"));
    assertEquals("a\nb", StringUtil.sanitize("a\r\nb\u0001"));
    assertEquals("<a & b>", Config.unescape("&lt;a &amp; b&#62;"));
  }

  @Test
  public void capabilitiesAndPresence() {
    CapabilitySet set = new CapabilitySet();
    set.set(concat(Guid.UTF8.getBytes(), Guid.DEFAULT.getBytes()), 8);
    assertTrue(set.hasFlag(1) && set.hasFlag(2) && set.hasFlag(16));
    set.set(Guid.BASE.getBytes(), 7);
    assertFalse(set.hasFlag(1) || set.hasFlag(2) || set.hasFlag(16));
    assertEquals("away, Mira", ClientDetector.detect(1, concat(Guid.DEFAULT.getBytes(), StringUtil.toBytes("Mira\0\0\0\0\0\0\0\0\0\0\0\0"))).toString());
    assertEquals(4, Encoding.decode(Encoding.encode(4)));
  }

  @Test
  public void taskBeforeSignOnIsReportedToTheAccount() {
    Session account = Session.chat("3001", "pw");
    account.queue.ready = false;
    account.queue.dispatcher = new Connection(account);
    account.queue.enqueue(new StatusReporter(new Message(account, 5, "3002", "")));
    account.queue.runNext();
    assertEquals(131, account.lastError.code);
  }
}
