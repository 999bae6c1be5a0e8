package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;

import multime.MultiME;

/** Keeps the windows that have a view, in the order they got it, and refreshes the screen shown. */
final class ViewManager {
  static ViewManager instance;
  private final Vector windows = new Vector();

  static {
    MultiME.classLoaded("ViewManager");
    instance = new ViewManager();
  }

  final void track(Window w) {
    // Each window is tracked once, so next visits each window exactly once per cycle.
    if (!windows.contains(w)) windows.addElement(w);
  }

  final void untrack(Window w) {
    windows.removeElement(w);
  }

  /** The window with a view after (step 1) or before (step -1) w, w itself when it is alone. */
  final Window next(Window w, int step) {
    int n = windows.size();
    if (0 == n) return w;
    int i = windows.indexOf(w);
    // Java's % keeps the sign, hence the extra + n. With n = 3, i = 0 and step -1: (-1 % 3 + 3) %
    // 3 = 2, the last window. An untracked w gives the first window, whatever the step.
    return (Window) windows.elementAt(((i < 0 ? 0 : i + step) % n + n) % n);
  }

  /** Rebuilds the messenger screen shown, if one is. */
  final void update() {
    Displayable d = Widget.current();
    if (d instanceof Widget) ((Widget) d).refresh();
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("ViewManager");
    instance = new ViewManager();
  }

  public static void staticSuperCleaningRoutine() {
    // Drops every tracked window along with the old instance.
    instance = new ViewManager();
  }
}
