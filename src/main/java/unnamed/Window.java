package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;

import multime.MultiME;

/**
 * A window of the messenger: a target (a transport, a room, a room member or a contact) of the
 * windows list, its presence state, its members, its lines of text, its menu and its view.
 */
class Window {
  static final byte KEPT = 4;

  String target;
  WindowList windows;
  ByteState state = ByteState.DEFAULT;
  final Vector members = new Vector();
  final CommandMenu menu = new CommandMenu();
  ChatView view;
  String title;
  final Vector lines = new Vector();
  private int unread;
  private int flags;
  private boolean hidden;

  static {
    MultiME.classLoaded("Window");
  }

  Window(WindowList windows, String target, String carrier) {
    this.windows = windows;
    this.target = target;
    this.title = null != carrier ? carrier : target;
  }

  final void setTitle(String title) {
    this.title = title;
    if (null != view) view.redraw();
  }

  void refresh() {
    if (null != view) view.redraw();
    ViewManager.instance.update();
  }

  final Member findMember(String nick) {
    for (int i = 0; null != nick && i < members.size(); i++) {
      Member m = (Member) members.elementAt(i);
      if (nick.equals(m.name)) return m;
    }
    return null;
  }

  final boolean isConnected() {
    // Connected needs both the list's link to be open and a state kind other than 0.
    return windows.isOpen() && 0 != state.kind();
  }

  final boolean isVisible() {
    // hide() keeps the window counted as not visible even while its view is the current screen.
    // Only seen() clears this.
    return null != view && !hidden && Widget.current() == view;
  }

  /** The settings form covers the window: what arrives now counts as unread. */
  final void hide() {
    hidden = true;
  }

  final boolean isDebug() {
    return Config.isDebug();
  }

  /** A window that is not kept in the store. */
  final boolean isUnique() {
    // Only windows with the KEPT bit (4) are written by saveRooms.
    return 0 == (flags & KEPT);
  }

  final boolean isFirst() {
    // indexOf gives -1 for a window without a tab, so such a window counts as first too.
    return windows.tabs.indexOf(this) <= 0;
  }

  final ChatView getPanel() {
    return view;
  }

  final void addMessage(String text) {
    lines.addElement(text);
    // At most 100 lines are kept. The 101st line drops the oldest.
    if (lines.size() > 100) lines.removeElementAt(0);
    // Lines that arrive while the window is not on screen count as unread until seen() resets the
    // count.
    if (!isVisible()) unread++;
    if (null != view) view.redraw();
  }

  final int unread() {
    return unread;
  }

  /** A state of the given kind added to a copy of s, carrying a status text or a former state. */
  final ByteState withState(ByteState s, byte kind, Object data) {
    // Works on a copy, because callers pass the shared ByteState.DEFAULT, which must stay
    // unchanged.
    ByteState next = s.copy();
    next.add(kind);
    next.data = data;
    return next;
  }

  /** Adds or updates the member nick; kind 0 removes it. Returns the member. */
  final Member updateMember(String nick, int flags, byte kind, String text) {
    Member m = findMember(nick);
    // Kind 0 returns the removed member, or null when nick was not present.
    if (0 == kind) {
      if (null != m) members.removeElement(m);
      return m;
    }
    if (null == m) {
      m = new Member(nick);
      members.addElement(m);
    }
    m.flags = flags;
    // The former state is replaced, not extended: the new one is built on DEFAULT.
    m.state = withState(ByteState.DEFAULT, kind, text);
    m.icon = kind;
    return m;
  }

  final void setFlag(byte flag, boolean on) {
    flags = on ? flags | flag : flags & ~flag;
  }

  void addBaseItems(CommandMenu menu) {
    menu.addItem("62", null, 1009);
  }

  /** The icons of the window's row: its state's icon. */
  public void applyItems(Element[] items) {
    items[0] = windows.formatter.resolve(state);
  }

  public String getDisplayName() {
    return title;
  }

  public boolean canClose() {
    return !isConnected();
  }

  public void join() {
    activate();
  }

  public void activate() {
    // openView must come first: it creates the view that onActivated and show rely on.
    openView();
    onActivated(true);
    view.show();
  }

  /** Gives the window its view and tab (without showing them). */
  final ChatView openView() {
    if (null == view) {
      view = new ChatView(this);
      ViewManager.instance.track(this);
    }
    // The tab is added again even when the view already existed, as after another window's close
    // removed it.
    if (!windows.contains(this)) windows.addTab(this);
    return view;
  }

  protected void onActivated(boolean byUser) {
  }

  /** The view is shown: nothing is unread any more. */
  final void seen() {
    hidden = false;
    unread = 0;
  }

  /** Closes the window's tab and view; the window stays in the list. */
  public void onClose() {
    windows.tabs.removeElement(this);
    ViewManager.instance.untrack(this);
    // The view is closed only when it is the screen shown. Otherwise closing it would switch away
    // from another screen.
    if (null != view && Widget.current() == view) view.close();
    view = null;
  }

  protected void setState(byte kind, ByteState by) {
    // The data of by, a status text or a former state, carries into the new state. A null by gives
    // DEFAULT with no data.
    state = withState(null == by ? ByteState.DEFAULT : by, kind, null == by ? null : by.data);
    refresh();
  }

  public CommandMenu buildMenu() {
    // The same menu object is reused, so every build starts from empty.
    menu.clear();
    addBaseItems(menu);
    addMenuItems(menu);
    menu.owner = this;
    return menu;
  }

  protected void addMenuItems(CommandMenu menu) {
    menu.addItem("m3", null, 1016);
    menu.addItem("32", null, 1007);
  }

  /** The screen the member list of this window returns to. */
  final Displayable getParentScreen() {
    return null != view ? (Displayable) view : Widget.current();
  }

  /** Whether a nick can go into this window's input: it has a view and is connected. */
  final boolean shouldShow() {
    return null != view && isConnected();
  }

  final TextEditor getInput() {
    // Requires the list to be a Session. Any other WindowList fails this cast.
    TextEditor editor = ((Session) windows).getEditor();
    editor.setTarget(this);
    return editor;
  }

  public void handleCommand(int c) {
    switch (c) {
      case 11: {
        TransportDialog dialog = new TransportDialog(windows);
        dialog.setTarget(target);
        dialog.show((byte) 0);
        break;
      }
      case 1004:
        // Moves this window to the front of the tabs.
        windows.tabs.removeElement(this);
        windows.tabs.insertElementAt(this, 0);
        refresh();
        break;
      case 1007:
        // A connected window is not closed.
        if (canClose()) onClose();
        break;
      case 1009:
        lines.removeAllElements();
        refresh();
        break;
      case 1012:
        activate();
        break;
      case 1015:
        // Goes backwards because onClose removes windows from tabs during the loop.
        for (int i = windows.tabs.size() - 1; i >= 0; i--) {
          Window w = (Window) windows.tabs.elementAt(i);
          if (w != this && w.canClose()) w.onClose();
        }
        break;
      case 1016:
        getInput().show();
        break;
      case 1038:
        // view may be null here. showText prefers the current screen and uses view only when there
        // is none.
        UiActions.showText(view, title + "\n" + target + "\n" + windows.formatter.describeState(state));
        break;
      default:
        break;
    }
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("Window");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
