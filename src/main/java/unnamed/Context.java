package unnamed;

import multime.MultiME;

// What the platform can do, read from its memory and the canvas.
public class Context {

  private static Context instance;
  private static int skin = -1;

  static {
    MultiME.classLoaded("Context");
  }

  public static Context getInstance() {
    if (instance == null) {
      instance = new Context();
    }
    return instance;
  }

  // An action may run when it does not need the memory a low-memory device lacks.
  public boolean canHandle(int action) {
    // The action is not consulted. Only the current memory state decides.
    return !isLowMemory();
  }

  public static void collectGarbage() {
    System.gc();
  }

  // Touch devices have a menu bar of their own.
  public static boolean hasMenuBar() {
    MainCanvas canvas = MainCanvas.getInstance();
    return canvas != null && canvas.hasPointerEvents() && MainCanvas.touchActive;
  }

  public static boolean isLite() {
    // Before Device.init runs, totalMemory is 0, which counts as not lite.
    return Device.totalMemory > 0 && Device.totalMemory < 1024 * 1024;
  }

  public static boolean isLowMemory() {
    // Low means under 64 KB free on a heap under 2 MB. A large heap is never low.
    return Runtime.getRuntime().freeMemory() < 64 * 1024 && Runtime.getRuntime().totalMemory() < 2048 * 1024;
  }

  public static boolean isOldFirmware() {
    String profiles = System.getProperty("microedition.profiles");
    // A missing property does not count as old firmware.
    return profiles != null && profiles.indexOf("MIDP-2") < 0;
  }

  public static boolean isSlowDevice() {
    return isLite();
  }

  // Pages are painted through an off-screen image when memory allows it.
  public static boolean supportsBuffer() {
    return !isLite() && !isLowMemory();
  }

  public static boolean supportsDoubleBuffer() {
    MainCanvas canvas = MainCanvas.getInstance();
    return canvas != null && canvas.isDoubleBuffered();
  }

  // Skin art is used when a skin image is shipped.
  public static boolean useSkin() {
    // Caches the check: -1 is unknown, 1 means skin.png exists, 0 means it does not. The cleaning
    // routine resets it.
    if (skin < 0) {
      skin = MultiME.getResourceAsStream(Context.class, "/skin.png", "Context") != null ? 1 : 0;
    }
    return skin == 1;
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("Context");
  }

  public static void staticSuperCleaningRoutine() {
    instance = null;
    skin = -1;
  }
}
