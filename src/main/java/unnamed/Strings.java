package unnamed;

import java.io.InputStream;
import java.util.Hashtable;

import multime.MultiME;

/** The messenger's keyed texts: "key=text" lines of /strings when shipped; else a key is its own text. */
public final class Strings {

  private static Hashtable texts;

  static {
    MultiME.classLoaded("Strings");
  }

  /**
   * Synchronized so concurrent first lookups load /strings only once; the table is loaded on the
   * first get.
   */
  public static synchronized String get(String key) {
    if (texts == null) {
      texts = read("/strings");
    }
    String text = (String) texts.get(key);
    return text != null ? text : key;
  }

  /** The "key=value" lines of a resource ('#' starts a comment); empty when it is not shipped. */
  static Hashtable read(String name) {
    Hashtable table = new Hashtable();
    try {
      InputStream in = MultiME.getResourceAsStream(Strings.class, name, "Strings");
      String[] lines = in == null ? new String[0] : Config.split(new String(TextUtil.readAll(in), "UTF-8"), '\n');
      for (int i = 0; i < lines.length; i++) {
        int eq = lines[i].indexOf('=');
        // eq > 0 needs a non-empty key, and lines starting with '#' are skipped. Trimming also
        // drops the '\r' of CRLF files.
        if (eq > 0 && !lines[i].startsWith("#")) {
          table.put(lines[i].substring(0, eq).trim(), lines[i].substring(eq + 1).trim());
        }
      }
    } catch (Exception e) {
    }
    return table;
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("Strings");
  }

  public static void staticSuperCleaningRoutine() {
    texts = null;
  }
}
