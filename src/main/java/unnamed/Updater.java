package unnamed;

import multime.MultiME;

// Records that this version has run (TaskThread 19), so the next start is not a first one.
public class Updater {

  private static Updater instance;

  static {
    MultiME.classLoaded("Updater");
  }

  public static Updater getInstance() {
    if (instance == null) {
      instance = new Updater();
    }
    return instance;
  }

  public void update() {
    // Saved at once, so the record holds even if the program is stopped afterwards.
    AppContext.lastVersion = AppInfo.id;
    Config.save();
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("Updater");
  }

  public static void staticSuperCleaningRoutine() {
    // The next getInstance creates a new instance.
    instance = null;
  }
}
