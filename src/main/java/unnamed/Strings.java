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

  public static synchronized String get(String key) {
    if (texts == null) {
      texts = new Hashtable();
      try {
        InputStream in = MultiME.getResourceAsStream(Strings.class, "/strings", "Strings");
        if (in != null) {
          java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
          for (int b; (b = in.read()) != -1; ) {
            bytes.write(b);
          }
          in.close();
          String[] lines = Config.split(new String(bytes.toByteArray(), "UTF-8"), '\n');
          for (int i = 0; i < lines.length; i++) {
            int eq = lines[i].indexOf('=');
            if (eq > 0) {
              texts.put(lines[i].substring(0, eq).trim(), lines[i].substring(eq + 1).trim());
            }
          }
        }
      } catch (Exception e) {
      }
    }
    String text = (String) texts.get(key);
    return text != null ? text : key;
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("Strings");
  }

  public static void staticSuperCleaningRoutine() {
    texts = null;
  }
}
