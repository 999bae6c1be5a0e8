package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

/** A scrolling list of rows of different heights with one selected row and a menu per row. */
abstract class ListScreen extends Widget {
  /**
   * -1 means no row is selected; setSelected leaves it there only when the list is empty.
   */
  int selectedIndex = -1;
  private int first;

  static {
    MultiME.classLoaded("ListScreen");
  }

  ListScreen(Displayable parent) {
    super(parent);
  }

  protected abstract int getItemCount();

  protected abstract int getItemHeight(int index);

  protected abstract void paintItem(Painter painter, int index, int top, int width, int bottom);

  protected abstract CommandMenu createMenu();

  /** Fire on a row; by default its menu. */
  protected void onFire() {
    onMenu();
  }

  protected void onMenu() {
    CommandMenu menu = createMenu();
    if (null != menu) menu.popup(null, 0);
  }

  final void setSelected(int index) {
    int n = getItemCount();
    // Clamped into the list. With 5 rows, 7 becomes 4 and -1 becomes 0; with no rows, the result
    // is -1.
    selectedIndex = 0 == n ? -1 : Math.max(0, Math.min(index, n - 1));
  }

  public void refresh() {
    // The rows may have changed since the last selection, so the index is clamped again before the
    // repaint.
    setSelected(selectedIndex);
    super.refresh();
  }

  protected void handleKey(int keyCode, int action, int flags) {
    if (Canvas.UP == action) {
      setSelected(selectedIndex - 1);
    } else if (Canvas.DOWN == action) {
      setSelected(selectedIndex + 1);
    } else if (Canvas.FIRE == action && selectedIndex >= 0) {
      onFire();
      return;
    } else {
      // Other keys change nothing, so no redraw.
      return;
    }
    redraw();
  }

  // The rows may change on another thread (presence, the store): paint and those changes take turns.
  public synchronized void paint(Graphics g) {
    int w = getWidth(), h = getHeight();
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, w, h);
    int n = getItemCount();
    // The list shrank under the selection: move it to the new last row.
    if (selectedIndex >= n) setSelected(selectedIndex);
    // Scroll up so the selected row is the first one shown.
    if (selectedIndex >= 0 && selectedIndex < first) first = selectedIndex;
    // Keeps first inside the list; an empty list gives 0.
    if (first >= n) first = Math.max(n - 1, 0);
    // Scroll down until the selected row fits.
    while (selectedIndex > first) {
      int sum = 0;
      // Heights 20, 30, 40 on an 80-pixel screen, first 0, selected 2: the sum is 90, so first
      // becomes 1, and 70 fits. A row taller than the screen ends with first equal to the
      // selection.
      for (int i = first; i <= selectedIndex; i++) sum += getItemHeight(i);
      if (sum <= h) break;
      first++;
    }
    Painter painter = new Painter(g);
    // Rows are painted until one starts at or below the bottom; the last one may be cut off.
    for (int i = first, y = 0; i < n && y < h; i++) {
      int rh = getItemHeight(i);
      if (i == selectedIndex) {
        g.setColor(0x3366CC);
        g.fillRect(0, y, w, rh);
        g.setColor(0xFFFFFF);
      } else {
        g.setColor(0x000000);
      }
      paintItem(painter, i, y, w, y + rh);
      y += rh;
    }
    dirty = false;
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("ListScreen");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
