package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import multime.MultiME;

// The program's text table and its images. The texts are read from the resource /strings
// ("id=text" lines, UTF-8) when one is shipped; without it a lookup returns its id as text.
public class StringTable {

  private static Hashtable texts;
  private static Hashtable images;

  static {
    MultiME.classLoaded("StringTable");
    texts = new Hashtable();
    images = new Hashtable();
  }

  public static void load() {
    // Replaces the table; with no /strings resource it becomes empty and every id reads as its
    // number.
    texts = Strings.read("/strings");
  }

  public static String get(int id) {
    // Keys are the id in decimal, so id 7 looks up "7".
    String text = (String) texts.get(String.valueOf(id));
    return text != null ? text : String.valueOf(id);
  }

  // Missing art: a blank (transparent) placeholder of the size the painters expect for the id.
  public static Image getImage(int id) {
    Integer key = new Integer(id);
    Image image = (Image) images.get(key);
    if (image == null) {
      int w = 16;
      int h = 16;
      // Sizes: ids 11 and 12 are 16x1, 17 and 18 are 18x18, 26 to 28 are 13x15, 34 and 36 are 8x8,
      // the rest 16x16.
      if (id == 11 || id == 12) {
        h = 1;
      } else if (id == 17 || id == 18) {
        w = h = 18;
      } else if (id >= 26 && id <= 28) {
        w = 13;
        h = 15;
      } else if (id == 34 || id == 36) {
        w = h = 8;
      }
      // Zero ARGB pixels with alpha on give a fully transparent image. It is cached, so each id
      // builds one image.
      images.put(key, image = Image.createRGBImage(new int[w * h], w, h, true));
    }
    return image;
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("StringTable");
    texts = new Hashtable();
    images = new Hashtable();
  }

  public static void staticSuperCleaningRoutine() {
    texts = null;
    images = null;
  }
}
