package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

/**
 * The screen of a window: a title bar with its icon, title and state, and its lines, newest at
 * the bottom. Up/down scroll, left/right go to the other windows with a view, fire writes.
 */
final class ChatView extends Widget {
  private final Window window;
  private boolean privileged;
  /**
   * Rows scrolled back from the newest. 0 keeps the newest row at the bottom.
   */
  private int scroll;
  private final Element[] icon = new Element[1];

  static {
    MultiME.classLoaded("ChatView");
  }

  ChatView(Window window) {
    super(Widget.current());
    this.window = window;
  }

  void show() {
    window.seen();
    scroll = 0;
    super.show();
  }

  /** Our own member may moderate: the title bar shows it. */
  final void setPrivileged(boolean privileged) {
    this.privileged = privileged;
    redraw();
  }

  protected void handleKey(int keyCode, int action, int flags) {
    if (Canvas.UP == action) {
      // No upper bound here. paint clamps it to the rows there are.
      scroll++;
    } else if (Canvas.DOWN == action) {
      scroll = Math.max(0, scroll - 1);
    } else if (Canvas.LEFT == action || Canvas.RIGHT == action) {
      // With a single window, next returns the same one and nothing changes.
      Window w = ViewManager.instance.next(window, Canvas.LEFT == action ? -1 : 1);
      if (w != window) w.activate();
      return;
    } else if (Canvas.FIRE == action) {
      // Handled by the window. This screen is not redrawn.
      window.handleCommand(1016);
      return;
    }
    redraw();
  }

  protected void onMenu() {
    CommandMenu menu = window.buildMenu();
    if (null == menu) return;
    // the window's own commands (register, keep, move first, close): ChatWindow.buildMenu holds
    // them only for member links, and a menu takes no command twice
    window.addMenuItems(menu);
    menu.popup(null, 0);
  }

  /**
   * Rows fit width. A row that must break ends after its last space, unless that space is at the
   * row's start. With room for 4 characters, "ab cd" gives "ab " and "cd". A newline ends a row
   * and is dropped.
   */
  private static void wrap(String text, Font font, int width, Vector rows) {
    int start = 0, n = text.length();
    while (start < n) {
      int end = start, lastSpace = -1;
      while (end < n && '\n' != text.charAt(end)
          && font.substringWidth(text, start, end - start + 1) <= width) {
        if (' ' == text.charAt(end)) lastSpace = end;
        end++;
      }
      if (end < n && '\n' != text.charAt(end) && lastSpace > start) end = lastSpace + 1;
      // A character wider than the row still gets a row of its own, so the loop always advances.
      if (end == start) end++;
      rows.addElement(text.substring(start, end));
      start = end < n && '\n' == text.charAt(end) ? end + 1 : end;
    }
  }

  public void paint(Graphics g) {
    int w = getWidth(), h = getHeight();
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, w, h);
    Painter painter = new Painter(g);
    int bar = fonts[1].getHeight() + 2;
    g.setColor(0x3366CC);
    g.fillRect(0, 0, w, bar);
    g.setColor(0xFFFFFF);
    painter.setAnchor((byte) 1);
    painter.setFont(fonts[1]);
    // Cleared first so a window with no icon draws none.
    icon[0] = null;
    window.applyItems(icon);
    String title = privileged ? window.title + " @" : window.title;
    // The title takes the left three quarters. The state is right-aligned but starts no further
    // left than that.
    painter.drawIconText(icon, title, null, 2, 0, w / 2 + w / 4 - 2, bar);
    painter.setFont(fonts[0]);
    String state = window.windows.formatter.describeState(window.state);
    int sw = fonts[0].stringWidth(state);
    painter.drawText(state, Math.max(w - sw - 2, w / 2 + w / 4), 0, w, bar);
    g.setColor(0x000000);
    painter.setAnchor((byte) 0);
    Vector rows = new Vector();
    int lh = fonts[0].getHeight();
    int room = (h - bar) / lh;
    Object[] lines;
    // Copied under the lock, so lines may be added while the copy is wrapped.
    synchronized (window.lines) {
      lines = new Object[window.lines.size()];
      window.lines.copyInto(lines);
    }
    // Only the newest lines are wrapped, until there are enough rows for a screen plus the scroll.
    for (int i = lines.length - 1; i >= 0 && rows.size() < room + scroll; i--) {
      Vector one = new Vector();
      wrap((String) lines[i], fonts[0], w - 4, one);
      for (int j = one.size() - 1; j >= 0; j--) rows.insertElementAt(one.elementAt(j), 0);
    }
    // When there are fewer rows than room, scroll becomes 0.
    scroll = Math.max(0, Math.min(scroll, rows.size() - room));
    int y = h - lh;
    // Drawn upward from the newest visible row until the title bar is reached.
    for (int i = rows.size() - 1 - scroll; i >= 0 && y >= bar; i--, y -= lh) {
      painter.drawText((String) rows.elementAt(i), 2, y, w - 4, lh);
    }
    dirty = false;
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("ChatView");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
