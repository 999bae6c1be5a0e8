package unnamed;

import multime.MultiME;

// The horizontal scroll bar at the bottom of a window: it takes room only while the page is
// wider than the view and shows which part of the width is seen.
public class ScrollBar {

  public int[] bounds = new int[4];
  private TabContainer owner;

  static {
    MultiME.classLoaded("ScrollBar");
  }

  public ScrollBar(TabContainer owner) {
    this.owner = owner;
  }

  public void layout() {
    MessageBuffer page = this.owner.currentDisplayItem();
    this.bounds[2] = this.owner.viewWidth;
    // The bar is 4 px high only while the page is wider than the view; 0 takes no room and skips
    // painting.
    this.bounds[3] = page != null && page.contentSize > page.width ? 4 : 0;
  }

  public void setX(int x) {
    this.bounds[0] = x;
  }

  public void setY(int y) {
    this.bounds[1] = y;
  }

  public void paint(Graphics2 g) {
    MessageBuffer page = this.owner.currentDisplayItem();
    if (this.bounds[3] == 0 || page == null || page.contentSize <= 0) {
      return;
    }
    int w = this.bounds[2];
    g.setColor(0xdddddd);
    g.fillRect(this.bounds[0], this.bounds[1], w, this.bounds[3]);
    // Thumb is the visible share, at least 8 px: track 200, width 100, content 400 give 50.
    int thumb = Math.max(8, w * page.width / page.contentSize);
    // Placed along the scroll range, and max(1) avoids division by zero: curX 150 of range 300
    // gives 75.
    int left = (w - thumb) * Math.max(0, page.curX) / Math.max(1, page.contentSize - page.width);
    g.setColor(Settings.rgb[6]);
    // Clamped so the thumb never runs past the track's end.
    g.fillRect(this.bounds[0] + Math.min(left, w - thumb), this.bounds[1], thumb, this.bounds[3]);
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("ScrollBar");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
