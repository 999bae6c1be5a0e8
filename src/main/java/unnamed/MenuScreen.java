package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import multime.MultiME;

/** A menu shown as a list; picking a row closes it and runs the row's command. */
final class MenuScreen extends List implements CommandListener {
  private final CommandMenu menu;
  private final Vector rows = new Vector();
  private final Command back = new Command(Strings.get("back"), Command.BACK, 1);
  private Displayable previous;
  private MenuScreen parent;

  static {
    MultiME.classLoaded("MenuScreen");
  }

  MenuScreen(CommandMenu menu) {
    super(Strings.get("menu"), List.IMPLICIT);
    this.menu = menu;
    for (int i = 0; i < menu.size(); i++) {
      // Separators get no row, so list index i maps to rows element i, not to menu index i.
      if (CommandMenu.SEPARATOR == menu.getCommand(i)) continue;
      append(Strings.get(menu.getKey(i)), null);
      rows.addElement(new Integer(menu.getCommand(i)));
    }
    addCommand(back);
    setCommandListener(this);
  }

  final void open() {
    open(null, 0);
  }

  final void open(MenuScreen parent, int index) {
    // A menu with no commands is never shown.
    if (0 == rows.size()) return;
    this.parent = parent;
    // A submenu returns to the screen the top menu was opened from, not to its parent list.
    previous = null != parent ? parent.previous : Widget.current();
    int selected = index;
    // Index 0 selects the row holding menu.getDefault(); any other index is kept, clamped to the
    // rows.
    if (0 == index) {
      for (int i = 0; i < rows.size(); i++) {
        if (((Integer) rows.elementAt(i)).intValue() == menu.getDefault()) selected = i;
      }
    }
    setSelectedIndex(Math.max(0, Math.min(selected, rows.size() - 1)), true);
    Widget.display(this);
  }

  public void commandAction(Command c, Displayable d) {
    if (MultiME.previewCommandAction(this, c, d)) return;
    if (c == back) {
      Widget.display(null != parent ? parent : previous);
    } else if (c == List.SELECT_COMMAND && getSelectedIndex() >= 0) {
      // The previous screen is shown before the command runs, so a screen the command displays is
      // not replaced afterwards.
      Widget.display(previous);
      menu.run(this, ((Integer) rows.elementAt(getSelectedIndex())).intValue());
    }
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("MenuScreen");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
