package unnamed;

import multime.MultiME;

/** A request for a contact's away text; kind 1000-1004 names the status whose text is asked. */
public final class ExtEvent extends Event {

  private final int kind;

  static {
    MultiME.classLoaded("ExtEvent");
  }

  public ExtEvent(String id, WindowList owner, int kind) {
    // Stamped with the current time, with empty text, and never marked offline.
    super(id, owner, Config.currentTime(false), "", false);
    this.kind = kind;
  }

  public final int getKind() {
    return kind;
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("ExtEvent");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
