package unnamed;

import java.util.Vector;

import multime.MultiME;

// The browser's exit command, the state of the first-tap menu's items and the usage reports.
public class Controller {

  private static Controller instance;
  public SoftCommand exitCommand;
  // Reports kept for this run: Object[]{Integer type, data, Integer code, Integer flags}.
  public Vector reports = new Vector();

  static {
    MultiME.classLoaded("Controller");
  }

  public static Controller get() {
    if (instance == null) {
      instance = new Controller();
      // Both the label and the command use id 46.
      instance.exitCommand = new SoftCommand(Language.getLabel(46), 46);
    }
    return instance;
  }

  public void report(byte type, Object data, int code, int flags, boolean now) {
    // Every report is kept. Only with now is it also logged at once.
    this.reports.addElement(new Object[] { new Integer(type), data, new Integer(code), new Integer(flags) });
    if (now) {
      BackgroundTask.log(type, code);
    }
  }

  // Items of the first-tap menu (-126): 11 forward, 9 share.
  public boolean isEnabled(int id) {
    MainCanvas canvas = MainCanvas.getInstance();
    TabContainer tab = canvas.activeContainer();
    MessageBuffer page = tab.currentDisplayItem();
    switch (id) {
      case 11:
        return tab.hasPendingNavigation() && !tab.isActive();
      case 9:
        // Sharing needs a page with a non-local URL and a configured path 2.
        return page != null && page.url != null && !TextUtil.isLocalUrl(page.url) && TextUtil.isNotEmpty(Catalog.paths[2]);
      default:
        return true;
    }
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("Controller");
  }

  public static void staticSuperCleaningRoutine() {
    instance = null;
  }
}
