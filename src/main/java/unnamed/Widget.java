package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

import cn.uc.application.app.WebClient;
import lib.Fonk;
import multime.MultiME;

/**
 * A messenger screen drawn on the program's canvas: two fonts (rows and titles), a menu and a back
 * soft key, and the screen it returns to when closed (host).
 */
abstract class Widget extends lib.Kanvas implements CommandListener {
  Displayable host;
  Font[] fonts;
  boolean dirty;
  private final Command menuCommand = new Command(Strings.get("menu"), Command.SCREEN, 1);
  private final Command backCommand = new Command(Strings.get("back"), Command.BACK, 1);
  // Display.setCurrent takes effect later; what was asked for last counts as current meanwhile.
  private static Displayable pending;
  private static long pendingAt;

  static {
    MultiME.classLoaded("Widget");
  }

  Widget(Displayable parent) {
    host = parent;
    fonts = new Font[] { Fonk.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
        Fonk.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM) };
    addCommand(menuCommand);
    addCommand(backCommand);
    setCommandListener(this);
  }

  void show() {
    // Set before display, so the first paint rebuilds the screen.
    dirty = true;
    display(this);
    repaint();
  }

  void close() {
    // Never returns to itself: with no host, or when host is this screen, it falls back to the
    // client's canvas.
    display(null != host && host != this ? host : (Displayable) WebClient.instance.canvas);
  }

  void redraw() {
    repaint();
  }

  public void refresh() {
    dirty = true;
    repaint();
  }

  protected abstract void handleKey(int keyCode, int action, int flags);

  protected abstract void onMenu();

  protected void onBack() {
    close();
  }

  protected void keyPressee(int keyCode) {
    // flags is 0 for a press and 1 for a repeat.
    onKey(keyCode, 0);
  }

  protected void keyRepeatee(int keyCode) {
    onKey(keyCode, 1);
  }

  private void onKey(int keyCode, int flags) {
    int action = 0;
    try {
      // getGameAction may throw for a key code with no game action. Such a key is treated as
      // having no action.
      action = getGameAction(keyCode);
    } catch (Exception e) {
      action = 0;
    }
    // In full screen mode the soft keys arrive as keys (left: menu, right: back), not commands.
    if (0 == action && (-21 == keyCode || -6 == keyCode || 21 == keyCode)) {
      onMenu();
    } else if (0 == action && (-22 == keyCode || -7 == keyCode || 22 == keyCode)) {
      onBack();
    } else {
      handleKey(keyCode, action, flags);
    }
  }

  public void commandAction(Command c, Displayable d) {
    if (!MultiME.previewCommandAction(this, c, d)) {
      if (c == backCommand) {
        onBack();
      } else {
        // Every command but back opens the menu, the menu command included.
        onMenu();
      }
    }
  }

  static void display(Displayable d) {
    // Nothing is shown or recorded when d is null or there is no display yet.
    if (null == d || null == WebClient.instance || null == WebClient.instance.display) return;
    pending = d;
    pendingAt = System.currentTimeMillis();
    WebClient.instance.display.setCurrent(d);
  }

  static Displayable current() {
    Displayable shown = null == WebClient.instance || null == WebClient.instance.display ? null
        : WebClient.instance.display.getCurrent();
    // A pending screen counts as current only for 2000 ms and only while the display reports
    // another screen. After that the display's answer wins and pending is cleared.
    if (null != pending && shown != pending && System.currentTimeMillis() - pendingAt < 2000) {
      return pending;
    }
    pending = null;
    return shown;
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("Widget");
  }

  public static void staticSuperCleaningRoutine() {
    pending = null;
  }
}
