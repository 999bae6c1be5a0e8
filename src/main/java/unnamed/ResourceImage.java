package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

import multime.MultiME;

/** An image of the program's resources cut into equal columns (an icon strip). */
final class ResourceImage {
  final Image image;

  static {
    MultiME.classLoaded("ResourceImage");
  }

  private ResourceImage(Image image) {
    this.image = image;
  }

  /** A missing or broken resource gives an image-less set whose icons are null. */
  static ResourceImage load(String path) {
    Image image = null;
    try {
      InputStream in = MultiME.getResourceAsStream(ResourceImage.class, path, "ResourceImage");
      if (null != in) {
        image = Image.createImage(in);
        in.close();
      }
    } catch (Exception e) {
      image = null;
    }
    return new ResourceImage(image);
  }

  final Element column(int index, int columns) {
    // No image, or an index outside 0..columns-1, gives null.
    if (null == image || index < 0 || index >= columns) return null;
    // Integer division: 100 px in 8 columns gives 12 px each, and the last 4 px are never used.
    int w = image.getWidth() / columns;
    return new Element(image, index * w, w, image.getHeight());
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("ResourceImage");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
