package unnamed;

import java.util.Vector;

import multime.MultiME;

// The bookmarks: a list page with an "add" row (entry 53) and a row per bookmark (entry 54,
// data = its index), and the form that edits one (fields "title" and "url").
public class Actions {

  /**
   * Created on first getInstance; staticSuperCleaningRoutine drops it, so the next call starts
   * with an empty list.
   */
  private static Actions instance;
  // String[]{title, url} per bookmark.
  public Vector bookmarks = new Vector();
  private MessageBuffer form;
  /**
   * -1 while no edit form is open; delete sets it back to -1.
   */
  private int editing = -1;

  static {
    MultiME.classLoaded("Actions");
  }

  public static Actions getInstance() {
    if (instance == null) {
      instance = new Actions();
    }
    return instance;
  }

  public void add(String title, String url) {
    // An empty title falls back to the address, so every row has text to paint.
    this.bookmarks.addElement(new String[] { TextUtil.isEmpty(title) ? url : title, url });
  }

  // Shows the list page.
  public void showList() {
    MainCanvas canvas = MainCanvas.getInstance();
    MessageBuffer page = MessageBuffer.create();
    page.setTitle(Language.getLabel(5));
    page.beginList();
    page.clearEntries();
    // A row is the font height plus 8, e.g. a 16-pixel font gives 24-pixel rows.
    int rowHeight = TextUtil.fontHeight(MainCanvas.defaultFont) + 8;
    TabContainer.createMessage(page, 53, page.width - 6, rowHeight, Language.getLabel(14));
    for (int i = 0; i < this.bookmarks.size(); i++) {
      // The row data is the bookmark's index at build time; paintPointer and handlePointer check
      // it against the current size.
      TabContainer.createMessage(page, 54, page.width - 6, rowHeight, new Integer(i));
    }
    page.endList();
    page.layout();
    canvas.showPanel(page, null, canvas.closeTarget);
    page.show();
  }

  // The bookmark a page edits, or -1.
  public static int findIndex(MessageBuffer page) {
    Actions actions = getInstance();
    // Only the current form maps to the edited index; any other page, even while editing, gives
    // -1.
    return page != null && page == actions.form ? actions.editing : -1;
  }

  private static boolean paintRow(Graphics2 g, int[] r, MessageBuffer record, String text, boolean focused) {
    g.save();
    if (focused) {
      g.fillGradient(Settings.rgb, r[0], r[1], r[2], r[3], 327, 8);
    }
    g.setFont(record.font);
    g.setColor(Settings.rgb[focused ? 326 : 325]);
    g.drawClipped(text, r[0] + 4, r[1], r[2] - 8, r[3], 1, 2, "...", true, 0);
    g.restore();
    return true;
  }

  public static boolean paintPrompt(Graphics2 g, int[] r, MessageBuffer record, Object message) {
    return paintRow(g, r, record, "+ " + message, false);
  }

  public boolean paintPointer(Graphics2 g, int[] r, MessageBuffer record, Object message) {
    int index = ((Integer) message).intValue();
    // An index past the end paints nothing and gives false.
    return index < this.bookmarks.size() && paintRow(g, r, record, ((String[]) this.bookmarks.elementAt(index))[0], false);
  }

  // The "add" row: bookmarks the page under the list.
  public static int handlePrompt(MessageBuffer record, Object message) {
    MainCanvas canvas = MainCanvas.getInstance();
    canvas.closeCurrent();
    canvas.openScreen((byte) 14);
    return 2359418;
  }

  // A bookmark row opens its address in the window under the list.
  public int handlePointer(Object message) {
    int index = ((Integer) message).intValue();
    if (index < this.bookmarks.size()) {
      MainCanvas canvas = MainCanvas.getInstance();
      canvas.closeCurrent();
      canvas.openUrl(((String[]) this.bookmarks.elementAt(index))[1], 0);
    }
    return 2359418;
  }

  // Every row is a bookmark (0); the context menu offers open, edit, move and delete.
  public int getType(int id) {
    return 0;
  }

  // Opens the edit form of a bookmark.
  public void edit(int index) {
    String[] bookmark = (String[]) this.bookmarks.elementAt(index);
    MainCanvas canvas = MainCanvas.getInstance();
    this.editing = index;
    this.form = canvas.createForm(Language.getLabel(14), new String[] { "title", "url" }, bookmark);
    canvas.showPanel(this.form, canvas.primaryTarget, canvas.secondaryTarget);
  }

  // Moves the edited bookmark to the given place.
  public void select(int order) {
    // Without an open edit or with an order out of range nothing moves; editing follows the
    // bookmark so later calls hit the same one.
    if (this.editing >= 0 && order >= 0 && order < this.bookmarks.size()) {
      Object bookmark = this.bookmarks.elementAt(this.editing);
      this.bookmarks.removeElementAt(this.editing);
      this.bookmarks.insertElementAt(bookmark, order);
      this.editing = order;
    }
  }

  // 0 saves the edit form (-2 without a title, -1 without an address), 1 deletes the bookmark.
  public int run(MessageBuffer page, int which) {
    // 1 for a page that is not the open form, or once its bookmark was deleted.
    if (page != this.form || this.editing < 0) {
      return 1;
    }
    if (which == 1) {
      this.bookmarks.removeElementAt(this.editing);
      this.editing = -1;
      return 0;
    }
    String[][] fields = page.document.getSettings();
    String[] bookmark = (String[]) this.bookmarks.elementAt(this.editing);
    // fields[0] holds names and fields[1] the values at the same index; values go straight into
    // the stored array, so it changes even when -2 or -1 is returned.
    for (int i = 0; i < fields[0].length; i++) {
      if ("title".equals(fields[0][i])) {
        bookmark[0] = fields[1][i];
      } else if ("url".equals(fields[0][i])) {
        bookmark[1] = fields[1][i];
      }
    }
    // The title is checked first, so a form with neither gives -2.
    if (TextUtil.isEmpty(bookmark[0])) {
      return -2;
    }
    if (!TextUtil.isUrl(bookmark[1])) {
      return -1;
    }
    return 0;
  }

  public String getText(int index) {
    return ((String[]) this.bookmarks.elementAt(index))[0];
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("Actions");
  }

  public static void staticSuperCleaningRoutine() {
    instance = null;
  }
}
