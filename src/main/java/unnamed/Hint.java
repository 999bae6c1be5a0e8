package unnamed;

import multime.MultiME;

// A strip of text with flags: the canvas's hint line under the title, its message bar and its
// soft-key bar, and an item of the player's playlist (flag 1: not playable, flag 2: removed).
public class Hint {

  public String text;
  public String url;
  public int flags;
  // 0 while the line is shown.
  public int state = 1;
  private int height;

  static {
    MultiME.classLoaded("Hint");
  }

  public Hint(String text, int height) {
    this.text = text;
    this.height = height;
  }

  public void show(String text) {
    this.text = text;
    // Empty or null text hides the line.
    this.state = TextUtil.isEmpty(text) ? 1 : 0;
  }

  public void reset() {
    this.state = 1;
    this.text = null;
  }

  public boolean isActive() {
    return this.state == 0;
  }

  public void setActive(boolean active) {
    // The strip cannot be shown without text, even when asked.
    this.state = active && this.text != null ? 0 : 1;
  }

  // Shows the strip again with the text it had last.
  public void open() {
    setActive(true);
  }

  // Fits the height to the text's lines at the canvas width.
  public void update() {
    MainCanvas canvas = MainCanvas.getInstance();
    // Without a canvas or text the height stays as it was.
    if (canvas != null && this.text != null) {
      byte font = MainCanvas.defaultFont;
      // Wraps at 16 pixels less than the canvas width.
      int lines = TextUtil.wrapText(this.text, canvas.screenWidth - 16, null, font).length;
      // Lines times the font height, plus 8; e.g. 2 lines of a 14-pixel font give 36.
      this.height = lines * TextUtil.fontHeight(font) + 8;
    }
  }

  public int getHeight() {
    return this.height;
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("Hint");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
