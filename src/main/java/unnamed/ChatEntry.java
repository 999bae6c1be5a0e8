package unnamed;

import multime.MultiME;

/** A plugin entry of a type-2 message (PacketProcessor.parseEntry). */
public final class ChatEntry {

  static {
    MultiME.classLoaded("ChatEntry");
  }

  /**
   * Registers the class with MultiME again, as the static block does on first load.
   */
  public static void staticClinitSuperClone() {
    MultiME.classLoaded("ChatEntry");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
