package unnamed;

import cn.uc.application.app.WebClient;

import multime.MultiME;

// Ends the program: the engine saves its state, then the MIDlet is destroyed.
public class Shutdown {

  static {
    MultiME.classLoaded("Shutdown");
  }

  public static void run() {
    // The engine shuts down before the MIDlet is destroyed, so its state is saved first. Either
    // step is skipped when absent.
    if (WebClient.engine != null) {
      WebClient.engine.shutdown();
    }
    if (WebClient.instance != null) {
      WebClient.instance.notifyDestroyed();
    }
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("Shutdown");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
