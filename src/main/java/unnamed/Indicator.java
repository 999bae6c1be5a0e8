package unnamed;

import multime.MultiME;

// The loading bar under the title: value is the percentage loaded; 0 shows a moving block.
public class Indicator {

  public int[] bounds;
  public int value;
  public int color;
  private int phase;

  static {
    MultiME.classLoaded("Indicator");
  }

  public Indicator(int width) {
    // The bar is 3 pixels high at x 0; setY places it.
    this.bounds = new int[] { 0, 0, width, 3 };
  }

  public void setY(int y) {
    this.bounds[1] = y;
  }

  public void paint(Graphics2 g) {
    int x = this.bounds[0];
    int y = this.bounds[1];
    int w = this.bounds[2];
    int h = this.bounds[3];
    g.setColor(0xdddddd);
    g.fillRect(x, y, w, h);
    g.setColor(this.color);
    if (this.value > 0) {
      // Values over 100 fill the whole bar; e.g. 50 on a 120-wide bar fills 60.
      g.fillRect(x, y, w * Math.min(this.value, 100) / 100, h);
    } else {
      // Nothing is known yet: a block a quarter wide runs along the bar, one step each frame.
      this.phase = (this.phase + 6) % (w + w / 4);
      // The phase cycles over w + w / 4, so the block enters at the left edge and leaves at the
      // right. E.g. w = 120 moves the block from -30 to 119.
      g.fillRect(x + this.phase - w / 4, y, w / 4, h);
    }
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("Indicator");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
