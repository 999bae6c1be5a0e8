package unnamed;

import multime.MultiME;

/** A frame of the chat link (FLAP): what the Connection sends and what it hands to the tasks. */
public abstract class Frame {

  static {
    MultiME.classLoaded("Frame");
  }

  /** The whole frame, FLAP header included. */
  public abstract byte[] serialize();

  /**
   * Repeats the static block's registration; the class keeps no other state.
   */
  public static void staticClinitSuperClone() {
    MultiME.classLoaded("Frame");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
