package unnamed;

import multime.MultiME;

// Runs the load steps of the pages kept in the active window (TaskThread 13).
public class Preloader {

  private static Preloader instance;

  static {
    MultiME.classLoaded("Preloader");
  }

  public static Preloader getInstance() {
    if (instance == null) {
      instance = new Preloader();
    }
    return instance;
  }

  public void preload() {
    MainCanvas canvas = MainCanvas.getInstance();
    TabContainer tab;
    if (canvas != null && (tab = canvas.activeContainer()) != null) {
      // The pages load under the canvas lock; the repaint is asked for only after the lock is
      // released, and nothing happens without an active container.
      synchronized (canvas) {
        tab.preloadPages();
      }
      canvas.repaintAll();
    }
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("Preloader");
  }

  public static void staticSuperCleaningRoutine() {
    instance = null;
  }
}
