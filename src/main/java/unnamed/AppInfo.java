package unnamed;

import multime.MultiME;

// The program's version id; Config keeps the id of the last run to tell a new version.
public class AppInfo {

  public static String id;

  static {
    MultiME.classLoaded("AppInfo");
    id = "1.0";
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("AppInfo");
    // Sets the same id as the static block, restoring it after the cleaning routine nulls it.
    id = "1.0";
  }

  public static void staticSuperCleaningRoutine() {
    id = null;
  }
}
