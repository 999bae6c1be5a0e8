package unnamed;

import javax.microedition.lcdui.Canvas;

import multime.MultiME;

// Key predicates, the hotkeys of the number keys and the panel that binds them: its key rows
// (entry 49, id = key code) pick a key, its command rows (entry 50, id = command) bind the
// picked key to a command.
public class Keys {

  // Number keys that are not game actions, and the key command each one sends.
  public static final int[] HOTKEYS = { '1', '3', '7', '9', '0', '*', '#' };
  /**
   * bindings[i] is the command of HOTKEYS[i]; same length and order. select changes it, and the
   * changes stay after the panel closes.
   */
  public static int[] bindings = { -2036, -2012, -2005, -2004, -2010, -2014, -2008 };
  /**
   * COMMANDS[i] is shown with label SCREENS[i]; the two arrays must stay parallel.
   */
  private static final int[] COMMANDS = { -2036, -2012, -2005, -2004, -2010, -2009, -2014, -2008, -2011, -2007 };
  private static final int[] SCREENS = { 23, 13, 12, 11, 21, 22, 44, 4, 24, 28 };
  private static Keys instance;

  public int selectedId = -1;
  public int activeId;
  // 0 while the panel is open.
  public int mode = 1;
  // The id select takes for "the focused row" (the panel's Select soft key).
  public int selection = -1;
  private MessageBuffer panel;

  static {
    MultiME.classLoaded("Keys");
  }

  public static Keys getInstance() {
    if (instance == null) {
      instance = new Keys();
    }
    return instance;
  }

  public static boolean isDirectionKey(int action) {
    return action == Canvas.UP || action == Canvas.LEFT || action == Canvas.RIGHT || action == Canvas.DOWN;
  }

  // The page keys: scroll a view or a line at a time.
  public static boolean isNavigationKey(int action) {
    // The four command codes -2034 to -2031.
    return action <= -2031 && action >= -2034;
  }

  public static boolean isNumberKey(int key) {
    return key >= '0' && key <= '9' || key == '*' || key == '#';
  }

  // The key command a hotkey sends; 0 when the key has none.
  public static int toCommand(int key) {
    for (int i = 0; i < HOTKEYS.length; i++) {
      if (HOTKEYS[i] == key) {
        return bindings[i];
      }
    }
    return 0;
  }

  // Opens the panel with the first key picked.
  public void open() {
    this.selectedId = HOTKEYS[0];
    this.activeId = bindings[0];
    this.mode = 0;
    MainCanvas canvas = MainCanvas.getInstance();
    this.panel = MessageBuffer.create();
    this.panel.setTitle(Language.getLabel(43));
    this.panel.beginList();
    this.panel.clearEntries();
    int rowHeight = TextUtil.fontHeight(MainCanvas.defaultFont) + 6;
    for (int i = 0; i < HOTKEYS.length; i++) {
      // Key rows share the panel width evenly, one per hotkey.
      TabContainer.createMessage(this.panel, 49, this.panel.width / HOTKEYS.length, rowHeight, new Integer(HOTKEYS[i]));
    }
    for (int i = 0; i < COMMANDS.length; i++) {
      // Command rows carry the command and its label; select reads element 0.
      TabContainer.createMessage(this.panel, 50, this.panel.width - 6, rowHeight,
          new Object[] { new Integer(COMMANDS[i]), Language.getLabel(SCREENS[i]) });
    }
    this.panel.endList();
    this.panel.layout();
    canvas.showPanel(this.panel, canvas.focusTarget, canvas.closeTarget);
    this.panel.show();
  }

  // The code of the focused row of the panel.
  public byte[] getCode() {
    // Without a panel or a focused item the code is {0}, which select ignores.
    byte[] code = this.panel == null ? null : MessageBuffer.getItem(this.panel.focusSet, this.panel.focusIndex);
    return code != null ? code : new byte[] { 0 };
  }

  // Picks a key (from its row) or binds the picked key to a command; -1 takes the focused row.
  public void select(int id) {
    if (id == -1) {
      byte[] code = getCode();
      // Only key rows (49) and command rows (50) can be selected.
      if (code[0] != 49 && code[0] != 50) {
        return;
      }
      // The row's index into entryData is read from its code. The data is an Integer for a key
      // row, an Object[] for a command row.
      Object data = this.panel.entryData.elementAt(RecordSet.readInt(code, TabContainer.defaultFlags, 0));
      id = ((Integer) (data instanceof Integer ? data : ((Object[]) data)[0])).intValue();
    }
    // An id that is a hotkey picks that key; any other id is a command for the picked key.
    for (int i = 0; i < HOTKEYS.length; i++) {
      if (HOTKEYS[i] == id) {
        this.selectedId = id;
        this.activeId = bindings[i];
        refresh();
        return;
      }
    }
    // While no key is picked (selectedId -1) nothing is bound.
    for (int i = 0; i < HOTKEYS.length; i++) {
      if (HOTKEYS[i] == this.selectedId) {
        bindings[i] = id;
        this.activeId = id;
      }
    }
    refresh();
  }

  public void refresh() {
    if (this.panel != null) {
      this.panel.version++;
    }
  }

  // Closes the panel when it is on top.
  public void close() {
    MainCanvas canvas = MainCanvas.getInstance();
    // Only the panel is closed, and only when it is on top, so another screen is not popped.
    if (this.panel != null && canvas.activeContainer().currentDisplayItem() == this.panel) {
      canvas.closeCurrent();
    }
    this.mode = 1;
    this.panel = null;
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("Keys");
  }

  public static void staticSuperCleaningRoutine() {
    // Drops the panel owner only; bindings keep their changed values.
    instance = null;
  }
}
