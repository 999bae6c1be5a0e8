package unnamed;

import multime.MultiME;

public class AppContext extends lib.Kanvas {
  static {
    MultiME.classLoaded("AppContext");
  }

  // Option bit (TextUtil.isFlag) that loads the home address when the program starts.
  public static final int HOME_ON_START_FLAG = 2;
  // The version id of the last run (Config keeps it).
  public static String lastVersion;
  // The program's font code.
  public static byte fontSize;
  private static AppContext instance;
  public multime.FakeDisplay display;
  public int viewWidth;

  // The engine behind the browser canvas: it starts and ends the program and serves the
  // browser to the file manager, the camera and the messenger.
  public AppContext(cn.uc.application.app.WebClient client) {
    // The constructor sets the shared instance; getInstance gives null until then.
    instance = this;
    this.display = client.display;
    this.viewWidth = getWidth();
  }

  public static AppContext getInstance() {
    return instance;
  }

  private static MainCanvas canvas() {
    return MainCanvas.getInstance();
  }

  // The start level: a negative level ends the program at once.
  public int startAt(int level, int mode) {
    // E.g. level 2, mode 1 gives 3; any negative level gives -1 whatever the mode.
    return level < 0 ? -1 : level + mode;
  }

  // Readies the browser: the remembered file-manager folders and the stored input history.
  public void prepare() {
    new TaskThread(3, new Preferences(this)).start();
    new TaskThread(10, null).start();
  }

  // Opens the first window with the start page; with the home option, or when the program
  // starts online (or as a new version), its home address loads and this version is recorded.
  public void start(boolean home, boolean online) {
    MainCanvas canvas = canvas();
    TabContainer window = canvas.openWindow(canvas.homePage());
    // Only then does the home address load and TaskThread 19 run; otherwise just the start page
    // shows.
    if (home || online) {
      canvas.openHome(window);
      new TaskThread(19, null).start();
    }
  }

  public void release() {
    Context.collectGarbage();
  }

  public void refresh() {
    canvas().repaintAll();
  }

  public void shutdown() {
    TabContainer tab = getTabContainer();
    if (tab != null) {
      // Options are copied into Config just before Config.save, so the saved options are the
      // current flags.
      tab.setState(0);
    }
    new Preferences(this).save();
    DataStore.getInstance().flush();
    Config.options = TextUtil.flags;
    Config.save();
  }

  // The container on top: a panel, or else the current window.
  public TabContainer getTabContainer() {
    return canvas() == null ? null : canvas().activeContainer();
  }

  public void showMessage(String text) {
    canvas().showMessage(text);
  }

  public void showFailure() {
    canvas().showMessage(StringTable.get(78));
  }

  public void showSuccess() {
    canvas().showMessage(StringTable.get(539));
  }

  public void showAlert(String[] lines) {
    StringBuffer text = new StringBuffer();
    for (int i = 0; i < lines.length; i++) {
      // A newline goes between lines, none after the last; an empty array shows empty text.
      text.append(i > 0 ? "\n" : "").append(lines[i]);
    }
    canvas().showMessage(text.toString());
  }

  // Puts the browser canvas back on the screen (no navigation).
  public void goBack() {
    showMainScreen();
  }

  public void showMainScreen() {
    this.display.setCurrent(canvas());
    canvas().repaintAll();
  }

  public void refreshView() {
    canvas().repaintAll();
  }

  public void dismiss() {
    canvas().closeCurrent();
  }

  public TabContainer openTab(MessageBuffer page, SoftCommand left, SoftCommand right) {
    return canvas().showPanel(page, left, right);
  }

  public boolean tryRun(byte type, byte id, Object page) {
    return canvas().runAction(type, id, (MessageBuffer) page);
  }

  // Runs the command of soft key 1 (left) or 3 (right) and gives its id.
  public byte getSoftKey(int side) {
    SoftCommand command = canvas().getCommandTarget(side);
    // navigate is called even when the side has no command; the id is then -1.
    canvas().navigate(command);
    return command == null ? -1 : (byte) command.id;
  }

  // Background start work (TaskThread 10): the stored input history.
  public static void runBackground() {
    DataStore.getInstance();
  }

  // Runs the load steps of a page just shown (TaskThread 12).
  public void loadBuffer(MessageBuffer page) {
    if (page != null) {
      // The load steps hold the canvas's lock; the repaint comes after it is released.
      synchronized (canvas()) {
        page.loadIfNeeded();
        page.preload();
      }
      canvas().repaintAll();
    }
  }

  // The engine is shown only when the canvas could not start; it hands over to the canvas once
  // that is ready.
  protected void showNotify() {
    // The hand-over happens only in canvas phase 1; before that the engine keeps painting its own
    // screen.
    if (canvas() != null && canvas().phase == 1) {
      showMainScreen();
    }
  }

  protected void keyPressee(int code) {
    // Any key press tries the hand-over again.
    showNotify();
  }

  public void paint(javax.microedition.lcdui.Graphics g) {
    g.setColor(0xffffff);
    g.fillRect(0, 0, getWidth(), getHeight());
    g.setColor(0);
    // Anchor 17 is HCENTER | TOP, so the id is centred across and starts at mid-height.
    g.drawString(AppInfo.id, getWidth() / 2, getHeight() / 2, 17);
  }

  /** The messenger's chat account (Session.showHome makes it; TaskThread 26 resets and restarts it). */
  public Session session;

  /** The second protocol's contact list and the status set its items show. */
  AppDevice device;
  Formatter resolver;

  /** Contacts can be added and removed once the list exists. */
  final boolean isEditable() {
    // device stays null until the contact list is made.
    return null != device;
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("AppContext");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
