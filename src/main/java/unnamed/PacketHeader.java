package unnamed;

import multime.MultiME;

/** The 6-byte FLAP header: 2A, channel, BE16 sequence, BE16 length of the rest. */
public final class PacketHeader {

  private static int sequence;

  static {
    MultiME.classLoaded("PacketHeader");
  }

  public static void init(byte[] bytes, int channel) {
    bytes[0] = 0x2A;
    bytes[1] = (byte) channel;
    synchronized (PacketHeader.class) {
      Config.putShort(bytes, 2, sequence = (sequence + 1) & 0x7FFF);
    }
    Config.putShort(bytes, 4, bytes.length - 6);
  }

  /** A frame of the given channel carrying data. */
  public static byte[] frame(int channel, byte[] data) {
    byte[] bytes = new byte[6 + data.length];
    init(bytes, channel);
    System.arraycopy(data, 0, bytes, 6, data.length);
    return bytes;
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("PacketHeader");
  }

  public static void staticSuperCleaningRoutine() {
    sequence = 0;
  }
}
