package unnamed;

import multime.MultiME;

/** A contact's status flags (the high word of its status) and the count of its capabilities. */
public final class ProtocolInfo {

  public int flags;
  public int capabilities;

  static {
    MultiME.classLoaded("ProtocolInfo");
  }

  public final void update(int flags, byte[] caps) {
    this.flags = flags;
    // Each capability is 16 bytes and a partial one is not counted: 40 bytes give 2, null gives 0.
    this.capabilities = caps == null ? 0 : caps.length / 16;
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("ProtocolInfo");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
