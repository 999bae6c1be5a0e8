package unnamed;

import multime.MultiME;

// A soft-key command: its label and the screen id it opens when no handler takes it (-1 none).
public class SoftCommand {

  public String label;
  public short id;

  static {
    MultiME.classLoaded("SoftCommand");
  }

  public SoftCommand(String label, int id) {
    this.label = label;
    // Kept as a short: an id outside the short range wraps. -1 means none.
    this.id = (short) id;
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("SoftCommand");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
