package unnamed;

import multime.MultiME;

/**
 * What a contact's client can take, from its capability GUIDs and direct-connection protocol
 * version: flag 1 type-2 messages, 2 UTF-8, 16 protocol version 8 or later.
 */
public final class CapabilitySet {

  /** The set of a contact not seen online: nothing. */
  public static final CapabilitySet NONE = new CapabilitySet();

  private int flags;

  static {
    MultiME.classLoaded("CapabilitySet");
  }

  public final void clear() {
    flags = 0;
  }

  public final void set(byte[] caps, int version) {
    // Each call starts over from the version alone.
    flags = version >= 8 ? 16 : 0;
    // GUIDs are 16-byte blocks; a short tail is ignored and null caps leave only the version flag.
    // E.g. version 9 with the UTF-8 GUID gives 18.
    for (int i = 0; caps != null && i + 16 <= caps.length; i += 16) {
      if (Guid.DEFAULT.matches(caps, i)) {
        flags |= 1;
      } else if (Guid.UTF8.matches(caps, i)) {
        flags |= 2;
      }
    }
  }

  public final boolean hasFlag(int flag) {
    return (flags & flag) != 0;
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("CapabilitySet");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
