package unnamed;

import java.util.Vector;

import multime.MultiME;

// A pop-up menu: items Object[]{int[]{id, disabled}, submenu or null, label}, shown at a point,
// scrolled when taller than its maximum height, with at most one open submenu.
public class Menu {

  public static boolean touchEnabled;
  /**
   * Both sizes stay 176 until setScreenSize is called, and they bound every menu's position and
   * height.
   */
  private static int screenW = 176;
  private static int screenH = 176;
  // Pseudo items for the scroll strips at the top and bottom of a long menu.
  private static final Object SCROLL_UP = new Object[] { new int[] { -1, 1 }, null, null };
  private static final Object SCROLL_DOWN = new Object[] { new int[] { -1, 1 }, null, null };

  public Vector items = new Vector();
  public int type;
  public boolean visible;
  public int selectedIndex;
  public Menu parent;
  // Entries before this index of a type 4 menu run an action instead of a screen.
  public int fixedCount = -1;
  private Menu child;
  private int x;
  private int y;
  private int width;
  private int top;
  private int maxHeight = 176;

  static {
    MultiME.classLoaded("Menu");
  }

  public Menu(int type) {
    this.type = type;
  }

  public void add(String label, int id) {
    this.items.addElement(new Object[] { new int[] { id, 0 }, null, label });
  }

  public void add(String label, int id, Menu submenu) {
    submenu.parent = this;
    this.items.addElement(new Object[] { new int[] { id, 0 }, submenu, label });
  }

  public Object itemAt(int index) {
    return index >= 0 && index < this.items.size() ? this.items.elementAt(index) : null;
  }

  public Object getSelected() {
    return itemAt(this.selectedIndex);
  }

  public void select(int index) {
    if (itemAt(index) != null) {
      this.selectedIndex = index;
      keepVisible();
    }
  }

  public void highlight(Object item) {
    select(this.items.indexOf(item));
  }

  public int getFixedCount() {
    return this.fixedCount;
  }

  public Menu getSubmenu(int index) {
    Object item = itemAt(index);
    return item != null ? (Menu) ((Object[]) item)[1] : null;
  }

  public boolean hasParent() {
    return this.parent != null;
  }

  public Menu getTop() {
    Menu menu = this;
    while (menu.parent != null) {
      menu = menu.parent;
    }
    return menu;
  }

  // The deepest open menu of the chain that starts here.
  public Menu getActive() {
    Menu menu = this;
    while (menu.child != null && menu.child.visible) {
      menu = menu.child;
    }
    return menu;
  }

  // Shows the menu with its top-left corner near (x, y): x below 0 centres it, y below 0 puts it
  // on the bottom edge; it moves up or left when it would leave the screen.
  public void show(int x, int y) {
    byte font = MainCanvas.defaultFont;
    // Width is at least 60 and fits the widest label plus 30 for the key prefix and submenu arrow,
    // within the screen less 4.
    int w = 60;
    for (int i = 0; i < this.items.size(); i++) {
      w = Math.max(w, TextUtil.stringWidth(font, (String) ((Object[]) this.items.elementAt(i))[2]) + 30);
    }
    this.width = Math.min(w, screenW - 4);
    int h = getHeight();
    // The shift applies to the difference: a 130 px menu on a 176 px screen is centred at (176 -
    // 130) >> 1 = 23.
    this.x = x < 0 ? screenW - this.width >> 1 : Math.max(0, Math.min(x, screenW - this.width));
    // A menu that would run off the bottom ends at y instead of starting there: y 150, height 60
    // on 176 gives 90.
    this.y = y < 0 ? screenH - h : y + h > screenH ? Math.max(0, Math.min(y, screenH) - h) : y;
    this.top = 0;
    this.selectedIndex = 0;
    // Skips leading disabled items but stops on the last item even when that one is disabled.
    while (this.selectedIndex < this.items.size() - 1 && !isSelectable(getSelected())) {
      this.selectedIndex++;
    }
    keepVisible();
    // The parent's open chain now leads here; any submenu this menu had open is closed next.
    if (this.parent != null) {
      this.parent.child = this;
    }
    closeChild();
    this.visible = true;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  public void close() {
    closeChild();
    this.visible = false;
  }

  // Makes this the active menu of its chain: its open submenu closes.
  public void focus() {
    closeChild();
  }

  private void closeChild() {
    if (this.child != null) {
      this.child.close();
    }
  }

  public void setMaxHeight(int height) {
    this.maxHeight = height;
  }

  // Rows are taller for fingers when the menu is used by touch.
  private int rowHeight() {
    return TextUtil.fontHeight(MainCanvas.defaultFont) + (touchEnabled ? 10 : 4);
  }

  private int rows() {
    int all = this.items.size();
    // Example: maxHeight 176 and 16 px rows fit (176 - 4) / 16 = 10 rows; 15 items then show 8
    // rows between the two strips.
    int fit = (Math.min(this.maxHeight, screenH) - 4) / rowHeight();
    // A menu that does not fit gives one row to each scroll strip.
    return all <= fit ? all : Math.max(1, fit - 2);
  }

  private boolean scrolls() {
    return rows() < this.items.size();
  }

  private int getHeight() {
    // For that example the height is 8 * 16 + 4 + 2 * 16 = 164.
    return rows() * rowHeight() + 4 + (scrolls() ? rowHeight() * 2 : 0);
  }

  private int firstRowY() {
    return this.y + 2 + (scrolls() ? rowHeight() : 0);
  }

  public int getRight() {
    return this.x + this.width;
  }

  public int getItemY(int index) {
    return firstRowY() + (index - this.top) * rowHeight();
  }

  public boolean contains(int px, int py) {
    // A hidden menu contains no point, so a closed menu never takes a tap.
    return this.visible && px >= this.x && px < this.x + this.width && py >= this.y && py < this.y + getHeight();
  }

  public Object itemAtPoint(int px, int py) {
    if (!contains(px, py)) {
      return null;
    }
    if (py < firstRowY()) {
      return scrolls() ? SCROLL_UP : null;
    }
    int row = (py - firstRowY()) / rowHeight();
    if (row >= rows()) {
      return scrolls() ? SCROLL_DOWN : null;
    }
    return itemAt(this.top + row);
  }

  // Moves the selection one enabled item up or down, wrapping at the ends.
  public void scrollUp() {
    move(-1);
  }

  public void scrollDown() {
    move(1);
  }

  private void move(int step) {
    int count = this.items.size();
    for (int i = 1; i <= count; i++) {
      // The double modulo keeps the index non-negative: from 0 stepping -1 in 5 items gives (-1 %
      // 5 + 5) % 5 = 4. Each item is tried once, so with none selectable the selection stays.
      int index = ((this.selectedIndex + step * i) % count + count) % count;
      if (isSelectable(itemAt(index))) {
        this.selectedIndex = index;
        break;
      }
    }
    keepVisible();
  }

  private void keepVisible() {
    int rows = rows();
    if (this.selectedIndex < this.top) {
      this.top = this.selectedIndex;
    } else if (this.selectedIndex >= this.top + rows) {
      // Scrolling down shows the selection in the last row: 8 rows and index 10 give top 3.
      this.top = this.selectedIndex - rows + 1;
    }
  }

  public void paint(Graphics2 g) {
    if (!this.visible) {
      return;
    }
    int rowH = rowHeight();
    int h = getHeight();
    g.setColor(Settings.rgb[5]);
    g.fillRect(this.x, this.y, this.width, h);
    g.setColor(Settings.rgb[6]);
    g.drawLine(this.x, this.y, this.x + this.width - 1, this.y);
    g.drawLine(this.x, this.y + h - 1, this.x + this.width - 1, this.y + h - 1);
    g.drawLine(this.x, this.y, this.x, this.y + h - 1);
    g.drawLine(this.x + this.width - 1, this.y, this.x + this.width - 1, this.y + h - 1);
    if (scrolls()) {
      int cx = this.x + this.width / 2;
      int up = this.y + 2 + rowH / 2;
      int down = this.y + h - 2 - rowH / 2;
      g.fillTriangle(cx, up - 3, cx - 5, up + 3, cx + 5, up + 3);
      g.fillTriangle(cx, down + 3, cx - 5, down - 3, cx + 5, down - 3);
    }
    // Type -125 numbers rows from 0; others number them 1 to 9 then 0. Only the first 12 rows get
    // a key.
    String keys = this.type == -125 ? "0123456789*#" : "1234567890*#";
    int rows = rows();
    for (int row = 0; row < rows && this.top + row < this.items.size(); row++) {
      int index = this.top + row;
      Object item = itemAt(index);
      int rowY = firstRowY() + row * rowH;
      if (index == this.selectedIndex) {
        g.setColor(Settings.rgb[6]);
        g.fillRect(this.x + 2, rowY, this.width - 4, rowH);
      }
      // Disabled rows are grey, the selected row white on the highlight, the rest black.
      g.setColor(!isSelectable(item) ? 0x909090 : index == this.selectedIndex ? 0xffffff : 0x000000);
      String key = index < keys.length() ? keys.charAt(index) + " " : "  ";
      g.drawString(key + ((Object[]) item)[2], this.x + 4, rowY, this.width - 14, rowH, 1, 2);
      if (hasSubmenu(item)) {
        int ay = rowY + rowH / 2;
        int ax = this.x + this.width - 5;
        g.fillTriangle(ax, ay, ax - 4, ay - 4, ax - 4, ay + 4);
      }
    }
    if (this.child != null && this.child.visible) {
      this.child.paint(g);
    }
  }

  public static void setScreenSize(int width, int height) {
    screenW = width;
    screenH = height;
  }

  public static int getId(Object item) {
    return ((int[]) ((Object[]) item)[0])[0];
  }

  /**
   * Flag 0 is enabled, 1 disabled; isSelectable reads the same slot.
   */
  public static void setEnabled(Object item, boolean enabled) {
    ((int[]) ((Object[]) item)[0])[1] = enabled ? 0 : 1;
  }

  public static boolean isScrollUp(Object item) {
    return item == SCROLL_UP;
  }

  public static boolean isScrollDown(Object item) {
    return item == SCROLL_DOWN;
  }

  public static boolean isSelectable(Object item) {
    return item != null && item != SCROLL_UP && item != SCROLL_DOWN && ((int[]) ((Object[]) item)[0])[1] == 0;
  }

  public static boolean hasSubmenu(Object item) {
    return item != null && ((Object[]) item)[1] instanceof Menu;
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("Menu");
  }

  public static void staticSuperCleaningRoutine() {
    // Only touchEnabled is reset; the screen size set by setScreenSize stays.
    touchEnabled = false;
  }
}
