package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import cn.uc.application.app.WebClient;

/** The camera opened from a page's file field, as a user does it. */
public class PhotoCaptureTest {

  @BeforeClass
  public static void start() throws Exception {
    Program.start();
    java.nio.file.Files.write(new java.io.File(Program.files, "e/cam.html").toPath(),
        "<form action=\"/up\"><input type=\"file\" name=\"f\" accept=\"image/png\" capture></form>".getBytes("UTF-8"));
  }

  @Test
  public void savesPhotosIntoTheField() throws Exception {
    System.setProperty("video.snapshot.encodings", "encoding=png");
    String url = "file:///e/cam.html";
    MainCanvas.getInstance().openUrl(url, 0);
    MessageBuffer page = null;
    // Polls for up to about 10 s until this URL is current and has a focused item, so FIRE lands
    // on the file field.
    for (int i = 0; i < 100 && (page == null || !url.equals(page.url) || page.focusIndex < 0); i++) {
      Program.pause(100);
      page = AppContext.getInstance().getTabContainer().currentDisplayItem();
    }

    PhotoCapture camera = open();
    display().commandAction((Command) field(camera, "captureCommand"), camera);
    Form form = (Form) waitFor(Form.class);
    String title = form.getTitle();
    save(camera, form);
    assertEquals("photo://UC_Photo_0.png", page.document.decode(page.getInputValue()));
    assertEquals(1, page.images.size());
    byte[] first = (byte[]) page.images.elementAt(0);
    // The form title is string 129 followed by the formatted size of the photo.
    assertEquals(StringTable.get(129) + TextUtil.formatSize(first.length), title);
    assertEquals("PNG", new String(first, 1, 3, "ISO-8859-1"));

    camera = open();
    // Takes the second photo by key 5 instead of the capture command.
    display().keyPressed(Canvas.KEY_NUM5);
    save(camera, (Form) waitFor(Form.class));
    // The value and the count stay the same: the new photo replaces the first instead of being
    // added.
    assertEquals("photo://UC_Photo_0.png", page.document.decode(page.getInputValue()));
    assertEquals(1, page.images.size());
    assertFalse(Arrays.equals(first, (byte[]) page.images.elementAt(0)));
  }

  /** FIRE on the focused file field opens the camera; returns it once it previews. */
  private static PhotoCapture open() throws Exception {
    display().keyPressed(-5);
    display().keyReleased(-5);
    PhotoCapture camera = (PhotoCapture) waitFor(PhotoCapture.class);
    for (int i = 0; i < 100 && ((Byte) field(camera, "state")).byteValue() != 12; i++) {
      Program.pause(100);
    }
    assertEquals(12, ((Byte) field(camera, "state")).byteValue());
    return camera;
  }

  private static void save(PhotoCapture camera, Form form) throws Exception {
    display().commandAction((Command) field(camera, "saveCommand"), form);
    // Saving must hand the display back to MainCanvas within about 10 s.
    for (int i = 0; i < 100 && WebClient.instance.display.getCurrent() == form; i++) {
      Program.pause(100);
    }
    assertSame(MainCanvas.getInstance(), WebClient.instance.display.getCurrent());
  }

  private static Displayable waitFor(Class type) {
    for (int i = 0; i < 100; i++) {
      Displayable d = WebClient.instance.display.getCurrent();
      if (type.isInstance(d)) {
        return d;
      }
      Program.pause(100);
    }
    // fail throws, so the null return is never reached.
    fail("no " + type.getName() + " shown");
    return null;
  }

  private static DisplayAccess display() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  private static Object field(PhotoCapture camera, String name) throws Exception {
    // The commands and the state are private, so reflection reads them.
    Field f = PhotoCapture.class.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(camera);
  }
}
