package unnamed;

import java.util.Vector;

import multime.MultiME;

/** Rejoins scheduled rooms off the UI thread, opening the account's link first if it is closed. */
final class Reconnector implements Runnable {
  private final WindowList windows;
  private final Vector targets = new Vector();
  private Thread thread;

  static {
    MultiME.classLoaded("Reconnector");
  }

  Reconnector(WindowList windows) {
    this.windows = windows;
  }

  final void schedule(String target) {
    synchronized (targets) {
      // A room already waiting is not added twice, so it is rejoined once per pass.
      if (!targets.contains(target)) targets.addElement(target);
    }
  }

  final synchronized void start() {
    if (null == thread) {
      thread = new Thread(this);
      thread.start();
    }
  }

  public void run() {
    // Connects once per thread, before the first rejoin.
    if (!windows.isOpen()) windows.getChannelUtil().connect();
    while (true) {
      String target;
      synchronized (this) {
        synchronized (targets) {
          if (targets.isEmpty()) {
            // Cleared under the lock start() holds, so a target scheduled before start() is taken
            // by this loop or by a new thread.
            thread = null;
            return;
          }
          target = (String) targets.elementAt(0);
          targets.removeElementAt(0);
        }
      }
      Window w = windows.find(target);
      if (w instanceof ChatWindow) ((ChatWindow) w).rejoin();
    }
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("Reconnector");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
