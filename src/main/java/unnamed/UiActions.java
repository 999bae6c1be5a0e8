package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import multime.MultiME;

/** Digit hotkeys that pick a window's menu entry, and a text shown over a screen. */
final class UiActions implements CommandListener {
  private final Displayable back;

  static {
    MultiME.classLoaded("UiActions");
  }

  private UiActions(Displayable back) {
    this.back = back;
  }

  static boolean isHotkey(int keyCode) {
    return keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9;
  }

  /** Key 1..9 runs the 1st..9th entry of the window's menu; false if there is none. */
  static boolean runHotkey(Window w, int keyCode, int action) {
    if (null == w || !isHotkey(keyCode)) return false;
    CommandMenu menu = w.buildMenu();
    if (null == menu) return false;
    // Key 1 gives n = 0. For key 3, n = 2, so the third entry that is not a separator runs.
    int n = keyCode - Canvas.KEY_NUM1;
    for (int i = 0; i < menu.size(); i++) {
      int command = menu.getCommand(i);
      if (CommandMenu.SEPARATOR == command) continue;
      // Post-decrement: n is compared first and then counted down, once per entry that can run.
      if (0 == n--) {
        menu.run(null, command);
        return true;
      }
    }
    // The menu has fewer runnable entries than the digit asks for.
    return false;
  }

  /** Shows text until dismissed, then the screen that was shown (host when there is none). */
  static void showText(Displayable host, String text) {
    // Taken before the alert is displayed, so dismissing it returns to the screen that was under
    // it.
    Displayable back = Widget.current();
    Alert alert = new Alert(null, text, null, AlertType.INFO);
    alert.setTimeout(Alert.FOREVER);
    // With a listener set, dismissing the alert goes through commandAction, which must display the
    // screen again itself.
    alert.setCommandListener(new UiActions(null != back ? back : host));
    Widget.display(alert);
  }

  public void commandAction(Command c, Displayable d) {
    if (!MultiME.previewCommandAction(this, c, d)) Widget.display(back);
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("UiActions");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
