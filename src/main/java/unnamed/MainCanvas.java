package unnamed;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import cn.uc.application.app.WebClient;

import multime.MultiME;

// The browser canvas: windows of pages (TabContainer kind 0) with panels stacked over the
// current window (kind 2), the title and soft-key bars, the menus, the message bar and the
// screens that commands and menu items open.
public class MainCanvas extends lib.Kanvas {

  /**
   * The canvas built last; staticSuperCleaningRoutine clears it.
   */
  private static MainCanvas instance;
  public static boolean touchActive;
  public static int fireKey;
  public static boolean dirtyFlag;
  public static boolean keyHandled;
  public static boolean bufferedPaint;
  public static int[] touchRect;
  public static int[] pressRect;
  public static long lastScrollTime;
  public static int scrollMode;
  public static int menuState;
  public static int layoutStyle;
  public static boolean firstMenu;
  public static int headerHeight;
  public static byte defaultFont;
  /**
   * True only while paint runs, even when painting throws.
   */
  private static boolean busy;
  // Every part of a window: strip, page, scroll bar.
  private static final int ALL = 2359418 | 256 | 2048 | 112;

  public SoftCommand rootTarget;
  public SoftCommand focusTarget;
  public SoftCommand menuTarget;
  public SoftCommand upTarget;
  public SoftCommand selectTarget;
  public SoftCommand closeTarget;
  public SoftCommand backTarget;
  public SoftCommand editTarget;
  public SoftCommand playTarget;
  public SoftCommand stopTarget;
  public SoftCommand previewTarget;
  public SoftCommand moreTarget;
  public SoftCommand cancelTarget;
  public SoftCommand primaryTarget;
  public SoftCommand secondaryTarget;
  public SoftCommand mediaTarget;
  public SoftCommand deleteTarget;
  public SoftCommand settingsTarget;
  public SoftCommand aboutTarget;
  public SoftCommand exitTarget;
  // The right soft key of a window with a page to go back to (screen 12).
  public SoftCommand optionCommand;
  // The overlay a new container starts with: it carries the main menu into the container.
  public BaseHandler overlay;
  public Keys focusMenu;
  public Menu tabMenu;
  public Menu mainMenu;
  public int screenWidth;
  public int screenHeight;
  /**
   * Windows (kind 0), with currentTab as their index; containers holds the panels, and the last
   * one is on top.
   */
  public Vector tabs = new Vector();
  public Vector containers = new Vector();
  public int currentTab;
  // Sub-tab indexes as the strip shows them from left to right.
  public byte[] order = { 7, 5, 3, 1, 0, 2, 4, 6, 8 };
  public Image[] images = new Image[18];
  public Hashtable imageCache = new Hashtable();
  public Vector dirtyRects = new Vector();
  public int cachedHash;
  public int cachedVersion;
  public int[] lastScroll = new int[2];
  public Indicator indicator;
  public int menuMode;
  // The title bar's height: the page title is painted by the canvas above the container.
  public int titleHeight;
  public Hint ticker;
  public Hint softBar;
  public Hint messageBar;
  public int scrollSpeed = 100;
  public int confirmState;
  public int phase;
  // The text of the message bar while it is shown.
  public String message;
  private PlayerView mediaBar;
  /**
   * These start at 3, not 0, so the menu's own soft commands take no key until a state of 0 is
   * set.
   */
  private int leftState = 3;
  private int rightState = 3;
  private int centerState = 3;
  private SoftCommand menuLeft;
  private SoftCommand menuRight;
  private TabContainer dialog;
  private Timer timer = new Timer();
  private long hintTime;

  static {
    MultiME.classLoaded("MainCanvas");
  }

  public MainCanvas(WebClient client) {
    // Set first so calls later in this constructor can already reach the canvas through
    // getInstance.
    instance = this;
    fireKey = Canvas.FIRE;
    layoutStyle = 0;
    // Until the program has run once, the first tap shows the short first-tap menu.
    firstMenu = AppContext.lastVersion == null;
    defaultFont = TextUtil.getFont(Settings.fontSize, 0);
    AppContext.fontSize = defaultFont;
    for (int i = 0; i < Config.labels.length; i++) {
      Config.labels[i] = defaultFont;
    }
    int lineHeight = TextUtil.fontHeight(defaultFont);
    // For example, a 16-pixel font gives 20. This must come before getTopInset, which reads it.
    headerHeight = lineHeight + 4;
    this.titleHeight = getTopInset();
    this.softBar = new Hint(null, lineHeight + 4);
    this.ticker = new Hint(null, lineHeight + 4);
    this.messageBar = new Hint(null, 0);
    this.screenWidth = getWidth();
    // Everything from screenHeight down is the soft-key bar: on a 320-pixel screen with a 20-pixel
    // bar, screenHeight is 300.
    this.screenHeight = getHeight() - this.softBar.getHeight();
    // The sub-tab strip's height.
    TabContainer.defaultTabBarHeight = (byte) Math.max(lineHeight + 6, 20);
    Menu.setScreenSize(this.screenWidth, this.screenHeight);
    this.indicator = new Indicator(this.screenWidth);
    this.rootTarget = new SoftCommand(StringTable.get(323), -1);
    this.focusTarget = new SoftCommand(StringTable.get(499), -1);
    this.menuTarget = new SoftCommand(StringTable.get(323), -1);
    this.upTarget = new SoftCommand(StringTable.get(324), -1);
    this.selectTarget = new SoftCommand(StringTable.get(323), -1);
    this.closeTarget = new SoftCommand(StringTable.get(324), -1);
    this.backTarget = new SoftCommand(StringTable.get(324), -1);
    this.editTarget = new SoftCommand(StringTable.get(328), -1);
    this.playTarget = new SoftCommand(Language.getLabel(5), -1);
    this.stopTarget = new SoftCommand(StringTable.get(324), -1);
    this.previewTarget = new SoftCommand(StringTable.get(331), -1);
    this.moreTarget = new SoftCommand(Language.getLabel(11), -1);
    this.cancelTarget = new SoftCommand(StringTable.get(324), -1);
    this.primaryTarget = new SoftCommand(StringTable.get(328), -1);
    this.secondaryTarget = new SoftCommand(StringTable.get(521), -1);
    this.mediaTarget = new SoftCommand(Language.getLabel(5), -1);
    this.deleteTarget = new SoftCommand(Language.getLabel(24), -1);
    this.settingsTarget = new SoftCommand(StringTable.get(328), -1);
    this.aboutTarget = new SoftCommand(StringTable.get(328), -1);
    this.exitTarget = new SoftCommand(StringTable.get(139), -1);
    // The only soft command here with its own id (12); the others carry -1.
    this.optionCommand = new SoftCommand(Language.getLabel(12), 12);
    this.focusMenu = Keys.getInstance();
    this.tabMenu = TabContainer.makeTabMenu();
    this.mainMenu = buildMainMenu();
    this.overlay = new BaseHandler();
    this.overlay.menu = this.mainMenu;
    this.mediaBar = new PlayerView();
    // Repaints while a window loads (the indicator moves) and hides an old hint.
    this.timer.schedule(new TimerTask() {
      public void run() {
        tick();
      }
    }, 200, 200);
  }

  public static MainCanvas getInstance() {
    return instance;
  }

  private Menu buildMainMenu() {
    Menu menu = new Menu(0);
    fillMenu(menu, new int[] { 23, 4, 12, 11, 13, 8, 44, 7, 14, 95, 21, 24, 40, 90 });
    fillMenu(menu, new int[] { 92, 93, 94 });
    Menu settings = new Menu(0);
    fillMenu(settings, new int[] { 56, 57, 58, 67, 68, 72, 73, 41, 43, 10 });
    // The settings entries go in a submenu under command 42; exit (46) stays last.
    menu.add(Language.getLabel(42), 42, settings);
    fillMenu(menu, new int[] { 46 });
    return menu;
  }

  public static void fillMenu(Menu menu, int[] ids) {
    for (int i = 0; i < ids.length; i++) {
      menu.add(Language.getLabel(ids[i]), ids[i]);
    }
  }

  public void setMode(int mode) {
    this.phase = mode;
  }

  // ---- containers ----

  // A new container; the main menu comes with the canvas overlay, then the container takes its
  // keys itself (a file browser sets its own overlay).
  private TabContainer newContainer(byte kind, SoftCommand left, SoftCommand right) {
    TabContainer tab = new TabContainer(this, kind, left, right);
    // Cleared so the container handles its keys itself; openFileBrowser sets its own overlay
    // afterwards.
    tab.overlay = null;
    return tab;
  }

  public TabContainer openWindow(MessageBuffer page) {
    TabContainer tab = newContainer((byte) 0, this.rootTarget, null);
    tab.scrollBar = new ScrollBar(tab);
    tab.layoutItems();
    // Panels are closed first, because activeContainer prefers any panel over a window.
    closeScreens(1);
    this.tabs.addElement(tab);
    // The new window becomes the current one.
    this.currentTab = this.tabs.size() - 1;
    if (page != null) {
      tab.addItem(page);
    }
    repaintAll();
    return tab;
  }

  public TabContainer activeContainer() {
    if (!this.containers.isEmpty()) {
      // The top panel wins; a window is active only while no panel is open.
      return (TabContainer) this.containers.lastElement();
    }
    return tabAt(this.currentTab);
  }

  public TabContainer tabAt(int index) {
    // An index out of range gives null rather than an exception.
    return index >= 0 && index < this.tabs.size() ? (TabContainer) this.tabs.elementAt(index) : null;
  }

  // Shows a page in a panel over the current container, with these soft commands.
  public TabContainer showPanel(MessageBuffer page, SoftCommand left, SoftCommand right) {
    TabContainer parent = activeContainer();
    if (parent != null) {
      // The parent's menus are closed so they do not stay open under the panel.
      parent.closeMenus();
    }
    TabContainer tab = newContainer((byte) 2, left, right);
    tab.parentContainer = parent;
    this.containers.addElement(tab);
    tab.addItem(page);
    repaintAll();
    return tab;
  }

  public void showDialog(MessageBuffer page, Object a, Object b, String yes, byte yesId, MessageBuffer owner, String no,
      byte noId, Object c) {
    // Kept so isDialogOpen and closeCurrent can tell this panel apart from others.
    this.dialog = showPanel(page, new SoftCommand(yes, yesId), new SoftCommand(no, noId));
  }

  public static boolean isDialogOpen() {
    // The dialog counts as open only while it is still stacked.
    return instance != null && instance.dialog != null && instance.containers.contains(instance.dialog);
  }

  // Closes the top panel; a window stays.
  public void closeCurrent() {
    if (!this.containers.isEmpty()) {
      TabContainer tab = (TabContainer) this.containers.lastElement();
      this.containers.removeElement(tab);
      if (tab.activeHandler != null) {
        // A load still running for the closed panel is cancelled.
        tab.activeHandler.cancel();
      }
      if (tab == this.dialog) {
        this.dialog = null;
      }
    }
    repaintAll();
  }

  // Bit 1 closes every panel, bit 2 the menus of the active container.
  public void closeScreens(int what) {
    if ((what & 2) != 0 && activeContainer() != null) {
      activeContainer().closeMenus();
    }
    // Each call removes one panel, so the loop ends once none is left.
    while ((what & 1) != 0 && !this.containers.isEmpty()) {
      closeCurrent();
    }
    repaintAll();
  }

  private void closeWindow(int index) {
    // The last window is never closed; the call only repaints.
    if (this.tabs.size() > 1) {
      closeScreens(1);
      TabContainer tab = tabAt(index);
      this.tabs.removeElementAt(index);
      tab.dispose();
      // Keeps the index inside the list: closing the last of 3 windows while on index 2 leaves 1.
      this.currentTab = Math.min(this.currentTab, this.tabs.size() - 1);
      activeContainer().selectIndex(activeContainer().selectedIndex);
    }
    repaintAll();
  }

  private void switchWindow(int step) {
    closeScreens(1);
    // A step of 1 goes to the next window, -1 to the previous one (commands 21 and 22).
    this.currentTab = TextUtil.nextIndex(this.tabs, this.currentTab, step, true);
    activeContainer().selectIndex(activeContainer().selectedIndex);
    repaintAll();
  }

  // Opens the file manager in a panel over the current container; its menu is the browser's.
  public static FileBrowser openFileBrowser(int type, int rootMode) {
    MainCanvas canvas = instance;
    TabContainer parent = canvas.activeContainer();
    TabContainer tab = canvas.newContainer((byte) 2, null, null);
    tab.parentContainer = parent;
    FileBrowser browser = new FileBrowser(AppContext.getInstance(), tab, type, rootMode);
    // Set after newContainer cleared the overlay; from here on the browser takes the panel's keys.
    tab.setOverlay(browser);
    canvas.containers.addElement(tab);
    browser.setMode(null);
    canvas.repaintAll();
    return browser;
  }

  public void relayout() {
    for (int i = 0; i < this.tabs.size(); i++) {
      tabAt(i).layoutItems();
    }
    for (int i = 0; i < this.containers.size(); i++) {
      ((TabContainer) this.containers.elementAt(i)).layoutItems();
    }
    repaintAll();
  }

  // Fits every container to a new title height (font size, full screen).
  private void resize() {
    this.titleHeight = getTopInset();
    // One index runs over windows, then panels. With 2 windows and 1 panel, i = 2 is panel 0.
    for (int i = 0; i < this.tabs.size() + this.containers.size(); i++) {
      TabContainer tab = i < this.tabs.size() ? tabAt(i) : (TabContainer) this.containers.elementAt(i - this.tabs.size());
      // The insets change before the layout, so the layout uses the new title height.
      tab.updateLayoutInsets();
      tab.layoutItems();
    }
    repaintAll();
  }

  public void refreshContainer(TabContainer tab) {
    if (tab != null) {
      tab.requestRepaint();
    }
    repaintAll();
  }

  public int getTopInset() {
    return isFullscreen() ? 0 : headerHeight;
  }

  public static boolean isFullscreen() {
    return Settings.fullscreenMode == 1;
  }

  public static boolean isHidden() {
    return instance == null || !instance.isShown();
  }

  public static boolean isBusy() {
    return busy;
  }

  public static boolean isResumable(String url) {
    // Any address starting with "http"; null gives false.
    return url != null && url.startsWith("http");
  }

  // ---- pages ----

  // Opens an address in the current window: mode 2 in a new window, otherwise as its next page.
  public void openUrl(String url, int mode) {
    if (TextUtil.isEmpty(url)) {
      return;
    }
    if (url.indexOf("://") < 0 && !TextUtil.isInternalUrl(url)) {
      url = "http://" + url;
    }
    // Panels are closed first so activeContainer below is a window.
    closeScreens(1);
    TabContainer tab = mode == 2 ? openWindow(null) : activeContainer();
    loadUrl(url, mode, 0, tab);
  }

  // Fetches a page off the UI thread into target (mode 3 replaces its current page);
  // "t:slp:<url>" loads the selected sub-tab of target's tabbed page (from the cache unless mode 3).
  public void loadUrl(String url, int mode, int flags, TabContainer target) {
    if (target == null) {
      target = activeContainer();
    }
    boolean subpage = url.startsWith("t:slp:");
    // "t:slp:" is 6 characters, so substring(6) leaves just the address.
    String address = subpage ? url.substring(6) : url;
    // Mode 3 is a reload, so it skips the cache.
    if (subpage && mode != 3) {
      MessageBuffer cached = CacheStore.getInstance().get(address);
      if (cached != null) {
        putSubpage(target, cached);
        return;
      }
    }
    // Sub-page loads pass mode -1, which showLoaded caches and puts into the selected sub-tab.
    BackgroundTask task = new BackgroundTask(address, null, target, subpage ? -1 : mode);
    // The task becomes the container's handler; showLoaded drops any result from a task that is no
    // longer its handler.
    target.setActiveHandler(task);
    target.setState(1);
    target.setTitle(address, 0);
    task.start();
    repaintAll();
  }

  // Called by the loader when its page is ready (null when the fetch failed).
  public void showLoaded(BackgroundTask task, TabContainer target, MessageBuffer page, int mode) {
    synchronized (this) {
      // A newer load replaced this one, or the container has no item list any more: the page is
      // dropped.
      if (target.activeHandler != task || target.items == null) {
        return;
      }
      if (page != null) {
        if (mode == -1) {
          CacheStore.getInstance().put(task.url, page);
          putSubpage(target, page);
        } else if (mode == 3) {
          target.replaceCurrent(page);
        } else {
          target.addItem(page);
        }
        // History and task 12 follow only a page that arrived; the state returns to 0 on failure
        // too.
        addHistory(task.url);
        new TaskThread(12, AppContext.getInstance()).start();
      }
      target.setState(0);
    }
    // Repainting happens outside the lock.
    repaintAll();
  }

  private void putSubpage(TabContainer target, MessageBuffer page) {
    MessageBuffer tabbed = target.getCurrentItem();
    // Needs a tabbed page with a valid selected sub-tab; otherwise the method only repaints.
    if (tabbed != null && tabbed.pages != null && tabbed.selection >= 0 && tabbed.selection < tabbed.pages.size()) {
      Object[] slot = (Object[]) tabbed.pages.elementAt(tabbed.selection);
      MessageBuffer old = (MessageBuffer) slot[2];
      // The new page keeps the slot's list of addresses, so a reload (screen 13) still finds its
      // address.
      page.subpages = old.subpages;
      page.pageFlags |= 4;
      page.owner = target;
      slot[2] = page;
      target.selectIndex(target.selectedIndex);
    }
    repaintAll();
  }

  private void addHistory(String url) {
    // Removing before inserting keeps each address once, newest first. One insert adds at most one
    // entry, so dropping index 20 holds the list to 20.
    Settings.history.removeElement(url);
    Settings.history.insertElementAt(url, 0);
    if (Settings.history.size() > 20) {
      Settings.history.removeElementAt(20);
    }
  }

  // The start page: without home addresses ("|"-separated in Catalog.paths[0]) a blank page;
  // with one its page; with several a tabbed page whose sub-tabs load them.
  public MessageBuffer homePage() {
    String home = Catalog.paths[0];
    // An empty setting gives no addresses.
    String[] urls = TextUtil.isEmpty(home) ? new String[0] : TextUtil.split(home, '|');
    MessageBuffer page = createList(new String[0], AppInfo.id);
    page.pageFlags |= 1;
    // With exactly one address, the page stays blank here and openHome loads that address.
    if (urls.length > 1) {
      page.pages = new Vector();
      // At most order.length (9) sub-tabs; further addresses are left out.
      for (int i = 0; i < urls.length && i < this.order.length; i++) {
        MessageBuffer sub = createList(new String[0], urls[i]);
        sub.subpages = new Vector();
        sub.subpages.addElement(urls[i]);
        // Marks a sub-page: it shows under its tabbed page's strip.
        sub.pageFlags |= 4;
        page.pages.addElement(new Object[] { urls[i], StringTable.getImage(45), sub });
      }
      page.mode = 1;
      page.selection = 0;
      // The strip starts at its leftmost sub-tab.
      for (int i = 0; i < this.order.length; i++) {
        if (this.order[i] < urls.length) {
          page.firstVisibleTab = this.order[i];
          break;
        }
      }
    }
    return page;
  }

  // A page of text lines under a title.
  public MessageBuffer createList(String[] lines, String title) {
    MessageBuffer page = MessageBuffer.create();
    page.setTitle(title);
    page.beginBuild();
    for (int i = 0; i < lines.length; i++) {
      page.writeText(lines[i]);
      page.newLine();
    }
    page.endBuild();
    return page;
  }

  // A form page with a text field per name.
  public MessageBuffer createForm(String title, String[] names, String[] values) {
    MessageBuffer page = MessageBuffer.create();
    page.setTitle(title);
    page.beginBuild();
    for (int i = 0; i < names.length; i++) {
      // values is read at the same index as names and must be at least as long.
      page.addField(0, names[i], null, values[i], null, defaultFont, 0, 1024, -1, 2, 0, false);
    }
    page.commit(true, -1);
    page.endBuild();
    return page;
  }

  // The clear-data form: one check box per kind of stored data.
  private MessageBuffer createClearForm() {
    String[] names = { "ext:page_cache", "ext:input_history", "ext:access_history", "ext:access_flow_rate", "ext:cookies",
        "ext:form_password" };
    MessageBuffer page = MessageBuffer.create();
    page.setTitle(Language.getLabel(41));
    page.beginBuild();
    for (int i = 0; i < names.length; i++) {
      // Each box starts checked as Settings.clearFlags says, at the same index as names.
      page.addField(2, names[i], null, "1", null, defaultFont, 0, 0, -1, 2, 0, Settings.clearFlags[i]);
      page.writeText(names[i]);
      page.newLine();
    }
    page.commit(true, -1);
    page.endBuild();
    return page;
  }

  private String formValue(String name) {
    MessageBuffer page = activeContainer().currentDisplayItem();
    String[][] fields = page.document.getSettings();
    // Row 0 holds field names and row 1 their values at the same index; an absent name gives null.
    for (int i = 0; i < fields[0].length; i++) {
      if (name.equals(fields[0][i])) {
        return fields[1][i];
      }
    }
    return null;
  }

  // Page coordinates of the page to canvas coordinates.
  public int[] getPosition(MessageBuffer page, int x, int y) {
    TabContainer tab = page.owner != null ? page.owner : activeContainer();
    // For example, x 50 with curX 10 gives 40 plus the page origin and the container's view
    // offset.
    return new int[] { x - page.curX + MessageBuffer.originX() + tab.viewX,
        y - page.curY + MessageBuffer.originY() + tab.viewY + tab.pageY };
  }

  public void applyClearFlags(boolean[] flags) {
    // The flags follow the form's order: page cache, input history, access history, flow rate,
    // cookies, password.
    if (flags[0]) {
      new TaskThread(27, null).start();
      for (int i = 0; i < this.tabs.size(); i++) {
        tabAt(i).clearItems();
      }
    }
    DataStore data = DataStore.getInstance();
    if (flags[1]) {
      data.inputs.removeAllElements();
    }
    if (flags[2]) {
      Settings.history.removeAllElements();
    }
    if (flags[3]) {
      BackgroundTask.staticSuperCleaningRoutine();
      Controller.get().reports.removeAllElements();
    }
    if (flags[5]) {
      data.passwords.removeAllElements();
    }
    if (flags[1] || flags[5]) {
      // Runs once when the input or the password list changed.
      new TaskThread(28, null).start();
    }
    AppContext.getInstance().showSuccess();
  }

  // ---- commands and screens ----

  // The command of soft key 1 (left), 2 (centre) or 3 (right) of the active container.
  public SoftCommand getCommandTarget(int position) {
    TabContainer tab = activeContainer();
    if (tab == null) {
      return null;
    }
    // While a menu is open (menuState 1), a key whose state is 0 takes the menu's own command, if
    // one is set.
    if (menuState == 1 && (position == 1 && this.leftState == 0 && this.menuLeft != null || position == 3 && this.rightState == 0
        && this.menuRight != null)) {
      return position == 1 ? this.menuLeft : this.menuRight;
    }
    if (position == 2) {
      // The centre key shows nothing while the menu holds it; otherwise it shows the container's
      // pending command.
      return menuState == 1 && this.centerState == 0 ? null : tab.pendingTarget;
    }
    if (tab.overlay != null) {
      return position == 1 ? tab.overlay.leftCommand : tab.overlay.rightCommand;
    }
    if (position == 1) {
      return tab.getActiveTarget();
    }
    SoftCommand right = tab.getFallbackTarget();
    // A panel keeps its fallback even when that is null; only a window falls through to the
    // defaults below.
    if (right != null || tab.kind != 0) {
      return right;
    }
    MessageBuffer page = tab.getCurrentItem();
    // Checked in order: loading, a previous page, a tabbed page, then several windows or just one.
    if (tab.isActive()) {
      return this.backTarget;
    }
    if (tab.hasPrevious()) {
      return this.optionCommand;
    }
    if (page != null && page.showsTabs()) {
      return this.previewTarget;
    }
    return this.tabs.size() > 1 ? this.deleteTarget : Controller.get().exitCommand;
  }

  public void setCommands(SoftCommand left, SoftCommand right) {
    this.menuLeft = left;
    this.menuRight = right;
  }

  public void setLeftState(int state) {
    this.leftState = state;
  }

  public void setRightState(int state) {
    this.rightState = state;
  }

  public void setCenterState(int state) {
    this.centerState = state;
  }

  // Runs a command on the active container: its overlay, its parent's overlay, the page's child
  // view, or the container itself.
  public void navigate(SoftCommand command) {
    TabContainer tab = activeContainer();
    if (command == null || tab == null) {
      return;
    }
    MessageBuffer page = tab.currentDisplayItem();
    // The first handler found takes the command: the overlay, the parent's overlay, the page's
    // child view, then the container.
    if (tab.overlay != null) {
      tab.overlay.attach(command);
    } else if (tab.parentContainer != null && tab.parentContainer.overlay != null) {
      tab.parentContainer.overlay.attach(command);
    } else if (page != null && page.hasChild()) {
      page.child.attach(command);
    } else {
      tab.navigateToTarget(command);
    }
    repaintAll();
  }

  // Actions of the menus the engine runs itself; false when the type is not one of them.
  public boolean runAction(byte type, byte id, MessageBuffer page) {
    switch (type) {
      case -126:
      case -124:
        // For these types, id 8 opens screen 46; other ids open their own screen.
        openScreen(id == 8 ? 46 : id);
        return true;
      case -122:
        showMessage(Language.getLabel(id));
        return true;
      case -120:
      case 100:
        // Type 100 always sends media command 8.
        this.mediaBar.command(type == 100 ? 8 : id);
        return true;
      default:
        return false;
    }
  }

  public void handleAction(byte type, byte id, MessageBuffer page) {
    // Type -121 goes to the overlay, and is dropped when there is none.
    if (type == -121) {
      TabContainer tab = activeContainer();
      if (tab.overlay != null) {
        tab.overlay.onByte(id);
      }
    } else if (!runAction(type, id, page)) {
      // A fixed entry of a type 4 menu gives its id as the type.
      openScreen(type);
    }
  }

  public void openScreen(byte id) {
    TabContainer tab = activeContainer();
    // The current window, even while a panel is on top; screen 4 puts the home page there.
    TabContainer window = tabAt(this.currentTab);
    MessageBuffer page = tab.currentDisplayItem();
    switch (id) {
      case 1:
        if (tab.hasPrevious()) {
          tab.selectPreviousItem();
        } else {
          closeCurrent();
        }
        break;
      case 2: {
        // Only the first playlist is listed.
        Vector items = (Vector) PlayerView.playlists.elementAt(0);
        String[] lines = new String[items.size()];
        for (int i = 0; i < lines.length; i++) {
          lines[i] = ((Hint) items.elementAt(i)).text;
        }
        showPanel(createList(lines, Language.getLabel(2)), null, this.closeTarget);
        break;
      }
      case 4:
        closeScreens(1);
        window.addItem(homePage());
        openHome(window);
        break;
      case 5: {
        MessageBuffer player = createList(new String[0], Language.getLabel(5));
        player.beginList();
        player.clearEntries();
        Vector items = (Vector) PlayerView.playlists.elementAt(0);
        for (int i = 0; i < items.size(); i++) {
          TabContainer.createMessage(player, 59, player.width - 6, TextUtil.fontHeight(defaultFont) + 6, items.elementAt(i));
        }
        player.endList();
        player.layout();
        player.child = this.mediaBar;
        TabContainer panel = showPanel(player, this.playTarget, this.stopTarget);
        this.mediaBar.context = panel;
        panel.pendingTarget = this.mediaTarget;
        break;
      }
      case 7:
        Actions.getInstance().showList();
        break;
      case 8: {
        Vector options = new Vector();
        for (int i = 0; i < Settings.history.size(); i++) {
          String url = (String) Settings.history.elementAt(i);
          options.addElement(new Object[] { url, url, new int[1] });
        }
        TabContainer.showOptionList(options, 0);
        break;
      }
      case 9:
        // The page address is added with "?" or "&", depending on whether paths[2] already has a
        // query.
        openUrl(Catalog.paths[2] + (Catalog.paths[2].indexOf('?') < 0 ? "?" : "&") + "url=" + page.url, 0);
        break;
      case 10:
        showPanel(createList(new String[] { AppInfo.id, Device.platform }, Language.getLabel(10)), this.aboutTarget, null);
        break;
      case 11:
        // History forward first; otherwise the page's next link.
        if (tab.hasNext()) {
          tab.selectNextItem();
        } else if (page.nextLink != null) {
          openUrl(TextUtil.resolveUrl(page.baseUrl, page.nextLink), 0);
        }
        break;
      case 12:
        tab.selectPreviousItem();
        break;
      case 13:
        if (page.hasTabBar()) {
          // A tabbed page reloads its first sub-page address with mode 3, past the cache.
          loadUrl("t:slp:" + page.subpages.elementAt(0), 3, 0, tab);
        } else if (page.url != null) {
          loadUrl(page.url, 3, 0, tab);
        }
        break;
      case 14:
        Actions.getInstance().add(page.getTitle(), page.url);
        showMessage(Language.getLabel(14));
        break;
      case 21:
      case 22:
        switchWindow(id == 21 ? 1 : -1);
        break;
      case 23:
        showPanel(createForm(Language.getLabel(23), new String[] { "url" }, new String[] { page.url != null ? page.url : "http://" }),
            new SoftCommand(StringTable.get(328), 26), this.closeTarget);
        break;
      case 24:
        closeWindow(this.currentTab);
        break;
      case 25:
        while (this.tabs.size() > 1) {
          // Closes a window other than the current one (1 when the current is 0, else 0) until one
          // is left.
          closeWindow(this.currentTab == 0 ? 1 : 0);
        }
        break;
      case 26: {
        // Read before closeCurrent, while the form panel is still the active container.
        String url = formValue("url");
        closeCurrent();
        DataStore.getInstance().addInput(url);
        openUrl(url, 0);
        break;
      }
      case 27: {
        // Read before the form panel closes, as in case 26.
        String text = formValue("find");
        closeCurrent();
        if (TextUtil.isNotEmpty(text) && !activeContainer().containsText(text)) {
          showMessage(text);
        }
        break;
      }
      case 28:
        openUrl(page.getSelectedUrl(), 2);
        break;
      case 40:
        openFileBrowser(0, 0);
        break;
      case 41:
        showPanel(createClearForm(), this.settingsTarget, this.closeTarget);
        break;
      case 43:
        Keys.getInstance().open();
        break;
      case 44:
        showPanel(createForm(Language.getLabel(44), new String[] { "find" }, new String[] { "" }),
            new SoftCommand(Language.getLabel(44), 27), this.closeTarget);
        break;
      case 46:
        this.confirmState = 0;
        showPanel(createList(new String[0], Language.getLabel(46)), this.exitTarget, this.closeTarget);
        break;
      case 56:
      case 57:
      case 58:
        // Ids 56, 57, 58 give sizes 2, 1, 0.
        setFontSize(58 - id);
        break;
      case 63:
        showPanel(createList(new String[] { page.getTitle(), page.url }, Language.getLabel(63)), null, this.closeTarget);
        break;
      case 67:
      case 68:
        // 67 gives 0, 68 gives 1.
        Settings.imageMode = id - 67;
        Config.save();
        break;
      case 72:
      case 73:
        // 73 turns full screen on (1), 72 off (0); resize follows because the title height
        // changes.
        Settings.fullscreenMode = id - 72;
        Config.save();
        resize();
        break;
      case 75:
      case 76:
      case 77:
      case 78:
      case 79:
        // Ids 75 to 79 give zoom levels 0 to 4.
        Settings.zoomLevel = id - 75;
        Config.save();
        break;
      case 89:
        TextSelection.getInstance().start(page);
        break;
      case 90:
        openFileBrowser(1, 0);
        break;
      case 92:
        Session.showHome();
        break;
      case 93:
        Session.showConference();
        break;
      case 94:
        Session.showContactItems();
        break;
      case 95:
        openWindow(homePage());
        break;
      case 107:
        FileBrowser.applyName(FileBrowser.currentPath + FileBrowser.fileNames[FileBrowser.currentIndex]);
        break;
      case 109:
        closeCurrent();
        break;
      case 110:
        FileBrowser.nextFile();
        break;
      case 125:
        // Toggles between 0 and 1; the label of command 125 follows it.
        Settings.footerMode = 1 - Settings.footerMode;
        Config.save();
        break;
      case -95:
        closeCurrent();
        break;
      case -96: {
        // The language change the dialog confirmed: the list under it applies its choice.
        closeCurrent();
        MessageBuffer list = activeContainer().currentDisplayItem();
        Language.setLanguage(list.focusIndex);
        Config.save();
        activeContainer().navigateToTarget(this.editTarget);
        break;
      }
      default:
        showMessage(Language.getLabel(id));
        break;
    }
    repaintAll();
  }

  private void setFontSize(int size) {
    Settings.fontSize = size;
    defaultFont = TextUtil.getFont(size, 0);
    AppContext.fontSize = defaultFont;
    // Set before resize, which reads it through getTopInset.
    headerHeight = TextUtil.fontHeight(defaultFont) + 4;
    Config.save();
    resize();
  }

  // Loads the start page's home address, or the first sub-tab of a tabbed one.
  void openHome(TabContainer window) {
    MessageBuffer home = window.getCurrentItem();
    // A tabbed start page loads its selected sub-tab; otherwise the single home address loads.
    if (home != null && home.pages != null && home.mode == 1) {
      window.confirmOption(home, home.selection);
    } else if (TextUtil.isNotEmpty(Catalog.paths[0])) {
      loadUrl(Catalog.paths[0], 0, 0, window);
    }
  }

  // Follows the page's next link, else opens the menu.
  public void showMore() {
    MessageBuffer page = activeContainer().currentDisplayItem();
    if (page != null && page.nextLink != null) {
      openUrl(TextUtil.resolveUrl(page.baseUrl, page.nextLink), 0);
    } else {
      activeContainer().showMenu(activeContainer().getActiveMenu());
    }
  }

  // A key row of the keys panel picks that key.
  public void selectItem(int id) {
    Keys.getInstance().select(id);
  }

  // Starts over with one window showing the start page.
  public void restart() {
    closeScreens(1);
    // Window 0 is the one kept.
    while (this.tabs.size() > 1) {
      closeWindow(1);
    }
    TabContainer window = tabAt(0);
    window.addItem(homePage());
    window.dropOtherPages();
    openHome(window);
  }

  public void quit() {
    Shutdown.run();
  }

  public PlayerView getMediaBar() {
    return this.mediaBar;
  }

  // Night mode darkens painted parts with a translucent black.
  public Object getBackground() {
    // Black at alpha 0x60, i.e. 96 of 255.
    return Settings.isNightMode() ? new Integer(0x60000000) : null;
  }

  public void paintMask(Graphics2 g, int x, int y, int w, int h) {
    g.drawBackground(getBackground(), x, y, w, h, 20);
  }

  // ---- messages ----

  public void showMessage(String text) {
    this.message = text;
    this.messageBar.show(text);
    this.messageBar.update();
    repaintAll();
  }

  public void showHint(String text) {
    this.ticker.show(text);
    this.hintTime = System.currentTimeMillis();
    repaintAll();
  }

  private void tick() {
    boolean loading = false;
    for (int i = 0; i < this.tabs.size(); i++) {
      loading |= tabAt(i).isActive();
    }
    // The hint is hidden 3000 ms after showHint; loading is set so the hiding gets one repaint.
    if (this.ticker.isActive() && System.currentTimeMillis() - this.hintTime > 3000) {
      this.ticker.reset();
      loading = true;
    }
    // Repaints only while the canvas is shown and something changed.
    if (loading && isShown()) {
      repaintAll();
    }
  }

  // ---- repaint requests ----

  public void sendEvent(int flags) {
    repaint();
  }

  public void postEvent(int flags) {
    repaint();
  }

  public void repaintAll() {
    repaint();
  }

  public void refresh() {
    repaint();
  }

  // Opens the menu the active container asked for (TabContainer.showMenu) when no pop-up is open.
  public void repaintMenu() {
    TabContainer tab = activeContainer();
    Menu menu = tab == null ? null : tab.getActiveMenu();
    if (menuState == 1 && menu != null && !menu.visible && (tab.popup == null || !tab.popup.visible)) {
      menu.show(0, -1);
    }
    repaint();
  }

  // ---- input ----

  protected void keyPressee(int code) {
    handleKey(code, 0);
  }

  protected void keyRepeatee(int code) {
    handleKey(code, 1);
  }

  protected void keyReleasee(int code) {
    handleKey(code, 2);
  }

  // A key in TabContainer's terms: game actions 1/2/5/6/8, soft keys -6/-7, clear -8; number keys
  // stay as they are in a menu, else 2/4/6/8/5 move and fire and the others send their hotkey.
  private int translate(int code, boolean inMenu) {
    if (Keys.isNumberKey(code)) {
      if (inMenu) {
        return code;
      }
      // Read in pairs: a digit and the move it stands for.
      int[] moves = { '2', Canvas.UP, '4', Canvas.LEFT, '6', Canvas.RIGHT, '8', Canvas.DOWN, '5', Canvas.FIRE };
      for (int i = 0; i < moves.length; i += 2) {
        if (moves[i] == code) {
          return moves[i + 1];
        }
      }
      // Other digits send their hotkey command.
      return Keys.toCommand(code);
    }
    int action = getGameAction(code);
    if (action == Canvas.UP || action == Canvas.LEFT || action == Canvas.RIGHT || action == Canvas.DOWN || action == Canvas.FIRE) {
      return action;
    }
    // Left soft key codes of different handsets become -6; the right ones become -7 below.
    if (code == -21 || code == -6 || code == 21) {
      return -6;
    }
    if (code == -22 || code == -7 || code == 22) {
      return -7;
    }
    return code;
  }

  public synchronized void handleKey(int code, int keyEvent) {
    touchActive = false;
    TabContainer tab = activeContainer();
    if (tab == null) {
      return;
    }
    // A press hides the message bar, and the key still acts.
    if (keyEvent == 0 && this.messageBar.isActive()) {
      this.messageBar.setActive(false);
      this.message = null;
    }
    // An open pop-up takes keys before the container's menu.
    Menu menu = tab.popup != null && tab.popup.visible ? tab.popup : tab.getActiveMenu();
    boolean inMenu = menu != null && menu.visible;
    int action = translate(code, inMenu);
    // FIRE acts on press and release; moves on press and repeat; other keys on press only.
    boolean pass = action == Canvas.FIRE ? keyEvent != 1 : Keys.isDirectionKey(action) ? keyEvent != 2 : keyEvent == 0;
    if (action != 0 && pass) {
      if (inMenu) {
        tab.handleMenuKey(menu, action, keyEvent);
      } else {
        tab.handleCommand(action, keyEvent, new int[1]);
      }
    }
    repaint();
  }

  protected void pointerPressed(int x, int y) {
    handlePointer(x, y, 0);
  }

  protected void pointerDragged(int x, int y) {
    handlePointer(x, y, 1);
  }

  protected void pointerReleased(int x, int y) {
    handlePointer(x, y, 2);
  }

  // Menus take the pointer first; a tap on the soft-key bar runs that soft key; a tap on the
  // page opens its tab menu or context menu.
  public synchronized void handlePointer(int x, int y, int action) {
    touchActive = true;
    TabContainer tab = activeContainer();
    if (tab == null) {
      return;
    }
    Menu menu = tab.popup != null && tab.popup.visible ? tab.popup : tab.getActiveMenu();
    // Only taps above the soft-key bar reach an open menu.
    if (menu != null && menu.visible && y < this.screenHeight) {
      tab.routeMenuKey(menu, x, y, action);
    } else if (action == 2 && y >= this.screenHeight) {
      // Thirds of the width: on 240 pixels, x < 80 is left (-6), x >= 160 is right (-7), and the
      // middle sends 8 as a release (event 2).
      int key = x < this.screenWidth / 3 ? -6 : x >= this.screenWidth * 2 / 3 ? -7 : 8;
      if (menu != null && menu.visible) {
        tab.handleMenuKey(menu, key, key == 8 ? 2 : 0);
      } else {
        tab.handleCommand(key, key == 8 ? 2 : 0, new int[1]);
      }
    } else if (action == 2) {
      // With the message bar shown, a tap only hides it.
      if (this.messageBar.isActive()) {
        this.messageBar.setActive(false);
        this.message = null;
      } else {
        tab.onClick(x, y);
      }
    }
    repaint();
  }

  protected void showNotify() {
    repaint();
  }

  // ---- painting ----

  public void paint(Graphics graphics) {
    synchronized (this) {
      busy = true;
      try {
        Graphics2 g = new Graphics2(graphics);
        int w = getWidth();
        int h = getHeight();
        g.setColor(0xffffff);
        g.fillRect(0, 0, w, h);
        TabContainer tab = activeContainer();
        if (tab != null) {
          this.dirtyRects.removeAllElements();
          if (this.titleHeight > 0 && tab.currentDisplayItem() != null) {
            tab.paintTitle(g, this.screenWidth, this.titleHeight, tab.getDisplayText());
          }
          tab.paint(g, ALL);
          // The container paint may leave the origin moved, so it is reset before the ticker
          // strip.
          g.setTranslation(0, 0);
          if (this.ticker.isActive()) {
            paintStrip(g, this.ticker.text, this.titleHeight, this.ticker.getHeight(), Settings.rgb[405], Settings.rgb[404]);
          }
          tab.paintOverlay(g);
          tab.paintPopup(g);
          g.setTranslation(0, 0);
        }
        paintSoftBar(g, tab, w, h);
        if (this.messageBar.isActive()) {
          int bh = this.messageBar.getHeight();
          // The bar sits 4 pixels above the soft-key bar.
          int by = this.screenHeight - bh - 4;
          g.setColor(Settings.rgb[6]);
          g.fillRect(4, by, w - 8, bh);
          g.setColor(0xffffff);
          g.setFont(defaultFont);
          g.drawTextBlock(this.message, 8, by, w - 16, bh, 2, 2);
        }
        Cursor.get().paint(g);
      } catch (RuntimeException e) {
        e.printStackTrace();
      } finally {
        busy = false;
      }
    }
  }

  private void paintStrip(Graphics2 g, String text, int y, int h, int back, int fore) {
    g.setColor(back);
    g.fillRect(0, y, this.screenWidth, h);
    g.setColor(fore);
    g.setFont(defaultFont);
    g.drawClipped(text, 4, y, this.screenWidth - 8, h, 1, 2, "...", true, 0);
  }

  // The soft-key bar: Select/Cancel while a menu is open, else the container's commands.
  private void paintSoftBar(Graphics2 g, TabContainer tab, int w, int h) {
    int y = this.screenHeight;
    // The bar fills everything below screenHeight.
    int bh = h - y;
    g.setColor(Settings.rgb[3]);
    g.fillRect(0, y, w, bh);
    if (tab == null) {
      return;
    }
    Menu menu = tab.popup != null && tab.popup.visible ? tab.popup : tab.getActiveMenu();
    boolean inMenu = menu != null && menu.visible;
    // While a menu is open, the bar shows the menu's select and back labels, not the container's.
    SoftCommand left = inMenu ? this.focusTarget : getCommandTarget(1);
    SoftCommand right = inMenu ? this.upTarget : getCommandTarget(3);
    g.setColor(Settings.rgb[4]);
    g.setFont(defaultFont);
    if (left != null) {
      g.drawString(left.label, 3, y, w / 2, bh, 1, 2);
    }
    if (right != null) {
      g.drawString(right.label, w / 2, y, w / 2 - 3, bh, 3, 2);
    }
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("MainCanvas");
  }

  public static void staticSuperCleaningRoutine() {
    // Resets the shared state to what it was before any canvas was built.
    instance = null;
    touchActive = false;
    dirtyFlag = false;
    keyHandled = false;
    bufferedPaint = false;
    touchRect = null;
    pressRect = null;
    menuState = 0;
    firstMenu = false;
  }
}
