package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;

import lib.Fonk;
import multime.MultiME;

public class TextUtil {
  static {
    MultiME.classLoaded("TextUtil");
  }

  public static int velocityX;
  public static int velocityY;
  // Option bits of the program (bit 1: online), kept with Config.
  public static int flags;
  private static Font[] fonts = new Font[32];

  public static void init() {
    // Drops the cached fonts so they are built again. The flags are reloaded from Config.options.
    fonts = new Font[32];
    flags = Config.options;
  }

  public static boolean isEmpty(String s) {
    return s == null || s.length() == 0;
  }

  public static boolean isNotEmpty(String s) {
    return !isEmpty(s);
  }

  public static boolean hasFlag(int value, int flag) {
    return (value & flag) != 0;
  }

  public static int setFlag(int value, int flag) {
    return value | flag;
  }

  public static int clearFlag(int value, int flag) {
    return value & ~flag;
  }

  public static void setOnline(boolean online) {
    // Changes bit 1 only.
    flags = online ? flags | 1 : flags & ~1;
  }

  public static boolean isFlag(int flag) {
    return (flags & flag) != 0;
  }

  // A font code holds the size (0 small, 1 medium, 2 large) in bits 0-1 and the MIDP style
  // bits above them.
  public static byte getFont(int size, int style) {
    // Size 1 with style 1 gives 1 | 1 << 2 = 5. Style is cut to its three MIDP bits, so codes fit
    // in 0 to 31.
    return (byte) ((size & 3) | (style & 7) << 2);
  }

  public static Font toFont(byte code) {
    // The low 5 bits index the 32-entry cache; each code builds its font once. Size 3 is treated
    // as large.
    int index = code & 31;
    if (fonts[index] == null) {
      int size = index & 3;
      // lib.Fonk takes the program's size codes 0, 8 and 16 and maps them to the device's.
      fonts[index] = Fonk.getFont(Font.FACE_SYSTEM, index >> 2, size == 0 ? 0 : size == 1 ? 8 : 16);
    }
    return fonts[index];
  }

  public static int fontHeight(byte code) {
    return toFont(code).getHeight();
  }

  public static int stringWidth(byte code, String s) {
    return s == null ? 0 : toFont(code).stringWidth(s);
  }

  public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
    // Rectangles that only touch at an edge do not intersect.
    return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
  }

  public static void copyRects(Vector from, Vector to) {
    for (int i = 0; i < from.size(); i++) {
      int[] rect = (int[]) from.elementAt(i);
      // Copies each rectangle, so changing one list does not change the other.
      to.addElement(new int[] { rect[0], rect[1], rect[2], rect[3] });
    }
  }

  // The index one step from index; with wrap it wraps around the vector, else it may leave it.
  public static int nextIndex(Vector items, int index, int step, boolean wrap) {
    int next = index + step;
    if (wrap && items.size() > 0) {
      // The extra + size handles negative steps: with 5 items, index 0 and step -1 give 4. An
      // empty vector never wraps.
      next = (next % items.size() + items.size()) % items.size();
    }
    return next;
  }

  // The most pages a window keeps besides the new one.
  public static int maxTabs() {
    return Context.isLite() ? 3 : 5;
  }

  public static boolean isInternalUrl(String url) {
    return url != null && (url.startsWith("t:") || url.startsWith("ext:"));
  }

  public static boolean isLocalUrl(String url) {
    return isInternalUrl(url) || url != null && url.startsWith("file:");
  }

  public static boolean isUrl(String url) {
    return url != null && (url.indexOf("://") > 0 || url.indexOf('.') > 0 && url.indexOf(' ') < 0);
  }

  public static String resolveUrl(String base, String href) {
    // Absolute and t:/ext: hrefs, or an empty base, give href as it is. href must not be null.
    if (isEmpty(base) || href.indexOf("://") > 0 || href.startsWith("t:") || href.startsWith("ext:")) {
      return href;
    }
    int scheme = base.indexOf("://");
    int root = base.indexOf('/', scheme + 3);
    String origin = root < 0 ? base : base.substring(0, root);
    if (href.startsWith("//")) {
      return base.substring(0, scheme + 1) + href;
    }
    if (href.startsWith("/")) {
      return origin + href;
    }
    String path = root < 0 ? "/" : base.substring(root);
    // The base's query is dropped before joining.
    int cut = path.indexOf('?');
    if (cut >= 0) {
      path = path.substring(0, cut);
    }
    if (href.startsWith("?") || href.startsWith("#") || href.length() == 0) {
      return origin + path + href;
    }
    // Keeps the base's directory: "c.png" gives "/a/c.png".
    path = path.substring(0, path.lastIndexOf('/') + 1) + href;
    // Drops "./" and folds "dir/../" pairs.
    int i;
    while ((i = path.indexOf("/./")) >= 0) {
      // "/a/./b" becomes "/a/b".
      path = path.substring(0, i) + path.substring(i + 2);
    }
    while ((i = path.indexOf("/../")) >= 0) {
      int up = path.lastIndexOf('/', i - 1);
      // "/a/b/../c" becomes "/a/c". At the root, "/../c" becomes "/c".
      path = (up < 0 ? "" : path.substring(0, up)) + path.substring(i + 3);
    }
    return origin + path;
  }

  /**
   * Keeps empty parts and always yields one more part than separators: "a,,b" gives [a, "", b],
   * and "" gives [""].
   */
  public static String[] split(String text, char separator) {
    Vector parts = new Vector();
    int start = 0;
    int end;
    while ((end = text.indexOf(separator, start)) >= 0) {
      parts.addElement(text.substring(start, end));
      start = end + 1;
    }
    parts.addElement(text.substring(start));
    String[] result = new String[parts.size()];
    parts.copyInto(result);
    return result;
  }

  public static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] chunk = new byte[1024];
    // Stops at the end (-1) or at a 0-byte read, then closes the stream.
    for (int n; (n = in.read(chunk)) > 0; ) {
      out.write(chunk, 0, n);
    }
    in.close();
    return out.toByteArray();
  }

  // The first record of the record store of that name, as UTF text; null when there is none.
  public static String readString(String name) {
    byte[] data = Config.readRecord(name);
    if (data != null) {
      try {
        // Only the first UTF string of the record is read.
        return new DataInputStream(new ByteArrayInputStream(data)).readUTF();
      } catch (IOException e) {
      }
    }
    return null;
  }

  public static void close(FileConnection connection) {
    try {
      if (connection != null) {
        connection.close();
      }
    } catch (Exception e) {
    }
  }

  public static void close(java.io.InputStream in) {
    try {
      if (in != null) {
        in.close();
      }
    } catch (Exception e) {
    }
  }

  public static void close(java.io.OutputStream out) {
    try {
      if (out != null) {
        out.close();
      }
    } catch (Exception e) {
    }
  }

  // Width and height from a PNG, GIF, BMP or JPEG header; {0, 0} when the data is no such image.
  public static int[] readHeader(byte[] data) {
    int[] size = new int[2];
    int n = data == null ? 0 : data.length;
    if (n >= 24 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
      // Width and height are big-endian 4-byte values at 16 and 20, inside the IHDR chunk.
      size[0] = readInt(data, 16, 4, true);
      size[1] = readInt(data, 20, 4, true);
    } else if (n >= 10 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F') {
      // GIF keeps them as little-endian 16-bit values at 6 and 8.
      size[0] = readInt(data, 6, 2, false);
      size[1] = readInt(data, 8, 2, false);
    } else if (n >= 26 && data[0] == 'B' && data[1] == 'M') {
      size[0] = readInt(data, 18, 4, false);
      // A BMP height is negative for top-down rows, hence the abs.
      size[1] = Math.abs(readInt(data, 22, 4, false));
    } else if (n >= 4 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8) {
      // walks the JPEG segments up to the first start-of-frame marker (C0-CF except C4, C8, CC)
      int i = 2;
      while (i + 9 < n && (data[i] & 0xff) == 0xff) {
        int marker = data[i + 1] & 0xff;
        if (marker >= 0xc0 && marker <= 0xcf && marker != 0xc4 && marker != 0xc8 && marker != 0xcc) {
          // A frame header holds its length (2 bytes), precision (1 byte), then height and width,
          // each 2 bytes.
          size[1] = readInt(data, i + 5, 2, true);
          size[0] = readInt(data, i + 7, 2, true);
          break;
        }
        // A segment's length counts its own two bytes but not the marker. The walk ends with {0,
        // 0} when a byte is not 0xFF or fewer than 10 bytes remain.
        i += 2 + readInt(data, i + 2, 2, true);
      }
    }
    return size;
  }

  private static int readInt(byte[] data, int offset, int length, boolean bigEndian) {
    int value = 0;
    for (int i = 0; i < length; i++) {
      int b = data[bigEndian ? offset + i : offset + length - 1 - i] & 0xff;
      // A 4-byte value of 2^31 or more comes out negative.
      value = value << 8 | b;
    }
    return value;
  }

  // "512 B", "1.5 KB", "2.0 MB"
  public static String formatSize(long bytes) {
    if (bytes < 1024) {
      return bytes + " B";
    }
    String unit = " KB";
    // Tenths of a KB: 1536 bytes gives 15, so "1.5 KB". From 10240 tenths (1 MB) on it switches to
    // MB: 2097152 gives "2.0 MB". It truncates, never rounds, and there is no unit above MB.
    long tenths = bytes * 10 / 1024;
    if (tenths >= 10240) {
      unit = " MB";
      tenths = tenths / 1024;
    }
    return tenths / 10 + "." + tenths % 10 + unit;
  }

  // "2024-05-01 13:07" for style -1; other styles give the date only.
  public static String formatTime(int style, long time) {
    java.util.Calendar c = java.util.Calendar.getInstance();
    c.setTime(new java.util.Date(time));
    StringBuffer text = new StringBuffer();
    text.append(c.get(java.util.Calendar.YEAR)).append('-');
    // Calendar months count from 0.
    appendTwo(text, c.get(java.util.Calendar.MONTH) + 1).append('-');
    appendTwo(text, c.get(java.util.Calendar.DAY_OF_MONTH));
    if (style == -1) {
      appendTwo(text.append(' '), c.get(java.util.Calendar.HOUR_OF_DAY)).append(':');
      appendTwo(text, c.get(java.util.Calendar.MINUTE));
    }
    return text.toString();
  }

  private static StringBuffer appendTwo(StringBuffer text, int value) {
    // Pads one-digit values: 7 gives "07".
    return text.append(value < 10 ? "0" : "").append(value);
  }

  public static byte[] getBytes(String text) {
    try {
      return text.getBytes("UTF-8");
    } catch (java.io.UnsupportedEncodingException e) {
      // Falls back to the platform's default encoding.
      return text.getBytes();
    }
  }

  // A property of the platform (System.getProperty), or null.
  public static String getProperty(String key) {
    try {
      return System.getProperty(key);
    } catch (SecurityException e) {
      return null;
    }
  }

  // Puts value in place of the first "%s" of template, or after it when it has none.
  public static String format(String template, String value) {
    int at = template.indexOf("%s");
    if (at < 0) {
      // With no "%s" the value is appended: ("Hi ", "Bo") gives "Hi Bo".
      return template + value;
    }
    return template.substring(0, at) + value + template.substring(at + 2);
  }

  // Position of word in text from index from, ignoring case; -1 when absent or when word is empty.
  public static int indexOf(String text, String word, int from) {
    if (word.length() == 0) {
      return -1;
    }
    // from counts in text as given; both sides are lower-cased.
    return text.toLowerCase().indexOf(word.toLowerCase(), from);
  }

  public static javax.microedition.lcdui.Image createImage(byte[] data, int length) {
    return javax.microedition.lcdui.Image.createImage(data, 0, length);
  }

  // Breaks text into lines no wider than width: at '\n', else after the last space that fits,
  // else inside a word. font may be a Font to measure with; otherwise the code gives the font.
  public static char[][] wrapText(String text, int width, Object font, byte code) {
    javax.microedition.lcdui.Font f = font instanceof javax.microedition.lcdui.Font ? (javax.microedition.lcdui.Font) font : toFont(code);
    char[] c = text.toCharArray();
    java.util.Vector lines = new java.util.Vector();
    int start = 0;
    while (start < c.length) {
      int end = start, space = -1, w = 0;
      // w includes the character that overflows, so the loop stops before it, at a '\n', or at the
      // end.
      while (end < c.length && c[end] != '\n' && (w += f.charWidth(c[end])) <= width) {
        if (c[end] == ' ') {
          space = end;
        }
        end++;
      }
      if (end < c.length && c[end] != '\n') {
        // Breaks at the last space after start. A word without one is cut where it overflows, and
        // a first character wider than the line still takes one character so the loop moves on.
        if (space > start) {
          end = space;
        } else if (end == start) {
          end++;
        }
      }
      char[] line = new char[end - start];
      System.arraycopy(c, start, line, 0, line.length);
      lines.addElement(line);
      // Skips the one space or newline at the break. "a\n" gives only "a", while "a\n\nb" gives
      // "a", "" and "b".
      start = end < c.length && (c[end] == ' ' || c[end] == '\n') ? end + 1 : end;
    }
    char[][] result = new char[lines.size()][];
    lines.copyInto(result);
    return result;
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("TextUtil");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
