package unnamed;

import multime.MultiME;

/**
 * A presence state: the status bytes in the order they were added (the last one is the current
 * kind) and the data that came with it, a status text or the state it replaced.
 */
final class ByteState {
  /** The shared offline state; it is never changed, a status is added to a new ByteState. */
  static final ByteState DEFAULT = new ByteState();

  private byte[] codes = new byte[0];
  Object data;

  static {
    MultiME.classLoaded("ByteState");
  }

  final ByteState copy() {
    ByteState s = new ByteState();
    s.codes = new byte[codes.length];
    System.arraycopy(codes, 0, s.codes, 0, codes.length);
    // The codes array is copied but data is shared, so adding to a copy leaves the original's
    // codes alone.
    s.data = data;
    return s;
  }

  final byte kind() {
    // No status yet gives kind 0.
    return 0 == codes.length ? 0 : codes[codes.length - 1];
  }

  /** Adds a status; one already present moves to the end, so it becomes the kind again. */
  final void add(byte code) {
    int n = 0;
    // E.g. {1, 3, 2} add 3 gives {1, 2, 3}: the array is one longer, then trimmed when the code
    // was already present.
    byte[] next = new byte[codes.length + 1];
    for (int i = 0; i < codes.length; i++) {
      if (codes[i] != code) next[n++] = codes[i];
    }
    next[n++] = code;
    if (n < next.length) {
      byte[] cut = new byte[n];
      System.arraycopy(next, 0, cut, 0, n);
      next = cut;
    }
    codes = next;
  }

  final String getText() {
    return data instanceof String ? (String) data : null;
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("ByteState");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
