package unnamed;

import java.util.Vector;

import multime.MultiME;

public class WindowList {
  static {
    MultiME.classLoaded("WindowList");
  }

  // The conference account's windows: every window (items), the open ones in tab order (tabs),
  // the own window (owner: its target is the default nick) and address (session).
  Window owner;
  String session;
  final Vector items = new Vector();
  final Vector tabs = new Vector();
  Formatter icons;
  Formatter formatter;
  private ChannelUtil channelUtil;
  private Reconnector reconnector;

  final Window find(String target) {
    // Targets are compared in normalized form. When normalize gives null, nothing is found.
    String t = ChannelUtil.normalize(target);
    for (int i = 0; null != t && i < items.size(); i++) {
      Window w = (Window) items.elementAt(i);
      if (t.equals(w.target)) return w;
    }
    return null;
  }

  /** A new window for target, not yet in the list. */
  final Window createWindow(String target) {
    String t = ChannelUtil.normalize(target);
    return new ChatWindow((Session) this, t, t);
  }

  /** The window of target; a new one (not yet in the list) when there is none. */
  final Window getWindow(String target) {
    Window w = find(target);
    // A newly created window is not registered. Callers that keep it must call register or addTab.
    return null != w ? w : createWindow(target);
  }

  final void register(Window w) {
    // No duplicates, so a window reached through several paths is listed once.
    if (!items.contains(w)) items.addElement(w);
  }

  /** A notice about a window (type 8: a line in the window of its id). */
  final void add(Message notice) {
    Window w = find(notice.getId());
    if (null != w && null != notice.getText()) w.addMessage(notice.getText());
  }

  /** The account's link to the conference server is up or coming up. */
  final boolean isOpen() {
    return null != channelUtil && channelUtil.isOpen();
  }

  final boolean contains(Window w) {
    return tabs.contains(w);
  }

  final void addTab(Window w) {
    // Every tab is also an item.
    register(w);
    if (!tabs.contains(w)) tabs.addElement(w);
  }

  final void removeWindow(Window w) {
    // onClose runs first so the tab and the view go along with the item.
    w.onClose();
    items.removeElement(w);
  }

  /** Keeps the window in the store from now on. */
  final void keep(Window w) {
    w.setFlag(Window.KEPT, true);
  }

  final ChannelUtil getChannelUtil() {
    if (null == channelUtil) channelUtil = new ChannelUtil(this);
    return channelUtil;
  }

  final Reconnector getReconnector() {
    if (null == reconnector) reconnector = new Reconnector(this);
    return reconnector;
  }

  final void refreshTarget(String target) {
    Window w = find(target);
    if (null != w) w.refresh();
  }

  /** We are out of target (left, kicked, banned): its window is offline. */
  final void removeTarget(String target) {
    Window w = find(target);
    if (null != w) {
      // The shared DEFAULT is stored as is. withState copies it before any change.
      w.state = ByteState.DEFAULT;
      w.refresh();
    }
  }

  /** Writes the kept rooms: address, nick, password (not for private rooms), private flag. */
  final void saveRooms() {
    Vector records = new Vector();
    for (int i = 0; i < items.size(); i++) {
      Window w = (Window) items.elementAt(i);
      // Only conference ChatWindows with the KEPT bit are written.
      if (w instanceof ChatWindow && ((ChatWindow) w).isConference() && !w.isUnique()) {
        ChatWindow c = (ChatWindow) w;
        // A private room stores an empty password, which loadRooms then sets as the password.
        records.addElement(new String[] { c.target, c.getDisplayName(),
            c.isPrivate() ? "" : c.getPassword(), c.isPrivate() ? "1" : "0" });
      }
    }
    Storage.write("rooms", records);
  }

  final void loadRooms() {
    Vector records = Storage.read("rooms");
    for (int i = 0; i < records.size(); i++) {
      String[] r = (String[]) records.elementAt(i);
      ChannelUtil.addConference(r[0]);
      // The cast holds for a new window because createWindow always makes a ChatWindow.
      ChatWindow c = (ChatWindow) getWindow(r[0]);
      register(c);
      c.setDisplayName(r[1]);
      c.setPassword(r[2]);
      c.setPrivate("1".equals(r[3]));
      // Marked kept again, so the next saveRooms writes the room back.
      keep(c);
    }
  }

  /** The error that ended this list's link (SocketWorker), if any. */
  public AppException lastError;

  /** The link ended with an error: the conference rooms still in go offline, with a notice. */
  public void onError(AppException error) {
    lastError = error;
    // Without a channelUtil no window is touched, but lastError is still stored.
    for (int i = 0; null != channelUtil && i < items.size(); i++) {
      Window w = (Window) items.elementAt(i);
      // Only windows that were in a non-zero state get the notice. Those already offline stay
      // silent.
      if (0 != w.state.kind()) {
        w.state = ByteState.DEFAULT;
        w.addMessage(Strings.get("error") + " " + error.code + "/" + error.detail);
      }
    }
    // One screen refresh after all windows are updated.
    ViewManager.instance.update();
  }

  /** A contact (or the account) changed: its account's screens show it again. */
  public static void refresh(Session contact) {
    contact.getSession().changed();
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("WindowList");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
