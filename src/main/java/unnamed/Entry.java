package unnamed;

import multime.MultiME;

// A download: where it goes, what it is (kind 1: a file to keep) and how far it got. Status
// -1 waiting, 0 starting, 1 running, 2 done, 3 paused, 4 failed.
public class Entry {

  /**
   * A new entry starts as waiting.
   */
  public byte status = -1;
  public byte kind;
  public String path;
  public String url;
  public long size;
  public long done;

  static {
    MultiME.classLoaded("Entry");
  }

  public Entry(String path, byte kind) {
    this.path = path;
    this.kind = kind;
  }

  // Percent done; 0 while the size is unknown.
  public int getProgress() {
    // Multiplies before dividing so small parts are not lost; e.g. 512 of 2048 bytes gives 25.
    return this.size <= 0 ? 0 : (int) (this.done * 100 / this.size);
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("Entry");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
