package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.uc.platform.ZUCContentHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

/** The file manager as the program opens it, on a folder made under the phone's root "e". */
public class FileBrowserTest {

  private static MainCanvas canvas;
  private static File dir;
  /**
   * Launches of files and URLs show up as emulator messages. Their texts are collected here.
   */
  private static final Vector<String> requests = new Vector<String>();

  @BeforeClass
  public static void start() {
    Program.start();
    canvas = MainCanvas.getInstance();
    Message.addListener((level, title, text, e) -> requests.add(text));
  }

  @Before
  public void makeFolder() throws Exception {
    // Closes whatever earlier tests left open, so each test starts from the same screen.
    while (!canvas.containers.isEmpty()) {
      canvas.closeCurrent();
    }
    // A fresh folder for every test. delete() empties it first, since File.delete does not remove
    // a folder that still has content.
    dir = new File(Program.files, "e/t");
    delete(dir);
    new File(dir, "sub/inner").mkdirs();
    write("a.txt", "hello".getBytes());
    // At 3000 bytes, this file is over the form's MAX_FILE_SIZE of 2000.
    write("big.bin", new byte[3000]);
    // Widths 4 and 7 make the two images different files.
    write("pic.png", png(4));
    write("pic2.png", png(7));
    // The form has a hidden size limit of 2000, a file field accepting png, and a text field.
    write("form.html", ("<form><input type=hidden name=MAX_FILE_SIZE value=2000><input type=file name=f accept=png>"
        + "<input type=text name=d></form>").getBytes());
    // Both paths point at the test folder, so the browser and the file field both open there.
    FileBrowser.currentPath = "/e/t/";
    Preferences.lastPath = "/e/t/";
  }

  @Test
  public void browsesRootsAndFoldersEntersGoesUpAndCloses() {
    FileBrowser.currentPath = "/";
    FileBrowser fb = MainCanvas.openFileBrowser(0, 0);
    awaitList(fb, "/", null);
    assertSame(fb.context, canvas.activeContainer());
    select(fb, "e");
    fire();
    awaitList(fb, "/e/", null);
    select(fb, "t");
    fire();
    awaitList(fb, "/e/t/", null);
    // "..." first, then the folders, then the files
    assertEquals(Arrays.asList("...", "sub"), Arrays.asList(fb.getFileName(), FileBrowser.fileNames[1]));
    assertEquals(new HashSet<String>(Arrays.asList("a.txt", "big.bin", "form.html", "pic.png", "pic2.png")),
        new HashSet<String>(Arrays.asList(FileBrowser.fileNames).subList(2, 7)));
    select(fb, "sub");
    fire();
    awaitList(fb, "/e/t/sub/", null);
    key(-22); // right soft: up
    awaitList(fb, "/e/t/", null);
    fire(); // on "...": up
    awaitList(fb, "/e/", null);
    menu(101);
    assertNotSame(fb.context, canvas.activeContainer());
    assertEquals("/e/", FileBrowser.currentPath);
  }

  @Test
  public void deletesCopiesPastesRenamesAndShowsProperties() throws Exception {
    FileBrowser fb = open(0);
    select(fb, "big.bin");
    // The page returned is the list before the delete, so awaitList waits for a newer one.
    MessageBuffer list = menu(21);
    await(() -> !new File(dir, "big.bin").exists());
    awaitList(fb, "/e/t/", list);
    select(fb, "a.txt");
    menu(23);
    select(fb, "sub");
    fire();
    list = awaitList(fb, "/e/t/sub/", null);
    menu(3);
    File copy = new File(dir, "sub/a.txt");
    // 5 is the length of "hello".
    await(() -> copy.exists() && copy.length() == 5);
    assertArrayEquals("hello".getBytes(), Files.readAllBytes(copy.toPath()));
    list = awaitList(fb, "/e/t/sub/", list);
    select(fb, "a.txt");
    menu(24);
    MessageBuffer form = canvas.activeContainer().currentDisplayItem();
    assertEquals("ext:fls-rename", form.target);
    form.setSelection("b.txt".toCharArray());
    key(-21); // OK
    await(() -> new File(dir, "sub/b.txt").exists() && !copy.exists());
    assertSame(fb.context, canvas.activeContainer());
    awaitList(fb, "/e/t/sub/", list);
    select(fb, "b.txt");
    menu(25);
    assertEquals("ext:fls-attribute", canvas.activeContainer().currentDisplayItem().target);
    key(-22); // back
    assertSame(fb.context, canvas.activeContainer());
  }

  @Test
  public void picksUploadFileWithSizeAndTypeChecksClearsAndPicksFolder() throws Exception {
    MessageBuffer page = load("form.html");
    FileBrowser fb = fireOnField();
    select(fb, "big.bin");
    menu(102);
    // The 3000-byte file fails on size. The text file and README fail because they are not png.
    assertTrue(canvas.message, canvas.message.startsWith("147"));
    select(fb, "a.txt");
    menu(102);
    assertEquals("148", canvas.message);
    select(fb, "pic.png");
    menu(102);
    assertEquals("/e/t/pic.png", value(page));
    assertSame(page, canvas.activeContainer().currentDisplayItem());
    fb = fireOnField();
    menu(103);
    assertEquals("", value(page));
    assertSame(page, canvas.activeContainer().currentDisplayItem());
    // Key '8' moves the focus from the file field to the text field, which the folder pick then
    // fills.
    key('8'); // to the text field
    canvas.openScreen((byte) 90); // menu item "pick a folder"
    fb = (FileBrowser) canvas.activeContainer().overlay;
    awaitList(fb, "/e/t/", null);
    select(fb, "sub");
    fire();
    awaitList(fb, "/e/t/sub/", null);
    menu(100);
    assertEquals("/e/t/sub/", value(page));
    assertEquals("/e/t/sub/", Preferences.lastPath);
  }

  @Test
  public void viewsImageGoesToNextAndSelectsIt() throws Exception {
    MessageBuffer page = load("form.html");
    FileBrowser fb = fireOnField();
    select(fb, "pic.png");
    menu(105);
    TabContainer view = canvas.activeContainer();
    assertEquals("pic.png", view.currentDisplayItem().getTitle());
    key(-21); // next
    await(() -> "pic2.png".equals(view.currentDisplayItem().getTitle()));
    key(-22); // select
    assertEquals("/e/t/pic2.png", value(page));
    assertSame(fb.context, canvas.activeContainer());
  }

  @Test
  public void opensFilesInTheBrowserTheViewOrTheContentHandler() throws Exception {
    write("doc.bin", "x".getBytes());
    FileBrowser fb = open(0);
    select(fb, "doc.bin");
    fire();
    await(() -> requests.toString().contains("file:///e/t/doc.bin"));
    select(fb, "pic.png");
    fire();
    assertEquals("pic.png", canvas.activeContainer().currentDisplayItem().getTitle());
    key(-22); // back
    assertSame(fb.context, canvas.activeContainer());
    select(fb, "a.txt");
    fire();
    await(() -> "file:///e/t/a.txt".equals(canvas.activeContainer().currentDisplayItem().url));
    assertFalse(ZUCContentHandler.launchFile("/e/t/none.bin"));
    requests.clear();
    assertTrue(ZUCContentHandler.openUrl("http://pages.test/a.txt"));
    await(() -> requests.toString().contains("URL: http://pages.test/a.txt"));
  }

  @Test
  public void copiesFilesOnlyAndPastesOnlyWhatWasCopied() {
    FileBrowser fb = open(0);
    select(fb, "sub");
    menu(23);
    menu(3);
    // Copying a folder leaves nothing to paste, and the paste shows message 534.
    assertEquals("534", canvas.message);
    // a file pasted into its own folder keeps its bytes
    select(fb, "a.txt");
    menu(23);
    menu(3);
    await(() -> "539".equals(canvas.message));
    assertEquals(5, new File(dir, "a.txt").length());
  }

  @Test
  public void keepsNonEmptyFolderAndRefusesFilesWithoutType() {
    FileBrowser fb = open(0);
    select(fb, "sub");
    MessageBuffer list = menu(21);
    awaitList(fb, "/e/t/", list);
    assertTrue(new File(dir, "sub/inner").isDirectory());
    write("README", "x".getBytes());
    MessageBuffer page = load("form.html");
    fb = fireOnField();
    select(fb, "README");
    menu(102);
    assertEquals("148", canvas.message);
  }

  @Test
  public void rememberedFoldersFollowRenamesAndDeletesAndSurviveRestart() {
    Preferences.lastPath = "/e/t/sub/inner/";
    Preferences.manager.rename("/e/t/sub", "moved");
    assertEquals("/e/t/moved/inner/", Preferences.lastPath);
    Preferences.manager.deleteFolder("/e/t/moved");
    // Deleting the remembered folder sends lastPath back to "/".
    assertEquals("/", Preferences.lastPath);
    Preferences.lastPath = "/e/t/sub/";
    Preferences.lastExternalPath = "/e/t/gone/";
    new Preferences(AppContext.getInstance()).save();
    Preferences.lastPath = null;
    new Preferences(AppContext.getInstance()).load();
    // A remembered external folder that no longer exists becomes "/" after load. This happens
    // later, hence the wait.
    await(() -> "/".equals(Preferences.lastExternalPath));
    assertEquals("/e/t/sub/", Preferences.lastPath);
  }

  private static FileBrowser open(int type) {
    FileBrowser fb = MainCanvas.openFileBrowser(type, 0);
    awaitList(fb, "/e/t/", null);
    return fb;
  }

  private static MessageBuffer load(String name) {
    MessageBuffer old = canvas.activeContainer().currentDisplayItem();
    canvas.openUrl("file:///e/t/" + name, 0);
    await(() -> canvas.activeContainer().currentDisplayItem() != old
        && ("file:///e/t/" + name).equals(canvas.activeContainer().currentDisplayItem().url));
    return canvas.activeContainer().currentDisplayItem();
  }

  // FIRE on the page's file field opens the file manager (type 2) on Preferences.lastPath
  private static FileBrowser fireOnField() {
    // Key '2' moves up, and three presses reach the form's first entry, the file field.
    for (int i = 0; i < 3; i++) {
      key('2');
    }
    fire();
    await(() -> canvas.activeContainer().overlay instanceof FileBrowser);
    FileBrowser fb = (FileBrowser) canvas.activeContainer().overlay;
    awaitList(fb, "/e/t/", null);
    return fb;
  }

  // Waits until the browser shows a new list of path (another page than old).
  private static MessageBuffer awaitList(FileBrowser fb, String path, MessageBuffer old) {
    await(() -> {
      MessageBuffer page = fb.context.currentDisplayItem();
      // A focused row must exist before select() can move on it.
      return page != old && page != null && path.equals(page.getTitle()) && "ext:fls".equals(page.target)
          && page.focusIndex >= 0;
    });
    return fb.context.currentDisplayItem();
  }

  // Moves the focus up to the first row, then down to the row of name.
  private static void select(FileBrowser fb, String name) {
    // At most 30 presses each way, so only the first 30 rows can be reached.
    for (int i = 0; i < 30 && fb.context.currentDisplayItem().focusIndex > 0; i++) {
      key('2');
    }
    for (int i = 0; i < 30 && !name.equals(fb.getFileName()); i++) {
      key('8');
    }
    assertEquals(name, fb.getFileName());
  }

  // Runs a file menu item as the menu does; returns the list page shown before.
  private static MessageBuffer menu(int id) {
    MessageBuffer page = canvas.activeContainer().currentDisplayItem();
    // Cleared so that assertions read only the message this item sets.
    canvas.message = null;
    canvas.handleAction((byte) -121, (byte) id, null);
    return page;
  }

  private static void key(int code) {
    // Each key is sent as two events, kind 0 then kind 2.
    canvas.handleKey(code, 0);
    canvas.handleKey(code, 2);
  }

  private static void fire() {
    key('5');
  }

  private static String value(MessageBuffer page) throws Exception {
    return new String(page.getInputValue(), "UTF-8");
  }

  private static void await(Callable<Boolean> done) {
    try {
      // Up to 100 tries at 50 ms, about 5 seconds.
      for (int i = 0; i < 100; i++) {
        if (done.call()) {
          return;
        }
        Program.pause(50);
      }
    } catch (Exception e) {
      throw new AssertionError(e);
    }
    fail("timed out");
  }

  private static void write(String name, byte[] data) {
    try {
      Files.write(new File(dir, name).toPath(), data);
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  private static byte[] png(int width) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(width, 3, BufferedImage.TYPE_INT_RGB), "png", out);
    return out.toByteArray();
  }

  private static void delete(File f) {
    File[] children = f.listFiles();
    // listFiles() gives null for a plain file or a missing folder, which ends the recursion.
    for (int i = 0; children != null && i < children.length; i++) {
      delete(children[i]);
    }
    f.delete();
  }
}
