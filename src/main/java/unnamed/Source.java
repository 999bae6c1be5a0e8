package unnamed;

import multime.MultiME;

/** Something a messenger list (an account or a contact) sends or receives: a message or a notice. */
public class Source {

  private final WindowList owner;

  static {
    MultiME.classLoaded("Source");
  }

  /**
   * The owning list is fixed here; getSession returns it.
   */
  public Source(WindowList owner) {
    this.owner = owner;
  }

  public final WindowList getSession() {
    return owner;
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("Source");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
