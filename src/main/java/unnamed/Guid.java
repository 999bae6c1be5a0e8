package unnamed;

import multime.MultiME;

/** A 16-byte capability GUID. */
public final class Guid {

  /** Type-2 (relayed) messages. */
  public static final Guid DEFAULT = new Guid("094613494C7F11D18222444553540000");
  /** Short capabilities are this GUID with bytes 2-3 replaced. */
  public static final Guid BASE = new Guid("094600004C7F11D18222444553540000");
  /** UTF-8 messages. */
  public static final Guid UTF8 = new Guid("0946134E4C7F11D18222444553540000");

  /**
   * Never handed out: getBytes gives a copy, so callers cannot change the constants.
   */
  private final byte[] bytes = new byte[16];

  static {
    MultiME.classLoaded("Guid");
  }

  private Guid(String hex) {
    for (int i = 0; i < 16; i++) {
      // hex must hold 32 hex digits; each pair becomes one byte, e.g. "7F" becomes 0x7F.
      bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    }
  }

  public final byte[] getBytes() {
    byte[] copy = new byte[16];
    System.arraycopy(bytes, 0, copy, 0, 16);
    return copy;
  }

  /** True when the 16 bytes at offset are this GUID. */
  public final boolean matches(byte[] data, int offset) {
    for (int i = 0; i < 16; i++) {
      // Running past the end of data counts as no match instead of throwing.
      if (offset + i >= data.length || data[offset + i] != bytes[i]) {
        return false;
      }
    }
    return true;
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("Guid");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
