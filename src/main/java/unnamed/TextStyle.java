package unnamed;

import java.util.Hashtable;

import multime.MultiME;

// Style properties for the content that follows in a page being built. Properties read by the
// layout: 0 colour (kind 17, 0xRRGGBB), 16 text alignment (1 left, 4 right, 8 centre),
// 38 space above the row (kind 9, pixels times 1000).
public final class TextStyle {
  public static final int COLOR = 0;
  public static final int ALIGN = 16;
  public static final int MARGIN_TOP = 38;
  // Property to int[] {value, kind}.
  private Hashtable props = new Hashtable();

  static {
    MultiME.classLoaded("TextStyle");
  }

  public TextStyle() {
  }

  public final void set(int prop, int value, byte kind) {
    // The kind is kept with the value; setting a property again replaces both.
    this.props.put(new Integer(prop), new int[] { value, kind });
  }

  public final boolean has(int prop) {
    return this.props.containsKey(new Integer(prop));
  }

  public final int get(int prop, int fallback) {
    int[] v = (int[]) this.props.get(new Integer(prop));
    return v == null ? fallback : v[0];
  }

  // Lengths of kind 9 and percentages of kind 1 are stored times 1000.
  public final int getScaled(int prop, int fallback) {
    int[] v = (int[]) this.props.get(new Integer(prop));
    // A 12-pixel margin stored as 12000 with kind 9 gives 12. The division truncates, so 1500
    // gives 1. Other kinds come back as stored.
    return v == null ? fallback : v[1] == 9 || v[1] == 1 ? v[0] / 1000 : v[0];
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("TextStyle");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
