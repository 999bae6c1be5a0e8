package unnamed;

import multime.MultiME;

/**
 * A SNAC on FLAP channel 2: family (channel), subtype (type), flags, request id, an optional
 * BE16-length-prefixed extra block, and the body.
 */
public class Packet extends Frame {

  private int channel;
  private int type;
  private int flags;
  private long reqId;
  public byte[] extra;
  public byte[] body;

  static {
    MultiME.classLoaded("Packet");
  }

  public Packet(int channel, int type, byte[] body) {
    this(channel, type, 0, 0L, new byte[0], body);
  }

  public Packet(int channel, int type, int reqId, byte[] body) {
    this(channel, type, 0, reqId, new byte[0], body);
  }

  public Packet(int channel, int type, int flags, long reqId, byte[] extra, byte[] body) {
    this.channel = channel;
    this.type = type;
    this.flags = flags;
    this.reqId = reqId;
    this.extra = extra;
    this.body = body;
  }

  public final int getChannel() {
    return channel;
  }

  public int getType() {
    return type;
  }

  public byte[] getPayload() {
    return body;
  }

  /** The SNAC header at bytes 6-15, after the FLAP header. */
  public final void writeHeader(byte[] bytes) {
    Config.putShort(bytes, 6, channel);
    Config.putShort(bytes, 8, type);
    Config.putShort(bytes, 10, flags);
    Config.putShort(bytes, 12, (int) (reqId >> 16));
    Config.putShort(bytes, 14, (int) reqId);
  }

  public byte[] serialize() {
    int offset = 16 + (extra.length > 0 ? 2 + extra.length : 0);
    byte[] bytes = new byte[offset + body.length];
    PacketHeader.init(bytes, 2);
    writeHeader(bytes);
    if (extra.length > 0) {
      Config.putShort(bytes, 16, extra.length);
      System.arraycopy(extra, 0, bytes, 18, extra.length);
    }
    System.arraycopy(body, 0, bytes, offset, body.length);
    return bytes;
  }

  /** The frame read from the link: channel 2 a SNAC (15/3 a ReplyPacket), channel 4 an ErrorPacket; else null. */
  public static Frame parse(int flapChannel, byte[] data) {
    if (flapChannel == 4) {
      return new ErrorPacket(data);
    }
    if (flapChannel != 2 || data.length < 10) {
      return null;
    }
    int flags = Config.readShort(data, 4);
    int offset = 10 + ((flags & 0x8000) != 0 ? 2 + Config.readShort(data, 10) : 0);
    byte[] body = new byte[data.length - offset];
    System.arraycopy(data, offset, body, 0, body.length);
    int channel = Config.readShort(data, 0);
    int type = Config.readShort(data, 2);
    if (channel == 21 && type == 3) {
      return new ReplyPacket(Config.readDword(data, 6), body);
    }
    return new Packet(channel, type, flags, Config.readDword(data, 6), new byte[0], body);
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("Packet");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
