package unnamed;

import multime.MultiME;

// The pointer shown on a page while fire is held: placed on the focused item (screen
// coordinates), hidden when the item is activated.
public final class Cursor {
  private static Cursor instance;
  public short x;
  public short y;
  private boolean visible;

  static {
    MultiME.classLoaded("Cursor");
    instance = null;
  }

  public static Cursor get() {
    if (instance == null) {
      instance = new Cursor();
    }
    return instance;
  }

  // Shown only where there is something to point at: a focused item or a caret.
  public final void show(MessageBuffer page, int mode) {
    // Either a focus item or a caret is enough. The mode is not used.
    if (page == null || !page.hasFocusItem() && !page.isCol()) {
      return;
    }
    this.visible = true;
    MainCanvas canvas = MainCanvas.getInstance();
    if (canvas != null) {
      canvas.repaint();
    }
  }

  public final void hide() {
    // Repaints only when the state changes.
    if (this.visible) {
      this.visible = false;
      MainCanvas canvas = MainCanvas.getInstance();
      if (canvas != null) {
        canvas.repaint();
      }
    }
  }

  // An arrow with its tip at x, y.
  public final void paint(Graphics2 g) {
    if (!this.visible) {
      return;
    }
    // The larger white triangle goes first, so it shows as an outline around the black arrow.
    g.save();
    g.setColor(0xffffff);
    g.fillTriangle(this.x - 1, this.y - 2, this.x - 1, this.y + 12, this.x + 9, this.y + 9);
    g.setColor(0);
    g.fillTriangle(this.x, this.y, this.x, this.y + 10, this.x + 7, this.y + 8);
    g.restore();
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("Cursor");
    instance = null;
  }

  public static void staticSuperCleaningRoutine() {
    instance = null;
  }
}
