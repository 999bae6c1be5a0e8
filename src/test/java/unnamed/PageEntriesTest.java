package unnamed;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Page entries of a page fetched from a local web server, driven with the phone's keys. */
public class PageEntriesTest {

  static final String PAGE = "<html><head><title>Shop &amp; more</title></head><body>"
      + "<h1>Hello world</h1><p>Pick a <a href=\"next.html\">next page</a> or order.</p>"
      + "<form action=\"/order\"><input name=\"q\" value=\"x\"> <input type=\"checkbox\" name=\"gift\" value=\"yes\">"
      + "<select name=\"size\"><option>S<option value=\"m\">M<option>L</select>"
      + "<input type=\"submit\" name=\"go\" value=\"Buy\"></form><p>The world ends here.</p></body></html>";
  static HttpServer server;
  static volatile String lastQuery;

  @BeforeClass
  public static void serve() throws Exception {
    // Bound to loopback on a free port.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", ex -> {
      String path = ex.getRequestURI().getPath();
      // Kept so tests can check what a form submission sent.
      lastQuery = ex.getRequestURI().getRawQuery();
      // Any other path answers with itself as title and body, so the shown title tells which path
      // was loaded.
      String html = path.equals("/page.html") ? PAGE : "<title>" + path + "</title>" + path;
      // Redirects with 302 and no body (-1) to the page.
      if (path.equals("/moved")) {
        ex.getResponseHeaders().set("Location", "/page.html");
        ex.sendResponseHeaders(302, -1);
        ex.close();
        return;
      }
      byte[] body = html.getBytes("UTF-8");
      ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
      // /missing answers 404 but still sends a body.
      ex.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
      try (OutputStream out = ex.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    Program.start();
  }

  @AfterClass
  public static void stop() {
    server.stop(0);
  }

  static String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  static TabContainer window() {
    return MainCanvas.getInstance().activeContainer();
  }

  static MessageBuffer open(String path) {
    MainCanvas.getInstance().openUrl(url(path), 0);
    return shown(path);
  }

  static MessageBuffer shown(String path) {
    for (int i = 0; i < 100; i++) {
      MessageBuffer page = window().currentDisplayItem();
      // startsWith allows a query after the path. These tests count state 0 as loaded.
      if (page != null && page.url != null && page.url.startsWith(url(path)) && window().state == 0) {
        return page;
      }
      Program.pause(50);
    }
    throw new AssertionError("not loaded: " + path);
  }

  static void key(int code) {
    MainCanvas.getInstance().handleKey(code, 0);
    MainCanvas.getInstance().handleKey(code, 2);
  }

  static Object[] field(MessageBuffer page) {
    // The selection is the focused entry's code, which getData turns into the field's data array.
    return (Object[]) page.getData((byte[]) page.getSelection());
  }

  @Test
  public void pageEntriesOfAFetchedPage() {
    MessageBuffer page = open("/page.html");
    assertEquals("Shop & more", page.getTitle());
    // the link is focused first; down moves to the form's text field, where the text goes in
    assertEquals(url("/next.html"), page.getSelectedUrl());
    key('8');
    window().setInputText("tea cup");
    assertEquals("tea cup", field(page)[MessageBuffer.F_VALUE]);
    // find in page, ignoring case
    assertTrue(window().containsText("WORLD"));
    assertFalse(window().containsText("absent"));
    // the choice: fire opens the list panel, down and the left soft key pick "L"
    key('8');
    key('8');
    key('5');
    MessageBuffer panel = window().currentDisplayItem();
    assertNotSame(page, panel);
    key('8');
    key('8');
    key(-21);
    assertSame(page, window().currentDisplayItem());
    assertEquals("L", page.getValue((byte[]) page.getSelection()));
    // the submit button sends the form
    key('8');
    key('5');
    MessageBuffer answer = shown("/order");
    // The unchecked box is not sent, and the space in "tea cup" becomes "+".
    assertEquals("q=tea+cup&size=L&go=Buy", lastQuery);
    assertEquals("/order", answer.getTitle());
  }

  @Test
  public void clearDataFormAppliesItsFlags() {
    open("/page.html");
    assertTrue(Settings.history.size() > 0);
    // Cloned so the flags can be compared after the form changes them.
    boolean[] before = Settings.clearFlags.clone();
    MainCanvas.getInstance().openScreen((byte) 41);
    MessageBuffer form = window().currentDisplayItem();
    // FIRE toggles the first box, DOWN twice and FIRE check "access history" unless it is checked
    key('5');
    key('8');
    key('8');
    // FIRE toggles, so it is pressed only when the box is unchecked.
    if (!before[2]) {
      key('5');
    }
    key(-21);
    assertEquals(!before[0], Settings.clearFlags[0]);
    assertTrue(Settings.clearFlags[2]);
    assertEquals(before[1], Settings.clearFlags[1]);
    assertEquals(0, Settings.history.size());
    assertNotSame(form, window().currentDisplayItem());
  }

  @Test
  public void fetchFollowsRedirectsAndFailsOnErrors() throws Exception {
    // The 302 is followed, and page.url is the address reached, not the one asked.
    MessageBuffer page = PageDocument.fetch(url("/moved"), "a=1");
    assertEquals(url("/page.html"), page.url);
    try {
      PageDocument.fetch(url("/missing"), null);
      fail();
    } catch (IOException expected) {
    }
  }

  @Test
  public void htmlBecomesTextLinksAndFields() {
    MessageBuffer page = MessageBuffer.create();
    page.document.read("<p>a&lt;b &#65;&nbsp;c</p><script>x</script><a href='/z'>go <b>on</b></a>"
        + "<input type=hidden name=h value=1><select multiple name=m><option selected>1<option selected>2</select>"
        + "<input type=password name=p>");
    Vector texts = new Vector();
    RecordSet set = page.entries;
    for (int i = 0; i < set.count; i++) {
      byte[] code = MessageBuffer.getItem(set, i);
      texts.addElement(code[0] + ":" + (code[0] == MessageBuffer.TEXT ? page.getData(code)
          : code[0] == MessageBuffer.LINK ? ((Object[]) page.getData(code))[0] : page.getValue(code)));
    }
    // Script text is dropped. Entities become characters, with &nbsp; as a space. The multiple
    // choice joins its selected options with ",". The password field's value is empty.
    assertEquals("[1:a<b A c, 14:go on, 8:1, 7:1,2, 8:]", texts.toString());
    String[][] cells = page.document.getSettings();
    // Row 0 of the settings holds the field names in page order.
    assertEquals("h", cells[0][0]);
    assertEquals("m", cells[0][1]);
    assertEquals("p", cells[0][2]);
  }

  @Test
  public void fieldValuesFollowTheirKind() {
    MessageBuffer page = MessageBuffer.create();
    page.beginBuild();
    byte[] box = page.addField(MessageBuffer.CHECKBOX, "c", null, "on", null, page.font, 0, 0, -1, 0, 0, false);
    byte[] text = page.addField(MessageBuffer.TEXTFIELD, "t", null, "", null, page.font, 0, 3, -1, 0, 0, false);
    byte[] file = page.addField(MessageBuffer.FILE, "f", "png", "", null, page.font, 0, 0, -1, 0, 0, false);
    page.addHidden("MAX_FILE_SIZE".getBytes(), null, "2048".getBytes(), 0);
    page.endBuild();
    // An unchecked box has no value. Setting it to char 1 checks it, and then its value is "on".
    assertNull(page.getValue(box));
    assertEquals("", page.document.getSettings()[1][0]);
    page.setValue(box, new char[] { 1 });
    assertEquals("on", page.getValue(box));
    page.setValue(text, "abcdef".toCharArray());
    // The text field was built with 3 in its eighth argument, and "abcdef" is cut to "abc".
    assertEquals("abc", page.getValue(text));
    page.setFocus(page.entries, page.entries.indexOf(file), false);
    assertEquals("png", page.getAccept());
    // The limit comes from the hidden MAX_FILE_SIZE field, 2048.
    assertEquals(2048, page.getLimit());
    page.setSelection("/e/a.png".toCharArray());
    assertEquals("/e/a.png", new String(page.getInputValue()));
  }

  @Test
  public void focusMovesToItemsInReachOrScrolls() {
    MessageBuffer page = MessageBuffer.create();
    page.beginBuild();
    page.addLink("top", "/a");
    for (int i = 0; i < 40; i++) {
      page.writeText("line " + i);
      page.newLine();
    }
    page.addLink("bottom", "/b");
    page.endBuild();
    // Forty text lines are far taller than 100, so the bottom link starts out of reach.
    page.setHeight(100);
    int[] handled = { 0 };
    page.focusFirst();
    assertEquals(0, page.focusIndex);
    // the far link is out of reach: down scrolls and drops the focus left behind
    assertTrue(page.moveFocusBy(1, 0, handled) != 0);
    assertTrue(page.targetY > 0);
    assertFalse(page.hasFocusItem());
    while (!page.hasFocusItem()) {
      assertTrue(page.moveFocusBy(1, 0, handled) != 0);
    }
    assertEquals("/b", page.getSelectedUrl());
    // At the last link, with nothing below, down is not handled.
    assertEquals(0, page.moveFocusBy(1, 0, handled));
    page.setScrollY(0);
    page.focusFirst();
    // off the top the key is passed back to a tab strip
    assertEquals(0, page.moveFocusBy(-1, 0, handled));
    assertEquals(6, handled[0]);
  }

  @Test
  public void textWrapsAtTheViewWidth() {
    MessageBuffer page = MessageBuffer.create();
    page.setWidth(176);
    page.beginBuild();
    page.writeText("word word word word word word word word word word word word word word word word");
    page.writeText("Averyveryveryveryveryveryveryveryveryveryverylongwordwithoutanyspaceinsideitatall");
    page.endBuild();
    Vector rects = page.getElementRects(page.entries, 0);
    assertTrue(rects.size() > 1);
    for (int i = 0; i < page.entries.count; i++) {
      // Every item fits the width less both margins, even the long word with no spaces, which has
      // to be broken.
      assertTrue(page.getItemWidth(page.entries, i) <= 176 - 2 * page.margin);
    }
  }
}
