package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

// Painting wrapper over a Graphics: saved states, a clip stack, tracked translation, fonts by id
// and text drawn inside boxes.
public final class Graphics2 {
  public Graphics g;
  /**
   * The absolute translation, kept equal to g's. Translating g directly leaves these behind.
   */
  public int translateX;
  public int translateY;
  private int color;
  private Font font;
  /**
   * -1 until setFont is called; setNativeFont alone keeps the old id.
   */
  private byte fontId = -1;
  /**
   * The clip in absolute coordinates (x, y, width, height), so it holds across translation
   * changes.
   */
  private int[] clip = new int[4];
  private Vector clips = new Vector();
  private Vector states = new Vector();

  static {
    MultiME.classLoaded("Graphics2");
  }

  public Graphics2(Graphics graphics) {
    this.g = graphics;
    this.translateX = graphics.getTranslateX();
    this.translateY = graphics.getTranslateY();
    this.color = graphics.getColor();
    this.font = graphics.getFont();
    // Graphics reports the clip relative to its translation; adding the translation makes it
    // absolute.
    this.clip[0] = graphics.getClipX() + this.translateX;
    this.clip[1] = graphics.getClipY() + this.translateY;
    this.clip[2] = graphics.getClipWidth();
    this.clip[3] = graphics.getClipHeight();
  }

  // Saves colour, font, translation and clip; restore() brings back the last saved state.
  public final void save() {
    // The Font object is saved beside the id because a font set by setNativeFont has no id.
    this.states.addElement(new Object[]
        { new int[] { this.color, this.translateX, this.translateY, this.clip[0], this.clip[1], this.clip[2], this.clip[3], this.fontId }, this.font });
  }

  public final void restore() {
    if (this.states.isEmpty()) {
      return;
    }
    // Last in, first out, so nested save and restore pairs unwind in order; an extra restore does
    // nothing.
    Object[] state = (Object[]) this.states.lastElement();
    this.states.removeElementAt(this.states.size() - 1);
    int[] v = (int[]) state[0];
    setColor(v[0]);
    // The translation must come back before the clip, because setClip converts the absolute clip
    // with the current translation.
    setTranslation(v[1], v[2]);
    setClip(v[3], v[4], v[5], v[6]);
    this.fontId = (byte) v[7];
    setNativeFont((Font) state[1]);
  }

  public final void pushClip() {
    this.clips.addElement(new int[] { this.clip[0], this.clip[1], this.clip[2], this.clip[3] });
  }

  // Without a matching pushClip the clip opens up to the whole surface.
  public final void popClip() {
    if (this.clips.isEmpty()) {
      // 0x7fff as width and height covers any screen.
      setClip(0, 0, 0x7fff, 0x7fff);
      return;
    }
    int[] c = (int[]) this.clips.lastElement();
    this.clips.removeElementAt(this.clips.size() - 1);
    setClip(c[0], c[1], c[2], c[3]);
  }

  // Intersects the clip with a rectangle in translated coordinates.
  public final void clipRect(int x, int y, int w, int h) {
    this.g.clipRect(x, y, w, h);
    // Reads the clip back so the cached copy holds the intersection.
    readClip();
  }

  private void setClip(int absX, int absY, int w, int h) {
    // The absolute clip is moved into g's translated space.
    this.g.setClip(absX - this.translateX, absY - this.translateY, w, h);
    readClip();
  }

  private void readClip() {
    this.clip[0] = this.g.getClipX() + this.translateX;
    this.clip[1] = this.g.getClipY() + this.translateY;
    this.clip[2] = this.g.getClipWidth();
    this.clip[3] = this.g.getClipHeight();
  }

  public final void translate(int x, int y) {
    setTranslation(this.translateX + x, this.translateY + y);
  }

  // Sets the absolute translation, as read back from translateX and translateY.
  public final void setTranslation(int x, int y) {
    // Moves by the difference from g's actual translation, so the result is absolute even if g was
    // translated directly.
    this.g.translate(x - this.g.getTranslateX(), y - this.g.getTranslateY());
    this.translateX = x;
    this.translateY = y;
  }

  public final void setColor(int rgb) {
    this.color = rgb;
    this.g.setColor(rgb);
  }

  public final void setFont(byte id) {
    this.fontId = id;
    setNativeFont(TextUtil.toFont(id));
  }

  public final void setNativeFont(Font f) {
    if (f != null) {
      this.font = f;
      this.g.setFont(f);
    }
  }

  public final void fillRect(int x, int y, int w, int h) {
    this.g.fillRect(x, y, w, h);
  }

  public final void drawRect(int x, int y, int w, int h, int arc) {
    if (arc > 0) {
      this.g.drawRoundRect(x, y, w, h, arc, arc);
      return;
    }
    this.g.drawRect(x, y, w, h);
  }

  public final void drawLine(int x1, int y1, int x2, int y2) {
    this.g.drawLine(x1, y1, x2, y2);
  }

  public final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
    this.g.fillTriangle(x1, y1, x2, y2, x3, y3);
  }

  public final void fillDot(int x, int y, int w, int h) {
    this.g.fillArc(x, y, w, h, 0, 360);
  }

  // Fills top to bottom in count bands of the palette colours from start.
  public final void fillGradient(int[] palette, int x, int y, int w, int h, int start, int count) {
    if (palette == null || h <= 0 || start < 0 || start >= palette.length) {
      return;
    }
    // Clamped to between 1 and the colours left after start.
    count = Math.max(1, Math.min(count, palette.length - start));
    // The colour is changed on g only, then put back through setColor so the cached colour still
    // matches.
    int saved = this.color;
    for (int row = 0; row < h; row++) {
      // row * count / h picks the band; e.g. h = 10 and count = 2 give palette[start] to rows 0-4
      // and palette[start + 1] to rows 5-9.
      this.g.setColor(palette[start + row * count / h]);
      this.g.drawLine(x, y + row, x + w - 1, y + row);
    }
    setColor(saved);
  }

  public final void drawBorder(int x, int y, int w, int h, int[] palette, int index) {
    if (palette == null || index < 0 || index >= palette.length) {
      return;
    }
    int saved = this.color;
    this.g.setColor(palette[index]);
    // drawRect covers one pixel more than its size, so w - 1 and h - 1 keep the outline inside the
    // w by h box.
    this.g.drawRect(x, y, w - 1, h - 1);
    setColor(saved);
  }

  public final void drawImage(Image image, int x, int y, int anchor) {
    if (image != null) {
      this.g.drawImage(image, x, y, anchor);
    }
  }

  // Draws the image, then the background over the image's area (a skin mask or a tint).
  public final void drawImageWithBackground(Image image, Object background, int x, int y, int anchor) {
    if (image == null) {
      return;
    }
    drawImage(image, x, y, anchor);
    int w = image.getWidth();
    int h = image.getHeight();
    // Turns the anchor into the top-left corner; e.g. HCENTER|VCENTER for a 20 by 10 image at (50,
    // 50) gives (40, 45).
    x -= (anchor & Graphics.HCENTER) != 0 ? w / 2 : (anchor & Graphics.RIGHT) != 0 ? w : 0;
    y -= (anchor & Graphics.VCENTER) != 0 ? h / 2 : (anchor & Graphics.BOTTOM) != 0 ? h : 0;
    // 20 is TOP|LEFT.
    drawBackground(background, x, y, w, h, 20);
  }

  // Paints a background over a box: an Image is tiled, an Integer 0xAARRGGBB is blended by its
  // alpha; null paints nothing.
  public final void drawBackground(Object background, int x, int y, int w, int h, int anchor) {
    if (background == null || w <= 0 || h <= 0) {
      return;
    }
    // Its own clip level keeps tiles and blends inside the box; popped at the end.
    pushClip();
    clipRect(x, y, w, h);
    if (background instanceof Image) {
      Image tile = (Image) background;
      // At least 1, so a zero-sized image cannot make the loops endless.
      int tw = Math.max(1, tile.getWidth());
      int th = Math.max(1, tile.getHeight());
      for (int ty = y; ty < y + h; ty += th) {
        for (int tx = x; tx < x + w; tx += tw) {
          this.g.drawImage(tile, tx, ty, 20);
        }
      }
    } else if (background instanceof Integer) {
      int argb = ((Integer) background).intValue();
      // Fully opaque colours are a plain fill; alpha 0 paints nothing.
      if ((argb >>> 24) == 0xff) {
        int saved = this.color;
        this.g.setColor(argb & 0xffffff);
        this.g.fillRect(x, y, w, h);
        setColor(saved);
      } else if ((argb >>> 24) != 0) {
        // One row of w pixels is drawn h times instead of building a w by h buffer; processAlpha
        // true makes drawRGB blend it.
        int[] row = new int[w];
        for (int i = 0; i < w; i++) {
          row[i] = argb;
        }
        for (int i = 0; i < h; i++) {
          this.g.drawRGB(row, 0, w, x, y + i, w, 1, true);
        }
      }
    }
    popClip();
  }

  // Copies a part of image onto itself; with a spare image the copy goes through it.
  public final void copyArea(int sx, int sy, int w, int h, int dx, int dy, Image image, Image spare) {
    if (spare == null) {
      // Graphics.copyArea throws when g draws to the screen; it works on an image's Graphics only.
      this.g.copyArea(sx, sy, w, h, dx, dy, 20);
      return;
    }
    // The whole image is copied into spare first, so the source is not overwritten while it is
    // drawn onto itself.
    spare.getGraphics().drawImage(image, 0, 0, 20);
    pushClip();
    clipRect(dx, dy, w, h);
    // Offsets the copy so (sx, sy) lands on (dx, dy); the clip keeps only the w by h target.
    this.g.drawImage(spare, dx - sx, dy - sy, 20);
    popClip();
  }

  private static int alignX(int x, int w, int textWidth, int align) {
    // Any other value, 1 included, aligns to the start.
    if (align == 2) {
      // E.g. x = 10, w = 100 and textWidth = 40 give 40.
      return x + (w - textWidth) / 2;
    }
    if (align == 3) {
      return x + w - textWidth;
    }
    return x;
  }

  // Draws one line in the box; align 1 start, 2 centre, 3 end (horizontal, then vertical).
  public final void drawString(String text, int x, int y, int w, int h, int hAlign, int vAlign) {
    if (text == null) {
      return;
    }
    // The vertical position reuses alignX with the font height in place of the text width.
    this.g.drawString(text, alignX(x, w, this.font.stringWidth(text), hAlign),
        alignX(y, h, this.font.getHeight(), vAlign), 20);
  }

  // Draws text wrapped to the box width, the block aligned in the box; lines past the box are cut.
  public final void drawTextBlock(String text, int x, int y, int w, int h, int hAlign, int vAlign) {
    if (text == null) {
      return;
    }
    char[][] lines = TextUtil.wrapText(text, w, this.font, (byte) 0);
    int lh = this.font.getHeight();
    // At least one line is drawn even when h is less than a line.
    int max = Math.max(1, h / Math.max(1, lh));
    int n = Math.min(lines.length, max);
    // Aligns the height of the lines drawn, not of all wrapped lines.
    int top = alignX(y, h, n * lh, vAlign);
    pushClip();
    clipRect(x, y, w, h);
    for (int i = 0; i < n; i++) {
      String line = new String(lines[i]);
      this.g.drawString(line, alignX(x, w, this.font.stringWidth(line), hAlign), top + i * lh, 20);
    }
    popClip();
  }

  // Draws one line cut to the box width with the ellipsis; clip keeps the drawing inside the box,
  // shadow draws the text once more one pixel down and right in black first.
  public final void drawClipped(String text, int x, int y, int w, int h, int hAlign, int vAlign,
                                String ellipsis, boolean clip, int shadow) {
    if (text == null) {
      return;
    }
    String line = fit(text, w, ellipsis);
    int tx = alignX(x, w, this.font.stringWidth(line), hAlign);
    int ty = alignX(y, h, this.font.getHeight(), vAlign);
    if (clip) {
      pushClip();
      clipRect(x, y, w, h);
    }
    if (shadow > 0) {
      int saved = this.color;
      // The shadow is drawn in black, shadow pixels down and right.
      this.g.setColor(0);
      this.g.drawString(line, tx + shadow, ty + shadow, 20);
      setColor(saved);
    }
    this.g.drawString(line, tx, ty, 20);
    if (clip) {
      popClip();
    }
  }

  // Draws the characters from x, y wrapped to the width w, within the height h.
  public final void drawChars(char[] text, int x, int y, int w, int h) {
    if (text != null) {
      // The box width is w - x, at least 1; e.g. x = 10 and w = 100 give 90.
      drawTextBlock(new String(text), x, y, Math.max(1, w - x), h, 1, 1);
    }
  }

  private String fit(String text, int w, String ellipsis) {
    if (this.font.stringWidth(text) <= w) {
      return text;
    }
    String tail = ellipsis == null ? "" : ellipsis;
    int room = w - this.font.stringWidth(tail);
    int n = text.length();
    // Drops characters from the end until the rest plus the ellipsis fits; if even the ellipsis is
    // too wide, only the ellipsis is left.
    while (n > 0 && this.font.substringWidth(text, 0, n) > room) {
      n--;
    }
    return text.substring(0, n) + tail;
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("Graphics2");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
