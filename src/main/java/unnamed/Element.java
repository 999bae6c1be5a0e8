package unnamed;

import javax.microedition.lcdui.Image;

import multime.MultiME;

/** An icon: one region of an image. */
final class Element {
  /**
   * The image is held, not copied; several elements can share one image.
   */
  final Image image;
  /**
   * Only a horizontal offset is kept, no vertical one.
   */
  final int x;
  final int width;
  final int height;

  static {
    MultiME.classLoaded("Element");
  }

  Element(Image image, int x, int width, int height) {
    this.image = image;
    this.x = x;
    this.width = width;
    this.height = height;
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("Element");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
