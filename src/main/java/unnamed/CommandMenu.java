package unnamed;

import java.util.Vector;

import multime.MultiME;

/**
 * A menu: text keys with command numbers. A picked command goes to the listener if there is one,
 * else to the owner (the handleCommand of a window or an item).
 */
final class CommandMenu {
  /**
   * Marks a separator row. It is the default's "none" value too, so run ignores it and getDefault
   * returns it after clear.
   */
  static final int SEPARATOR = Integer.MIN_VALUE;

  Object owner;
  MenuListener listener;
  /**
   * keys and commands are parallel: row i has key i and command i. A separator row has a null key.
   */
  private final Vector keys = new Vector();
  private final Vector commands = new Vector();
  private int defaultCommand = SEPARATOR;

  static {
    MultiME.classLoaded("CommandMenu");
  }

  final void clear() {
    keys.removeAllElements();
    commands.removeAllElements();
    defaultCommand = SEPARATOR;
  }

  /** A command already in the menu is not added twice. */
  final void addItem(String key, String icon, int command) {
    // The check is by command number only. Separators skip this check, so several of them can
    // exist.
    if (indexOf(command) >= 0) return;
    keys.addElement(key);
    commands.addElement(new Integer(command));
  }

  final void addCommand(String key, int command) {
    addItem(key, null, command);
  }

  final void addSeparator() {
    // Never adds a separator as the first row or right after another separator.
    if (0 == keys.size() || null == keys.lastElement()) return;
    keys.addElement(null);
    commands.addElement(new Integer(SEPARATOR));
  }

  final void setDefault(int command) {
    defaultCommand = command;
  }

  final int getDefault() {
    return defaultCommand;
  }

  final int size() {
    return keys.size();
  }

  final String getKey(int i) {
    return (String) keys.elementAt(i);
  }

  final int getCommand(int i) {
    return ((Integer) commands.elementAt(i)).intValue();
  }

  final int indexOf(int command) {
    for (int i = 0; i < commands.size(); i++) {
      if (getCommand(i) == command) return i;
    }
    return -1;
  }

  /** Shows the menu with row index selected (the default command's row when index is 0). */
  final void popup(MenuScreen parent, int index) {
    if (0 == size()) return;
    new MenuScreen(this).open(parent, index);
  }

  /**
   * A separator row does nothing. The listener wins over the owner. An owner that is neither a
   * Window nor a FormItem gets nothing.
   */
  final void run(MenuScreen screen, int command) {
    if (SEPARATOR == command) return;
    if (null != listener) {
      listener.onCommand(screen, this, command);
    } else if (owner instanceof Window) {
      ((Window) owner).handleCommand(command);
    } else if (owner instanceof FormItem) {
      ((FormItem) owner).handleCommand(command);
    }
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("CommandMenu");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
