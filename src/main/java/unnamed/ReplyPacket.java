package unnamed;

import multime.MultiME;

/**
 * A SNAC 15/3 (meta reply). Its TLV 1 holds LE16 length, LE32 own number, LE16 reply type (65
 * offline message, 66 end of them, 2010 meta data), LE16 sequence; the payload is what follows.
 */
public final class ReplyPacket extends Packet {

  private int replyType;
  private byte[] data;

  static {
    MultiME.classLoaded("ReplyPacket");
  }

  public ReplyPacket(long reqId, byte[] body) {
    super(21, 3, 0, reqId, new byte[0], body);
    byte[] value = Config.readTlv(body, 0);
    // The type follows the LE16 length and LE32 number, at byte 6; false reads it little-endian
    // and the mask keeps it unsigned.
    replyType = Config.readWord(value, 6, false) & 0xFFFF;
    // The payload starts at byte 10; a TLV shorter than 10 bytes throws here.
    data = new byte[value.length - 10];
    System.arraycopy(value, 10, data, 0, data.length);
  }

  public final int getReplyType() {
    return replyType;
  }

  public final byte[] getPayload() {
    return data;
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("ReplyPacket");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
