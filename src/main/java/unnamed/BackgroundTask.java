package unnamed;

import java.io.IOException;

import multime.MultiME;

// Fetches a page off the UI thread and hands it to the canvas; also keeps the usage counts
// that log records (kind 0 main menu, 1 keys, 2 other menus; by command code).
public class BackgroundTask extends Thread {

  /**
   * One count per kind (3) and command code (128).
   */
  private static int[][] counts = new int[3][128];
  public String url;
  private String query;
  private TabContainer target;
  private int mode;
  private volatile boolean cancelled;
  private volatile boolean running = true;

  static {
    MultiME.classLoaded("BackgroundTask");
  }

  public BackgroundTask(String url, String query, TabContainer target, int mode) {
    this.url = url;
    this.query = query;
    this.target = target;
    this.mode = mode;
  }

  public static void log(int kind, int code) {
    // Kinds or codes out of range are dropped without notice.
    if (kind >= 0 && kind < 3 && code >= 0 && code < 128) {
      counts[kind][code]++;
    }
  }

  public void cancel() {
    this.cancelled = true;
  }

  public boolean isRunning() {
    return this.running && !this.cancelled;
  }

  public void run() {
    MainCanvas canvas = MainCanvas.getInstance();
    try {
      MessageBuffer page = PageDocument.fetch(this.url, this.query);
      // A cancelled task never reaches the canvas, not even on failure.
      if (!this.cancelled) {
        canvas.showLoaded(this, this.target, page, this.mode);
      }
    } catch (IOException e) {
      if (!this.cancelled) {
        // A failed fetch still reports with a null page before the message shows.
        canvas.showLoaded(this, this.target, null, this.mode);
        canvas.showMessage(e.getMessage() != null ? e.getMessage() : e.toString());
      }
    } catch (RuntimeException e) {
      if (!this.cancelled) {
        canvas.showLoaded(this, this.target, null, this.mode);
        canvas.showMessage(e.toString());
      }
    } finally {
      // running drops on every exit, including errors not caught here.
      this.running = false;
    }
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("BackgroundTask");
  }

  public static void staticSuperCleaningRoutine() {
    counts = new int[3][128];
  }
}
