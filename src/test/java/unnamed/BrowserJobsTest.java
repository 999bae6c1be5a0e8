package unnamed;

import static org.junit.Assert.*;

import cn.uc.application.app.WebClient;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The browser window driven through the canvas's key, pointer and paint hooks. */
public class BrowserJobsTest {

  // Key codes as the canvas gets them after the shipped /lib/settings map.
  static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;
  /**
   * Shared by every test here and by BrowserRulesTest, which starts and stops through this class.
   */
  static HttpServer server;
  static MainCanvas canvas;
  /**
   * Counts every request the handler served; tests only compare it before and after one load, so
   * its starting value does not matter.
   */
  static int fetches;

  @BeforeClass
  public static void start() throws Exception {
    // The program is started before the canvas is fetched; the first test checks that this canvas
    // is what the program made current.
    Program.start();
    canvas = MainCanvas.getInstance();
    // Port 0 lets the system pick a free port; url() reads the real one back from the server's
    // address.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", new HttpHandler() {
      public void handle(HttpExchange exchange) throws java.io.IOException {
        // The path without its leading slash names the page, so /A serves a page titled A; that
        // title is how tests tell which link or sub-tab was loaded.
        String name = exchange.getRequestURI().getPath().substring(1);
        fetches++;
        byte[] body = ("<html><head><title>" + name + "</title></head><body><p>Text of " + name
            + "</p><a href=\"/next\">next</a></body></html>").getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        // The length sent is the byte count of the UTF-8 body, not its character count.
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
      }
    });
    server.start();
  }

  @AfterClass
  public static void stop() {
    server.stop(0);
  }

  static String url(String name) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
  }

  /**
   * One full key stroke, press then release; tests that need only one half call the canvas
   * directly.
   */
  static void key(int code) {
    canvas.keyPressee(code);
    canvas.keyReleasee(code);
  }

  /**
   * Polls up to 100 times at 50 ms, about 5 s in all, and fails if the tab still reports itself
   * active.
   */
  static void waitLoaded(TabContainer tab) {
    for (int i = 0; i < 100 && tab.isActive(); i++) {
      Program.pause(50);
    }
    assertFalse("page still loading", tab.isActive());
  }

  /**
   * Link i points at /l<i>, so following the third link loads a page titled l2.
   */
  static MessageBuffer links(String title, int count) {
    MessageBuffer page = MessageBuffer.create();
    page.setTitle(title);
    page.beginBuild();
    for (int i = 0; i < count; i++) {
      page.addLink("link" + i, url("l" + i));
      page.newLine();
    }
    page.commit(true, -1);
    page.endBuild();
    return page;
  }

  static TabContainer window(MessageBuffer page) {
    // Screens left open by earlier tests are closed first, so each test starts from a freshly
    // opened window.
    canvas.closeScreens(3);
    return canvas.openWindow(page);
  }

  static int[] paint() {
    Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
    canvas.paint(image.getGraphics());
    int[] rgb = new int[canvas.getWidth() * canvas.getHeight()];
    image.getRGB(rgb, 0, canvas.getWidth(), 0, 0, canvas.getWidth(), canvas.getHeight());
    return rgb;
  }

  static int pixel(int[] rgb, int x, int y) {
    // The alpha byte is masked off so that pixels compare with plain 24-bit colours.
    return rgb[y * canvas.getWidth() + x] & 0xffffff;
  }

  @Test
  public void startPauseResumeExit() {
    WebClient client = WebClient.instance;
    assertSame(canvas, client.display.getCurrent());
    assertEquals(1, canvas.phase);
    assertNotNull(canvas.tabAt(0).currentDisplayItem());
    assertSame(AppContext.getInstance(), WebClient.engine);
    // Another displayable is made current between pause and start; startApp must bring the canvas
    // back.
    client.pauseApp();
    client.display.setCurrent(AppContext.getInstance());
    client.startApp();
    assertSame(canvas, client.display.getCurrent());
    // destroyApp saves the config: the count set just before it survives a reset to 0 and a
    // reload.
    Config.launchCount = 7;
    client.destroyApp(true);
    Config.launchCount = 0;
    Config.load();
    assertEquals(7, Config.launchCount);
  }

  @Test
  public void keysMoveFocusAndSoftKeysRunCommands() {
    MessageBuffer page = links("keys", 3);
    TabContainer tab = window(page);
    assertEquals(0, page.focusIndex);
    key(DOWN);
    assertEquals(1, page.focusIndex);
    // A press alone is enough here: '8' moves the focus down one link, like DOWN.
    canvas.keyPressee('8');
    assertEquals(2, page.focusIndex);
    // hotkey 1 opens the address form; the right soft key closes it
    key('1');
    assertEquals(2, canvas.activeContainer().kind);
    assertEquals("url", canvas.activeContainer().currentDisplayItem().document.getSettings()[0][0]);
    key(SOFT_RIGHT);
    assertSame(tab, canvas.activeContainer());
    // FIRE on a link loads it into the window; the right soft key (Back) returns
    key(FIRE);
    waitLoaded(tab);
    // The focus was on link2 after two moves down, so the page loaded is l2.
    assertEquals("l2", tab.currentDisplayItem().getTitle());
    assertSame(canvas.optionCommand, canvas.getCommandTarget(3));
    key(SOFT_RIGHT);
    assertSame(page, tab.currentDisplayItem());
  }

  @Test
  public void menusOpenEnableAndPick() {
    MessageBuffer first = links("first", 1);
    TabContainer tab = window(first);
    key(SOFT_LEFT);
    Menu menu = tab.getActiveMenu();
    assertSame(canvas.mainMenu, menu);
    assertTrue(menu.visible);
    // the open menu is painted inside the clip it is given, and leaves that clip as it was
    Graphics2 g = new Graphics2(Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics());
    g.pushClip();
    g.clipRect(0, 0, 5, 5);
    tab.paintPopup(g);
    assertEquals(5, g.g.getClipWidth());
    // Back (12, the third item) is off on the first page
    assertEquals(12, Menu.getId(menu.itemAt(2)));
    assertFalse(Menu.isSelectable(menu.itemAt(2)));
    key(SOFT_RIGHT);
    assertFalse(menu.visible);
    MessageBuffer second = links("second", 1);
    // Opening a second page gives the window a previous page, which turns Back on.
    tab.openItem(second);
    key(SOFT_LEFT);
    assertTrue(Menu.isSelectable(menu.itemAt(2)));
    key('3');
    assertFalse(menu.visible);
    assertSame(first, tab.currentDisplayItem());
    // FIRE picks the selected item: down to Forward (11)
    key(SOFT_LEFT);
    // At most five steps down, so a menu with no Forward fails the assert instead of looping.
    for (int i = 0; i < 5 && Menu.getId(menu.getSelected()) != 11; i++) {
      key(DOWN);
    }
    assertEquals(11, Menu.getId(menu.getSelected()));
    key(FIRE);
    assertSame(second, tab.currentDisplayItem());
    // a pointer tap on an item picks it: Back again
    key(SOFT_LEFT);
    // Two events at the same point, 2 px below the top of the third item's row.
    canvas.handlePointer(10, menu.getItemY(2) + 2, 0);
    canvas.handlePointer(10, menu.getItemY(2) + 2, 2);
    assertSame(first, tab.currentDisplayItem());
    // a tap on the page opens the context menu of the focused link
    MainCanvas.firstMenu = false;
    canvas.handlePointer(20, canvas.screenHeight - 10, 2);
    assertNotNull(tab.popup);
    assertTrue(tab.popup.visible);
    assertEquals(28, Menu.getId(tab.popup.itemAt(0)));
    key(SOFT_RIGHT);
    assertFalse(tab.popup.visible);
  }

  @Test
  public void subTabStripSwitchesAndLoads() {
    // The first catalog path is swapped for three local addresses joined by '|' only while the
    // home page is built, then put back for other tests.
    String saved = Catalog.paths[0];
    Catalog.paths[0] = url("A") + "|" + url("B") + "|" + url("C");
    MessageBuffer home = canvas.homePage();
    Catalog.paths[0] = saved;
    TabContainer tab = window(home);
    canvas.openHome(tab);
    waitLoaded(tab);
    assertEquals("A", tab.currentDisplayItem().getTitle());
    assertEquals(0, tab.barMode);
    // UP at the top of the sub-page moves the focus to the strip; RIGHT loads the next sub-tab
    key(UP);
    key(UP);
    assertEquals(1, home.layoutFlag);
    key(RIGHT);
    waitLoaded(tab);
    assertEquals(2, home.selection);
    assertEquals("C", tab.currentDisplayItem().getTitle());
    // FIRE on the strip opens the tab menu; its reload fetches the sub-tab again into its slot
    key(FIRE);
    assertSame(canvas.tabMenu, tab.popup);
    assertTrue(tab.popup.visible);
    // Exactly one more request than before shows the reload fetched the sub-tab once.
    int before = fetches;
    key('1');
    waitLoaded(tab);
    assertEquals(before + 1, fetches);
    // The window's item stays the home page; only the sub-tab shown under it changes.
    assertSame(home, tab.getCurrentItem());
    assertEquals("C", tab.currentDisplayItem().getTitle());
    key(LEFT);
    waitLoaded(tab);
    assertEquals("A", tab.currentDisplayItem().getTitle());
    // with no page given, the sub-tab shown is the one loaded
    assertTrue(tab.openSubpage(null));
    waitLoaded(tab);
    assertEquals("A", tab.currentDisplayItem().getTitle());
    // DOWN gives the focus back to the page
    key(DOWN);
    assertEquals(0, home.layoutFlag);
  }

  @Test
  public void paintingTitleStripIndicatorHintsAndSoftBar() {
    String saved = Catalog.paths[0];
    Catalog.paths[0] = url("A") + "|" + url("B");
    MessageBuffer home = canvas.homePage();
    Catalog.paths[0] = saved;
    TabContainer tab = window(home);
    canvas.ticker.reset();
    int[] rgb = paint();
    assertEquals(Settings.rgb[3], pixel(rgb, 1, 1));
    assertEquals(Settings.rgb[3], pixel(rgb, 1, canvas.getHeight() - 2));
    // the strip under the title: its selected cell is filled
    int stripY = MainCanvas.headerHeight + TabContainer.defaultTabBarHeight / 2;
    boolean selected = false;
    // Any pixel of that row in the selected-cell colour counts, so the cell's x position does not
    // matter.
    for (int x = 0; x < canvas.getWidth(); x++) {
      selected |= pixel(rgb, x, stripY) == Settings.rgb[64];
    }
    assertTrue(selected);
    // while loading, the indicator runs under the title and the loading hint sits below it
    tab.setActiveHandler(new BackgroundTask(url("A"), null, tab, 0));
    tab.setState(1);
    tab.setTitle("loading", 50);
    rgb = paint();
    // Bounds are read as x, y, width, height, so the hint row sits 2 px below the indicator's
    // bottom edge: top 20 and height 4 give row 26.
    int hintY = canvas.indicator.bounds[1] + canvas.indicator.bounds[3] + 2;
    assertEquals(Settings.rgb[18], pixel(rgb, 2, canvas.indicator.bounds[1] + 1));
    assertEquals(0x79c11c, pixel(rgb, tab.viewWidth - 6, hintY));
    // Back to state 0 so that later paints show no indicator.
    tab.setState(0);
    // a one-time hint shows in its line under the title
    canvas.showHint("hint");
    rgb = paint();
    assertEquals(Settings.rgb[405], pixel(rgb, 1, canvas.titleHeight + 1));
    canvas.ticker.reset();
    // a message shows in its bar above the soft keys
    canvas.showMessage("hello");
    rgb = paint();
    assertEquals(Settings.rgb[6], pixel(rgb, 5, canvas.screenHeight - 6));
    // Any key press takes the message down.
    key(DOWN);
    assertNull(canvas.message);
  }
}
