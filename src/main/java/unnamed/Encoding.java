package unnamed;

import multime.MultiME;

/** An own status (index of NAMES) and its status word on the wire. */
public final class Encoding {

  public static final String[] NAMES = { "online", "away", "n/a", "occupied", "dnd", "free for chat", "invisible" };
  /**
   * CODES[i] is the status word of NAMES[i]; the two arrays must keep the same length and order.
   */
  private static final int[] CODES = { 0x0000, 0x0001, 0x0005, 0x0011, 0x0013, 0x0020, 0x0100 };

  private final int value;

  static {
    MultiME.classLoaded("Encoding");
  }

  public Encoding(int value) {
    this.value = value;
  }

  public final int getValue() {
    return value;
  }

  /**
   * Throws for a value outside 0 to 6.
   */
  public static int encode(int value) {
    return CODES[value];
  }

  /** The status index of a status word (its strongest bit). */
  public static int decode(int code) {
    // Bits are tested from strongest down, so a word with several bits maps to the highest; e.g.
    // 0x0013 decodes to 4 through its 0x02 bit, before 0x10 is tested.
    return (code & 0x100) != 0 ? 6 : (code & 0x20) != 0 ? 5 : (code & 0x02) != 0 ? 4
        : (code & 0x10) != 0 ? 3 : (code & 0x04) != 0 ? 2 : (code & 0x01) != 0 ? 1 : 0;
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("Encoding");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
