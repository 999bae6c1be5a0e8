package unnamed;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the browser jobs rest on: soft keys by state, key passing, menus, loading, the engine API. */
public class BrowserRulesTest {

  static MainCanvas canvas;

  @BeforeClass
  public static void start() throws Exception {
    // Reuses the other class's setup, so both classes share the same program, canvas and local
    // server.
    BrowserJobsTest.start();
    canvas = BrowserJobsTest.canvas;
  }

  @AfterClass
  public static void stop() {
    // Stops the server that BrowserJobsTest started.
    BrowserJobsTest.stop();
  }

  static void key(int code) {
    BrowserJobsTest.key(code);
  }

  /**
   * Every page here has two links, so the focus can move once each way.
   */
  static MessageBuffer page(String title) {
    return BrowserJobsTest.links(title, 2);
  }

  @Test
  public void rightSoftKeyFollowsTheWindowState() {
    TabContainer tab = BrowserJobsTest.window(page("one"));
    canvas.openScreen((byte) 25);
    assertEquals(1, canvas.tabs.size());
    // With a single window open, the right soft key is the exit command; once a second window
    // opens it becomes deleteTarget.
    assertSame(Controller.get().exitCommand, canvas.getCommandTarget(3));
    canvas.openWindow(page("two"));
    assertSame(canvas.deleteTarget, canvas.getCommandTarget(3));
    tab = canvas.activeContainer();
    tab.openItem(page("three"));
    // Once the window holds more than one page, the right soft key is the option command.
    assertSame(canvas.optionCommand, canvas.getCommandTarget(3));
    tab.setState(1);
    // While the tab's state is 1, the right soft key takes backTarget instead.
    assertSame(canvas.backTarget, canvas.getCommandTarget(3));
    tab.setState(0);
    assertSame(canvas.rootTarget, canvas.getCommandTarget(1));
    // a panel has the commands it was opened with; the exit command asks first
    key(BrowserJobsTest.SOFT_RIGHT);
    key(BrowserJobsTest.SOFT_RIGHT);
    key(BrowserJobsTest.SOFT_RIGHT);
    assertEquals(2, canvas.activeContainer().kind);
    assertSame(canvas.exitTarget, canvas.getCommandTarget(1));
    assertSame(canvas.closeTarget, canvas.getCommandTarget(3));
    key(BrowserJobsTest.SOFT_RIGHT);
    assertEquals(0, canvas.activeContainer().kind);
  }

  @Test
  public void keysPassOnceAndNumberKeysDependOnTheMenu() {
    MessageBuffer page = page("keys");
    TabContainer tab = BrowserJobsTest.window(page);
    // a soft key acts on press only: its release does not close the menu it opened
    key(BrowserJobsTest.SOFT_LEFT);
    assertTrue(tab.getActiveMenu().visible);
    // in a menu a number key picks by position: '1' is the address form
    key('1');
    assertEquals("url", canvas.activeContainer().currentDisplayItem().document.getSettings()[0][0]);
    key(BrowserJobsTest.SOFT_RIGHT);
    // on a page the same key is a hotkey, and a rebound hotkey sends its new command
    Keys keys = Keys.getInstance();
    keys.select('1');
    // The second select gives the key picked by the first its new command.
    keys.select(-2014);
    key('1');
    assertEquals("find", canvas.activeContainer().currentDisplayItem().document.getSettings()[0][0]);
    key(BrowserJobsTest.SOFT_RIGHT);
    // Rebound here because other tests press '1' and expect the address form.
    keys.select(-2036);
    // directions repeat, FIRE does not: a repeated DOWN moves on, its release does not
    canvas.keyPressee(BrowserJobsTest.DOWN);
    assertEquals(1, page.focusIndex);
    canvas.keyReleasee(BrowserJobsTest.DOWN);
    assertEquals(1, page.focusIndex);
    canvas.keyPressee(BrowserJobsTest.UP);
    canvas.keyRepeatee(BrowserJobsTest.UP);
    assertEquals(0, page.focusIndex);
    assertSame(tab, canvas.activeContainer());
  }

  @Test
  public void menusSkipDisabledItemsAndOpenSubmenus() {
    BrowserJobsTest.window(page("menus"));
    key(BrowserJobsTest.SOFT_LEFT);
    Menu menu = canvas.activeContainer().getActiveMenu();
    int last = menu.items.size() - 1;
    // UP from the first item wraps to the last (Exit)
    key(BrowserJobsTest.UP);
    assertEquals(last, menu.selectedIndex);
    // the Settings item opens its submenu on RIGHT; LEFT closes the submenu only
    key(BrowserJobsTest.UP);
    assertTrue(Menu.hasSubmenu(menu.getSelected()));
    key(BrowserJobsTest.RIGHT);
    Menu sub = menu.getActive();
    assertNotSame(menu, sub);
    assertTrue(sub.visible);
    // the font size in use is off: medium (57) by default
    assertFalse(Menu.isSelectable(sub.itemAt(1)));
    key(BrowserJobsTest.LEFT);
    assertFalse(sub.visible);
    assertTrue(menu.visible);
    key(BrowserJobsTest.SOFT_RIGHT);
    assertFalse(menu.visible);
    // a menu taller than its room scrolls: the strips above and below are scroll items
    Menu small = new Menu(1);
    // Twelve items against room for five lines force the menu to scroll.
    MainCanvas.fillMenu(small, new int[] { 23, 4, 12, 11, 13, 8, 44, 7, 14, 95, 21, 24 });
    small.setMaxHeight(TextUtil.fontHeight(MainCanvas.defaultFont) * 5);
    small.show(0, 0);
    // A point 2 px in from the top-left corner lands in the upper scroll strip.
    assertTrue(Menu.isScrollUp(small.itemAtPoint(2, 2)));
    // Each scrollDown moves the selection by one item, so three take it from 0 to 3.
    small.scrollDown();
    small.scrollDown();
    small.scrollDown();
    assertEquals(3, small.selectedIndex);
    // Hit testing follows the scroll: a point 1 px into item 3's row still maps to item 3.
    assertSame(small.itemAt(3), small.itemAtPoint(2, small.getItemY(3) + 1));
  }

  @Test
  public void loadsPushReplaceFailAndRecordHistory() {
    TabContainer tab = BrowserJobsTest.window(page("start"));
    canvas.openUrl(BrowserJobsTest.url("first"), 0);
    BrowserJobsTest.waitLoaded(tab);
    // The address just loaded is at index 0 of the history.
    assertEquals(BrowserJobsTest.url("first"), Settings.history.elementAt(0));
    MessageBuffer first = tab.currentDisplayItem();
    assertEquals("first", first.getTitle());
    // reload replaces the page instead of pushing another
    int count = tab.items.size();
    canvas.openScreen((byte) 13);
    BrowserJobsTest.waitLoaded(tab);
    assertEquals(count, tab.items.size());
    assertNotSame(first, tab.currentDisplayItem());
    // a newer load wins: the first one's page is dropped
    canvas.loadUrl(BrowserJobsTest.url("late"), 0, 0, tab);
    canvas.loadUrl(BrowserJobsTest.url("second"), 0, 0, tab);
    BrowserJobsTest.waitLoaded(tab);
    // The extra 300 ms gives a late reply from the first load time to replace the page.
    Program.pause(300);
    assertEquals("second", tab.currentDisplayItem().getTitle());
    // The page below the current one is still first, so only one page was pushed for the two
    // loads.
    assertEquals("first", ((MessageBuffer) tab.items.elementAt(tab.items.size() - 2)).getTitle());
    // a failed fetch leaves the page and shows why
    canvas.openUrl("http://127.0.0.1:1/none", 0);
    BrowserJobsTest.waitLoaded(tab);
    assertEquals("second", tab.currentDisplayItem().getTitle());
    assertNotNull(canvas.message);
    // Clears the message so that the next test starts without it.
    key(BrowserJobsTest.DOWN);
  }

  @Test
  public void engineServesPanelsSoftKeysAndMenuActions() {
    AppContext engine = AppContext.getInstance();
    TabContainer window = BrowserJobsTest.window(page("engine"));
    MessageBuffer form = canvas.createForm("f", new String[] { "n" }, new String[] { "v" });
    SoftCommand ok = new SoftCommand("ok", 109);
    TabContainer panel = engine.openTab(form, null, ok);
    assertSame(panel, engine.getTabContainer());
    assertSame(window, panel.parentContainer);
    assertNull(panel.overlay);
    // the right soft key runs its command (screen 109 closes the panel) and gives its id
    assertEquals(109, engine.getSoftKey(3));
    assertSame(window, engine.getTabContainer());
    // the file manager's menu actions go to it; the engine runs only its own menu types
    assertFalse(engine.tryRun((byte) -121, (byte) 21, null));
    FileBrowser browser = MainCanvas.openFileBrowser(0, 0);
    assertSame(browser, canvas.activeContainer().overlay);
    canvas.handleAction((byte) -121, (byte) 101, null);
    assertSame(window, canvas.activeContainer());
    window.openItem(page("next"));
    window.selectPreviousItem();
    // Going back first gives Forward a page to return to; action 11 of menu type -126 moves
    // forward to it.
    assertTrue(engine.tryRun((byte) -126, (byte) 11, null));
    assertEquals("next", window.currentDisplayItem().getTitle());
  }
}
