package unnamed;

import multime.MultiME;

// First step of the start: the saved options and the palette.
public class Boot {

  static {
    MultiME.classLoaded("Boot");
  }

  public static void init() {
    Settings.initPalette();
    // The palette is set before the options load; the loaded options become TextUtil.flags, and
    // shutdown copies them back.
    Config.load();
    TextUtil.flags = Config.options;
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("Boot");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
