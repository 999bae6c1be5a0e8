package unnamed;

import multime.MultiME;

// A set of page items: byte[] entries or nested sets (a nested set's own entry is its bytes,
// e.g. a collapsible group header), with each item's layout attributes and block size.
public final class RecordSet {
  // Layout of a group header entry: data index (2 bytes), then the expanded state (1 byte).
  public static byte[] groupMask;
  public int count;
  public Object[] children = new Object[8];
  public byte[] bytes;
  // Per item: bits 0-3 the line breaks before it, 16 a new row, 32 a gap, bits 8+ the style index plus one.
  public int[] attrs = new int[8];
  // Per item: block width << 16 | height, for entries laid out as blocks.
  public int[] sizes = new int[8];
  public MessageBuffer page;

  static {
    MultiME.classLoaded("RecordSet");
    groupMask = new byte[] { 2, 1 };
  }

  public RecordSet(MessageBuffer page, byte[] bytes) {
    this.page = page;
    this.bytes = bytes;
  }

  public final int add(Object child, int attr, int width, int height) {
    // The three arrays grow together and stay the same length: 8 items, then 16, then 32.
    if (this.count == this.children.length) {
      Object[] c = new Object[this.count * 2];
      System.arraycopy(this.children, 0, c, 0, this.count);
      this.children = c;
      this.attrs = grow(this.attrs);
      this.sizes = grow(this.sizes);
    }
    this.children[this.count] = child;
    this.attrs[this.count] = attr;
    // Width and height keep 16 bits each: width 100 and height 20 give 0x00640014.
    this.sizes[this.count] = (width & 0xffff) << 16 | height & 0xffff;
    return this.count++;
  }

  private static int[] grow(int[] a) {
    int[] b = new int[a.length * 2];
    System.arraycopy(a, 0, b, 0, a.length);
    return b;
  }

  // Reads field number field of an entry whose payload (after the type byte) is laid out by the
  // field sizes in layout. Example: layout {2} and entry {57, 0, 3} read field 0 as 3.
  public static int readInt(byte[] entry, byte[] layout, int field) {
    // Offset 1 skips the entry's type byte.
    int offset = 1;
    for (int i = 0; i < field; i++) {
      offset += layout[i];
    }
    int value = 0;
    for (int i = 0; i < layout[field]; i++) {
      // Big-endian, each byte read unsigned.
      value = value << 8 | entry[offset + i] & 0xff;
    }
    return value;
  }

  public static void writeInt(byte[] entry, byte[] layout, int field, int value) {
    int offset = 1;
    for (int i = 0; i < field; i++) {
      offset += layout[i];
    }
    // Stores the low bytes big-endian and drops the higher ones, so 0x1234 in a 1-byte field is
    // stored as 0x34.
    for (int i = layout[field] - 1; i >= 0; i--) {
      entry[offset + i] = (byte) value;
      value >>= 8;
    }
  }

  public static boolean isExpanded(byte[] header) {
    // With groupMask the expanded state is the byte at index 3: 1 type byte plus the 2-byte data
    // index.
    return readInt(header, groupMask, 1) != 0;
  }

  public static void collapse(byte[] header) {
    writeInt(header, groupMask, 1, 0);
  }

  public static void expand(byte[] header) {
    writeInt(header, groupMask, 1, 1);
  }

  // Dims a box in night mode with a half-transparent black.
  public static void drawNightMask(Graphics2 g, int x, int y, int w, int h) {
    g.drawBackground(new Integer(0x80000000), x, y, w, h, 20);
  }

  // An open set is a group shown expanded, or one holding an expanded group.
  public final boolean isOpen() {
    // bytes[0] is the type byte; a set without bytes is open only through its children.
    if (this.bytes != null && this.bytes[0] == MessageBuffer.GROUP && isExpanded(this.bytes)) {
      return true;
    }
    for (int i = 0; i < this.count; i++) {
      if (this.children[i] instanceof RecordSet && ((RecordSet) this.children[i]).isOpen()) {
        return true;
      }
    }
    return false;
  }

  // Collapses the groups inside this set, so a collapse leaves no open child behind.
  public final void close() {
    for (int i = 0; i < this.count; i++) {
      if (this.children[i] instanceof RecordSet) {
        RecordSet set = (RecordSet) this.children[i];
        if (set.bytes != null && set.bytes[0] == MessageBuffer.GROUP) {
          collapse(set.bytes);
        }
        // Recurses into every nested set, group or not, so groups below plain sets collapse too.
        set.close();
      }
    }
    // The nested close calls invalidate their own pages as well.
    refresh(-1);
  }

  // An item changed: the page lays out again before it is next painted.
  public final void refresh(int index) {
    // The index is not used: the whole page lays out again.
    if (this.page != null) {
      this.page.invalidate();
    }
  }

  public final int indexOf(byte[] code) {
    for (int i = 0; i < this.count; i++) {
      Object child = this.children[i];
      // Matches by identity, not by content.
      if (child == code || child instanceof RecordSet && ((RecordSet) child).bytes == code) {
        return i;
      }
    }
    return -1;
  }

  // The widest box of the item as laid out, 0 for none.
  public final int getItemWidth(int index) {
    return this.page == null ? 0 : this.page.getItemWidth(this, index);
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("RecordSet");
    groupMask = new byte[] { 2, 1 };
  }

  public static void staticSuperCleaningRoutine() {
    groupMask = null;
  }
}
