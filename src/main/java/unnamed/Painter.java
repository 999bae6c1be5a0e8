package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import multime.MultiME;

/** Draws icons and one-line texts into a box of a Graphics, clipped to the box. */
final class Painter {
  private final Graphics g;
  /** 0 top, 1 centred vertically in the box. */
  private byte anchor;

  static {
    MultiME.classLoaded("Painter");
  }

  Painter(Graphics g) {
    this.g = g;
  }

  final void setAnchor(byte anchor) {
    this.anchor = anchor;
  }

  final void setFont(Font font) {
    g.setFont(font);
  }

  /**
   * With anchor 1 the item is centred, e.g. y 10, h 20, item height 12 gives top 14; any other
   * anchor keeps it at y.
   */
  private int top(int y, int h, int itemHeight) {
    return 1 == anchor ? y + (h - itemHeight) / 2 : y;
  }

  final void drawText(String text, int x, int y, int w, int h) {
    if (null == text) return;
    // clipRect only narrows the current clip, so the caller's clip is saved here and restored
    // after drawing; without that, later drawing would stay confined to this box.
    int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
    g.clipRect(x, y, w, h);
    g.drawString(text, x, top(y, h, g.getFont().getHeight()), Graphics.TOP | Graphics.LEFT);
    g.setClip(cx, cy, cw, ch);
  }

  private void drawIcon(Element icon, int x, int y, int h) {
    g.drawRegion(icon.image, icon.x, 0, icon.width, icon.height, Sprite.TRANS_NONE, x,
        top(y, h, icon.height), Graphics.TOP | Graphics.LEFT);
  }

  /** Left icons from the left edge, right icons against the right edge, the text in between. */
  final void drawIconText(Element[] left, String text, Element[] right, int x, int y, int w, int h) {
    int end = x + w;
    for (int i = 0; null != left && i < left.length; i++) {
      if (null == left[i]) continue;
      drawIcon(left[i], x, y, h);
      x += left[i].width + 2;
    }
    for (int i = 0; null != right && i < right.length; i++) {
      if (null == right[i]) continue;
      // Right icons are placed inward from the right edge with a 2 px gap, e.g. end 100 and width
      // 10 draws at 90, then end becomes 88.
      end -= right[i].width;
      drawIcon(right[i], end, y, h);
      end -= 2;
    }
    // Icons wider than the box would give a negative width, so it is held at 0.
    drawText(text, x, y, Math.max(end - x, 0), h);
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("Painter");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
