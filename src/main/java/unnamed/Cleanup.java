package unnamed;

import multime.MultiME;

/** Tidies up after the messenger's lists change: the screen shown is rebuilt, memory freed. */
final class Cleanup {
  private static Cleanup instance;

  static {
    MultiME.classLoaded("Cleanup");
  }

  static Cleanup getInstance() {
    if (null == instance) instance = new Cleanup();
    return instance;
  }

  /** The account whose windows the messenger screens show (the conference account). */
  final Session getSession() {
    // The windows shown belong to the conference account.
    return Session.conference();
  }

  /**
   * Views are rebuilt first. System.gc only suggests a collection.
   */
  static void run() {
    ViewManager.instance.update();
    System.gc();
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("Cleanup");
  }

  public static void staticSuperCleaningRoutine() {
    instance = null;
  }
}
