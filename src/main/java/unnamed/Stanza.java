package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import multime.MultiME;

/** One element of the conference stream (a stanza and its children), parsed from one line. */
final class Stanza {
  final String name;
  private final Hashtable attributes = new Hashtable();
  final Vector children = new Vector();
  private final StringBuffer text = new StringBuffer();

  static {
    MultiME.classLoaded("Stanza");
  }

  private Stanza(String name) {
    this.name = name;
  }

  final String get(String attribute) {
    return (String) attributes.get(attribute);
  }

  /** The first child of that name (any prefix ignored), or null. */
  final Stanza child(String childName) {
    for (int i = 0; i < children.size(); i++) {
      Stanza c = (Stanza) children.elementAt(i);
      if (c.name.equals(childName) || c.name.endsWith(":" + childName)) return c;
    }
    return null;
  }

  final String getText() {
    return text.toString();
  }

  final String childText(String childName) {
    Stanza c = child(childName);
    return null == c ? null : c.getText();
  }

  /** The element at the start of line, or null when it is not well formed. */
  static Stanza parse(String line) {
    try {
      // A one-element array, so element can hand back the position just past the element it read.
      int[] at = { line.indexOf('<') };
      while (line.startsWith("<?", at[0])) at[0] = line.indexOf('<', line.indexOf("?>", at[0]));
      return at[0] < 0 ? null : element(line, at);
    } catch (RuntimeException e) {
      return null;
    }
  }

  private static int nameEnd(String s, int i) {
    while (" \t\r\n/>=".indexOf(s.charAt(i)) < 0) i++;
    return i;
  }

  private static int skipSpace(String s, int i) {
    while (" \t\r\n".indexOf(s.charAt(i)) >= 0) i++;
    return i;
  }

  private static Stanza element(String s, int[] at) {
    int i = at[0] + 1;
    int end = nameEnd(s, i);
    Stanza e = new Stanza(s.substring(i, end));
    i = skipSpace(s, end);
    while ('/' != s.charAt(i) && '>' != s.charAt(i)) {
      end = nameEnd(s, i);
      String key = s.substring(i, end);
      // Steps over the space, the '=' and more space to reach the opening quote. Either ' or "
      // works, and the value ends at the same quote.
      i = skipSpace(s, skipSpace(s, end) + 1);
      char quote = s.charAt(i);
      int close = s.indexOf(quote, i + 1);
      e.attributes.put(key, Config.unescape(s.substring(i + 1, close)));
      i = skipSpace(s, close + 1);
    }
    if ('/' == s.charAt(i)) {
      at[0] = s.indexOf('>', i) + 1;
      return e;
    }
    i++;
    while (true) {
      // Any closing tag ends this element; its name is not checked against this element's name.
      if (s.startsWith("</", i)) {
        at[0] = s.indexOf('>', i) + 1;
        return e;
      }
      if ('<' == s.charAt(i)) {
        at[0] = i;
        // The child's end comes back through at, and the loop goes on from there.
        e.children.addElement(element(s, at));
        i = at[0];
      } else {
        // Text runs to the next '<'. With none, next is -1, substring throws, and the parse gives
        // null.
        int next = s.indexOf('<', i);
        e.text.append(Config.unescape(s.substring(i, next)));
        i = next;
      }
    }
  }

  static String escape(String s) {
    StringBuffer b = new StringBuffer();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': b.append("&amp;"); break;
        case '<': b.append("&lt;"); break;
        case '>': b.append("&gt;"); break;
        case '"': b.append("&quot;"); break;
        case '\'': b.append("&apos;"); break;
        // A newline becomes &#10; and a CR is dropped, so the escaped text stays on one line.
        case '\n': b.append("&#10;"); break;
        case '\r': break;
        default: b.append(c);
      }
    }
    return b.toString();
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("Stanza");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
