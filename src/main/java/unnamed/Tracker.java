package unnamed;

import multime.MultiME;

// Watches memory while pages are shown and painted: on a low-memory device it drops the
// canvas's cached images so the next frame rebuilds only what it needs.
public class Tracker {

  public static int frames;

  static {
    MultiME.classLoaded("Tracker");
  }

  // Called when a window holds many pages.
  public static void reset() {
    // Restarting the count puts the next periodic check 16 frames after this one.
    frames = 0;
    if (Context.isLowMemory()) {
      release();
    }
  }

  // Called after each painted page frame.
  public static void flush() {
    frames++;
    // Only every 16th frame (16, 32, 48, ...) checks memory, so release and its garbage collection
    // do not run after every paint.
    if ((frames & 15) == 0 && Context.isLowMemory()) {
      release();
    }
  }

  private static void release() {
    MainCanvas canvas = MainCanvas.getInstance();
    if (canvas != null) {
      canvas.imageCache.clear();
      canvas.images[9] = null;
      canvas.images[17] = null;
    }
    Context.collectGarbage();
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("Tracker");
  }

  public static void staticSuperCleaningRoutine() {
    frames = 0;
  }
}
