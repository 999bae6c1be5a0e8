package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The page stack of a browser window, driven with the back/forward hotkeys. */
public class PageStackTest {

  /**
   * The program starts once per run, so every test shares one MainCanvas; a test that opens a
   * window closes it again with screen 24.
   */
  @BeforeClass
  public static void start() {
    Program.start();
  }

  static MessageBuffer page(String text) {
    return MainCanvas.getInstance().createList(new String[] { text }, text);
  }

  static TabContainer newWindow() {
    MainCanvas.getInstance().openScreen((byte) 95);
    return MainCanvas.getInstance().activeContainer();
  }

  @Test
  public void pageStackOfAWindow() {
    TabContainer window = newWindow();
    // Counted after the new window is open, so closing it must leave one fewer.
    int windows = MainCanvas.getInstance().tabs.size();
    MessageBuffer a = page("a");
    MessageBuffer b = page("b");
    MessageBuffer c = page("c");
    window.openItem(a);
    window.openItem(b);
    window.openItem(c);
    assertSame(c, window.currentDisplayItem());
    // -2005 steps back one page and -2004 steps forward one, as the asserts that follow show.
    window.dispatchCommand(-2005);
    window.dispatchCommand(-2005);
    assertSame(a, window.currentDisplayItem());
    window.dispatchCommand(-2004);
    assertSame(b, window.currentDisplayItem());
    // a new page drops the pages ahead of the current one
    MessageBuffer d = page("d");
    window.openItem(d);
    assertFalse(window.hasNext());
    assertEquals(-1, window.indexOf(c));
    assertSame(b, window.items.elementAt(window.indexOf(d) - 1));
    // replace
    MessageBuffer e = page("e");
    window.replaceCurrent(e);
    assertSame(e, window.currentDisplayItem());
    assertEquals(-1, window.indexOf(d));
    // Back from e lands on b, so replacing keeps the pages below the current one.
    window.dispatchCommand(-2005);
    assertSame(b, window.currentDisplayItem());
    // keyed stash: a page put away comes back once; clearing discards the stashed pages
    MessageBuffer kept = page("kept");
    window.putItem(kept, "k");
    assertSame(kept, window.removeItem("k"));
    assertNull(window.removeItem("k"));
    window.putItem(kept, "k");
    window.clearItems();
    assertNull(window.removeItem("k"));
    // Clearing releases the stashed page as well, so its entries drop to 0.
    assertEquals(0, kept.entries.count);
    // close the window: its pages are released
    MainCanvas.getInstance().openScreen((byte) 24);
    assertEquals(windows - 1, MainCanvas.getInstance().tabs.size());
    assertEquals(2, window.state);
    assertEquals(0, a.entries.count);
    assertFalse(a.isComplete());
  }

  @Test
  public void pageBeingBuiltHoldsNavigation() {
    TabContainer window = newWindow();
    MessageBuffer first = page("first");
    MessageBuffer second = MessageBuffer.create();
    window.openItem(first);
    window.openItem(second);
    second.beginBuild();
    second.writeText("loading");
    // Back is ignored while the current page is being built and works once endBuild is called.
    window.dispatchCommand(-2005);
    assertSame(second, window.currentDisplayItem());
    second.endBuild();
    window.dispatchCommand(-2005);
    assertSame(first, window.currentDisplayItem());
    MainCanvas.getInstance().openScreen((byte) 24);
  }

  @Test
  public void heldPageSurvivesOneRelease() {
    MessageBuffer page = page("held");
    page.document.read("<form><input type=file name=f></form>");
    byte[] field = (byte[]) MessageBuffer.getItem(page.entries, 0);
    assertNotNull(PageDocument.findForm(page.docId, field, 2));
    // The extra hold makes the first release only drop that hold, so the entry and its form stay.
    page.refCount++;
    page.release();
    assertEquals(1, page.entries.count);
    page.release();
    assertEquals(0, page.entries.count);
    assertNull(PageDocument.findForm(page.docId, field, 2));
  }

  @Test
  public void unloadedPageIsLaidOutAgainByTheLoadSteps() {
    MessageBuffer page = page("steps");
    // Taken before unload so the layout after reloading can be compared with it.
    int width = page.getItemWidth(page.entries, 0);
    page.unload();
    assertEquals(0, page.loadState);
    assertTrue(page.loadIfNeeded());
    // Gives true only when it actually loaded, so a second call gives false.
    assertFalse(page.loadIfNeeded());
    assertFalse(page.preload());
    assertEquals(6, page.loadState & 6);
    assertEquals(width, page.getItemWidth(page.entries, 0));
  }
}
