package unnamed;

import multime.MultiME;

// Progress of a file sent with a page's form: FileBrowser.copyStream reports "[i/n] done/total" to it
// and stops when it is no longer running. The text is shown as the hint of the page's window.
public final class ProgressListener {
  // the transfer in progress, set by attach
  public static ProgressListener current;
  private MessageBuffer page;
  private boolean running;
  private boolean shown;

  static {
    MultiME.classLoaded("ProgressListener");
  }

  public ProgressListener(MessageBuffer page) {
    this.page = page;
    this.running = true;
  }

  // Starts a transfer for the page.
  public static void attach(MessageBuffer page) {
    // Stops the previous transfer first, so at most one listener runs and the old copy quits at
    // its next chunk.
    reset();
    current = new ProgressListener(page);
  }

  public static void show() {
    if (current != null) {
      current.shown = true;
    }
  }

  public static void hide() {
    if (current != null) {
      // Clears the hint while shown is still true, because update writes nothing once shown is
      // false.
      current.update(null);
      current.shown = false;
    }
  }

  // Cancels the transfer in progress: the copy stops at its next chunk.
  public static void reset() {
    hide();
    if (current != null) {
      current.running = false;
      current = null;
    }
  }

  public final boolean isRunning() {
    return this.running;
  }

  public final void update(String text) {
    TabContainer window = this.page == null ? null : this.page.owner;
    // Nothing is written before show() or when the page has no window.
    if (this.shown && window != null) {
      window.setTitle(text, 0);
      window.requestRepaint();
    }
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("ProgressListener");
    current = null;
  }

  public static void staticSuperCleaningRoutine() {
    current = null;
  }
}
