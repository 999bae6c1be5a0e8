package unnamed;

import multime.MultiME;

/** A FLAP channel 4 frame from the server: it ends the link; TLV 8 carries the reason code. */
public final class ErrorPacket extends Packet {

  private int code;

  static {
    MultiME.classLoaded("ErrorPacket");
  }

  public ErrorPacket(byte[] data) {
    super(1, 1, data);
    // Walks TLVs of 2-byte type, 2-byte length and value, and stops when fewer than 4 bytes
    // remain. The last TLV 8 wins; without one the code stays 0.
    for (int i = 0; i + 4 <= data.length; i += 4 + Config.readShort(data, i + 2)) {
      if (Config.readShort(data, i) == 8) {
        code = Config.readShort(data, i + 4);
      }
    }
  }

  public final Throwable getError() {
    return new AppException(130, code);
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("ErrorPacket");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
