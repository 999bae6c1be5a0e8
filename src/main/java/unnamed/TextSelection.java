package unnamed;

import java.util.Vector;

import multime.MultiME;

// Selecting text on a page: the page turns into a caret view, the keys move the caret along
// the text, fire marks the start and then the end, and the text between goes to the clipboard.
public final class TextSelection {
  private static TextSelection instance;
  // The text copied last.
  public static String clipboard;
  private MessageBuffer page;
  /**
   * Box index where the selection starts; -1 until the first fire.
   */
  private int anchor = -1;
  private int previousMode;

  static {
    MultiME.classLoaded("TextSelection");
    instance = null;
    clipboard = null;
  }

  public static TextSelection getInstance() {
    if (instance == null) {
      instance = new TextSelection();
    }
    return instance;
  }

  public final boolean isActive() {
    return this.page != null;
  }

  // A page shown with text on it can be selected from.
  public final boolean canSelect() {
    if (isActive()) {
      return false;
    }
    MainCanvas canvas = MainCanvas.getInstance();
    TabContainer container = canvas == null ? null : canvas.activeContainer();
    MessageBuffer shown = container == null ? null : container.currentDisplayItem();
    // Pages with flag 3 are never selectable. A box counts as text when its entry 2 is not null.
    if (shown == null || shown.hasFlag(3)) {
      return false;
    }
    Vector boxes = shown.getBoxes();
    for (int i = 0; i < boxes.size(); i++) {
      if (((Object[]) boxes.elementAt(i))[2] != null) {
        return true;
      }
    }
    return false;
  }

  // Starts on the page with the caret on the first text shown.
  public final void start(MessageBuffer target) {
    if (target == null) {
      return;
    }
    // Ends any running selection first so its page gets its view mode back.
    end();
    this.page = target;
    this.previousMode = target.viewMode;
    target.viewMode = MessageBuffer.CARET;
    Vector boxes = target.getBoxes();
    for (int i = 0; i < boxes.size(); i++) {
      int[] r = (int[]) ((Object[]) boxes.elementAt(i))[1];
      // The caret goes to the first box whose top is at or below curY, else to the last box. An
      // empty page keeps the old selection coordinates.
      if (r[1] >= target.curY || i == boxes.size() - 1) {
        target.selectionStartX = target.selectionEndX = r[0];
        target.selectionStartY = target.selectionEndY = r[1];
        break;
      }
    }
    // The page's version changes whenever its view mode or selection changes.
    target.version++;
  }

  public final boolean hasAnchor() {
    return this.anchor >= 0;
  }

  // Fire: the first marks where the selection starts, the second copies it and ends.
  public final int mark(MessageBuffer target) {
    // Fire on a page other than the one being selected does nothing and returns 0.
    if (this.page != target) {
      return 0;
    }
    if (this.anchor < 0) {
      this.anchor = target.caretBox();
      // The start collapses onto the caret until the second fire.
      target.selectionStartX = target.selectionEndX;
      target.selectionStartY = target.selectionEndY;
      return 112;
    }
    // Anchor and caret may be in either order.
    clipboard = target.textBetween(this.anchor, target.caretBox());
    end();
    return 2359418;
  }

  // While selecting, a soft command ends it: cancel, close and back drop the selection, any
  // other copies what is marked.
  public final boolean handleCommand(SoftCommand target) {
    if (!isActive()) {
      return false;
    }
    MainCanvas canvas = MainCanvas.getInstance();
    // Nothing is copied until a start is marked.
    if (this.anchor >= 0 && target != canvas.cancelTarget && target != canvas.closeTarget && target != canvas.backTarget) {
      clipboard = this.page.textBetween(this.anchor, this.page.caretBox());
    }
    end();
    return true;
  }

  public final void end() {
    if (this.page != null) {
      this.page.viewMode = this.previousMode;
      this.page.version++;
    }
    this.page = null;
    this.anchor = -1;
  }

  public final void addRects(Vector rects) {
    if (this.page != null) {
      // Adds the page's whole rectangle while a selection runs.
      rects.addElement(new int[] { this.page.curX, this.page.curY, this.page.width, this.page.height });
    }
  }

  // Tints the boxes from the start to the caret (g in page coordinates).
  public final void paint(Graphics2 g, MessageBuffer target) {
    if (this.page != target || this.anchor < 0) {
      return;
    }
    Vector boxes = target.getBoxes();
    int caret = target.caretBox();
    // Walks from the lower to the higher of anchor and caret, so a backward selection tints too.
    // It stops at the last box.
    for (int i = Math.min(this.anchor, caret); i <= Math.max(this.anchor, caret) && i < boxes.size(); i++) {
      int[] r = (int[]) ((Object[]) boxes.elementAt(i))[1];
      g.drawBackground(new Integer(0x603366cc), r[0], r[1], r[2], r[3], 20);
    }
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("TextSelection");
    instance = null;
    clipboard = null;
  }

  public static void staticSuperCleaningRoutine() {
    instance = null;
    clipboard = null;
  }
}
