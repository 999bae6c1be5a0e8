package lib;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Program;

public class PortingLayerTest {

  static class Probe extends Kanvas {
    int pressed;

    protected void keyPressee(int keyCode) {
      pressed = keyCode;
    }

    public void paint(Graphics g) {
    }
  }

  @BeforeClass
  public static void boot() {
    // Loads the shipped settings once, for every test in the class.
    Program.start();
  }

  @Test
  public void parsesSettings() throws Exception {
    // the shipped /lib/settings was found through MultiME.getResourceAsStream(String.class, ...)
    assertEquals("240", kMagic.settings.get("screenW"));
    assertEquals(320, Kanvas.screenH);
    assertArrayEquals(new int[] { 1, -2, 35 }, kMagic.String2Array("1%-2%x", 3, 0));
    // Too few fields, or a null string, return the array already stored for that index: mapfrom
    // for 1, mapto for 2.
    assertSame(Kanvas.mapfrom, kMagic.String2Array("1%2", 3, 1));
    assertSame(Kanvas.mapto, kMagic.String2Array(null, 3, 2));
    assertTrue(kMagic.isNumeric("-7"));
    assertFalse(kMagic.isNumeric("4a"));

    // readLine is private, so it is reached by reflection.
    Method readLine = kMagic.class.getDeclaredMethod("readLine", InputStream.class);
    readLine.setAccessible(true);
    // Both \r\n and \n end a line. The last line is returned without a terminator, then null at
    // the end of the stream.
    InputStream in = new ByteArrayInputStream("a:1\r\nb:2\nc:3".getBytes("UTF-8"));
    assertEquals("a:1", readLine.invoke(null, in));
    assertEquals("b:2", readLine.invoke(null, in));
    assertEquals("c:3", readLine.invoke(null, in));
    assertNull(readLine.invoke(null, in));
  }

  @Test
  public void missingKeyKeepsDefaults() {
    Hashtable table = new Hashtable();
    table.put("FullScreen", "true");
    table.put("autoScreenSize", "false");
    table.put("noKeyCodeConv", "false");
    table.put("screenW", "200");
    table.put("mapto", "1%2%3%4%5%6%7%8%9%10%11%12%13%14%15%16%17%18%19%20%21%22%23%24%25");
    table.put("FontFace", "64");
    table.put("smallTo", "0");
    int[] mapto = Kanvas.mapto;
    try {
      kMagic.settings = table;
      kMagic.applySettings();
      assertTrue(Kanvas.FullScreen);
      assertEquals(200, Kanvas.screenW);
      // no screenH: it and every later Kanvas key keep their values
      assertEquals(320, Kanvas.screenH);
      // The mapto entry comes after the missing screenH, so it is ignored.
      assertSame(mapto, Kanvas.mapto);
      assertEquals(64, Fonk.FontFace);
      // no FontStyle: the remaining font keys keep theirs
      assertEquals(8, Fonk.smallTo);
      // each size request takes its own remap: small ones come out large, medium ones stay
      Fonk.smallTo = Font.SIZE_LARGE;
      assertEquals(Font.SIZE_LARGE, Fonk.getFont(0, 0, Font.SIZE_SMALL).getSize());
      assertEquals(Font.SIZE_MEDIUM, Fonk.getFont(0, 0, Font.SIZE_MEDIUM).getSize());
    } finally {
      // Re-running the static initializers restores the defaults for later tests, as the checks
      // below confirm.
      Kanvas.staticClinitSuperClone();
      Fonk.staticClinitSuperClone();
      kMagic.staticClinitSuperClone();
    }
    assertFalse(Kanvas.FullScreen);
    assertEquals(240, Kanvas.screenW);
    assertEquals(0, Fonk.FontFace);
  }

  @Test
  public void mapsKeysBothWays() {
    Canvas plain = new Canvas() {
      protected void paint(Graphics g) {
      }
    };
    Probe k = new Probe();
    // the emulator's FIRE arrives under the code of the map, and maps back
    k.keyPressed(-5);
    assertEquals(-20, k.pressed);
    assertEquals(Canvas.FIRE, k.getGameAction(-20));
    // A code outside the map has no game action.
    assertEquals(0, k.getGameAction(-21));
    // The mapped code shows the platform's name for the original code.
    assertEquals(plain.getKeyName(-5), k.getKeyName(-20));
    assertEquals(-20, k.getKeyCode(Canvas.FIRE));
    // With conversion off, codes pass through unmapped. The finally block resets the flag for
    // other tests.
    Kanvas.noKeyCodeConv = true;
    try {
      k.keyPressed(-5);
      assertEquals(-5, k.pressed);
      assertEquals(Canvas.FIRE, k.getGameAction(-5));
      assertEquals(plain.getKeyCode(Canvas.DOWN), k.getKeyCode(Canvas.DOWN));
    } finally {
      Kanvas.noKeyCodeConv = false;
    }
  }
}
