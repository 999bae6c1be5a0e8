package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import multime.MultiME;

// A page: its items (entries), their objects (entryData), the layout of the items into boxes,
// scroll position, focus, form fields and sub-tab pages.
public final class MessageBuffer {
  public static final byte TEXT = 1;
  public static final byte SELECT = 7;
  public static final byte INPUT = 8;
  public static final byte IMAGE = 11;
  public static final byte LINK = 14;
  public static final byte GROUP = 25;
  // Field kinds, byte 2 of a field entry (see fieldMask).
  public static final int TEXTFIELD = 0;
  public static final int PASSWORD = 1;
  public static final int CHECKBOX = 2;
  public static final int SUBMIT = 3;
  public static final int FILE = 4;
  public static final int HIDDEN = 5;
  public static final int CHOICE = 6;
  public static final int MULTIPLE = 7;
  // Slots of a field's object in entryData.
  public static final int F_NAME = 0;
  public static final int F_VALUE = 1;
  public static final int F_CHECKED = 2;
  public static final int F_OPTIONS = 3;
  public static final int F_ACCEPT = 4;
  public static final int F_MAXLENGTH = 5;
  public static final int F_LIMIT = 6;
  public static final int F_CONSTRAINTS = 7;
  public static final int F_LAYOUT = 8;
  public static final int F_COLUMNS = 9;
  // Field layout bits: 2 takes a full line, 4 is a camera field.
  public static final int FULL_LINE = 2;
  public static final int CAPTURE = 4;
  // View modes set by setMode.
  public static final int PAGE = 1;
  public static final int PAN = 2;
  public static final int CARET = 4;
  // Flag bits (hasFlag / writeFlag): 2 centres narrow content, 3 marks an internal page.
  public static final int CENTER = 2;
  // Layout of a field entry: data index (2 bytes), form (1), kind (1).
  public static byte[] fieldMask;
  private static byte[] indexMask;
  private static int lastId;

  public short width;
  public short height;
  public short targetX;
  public int targetY;
  public short curX;
  public int curY;
  public short textX;
  public int textY;
  public int textScroll;
  public int restScroll;
  public int contentSize = 1;
  public int totalHeight;
  public int savedX;
  /**
   * -1 until a scroll position is saved.
   */
  public int savedY = -1;
  public String anchor;
  public byte fadeDir;
  public short fadeAlpha;
  public int selectionStartX;
  public int selectionStartY;
  public int selectionEndX;
  public int selectionEndY;
  public Vector pages;
  public int mode;
  public byte selection;
  public byte firstVisibleTab;
  public byte layoutFlag;
  public Vector subpages;
  public TabContainer owner;
  public BaseHandler child;
  public RecordSet focusSet;
  public int focusIndex = -1;
  public RecordSet hoverSet;
  public int hoverIndex = -1;
  public RecordSet entries;
  public Vector entryData = new Vector();
  public int[] indexBuffer = new int[1];
  public byte[] badge;
  public MessageBuffer footer;
  public int loadState;
  public int stateFlags;
  public int pageFlags;
  public int pageId;
  public int version;
  public byte font;
  public String url;
  public String baseUrl;
  public String nextLink;
  public Object bookmark;
  public Vector results = new Vector();
  public PageDocument document;
  public int docId;
  public int refCount;
  public Vector images;
  public String target;
  public int flags;
  public int margin = 2;
  public int cursor;
  public int textColor;
  public int viewMode = PAGE;
  private String title;
  /**
   * Background, text and focus colours; writeByte replaces them in that order.
   */
  private int[] colors = { 0xffffff, 0, 0x3366cc };
  private int colorCount;
  private boolean building;
  private boolean complete;
  private int breaks;
  private boolean row;
  private boolean gap;
  private boolean cell;
  private TextStyle style;
  private Vector styles = new Vector();
  private int form = -1;
  private int pendingFocus = -1;
  // Layout: boxes are Object[] {byte[] code, int[] rect, String text, RecordSet set, int[] {index, color}}.
  private Vector boxes = new Vector();
  private boolean laidOut;
  private RecordSet[] focusSets = new RecordSet[0];
  private int[] focusItems = new int[0];
  private int[][] focusRects = new int[0][];
  private int found = -1;
  private int lx;
  private int ly;
  private int lineHeight;
  private int lineStart;
  private int lineAlign;
  private int left;
  private int right;
  private int maxRight;
  private Font layoutFont;

  static {
    MultiME.classLoaded("MessageBuffer");
    fieldMask = new byte[] { 2, 1, 1 };
    indexMask = new byte[] { 2 };
    lastId = 0;
  }

  public MessageBuffer() {
    // Page ids count up from 1 in creation order; staticClinitSuperClone restarts the count.
    this.pageId = ++lastId;
    this.entries = new RecordSet(this, null);
    this.document = new PageDocument(this);
    this.docId = this.document.id;
    this.font = MainCanvas.defaultFont;
    this.textColor = this.colors[1];
    MainCanvas canvas = MainCanvas.getInstance();
    // Without a canvas the page assumes a 176 x 176 view.
    this.width = (short) (canvas != null ? canvas.getWidth() : 176);
    this.height = (short) (canvas != null ? canvas.getHeight() : 176);
  }

  public static MessageBuffer create() {
    return new MessageBuffer();
  }

  public static MessageBuffer create(int viewMode, int margin) {
    MessageBuffer page = new MessageBuffer();
    page.setMode(viewMode);
    page.margin = margin;
    return page;
  }

  public static byte[] getItem(RecordSet set, int index) {
    // Out-of-range indexes and a null set yield null rather than throwing.
    if (set == null || index < 0 || index >= set.count) {
      return null;
    }
    Object child = set.children[index];
    // A child RecordSet stands for an item that has children; its own bytes are the item code.
    return child instanceof RecordSet ? ((RecordSet) child).bytes : (byte[]) child;
  }

  public static boolean isTextItem(byte type) {
    return type == TEXT || type == LINK;
  }

  public static boolean isInputItem(byte type) {
    return type == INPUT || type == SELECT;
  }

  public static void writeShort(byte[] data, int offset, short value) {
    // Big-endian: 300 is written as 0x01, 0x2C.
    data[offset] = (byte) (value >> 8);
    data[offset + 1] = (byte) value;
  }

  // Pages are painted from the top-left corner of the container's content area.
  public static int originX() {
    return 0;
  }

  public static int originY() {
    return 0;
  }

  public final Object getData(byte[] code) {
    int index = RecordSet.readInt(code, indexMask, 0);
    // An index past entryData yields null.
    return index < this.entryData.size() ? this.entryData.elementAt(index) : null;
  }

  private Object[] field(byte[] code) {
    return code != null && isInputItem(code[0]) ? (Object[]) getData(code) : null;
  }

  public static int kindOf(byte[] code) {
    return RecordSet.readInt(code, fieldMask, 2);
  }

  public final boolean isFocusable(RecordSet set, int index) {
    byte[] code = getItem(set, index);
    // Focusable means the item was laid out into boxes and canFocus accepted it; this can trigger
    // a layout.
    if (code == null || focusPosition(set, index) < 0) {
      return false;
    }
    return true;
  }

  private static boolean canFocus(byte[] code) {
    switch (code[0]) {
      case LINK:
      case SELECT:
        return true;
      case INPUT:
        return kindOf(code) != HIDDEN;
      default:
        // Other item codes from 49 to 63 take focus; all other codes do not.
        return code[0] >= 49 && code[0] <= 63;
    }
  }

  public final boolean isLinkItem(RecordSet set, int index) {
    byte[] code = getItem(set, index);
    // A link without an href is not a link here.
    return code != null && code[0] == LINK && ((Object[]) getData(code))[1] != null;
  }

  public final boolean hasFocusItem() {
    return getItem(this.focusSet, this.focusIndex) != null;
  }

  public final Object getSelection() {
    return getItem(this.focusSet, this.focusIndex);
  }

  public final String getSelectedUrl() {
    byte[] code = getItem(this.focusSet, this.focusIndex);
    if (code == null || code[0] != LINK) {
      return null;
    }
    String href = (String) ((Object[]) getData(code))[1];
    // Relative hrefs resolve against baseUrl, else url; with neither the href is returned as it
    // is.
    return href == null ? null : resolve(href);
  }

  public final String resolve(String href) {
    String base = this.baseUrl != null ? this.baseUrl : this.url;
    return base == null ? href : TextUtil.resolveUrl(base, href);
  }

  public final boolean hasFlag(int bit) {
    // Bits are numbers, not masks: writeFlag(2) sets the value 4.
    return (this.flags & 1 << bit) != 0;
  }

  public final void clearFlag(int bit) {
    this.flags &= ~(1 << bit);
  }

  public final boolean hasChild() {
    return this.child != null;
  }

  // Page flag 4 marks a sub-page of a tabbed page: it is shown under the sub-tab strip.
  public final boolean hasTabBar() {
    return (this.pageFlags & 4) != 0;
  }

  public final boolean showsTabs() {
    return this.mode == 1 && this.pages != null && !this.pages.isEmpty();
  }

  public final boolean isScrollable() {
    return showsTabs();
  }

  // List panels are transient: never a back or forward target, and they take taps themselves.
  public final boolean isHidden() {
    return (this.mode & 8) != 0;
  }

  public final boolean isBlocking() {
    return (this.mode & 8) != 0;
  }

  public final boolean isLocked() {
    return this.building;
  }

  public final boolean isComplete() {
    return this.complete;
  }

  // Page flag 1 marks the start page.
  public final boolean isHome() {
    return (this.pageFlags & 1) != 0;
  }

  public final boolean isRow() {
    return this.viewMode == PAN;
  }

  public final boolean isScrollPanel() {
    return this.viewMode == PAN;
  }

  public final boolean isCol() {
    return this.viewMode == CARET;
  }

  public final boolean isPage() {
    return this.viewMode != PAN;
  }

  public final String getTitle() {
    return this.title;
  }

  public final void setTitle(String title) {
    this.title = title;
  }

  public final void setMode(int viewMode) {
    this.viewMode = viewMode;
    invalidate();
  }

  public final void setTarget(String target) {
    this.target = target;
  }

  // The first three bytes pick the page colours from Settings.rgb: background, text, focus.
  public final void writeByte(int value) {
    // Only the first three bytes count. An index outside the palette keeps the default colour but
    // still uses up its slot.
    if (this.colorCount < 3) {
      int[] palette = Settings.rgb;
      if (palette != null && value >= 0 && value < palette.length) {
        this.colors[this.colorCount] = palette[value];
      }
      this.colorCount++;
      // The text colour always follows slot 1.
      this.textColor = this.colors[1];
    }
  }

  public final void writeFlag(int bit) {
    this.flags |= 1 << bit;
  }

  public final void writeString(String title) {
    this.title = title;
  }

  public final void beginBuild() {
    beginList();
    // Entries, layout and focus are dropped before styles and forms, so nothing laid out refers to
    // a removed style.
    clearEntries();
    this.styles.removeAllElements();
    this.style = null;
    this.form = -1;
    this.document.forms.removeAllElements();
    this.found = -1;
  }

  public final void beginList() {
    this.building = true;
    this.complete = false;
    this.breaks = 0;
    this.row = false;
    this.gap = false;
  }

  public final synchronized void clearEntries() {
    // Synchronized with layout and focus lookup, which never see a half-cleared page.
    this.entries = new RecordSet(this, null);
    this.entryData = new Vector();
    this.focusSet = null;
    this.focusIndex = -1;
    this.hoverSet = null;
    this.hoverIndex = -1;
    this.boxes = new Vector();
    this.laidOut = false;
  }

  public final void endList() {
    this.building = false;
    this.complete = true;
    // loadState bits: 1 built, 2 laid out, 4 images preloaded.
    this.loadState |= 1;
  }

  public final void endBuild() {
    endList();
    layout();
  }

  public final void startRow() {
    newRow();
  }

  public final void endRows() {
    this.breaks = Math.max(this.breaks, 1);
    this.row = false;
  }

  public final void newLine() {
    // Capped at 15 because breaks fill the low 4 bits of an entry's attr.
    this.breaks = Math.min(this.breaks + 1, 15);
  }

  // A row starts on a new line and takes the style applied before it.
  public final void newRow() {
    this.breaks = Math.max(this.breaks, 1);
    this.row = true;
  }

  public final void beginCell() {
    this.cell = true;
  }

  // A cell ends its style; the content after it keeps a small gap.
  public final void endCell() {
    this.style = null;
    this.gap = this.cell;
    this.cell = false;
  }

  public final void applyStyle(TextStyle textStyle) {
    this.style = textStyle;
  }

  private int nextAttr() {
    int styleIndex = 0;
    if (this.style != null) {
      styleIndex = this.styles.indexOf(this.style);
      if (styleIndex < 0) {
        styleIndex = this.styles.size();
        this.styles.addElement(this.style);
      }
      styleIndex++;
    }
    // attr bits 0-3 are breaks, bit 4 row, bit 5 gap, bits 8 and up the style index plus 1 (0
    // none). Two breaks, a row and style 0 give 2 | 16 | 1 << 8 = 274.
    int attr = this.breaks | (this.row ? 16 : 0) | (this.gap ? 32 : 0) | styleIndex << 8;
    // Breaks, row and gap apply to the next item only.
    this.breaks = 0;
    this.row = false;
    this.gap = false;
    return attr;
  }

  public final byte[] allocateEntry(int size, int[] offset) {
    // Byte 0 is kept for the item code; offset[0] tells the caller where its own bytes start.
    offset[0] = 1;
    return new byte[1 + size];
  }

  public final void addEntry(Object data, int w, int h) {
    this.entries.add(data, nextAttr(), w, h);
    invalidate();
  }

  private byte[] addItem(byte type, Object data, int extra) {
    byte[] code = new byte[3 + extra];
    code[0] = type;
    // Bytes 1-2 hold the item's index into entryData.
    writeShort(code, 1, (short) this.entryData.size());
    this.entryData.addElement(data);
    // Size 0 x 0: layoutItem measures these codes itself.
    this.entries.add(code, nextAttr(), 0, 0);
    invalidate();
    return code;
  }

  public final void writeText(String text) {
    if (text != null && text.length() > 0) {
      addItem(TEXT, text, 0);
    }
  }

  public final void addLink(String text, String href) {
    addItem(LINK, new Object[] { text, href }, 0);
  }

  // An image from its encoded bytes; the name is shown when the bytes do not decode.
  public final void addBlob(byte[] name, byte[] type, byte[] data) {
    // Slots: name, encoded bytes, decoded image (filled on demand by decodeImage).
    addItem(IMAGE, new Object[] { name == null ? null : PageDocument.decode(name), data, null }, 0);
  }

  public final void beginForm(String action, String method) {
    this.form = this.document.addForm(action, method);
  }

  // Adds a form field to the open form (one is opened when none is).
  public final byte[] addField(int kind, String name, String accept, String value, Vector options, byte fieldFont,
                               int constraints, int maxLength, int limit, int layout, int columns, boolean checked) {
    if (this.form < 0) {
      this.form = this.document.addForm(null, null);
    }
    Object[] data = new Object[10];
    data[F_NAME] = name;
    data[F_VALUE] = value;
    data[F_CHECKED] = new int[] { checked ? 1 : 0 };
    data[F_OPTIONS] = options;
    data[F_ACCEPT] = accept;
    data[F_MAXLENGTH] = new Integer(maxLength);
    data[F_LIMIT] = new Integer(limit);
    data[F_CONSTRAINTS] = new Integer(constraints);
    data[F_LAYOUT] = new Integer(layout);
    data[F_COLUMNS] = new Integer(columns);
    // Choice and multiple fields become SELECT items; every other kind is INPUT.
    byte[] code = addItem(kind == CHOICE || kind == MULTIPLE ? SELECT : INPUT, data, 2);
    RecordSet.writeInt(code, fieldMask, 1, this.form);
    RecordSet.writeInt(code, fieldMask, 2, kind);
    this.document.addField(this.form, code);
    return code;
  }

  // A hidden field of the form numbered formIndex, or of the open form.
  public final void addHidden(byte[] name, byte[] id, byte[] value, int formIndex) {
    int open = this.form;
    boolean other = formIndex >= 0 && formIndex < this.document.forms.size();
    // The form is switched for this one field and the open form is restored after.
    this.form = other ? formIndex : open;
    addField(HIDDEN, PageDocument.decode(name != null ? name : id), null, PageDocument.decode(value), null,
        this.font, 0, 0, -1, 0, 0, false);
    if (other) {
      this.form = open;
    }
  }

  // Closes the open form; with focus, index (or, for -1, the first focusable item from the
  // entry numbered cursor) gets the focus once the page is laid out.
  public final void commit(boolean focus, int index) {
    this.form = -1;
    if (focus) {
      // index is an entry index, not a focus position; the first focusable top-level entry at or
      // after it gets the focus.
      this.pendingFocus = index >= 0 ? index : Math.max(0, this.cursor);
      // While building or before layout, layout() applies the pending focus later.
      if (this.laidOut && !this.building) {
        applyPendingFocus();
      }
    }
  }

  private void applyPendingFocus() {
    int from = this.pendingFocus;
    // Cleared first so the request is used once, even when no item matches.
    this.pendingFocus = -1;
    for (int i = 0; i < this.focusItems.length; i++) {
      // Only top-level entries count; items inside groups are skipped.
      if (this.focusSets[i] == this.entries && this.focusItems[i] >= from) {
        setFocus(this.focusSets[i], this.focusItems[i], true);
        return;
      }
    }
  }

  private Object[] focusedField() {
    return field(getItem(this.focusSet, this.focusIndex));
  }

  // The accept list of the focused field (file types, e.g. "image/png,jpg").
  public final String getAccept() {
    Object[] f = focusedField();
    return f == null ? null : (String) f[F_ACCEPT];
  }

  // The size limit in bytes of the focused field: its own, else the form's MAX_FILE_SIZE; -1 none.
  public final int getLimit() {
    byte[] code = getItem(this.focusSet, this.focusIndex);
    Object[] f = field(code);
    if (f == null) {
      return -1;
    }
    int limit = ((Integer) f[F_LIMIT]).intValue();
    // A field limit below 0 defers to the form's MAX_FILE_SIZE value, with the field's limit as
    // the fallback.
    return limit < 0 ? Config.parseIntOr(this.document.valueOf(code, "MAX_FILE_SIZE"), limit) : limit;
  }

  // The focused field's value as UTF-8 bytes; null when no field has the focus.
  public final byte[] getInputValue() {
    Object[] f = focusedField();
    if (f == null) {
      return null;
    }
    return PageDocument.encode(getValue(getItem(this.focusSet, this.focusIndex)));
  }

  // Sets the focused field: text for text-like fields, option indexes for a choice, any
  // character checks a box (none clears it).
  public final void setSelection(char[] value) {
    setValue(getItem(this.focusSet, this.focusIndex), value);
  }

  public final void setValue(byte[] code, char[] value) {
    Object[] f = field(code);
    if (f == null) {
      return;
    }
    int kind = kindOf(code);
    if (code[0] == SELECT) {
      Vector options = (Vector) f[F_OPTIONS];
      // All options are cleared first, so the value replaces the selection.
      for (int i = 0; options != null && i < options.size(); i++) {
        ((int[]) ((Object[]) options.elementAt(i))[2])[0] = 0;
      }
      for (int i = 0; options != null && i < value.length; i++) {
        // Characters are option indexes; a single choice keeps only the first, and indexes past
        // the list are ignored. {1, 3} selects options 1 and 3 of a multiple field, only 1 of a
        // choice.
        if (value[i] < options.size() && (kind == MULTIPLE || i == 0)) {
          ((int[]) ((Object[]) options.elementAt(value[i]))[2])[0] = 1;
        }
      }
    } else if (kind == CHECKBOX) {
      ((int[]) f[F_CHECKED])[0] = value.length > 0 ? 1 : 0;
    } else {
      String text = new String(value);
      int max = ((Integer) f[F_MAXLENGTH]).intValue();
      if (max > 0 && text.length() > max) {
        // A max length of 0 or less means no limit.
        text = text.substring(0, max);
      }
      f[F_VALUE] = text;
    }
    this.version++;
    requestRepaint();
  }

  // The value a field submits: null for an unchecked box; options' values joined by commas.
  public final String getValue(byte[] code) {
    Object[] f = field(code);
    if (f == null) {
      return null;
    }
    int kind = kindOf(code);
    if (code[0] == SELECT) {
      StringBuffer values = new StringBuffer();
      Vector options = (Vector) f[F_OPTIONS];
      for (int i = 0; options != null && i < options.size(); i++) {
        Object[] option = (Object[]) options.elementAt(i);
        if (((int[]) option[2])[0] == 1) {
          if (values.length() > 0) {
            values.append(',');
          }
          // Options are {label, value, int[] {selected}}; a missing value falls back to the label.
          values.append(option[1] != null ? (String) option[1] : (String) option[0]);
        }
      }
      return values.toString();
    }
    if (kind == CHECKBOX) {
      // A checked box with no value submits "on".
      return ((int[]) f[F_CHECKED])[0] == 1 ? (f[F_VALUE] != null ? (String) f[F_VALUE] : "on") : null;
    }
    return f[F_VALUE] == null ? "" : (String) f[F_VALUE];
  }

  public final void invalidate() {
    // Layout is only marked stale; updateLayout rebuilds it later, never while building.
    this.laidOut = false;
    this.version++;
  }

  public final void updateLayout() {
    if (!this.laidOut && !this.building) {
      layout();
    }
  }

  public final void setWidth(int w) {
    if (w != this.width) {
      this.width = (short) w;
      invalidate();
      updateLayout();
    }
  }

  public final void setHeight(int h) {
    if (h != this.height) {
      this.height = (short) h;
      clampScroll();
      // Centred content moves with the height.
      if (hasFlag(CENTER)) {
        invalidate();
      }
      this.version++;
    }
  }

  // Lays the items out top to bottom: text wraps at the view width, fields, images and entries
  // are blocks placed along the line.
  public final synchronized void layout() {
    this.layoutFont = TextUtil.toFont(this.font);
    this.boxes = new Vector();
    Vector built = this.boxes;
    this.left = this.margin;
    // A pan view has effectively no right edge (16383), so lines never wrap; others keep at least
    // 16 px, e.g. width 176 and margin 2 give 171.
    this.right = this.viewMode == PAN ? 0x3fff : Math.max(this.left + 16, this.width - this.margin - 3);
    this.lx = this.left;
    this.ly = this.margin;
    this.lineHeight = 0;
    this.lineStart = 0;
    this.lineAlign = 0;
    this.maxRight = 0;
    Vector order = new Vector();
    layoutSet(this.entries, order);
    // The last line is finished here so its boxes get aligned and its height counts in
    // totalHeight.
    finishLine();
    int contentWidth = this.maxRight + this.margin;
    this.totalHeight = this.ly + this.margin;
    if (hasFlag(CENTER)) {
      // Narrow content is centred both ways: width 176 and content 100 shift it by 38.
      int dx = Math.max(0, (this.width - contentWidth) / 2);
      int dy = Math.max(0, (this.height - this.totalHeight) / 2);
      for (int i = 0; i < built.size(); i++) {
        int[] rect = (int[]) ((Object[]) built.elementAt(i))[1];
        rect[0] += dx;
        rect[1] += dy;
      }
      // The shift is included so the horizontal scroll range covers it.
      contentWidth += dx;
    }
    this.contentSize = Math.max(1, contentWidth);
    int n = order.size();
    RecordSet[] sets = new RecordSet[n];
    int[] items = new int[n];
    int[][] rects = new int[n][];
    for (int i = 0; i < n; i++) {
      Object[] o = (Object[]) order.elementAt(i);
      int[] at = (int[]) o[1];
      sets[i] = (RecordSet) o[0];
      items[i] = at[0];
      // A focus rectangle is the union of the boxes the item produced.
      rects[i] = bounds(built, at[1], at[2], null, 0);
    }
    this.focusSets = sets;
    this.focusItems = items;
    this.focusRects = rects;
    this.laidOut = true;
    this.loadState |= 2;
    this.version++;
    // A pending focus wins; otherwise a focus whose item no longer lays out is dropped.
    if (this.pendingFocus >= 0) {
      applyPendingFocus();
    } else if (this.focusSet != null && focusPosition(this.focusSet, this.focusIndex) < 0) {
      setFocus(null, -1, false);
    }
    // Totals change with layout, so scroll positions are pulled back into range.
    clampScroll();
  }

  private void layoutSet(RecordSet set, Vector order) {
    for (int i = 0; i < set.count; i++) {
      int attr = set.attrs[i];
      // Style indexes are stored plus 1, so 0 (no style) becomes -1.
      int styleIndex = (attr >> 8) - 1;
      TextStyle st = styleIndex >= 0 && styleIndex < this.styles.size() ? (TextStyle) this.styles.elementAt(styleIndex) : null;
      // The first break ends the line, each further one leaves an empty line.
      for (int b = 0; b < (attr & 15); b++) {
        // A break on an empty line ends nothing; only later breaks add blank lines.
        if (this.lineStart < this.boxes.size()) {
          finishLine();
        } else if (b > 0) {
          this.ly += this.layoutFont.getHeight();
        }
      }
      if ((attr & 16) != 0 && st != null) {
        this.ly += st.getScaled(TextStyle.MARGIN_TOP, 0);
      }
      if ((attr & 32) != 0) {
        this.lx += 4;
      }
      // A line takes the alignment of the item that starts it.
      if (this.lx == this.left) {
        this.lineAlign = st == null ? 0 : st.get(TextStyle.ALIGN, 0);
      }
      Object child = set.children[i];
      byte[] code = child instanceof RecordSet ? ((RecordSet) child).bytes : (byte[]) child;
      if (code != null) {
        int from = this.boxes.size();
        layoutItem(set, i, code, st);
        // Only items that produced boxes become focusable, so hidden fields never take focus.
        if (canFocus(code) && this.boxes.size() > from) {
          order.addElement(new Object[] { set, new int[] { i, from, this.boxes.size() } });
        }
      }
      if (child instanceof RecordSet) {
        RecordSet sub = (RecordSet) child;
        // A collapsed group keeps its children out of the layout; shown children get their own
        // lines.
        if (code == null || code[0] != GROUP || RecordSet.isExpanded(code)) {
          finishLine();
          layoutSet(sub, order);
          finishLine();
        }
      }
    }
  }

  private void layoutItem(RecordSet set, int index, byte[] code, TextStyle st) {
    Font f = this.layoutFont;
    int fh = f.getHeight();
    int color = st != null && st.has(TextStyle.COLOR) ? st.get(TextStyle.COLOR, 0) : this.colors[1];
    switch (code[0]) {
      case TEXT:
        flow((String) getData(code), f, color, set, index, code);
        return;
      case LINK: {
        String text = (String) ((Object[]) getData(code))[0];
        // Empty link text becomes a space so the link still has a box to focus.
        flow(text == null || text.length() == 0 ? " " : text, f, st != null && st.has(TextStyle.COLOR) ? color : 0x0033cc, set, index, code);
        return;
      }
      case IMAGE: {
        Object[] data = (Object[]) getData(code);
        Image image = decodeImage(data);
        if (image != null) {
          place(code, image.getWidth(), image.getHeight(), null, set, index, color);
        } else {
          flow(data[0] != null ? (String) data[0] : " ", f, color, set, index, code);
        }
        return;
      }
      case INPUT:
      case SELECT: {
        Object[] data = (Object[]) getData(code);
        int kind = kindOf(code);
        int avail = this.right - this.left;
        int w;
        int h = fh + 4;
        if (kind == HIDDEN) {
          return;
        }
        if (kind == CHECKBOX) {
          // Checkboxes are square and at most 14 px.
          w = h = Math.min(fh, 12) + 2;
        } else if (kind == SUBMIT) {
          w = Math.min(avail, f.stringWidth(label(data)) + 10);
        } else if ((((Integer) data[F_LAYOUT]).intValue() & FULL_LINE) != 0) {
          if (this.lx > this.left) {
            finishLine();
          }
          w = avail;
        } else {
          int columns = ((Integer) data[F_COLUMNS]).intValue();
          // Example: avail 169 and 20 columns with a 6 px 'n' give max(112, 128) = 128.
          w = Math.min(avail, Math.max(avail * 2 / 3, columns > 1 ? columns * f.charWidth('n') + 8 : 0));
        }
        place(code, w, h, null, set, index, color);
        // Fields keep 2 px from what follows on the line.
        this.lx += 2;
        return;
      }
      default: {
        int size = set.sizes[index];
        // Sizes pack width in the high 16 bits and height in the low 16.
        place(code, size >>> 16, size & 0xffff, null, set, index, color);
        return;
      }
    }
  }

  public static String label(Object[] fieldData) {
    String value = (String) fieldData[F_VALUE];
    return value != null && value.length() > 0 ? value : fieldData[F_NAME] != null ? (String) fieldData[F_NAME] : " ";
  }

  private Image decodeImage(Object[] data) {
    // Bytes are decoded once; bytes that fail are dropped so they are not retried, and the name is
    // shown instead.
    if (data[2] == null && data[1] != null) {
      try {
        byte[] bytes = (byte[]) data[1];
        data[2] = Image.createImage(bytes, 0, bytes.length);
      } catch (Throwable e) {
        data[1] = null;
      }
    }
    return (Image) data[2];
  }

  private void place(byte[] code, int w, int h, String text, RecordSet set, int index, int color) {
    // A box wraps only when the line already holds something, so an over-wide box sits alone.
    if (this.lx + w > this.right && this.lx > this.left) {
      finishLine();
    }
    this.boxes.addElement(new Object[] { code, new int[] { this.lx, this.ly, w, h }, text, set, new int[] { index, color } });
    this.lx += w;
    this.lineHeight = Math.max(this.lineHeight, h);
  }

  // Flows words along the lines; a word wider than a line is cut.
  private void flow(String text, Font f, int color, RecordSet set, int index, byte[] code) {
    int fh = f.getHeight();
    StringBuffer segment = new StringBuffer();
    int segmentX = this.lx;
    int i = 0;
    int n = text.length();
    while (i < n) {
      int space = text.indexOf(' ', i);
      int end = space < 0 ? n : space + 1;
      // Spaces at the start of a line are dropped.
      if (space == i && this.lx == this.left && segment.length() == 0) {
        i = end;
        segmentX = this.lx;
        continue;
      }
      // A word fits by its width without the trailing space, which may hang past the right edge.
      int bare = f.substringWidth(text, i, (space < 0 ? n : space) - i);
      if (this.lx + bare > this.right && this.lx > this.left) {
        emit(segment, segmentX, fh, f, color, set, index, code);
        finishLine();
        segmentX = this.lx;
        // A piece that was only a space is dropped after the wrap.
        if (space == i) {
          i = end;
          continue;
        }
      }
      if (bare > this.right - this.left) {
        for (int k = i; k < end; ) {
          // Each line takes at least one character, so the loop ends even when a character is
          // wider than the line.
          int m = k + 1;
          while (m < end && f.substringWidth(text, k, m + 1 - k) <= this.right - this.lx) {
            m++;
          }
          segment.append(text.substring(k, m));
          this.lx += f.substringWidth(text, k, m - k);
          k = m;
          if (k < end) {
            emit(segment, segmentX, fh, f, color, set, index, code);
            finishLine();
            segmentX = this.lx;
          }
        }
        i = end;
        continue;
      }
      segment.append(text.substring(i, end));
      this.lx += f.substringWidth(text, i, end - i);
      i = end;
    }
    emit(segment, segmentX, fh, f, color, set, index, code);
  }

  private void emit(StringBuffer segment, int x, int fh, Font f, int color, RecordSet set, int index, byte[] code) {
    if (segment.length() == 0) {
      return;
    }
    String s = segment.toString();
    segment.setLength(0);
    // The box width ignores leading and trailing spaces.
    int w = f.stringWidth(s.trim());
    // A blank segment at the start of a line makes no box.
    if (s.trim().length() == 0 && x == this.left) {
      this.lx = x;
      return;
    }
    // Boxes are at least 1 px wide so they stay hittable.
    this.boxes.addElement(new Object[] { code, new int[] { x, this.ly, Math.max(w, 1), fh }, s, set, new int[] { index, color } });
    this.lineHeight = Math.max(this.lineHeight, fh);
  }

  private void finishLine() {
    int n = this.boxes.size();
    int lineRight = this.left;
    for (int i = this.lineStart; i < n; i++) {
      int[] rect = (int[]) ((Object[]) this.boxes.elementAt(i))[1];
      lineRight = Math.max(lineRight, rect[0] + rect[2]);
    }
    int shift = 0;
    // Align 8 centres the line, 4 puts it on the right; anything else stays left.
    if (this.lineAlign == 8) {
      shift = Math.max(0, (this.right - lineRight) / 2);
    } else if (this.lineAlign == 4) {
      shift = Math.max(0, this.right - lineRight);
    }
    for (int i = this.lineStart; i < n; i++) {
      int[] rect = (int[]) ((Object[]) this.boxes.elementAt(i))[1];
      rect[0] += shift;
      // Boxes are aligned to the bottom of the line.
      rect[1] += this.lineHeight - rect[3];
    }
    this.maxRight = Math.max(this.maxRight, lineRight + shift);
    this.ly += this.lineHeight;
    this.lx = this.left;
    this.lineHeight = 0;
    this.lineStart = n;
  }

  // The rectangle around the boxes from index from to to, or around the boxes of the item.
  private static int[] bounds(Vector boxes, int from, int to, RecordSet set, int index) {
    int[] r = null;
    for (int i = from; i < to; i++) {
      Object[] box = (Object[]) boxes.elementAt(i);
      // A null set takes every box in the range.
      if (set == null || box[3] == set && ((int[]) box[4])[0] == index) {
        int[] b = (int[]) box[1];
        if (r == null) {
          r = new int[] { b[0], b[1], b[2], b[3] };
        } else {
          int x2 = Math.max(r[0] + r[2], b[0] + b[2]);
          int y2 = Math.max(r[1] + r[3], b[1] + b[3]);
          r[0] = Math.min(r[0], b[0]);
          r[1] = Math.min(r[1], b[1]);
          r[2] = x2 - r[0];
          r[3] = y2 - r[1];
        }
      }
    }
    return r;
  }

  public final int getItemWidth(RecordSet set, int index) {
    updateLayout();
    int[] r = bounds(this.boxes, 0, this.boxes.size(), set, index);
    return r == null ? 0 : r[2];
  }

  // The item's boxes as Object[] {entry, int[] {x, y, w, h}} in page coordinates (copies).
  public final Vector getElementRects(RecordSet set, int index) {
    if (set == null || index < 0) {
      return null;
    }
    updateLayout();
    Vector boxes = this.boxes;
    Vector rects = new Vector();
    for (int i = 0; i < boxes.size(); i++) {
      Object[] box = (Object[]) boxes.elementAt(i);
      if (box[3] == set && ((int[]) box[4])[0] == index) {
        int[] b = (int[]) box[1];
        rects.addElement(new Object[] { box[0], new int[] { b[0], b[1], b[2], b[3] } });
      }
    }
    return rects;
  }

  public final Vector getRects() {
    return getElementRects(this.focusSet, this.focusIndex);
  }

  public final int[] getCaretRect() {
    // Before the first layout the caret is 12 px high.
    return new int[] { this.selectionEndX, this.selectionEndY, 2, this.layoutFont == null ? 12 : this.layoutFont.getHeight() };
  }

  public final boolean loadIfNeeded() {
    // The laid-out bit is set even when no layout is needed.
    this.loadState |= 2;
    if (!this.laidOut && !this.building) {
      layout();
      return true;
    }
    return false;
  }

  public final boolean preload() {
    this.loadState |= 4;
    boolean decoded = false;
    for (int i = 0; i < this.entries.count; i++) {
      byte[] code = getItem(this.entries, i);
      // Only top-level image entries are decoded here.
      if (code != null && code[0] == IMAGE) {
        Object[] data = (Object[]) getData(code);
        if (data[2] == null && data[1] != null) {
          decoded |= decodeImage(data) != null;
        }
      }
    }
    return decoded;
  }

  // Drops what can be rebuilt: the layout and the decoded images.
  public final synchronized void unload() {
    this.laidOut = false;
    this.boxes = new Vector();
    this.loadState = 0;
    for (int i = 0; i < this.entries.count; i++) {
      byte[] code = getItem(this.entries, i);
      if (code != null && code[0] == IMAGE) {
        ((Object[]) getData(code))[2] = null;
      }
    }
  }

  // A held page (refCount > 0) gives up one hold; otherwise its content is freed.
  public final void release() {
    // Each hold must be released once before the content goes.
    if (this.refCount > 0) {
      this.refCount--;
      return;
    }
    unload();
    clearEntries();
    this.images = null;
    this.pages = null;
    this.footer = null;
    this.complete = false;
    // The page's document id is unregistered only when the content is freed.
    PageDocument.unregister(this.docId);
  }

  public final void discard() {
    // Drops all holds, so the content is freed at once.
    this.refCount = 0;
    release();
  }

  public final void show() {
    this.complete = true;
    updateLayout();
    if (hasFocusItem()) {
      scrollIntoView(this.focusSet, this.focusIndex);
    }
    requestRepaint();
  }

  private void requestRepaint() {
    if (this.owner != null) {
      this.owner.requestRepaint();
    }
  }

  private int lineStep() {
    updateLayout();
    return (this.layoutFont == null ? 12 : this.layoutFont.getHeight()) + 2;
  }

  private int maxY() {
    return Math.max(0, this.totalHeight - this.height);
  }

  private int maxX() {
    return Math.max(0, this.contentSize - this.width);
  }

  private static int clamp(int v, int max) {
    return Math.max(0, Math.min(v, max));
  }

  private void clampScroll() {
    this.targetY = clamp(this.targetY, maxY());
    // X positions are shorts; clamping keeps them in range.
    this.targetX = (short) clamp(this.targetX, maxX());
    this.curY = clamp(this.curY, maxY());
    this.curX = (short) clamp(this.curX, maxX());
    this.textScroll = clamp(this.textScroll, maxY());
    this.textX = (short) clamp(this.textX, maxX());
  }

  // Scrolls the target (the pan of a row view) by pixels; true when it moved.
  public final boolean scrollBy(int dx, int dy) {
    updateLayout();
    boolean row = isRow();
    // Row views scroll their pan (textX, textScroll); other views scroll the target.
    int x0 = row ? this.textX : this.targetX;
    int y0 = row ? this.textScroll : this.targetY;
    int x = clamp(x0 + dx, maxX());
    int y = clamp(y0 + dy, maxY());
    if (row) {
      this.textX = (short) x;
      this.textScroll = y;
    } else {
      this.targetX = (short) x;
      this.targetY = y;
    }
    return x != x0 || y != y0;
  }

  // Scrolls by a view in the given directions (one line of overlap).
  public final boolean scrollTo(int dirX, int dirY) {
    // Example: height 176 and a 14 px line step scroll 162 px, keeping one line of overlap.
    return scrollBy(dirX * Math.max(16, this.width - 16), dirY * Math.max(lineStep(), this.height - lineStep()));
  }

  public final boolean scrollLine(int dir) {
    return scrollBy(0, dir * lineStep());
  }

  public final int moveBy(int arg, int action, int dx, int dy, int[] handled) {
    // 112 when the view moved, 0 when it was already at the edge.
    return scrollBy(dx, dy) ? 112 : 0;
  }

  public final int offsetTarget(int dy) {
    return clamp(this.textY + toPageUnits(dy), maxY());
  }

  public final void resetScroll() {
    this.targetX = 0;
    this.targetY = 0;
    this.textX = 0;
    this.textScroll = 0;
  }

  public final void restoreScroll(int x, int y) {
    setScrollX(x);
    setScrollY(y);
  }

  public final void setScrollX(int x) {
    // Current, target and pan agree, so the view is placed at once.
    this.targetX = this.curX = this.textX = (short) clamp(x, maxX());
  }

  public final void setScrollY(int y) {
    // textY is set too, so the y scroll of a row view matches.
    this.targetY = this.curY = this.textScroll = this.textY = clamp(y, maxY());
  }

  // Page units are view pixels; a row view is offset by its horizontal pan.
  public final int toPageUnits(int v) {
    return v;
  }

  public final int toPageHeight(int v) {
    return v;
  }

  public final int toViewX(int x) {
    return x - this.textX;
  }

  public final int toViewY(int y) {
    return y;
  }

  public final int toViewWidth(int w) {
    return w;
  }

  public final int toViewHeight(int h) {
    return h;
  }

  private synchronized int focusPosition(RecordSet set, int index) {
    if (!this.laidOut) {
      // Looking up a focus position may trigger a layout.
      updateLayout();
    }
    for (int i = 0; i < this.focusItems.length; i++) {
      if (this.focusSets[i] == set && this.focusItems[i] == index) {
        return i;
      }
    }
    return -1;
  }

  public final void setFocus(RecordSet set, int index, boolean scroll) {
    this.focusSet = set;
    // With no set the index is always -1.
    this.focusIndex = set == null ? -1 : index;
    this.hoverSet = this.focusSet;
    this.hoverIndex = this.focusIndex;
    this.version++;
    if (scroll && set != null) {
      scrollIntoView(set, index);
    }
  }

  // Focuses the first focusable item shown, or the first one at all.
  public final synchronized void focusFirst() {
    updateLayout();
    for (int i = 0; i < this.focusRects.length; i++) {
      if (this.focusRects[i][1] < this.targetY + this.height) {
        setFocus(this.focusSets[i], this.focusItems[i], true);
        return;
      }
    }
  }

  public final void scrollIntoView(RecordSet set, int index) {
    int position = focusPosition(set, index);
    if (position < 0) {
      return;
    }
    int[] r = this.focusRects[position];
    if (r[1] + r[3] > this.targetY + this.height) {
      // A rectangle below the view is brought up to the bottom edge plus the margin; one above
      // goes to the top less the margin.
      this.targetY = r[1] + r[3] - this.height + this.margin;
    }
    if (r[1] < this.targetY) {
      this.targetY = r[1] - this.margin;
    }
    if (r[0] + r[2] > this.targetX + this.width) {
      this.targetX = (short) (r[0] + r[2] - this.width);
    }
    if (r[0] < this.targetX) {
      this.targetX = (short) r[0];
    }
    this.targetY = clamp(this.targetY, maxY());
    this.targetX = (short) clamp(this.targetX, maxX());
  }

  private boolean isVisible(int[] r, int top) {
    return r[1] + r[3] > top && r[1] < top + this.height;
  }

  // Up/down on a plain page: focus the next focusable item when a short scroll shows it, else
  // scroll. Off the top of the page it sets bits 2 and 4 of handled so a tab strip takes focus.
  public final synchronized int moveFocusBy(int dir, int arg, int[] handled) {
    updateLayout();
    // One step is half the view, at least a line.
    int step = Math.max(lineStep(), this.height / 2);
    int position = focusPosition(this.focusSet, this.focusIndex);
    int top = this.targetY;
    int next = -1;
    if (position >= 0) {
      next = position + dir;
    } else {
      for (int i = 0; i < this.focusRects.length; i++) {
        int k = dir > 0 ? i : this.focusRects.length - 1 - i;
        int[] r = this.focusRects[k];
        if (dir > 0 ? r[1] + r[3] > top : r[1] < top + this.height) {
          next = k;
          break;
        }
      }
    }
    if (next >= 0 && next < this.focusRects.length) {
      int[] r = this.focusRects[next];
      int need;
      if (dir > 0) {
        // need is the scroll that shows the item; an item taller than the view needs only its top.
        need = r[3] > this.height ? r[1] - top : r[1] + r[3] - (top + this.height);
      } else {
        need = top - r[1];
      }
      // An item within one step is focused and scrolled to instead of plain scrolling.
      if (need <= step) {
        setFocus(this.focusSets[next], this.focusItems[next], true);
        return 112 | 256;
      }
    }
    if (scrollBy(0, dir * step)) {
      // A focus scrolled out of view is dropped.
      if (position >= 0 && !isVisible(this.focusRects[position], this.targetY)) {
        setFocus(null, -1, false);
      }
      return 112 | 256;
    }
    // When the page cannot scroll further, the next item is focused anyway.
    if (next >= 0 && next < this.focusRects.length) {
      setFocus(this.focusSets[next], this.focusItems[next], true);
      return 112 | 256;
    }
    if (dir < 0 && handled != null) {
      handled[0] |= 6;
    }
    return 0;
  }

  // After a page scroll: a focused item left behind gives the focus to the first (or last) item
  // in view; with jump (nothing scrolled) the focus goes on to the next item that way.
  public final synchronized int moveFocus(boolean jump, int dir) {
    updateLayout();
    int position = focusPosition(this.focusSet, this.focusIndex);
    int n = this.focusRects.length;
    if (jump) {
      int next = position < 0 ? (dir > 0 ? 0 : n - 1) : position + dir;
      if (next >= 0 && next < n && next != position) {
        setFocus(this.focusSets[next], this.focusItems[next], true);
        return 256 | 112;
      }
      return 0;
    }
    if (position >= 0 && isVisible(this.focusRects[position], this.targetY)) {
      return 0;
    }
    for (int i = 0; i < n; i++) {
      int k = dir > 0 ? i : n - 1 - i;
      int[] r = this.focusRects[k];
      if (r[1] >= this.targetY && r[1] + r[3] <= this.targetY + this.height) {
        setFocus(this.focusSets[k], this.focusItems[k], false);
        return 256;
      }
    }
    setFocus(null, -1, false);
    return 256;
  }

  // Keys of a caret view (text selection): the caret moves along the text boxes.
  public final int handle(int action, int arg, int[] handled) {
    updateLayout();
    Vector boxes = this.boxes;
    int n = boxes.size();
    if (n == 0) {
      return 0;
    }
    int current = caretBox();
    int next = current;
    if (action == Canvas.RIGHT || action == Canvas.LEFT) {
      // Left and right stop at the ends; they do not wrap.
      next = clamp(current + (action == Canvas.RIGHT ? 1 : -1), n - 1);
    } else if (action == Canvas.DOWN || action == Canvas.UP) {
      int[] at = (int[]) ((Object[]) boxes.elementAt(current))[1];
      int best = -1;
      for (int i = 0; i < n; i++) {
        int[] r = (int[]) ((Object[]) boxes.elementAt(i))[1];
        boolean beyond = action == Canvas.DOWN ? r[1] >= at[1] + at[3] : r[1] + r[3] <= at[1];
        // Vertical distance weighs 1000 per pixel, so the nearest line wins before the nearest
        // column.
        if (beyond && (best < 0 || distance(r, at) < distance((int[]) ((Object[]) boxes.elementAt(best))[1], at))) {
          best = i;
        }
      }
      next = best < 0 ? current : best;
    }
    int[] r = (int[]) ((Object[]) boxes.elementAt(next))[1];
    this.selectionEndX = r[0];
    this.selectionEndY = r[1];
    // Without an anchor the selection start follows the caret.
    if (!TextSelection.getInstance().hasAnchor()) {
      this.selectionStartX = r[0];
      this.selectionStartY = r[1];
    }
    if (r[1] < this.targetY || r[1] + r[3] > this.targetY + this.height) {
      // A caret leaving the view puts its box in the middle.
      this.targetY = clamp(r[1] - this.height / 2, maxY());
    }
    return 112;
  }

  private static int distance(int[] r, int[] at) {
    return Math.abs(r[1] - at[1]) * 1000 + Math.abs(r[0] - at[0]);
  }

  // The index of the box under the caret (the nearest line).
  public final int caretBox() {
    Vector boxes = this.boxes;
    int best = 0;
    for (int i = 0; i < boxes.size(); i++) {
      int[] r = (int[]) ((Object[]) boxes.elementAt(i))[1];
      if (r[0] == this.selectionEndX && r[1] == this.selectionEndY) {
        return i;
      }
      if (Math.abs(r[1] - this.selectionEndY) < Math.abs(((int[]) ((Object[]) boxes.elementAt(best))[1])[1] - this.selectionEndY)) {
        best = i;
      }
    }
    return best;
  }

  // The text of the boxes from index a to b in reading order, lines ended by '\n'.
  public final String textBetween(int a, int b) {
    Vector boxes = this.boxes;
    StringBuffer text = new StringBuffer();
    int y = -1;
    for (int i = Math.min(a, b); i <= Math.max(a, b) && i < boxes.size(); i++) {
      Object[] box = (Object[]) boxes.elementAt(i);
      int top = ((int[]) box[1])[1];
      if (box[2] != null) {
        // A box on a new line starts a new line of text.
        if (y >= 0 && top != y) {
          text.append('\n');
        }
        text.append((String) box[2]);
        y = top;
      }
    }
    return text.toString().trim();
  }

  public final Vector getBoxes() {
    updateLayout();
    return this.boxes;
  }

  // Activates the focused item (fire); the result is the repaint flags.
  public final int activateFocused() {
    Cursor.get().hide();
    if (isCol()) {
      return TextSelection.getInstance().mark(this);
    }
    byte[] code = getItem(this.focusSet, this.focusIndex);
    if (code == null) {
      return 0;
    }
    switch (code[0]) {
      case LINK: {
        String href = getSelectedUrl();
        if (href != null) {
          MainCanvas.getInstance().openUrl(href, 0);
        }
        return 0;
      }
      case SELECT:
        this.document.choose(code);
        return 2359418;
      case INPUT:
        return this.document.activate(code);
      default:
        if (code[0] >= 47 && code[0] <= 63) {
          TabContainer container = this.owner != null ? this.owner : MainCanvas.getInstance().activeContainer();
          return container.handleMessage(code, this);
        }
        return 0;
    }
  }

  // Finds the next text box holding the text (ignoring case), from the last one found, and
  // scrolls to it.
  public final boolean containsText(String text) {
    if (text == null || text.length() == 0) {
      return false;
    }
    updateLayout();
    Vector boxes = this.boxes;
    int n = boxes.size();
    String needle = text.toLowerCase();
    for (int k = 1; k <= n; k++) {
      // The search wraps round from the box after the last match; the first search starts at box
      // 0.
      int i = (this.found + k) % n;
      if (this.found < 0) {
        i = k - 1;
      }
      Object[] box = (Object[]) boxes.elementAt(i);
      // A match must lie inside one box; text split across boxes is not found.
      if (box[2] != null && ((String) box[2]).toLowerCase().indexOf(needle) >= 0) {
        this.found = i;
        int[] r = (int[]) box[1];
        if (r[1] < this.targetY || r[1] + r[3] > this.targetY + this.height) {
          this.targetY = clamp(r[1] - this.margin, maxY());
        }
        this.version++;
        return true;
      }
    }
    return false;
  }

  private int scrollX() {
    return isRow() ? this.textX : this.curX;
  }

  private int scrollY() {
    return isRow() ? this.textY : this.curY;
  }

  // Paints the parts of the page inside the rectangles (page coordinates) at view coordinates.
  public final void paintRects(Graphics2 g, Vector rects, boolean withFocus) {
    if (!this.building) {
      updateLayout();
    }
    Vector boxes = this.boxes;
    int sx = scrollX();
    int sy = scrollY();
    byte[] focused = withFocus ? getItem(this.focusSet, this.focusIndex) : null;
    for (int r = 0; r < rects.size(); r++) {
      int[] rect = (int[]) rects.elementAt(r);
      if (rect == null) {
        continue;
      }
      g.save();
      // Painting is clipped to both the rectangle and the view.
      g.clipRect(rect[0] - sx, rect[1] - sy, rect[2], rect[3]);
      g.clipRect(0, 0, this.width, this.height);
      g.setColor(this.colors[0]);
      g.fillRect(rect[0] - sx, rect[1] - sy, rect[2], rect[3]);
      g.translate(-sx, -sy);
      g.setFont(this.font);
      for (int i = 0; i < boxes.size(); i++) {
        Object[] box = (Object[]) boxes.elementAt(i);
        int[] b = (int[]) box[1];
        // Only boxes overlapping the rectangle are painted.
        if (b[0] < rect[0] + rect[2] && b[0] + b[2] > rect[0] && b[1] < rect[1] + rect[3] && b[1] + b[3] > rect[1]) {
          boolean isFocused = focused != null && box[3] == this.focusSet && ((int[]) box[4])[0] == this.focusIndex;
          paintBox(g, box, isFocused, i == this.found);
        }
      }
      g.restore();
    }
  }

  private void paintBox(Graphics2 g, Object[] box, boolean focused, boolean found) {
    byte[] code = (byte[]) box[0];
    int[] b = (int[]) box[1];
    int color = ((int[]) box[4])[1];
    int focus = this.colors[2];
    switch (code[0]) {
      case TEXT:
      case LINK:
      case IMAGE:
        if (box[2] == null && code[0] == IMAGE) {
          g.drawImage((Image) ((Object[]) getData(code))[2], b[0], b[1], 20);
          if (focused) {
            g.setColor(focus);
            g.drawRect(b[0], b[1], b[2] - 1, b[3] - 1, 0);
          }
          return;
        }
        if (focused || found) {
          g.setColor(focused ? focus : 0xffee88);
          g.fillRect(b[0] - 1, b[1], b[2] + 2, b[3]);
        }
        g.setColor(focused ? 0xffffff : color);
        g.drawString((String) box[2], b[0], b[1], b[2] + 8, b[3], 1, 1);
        if (code[0] == LINK) {
          g.drawLine(b[0], b[1] + b[3] - 1, b[0] + b[2] - 1, b[1] + b[3] - 1);
        }
        return;
      case INPUT:
      case SELECT:
        paintField(g, code, b, focused, color);
        return;
      default:
        if (focused) {
          g.setColor(blendFocus());
          g.fillRect(b[0], b[1], b[2], b[3]);
        }
        g.save();
        try {
          TabContainer.paintMessage(g, code, new int[] { b[0], b[1], b[2], b[3] }, this);
        } catch (RuntimeException e) {
        }
        g.restore();
        if (focused) {
          g.setColor(focus);
          g.drawRect(b[0], b[1], b[2] - 1, b[3] - 1, 0);
        }
        return;
    }
  }

  private int blendFocus() {
    int f = this.colors[2];
    int bg = this.colors[0];
    // One quarter focus to three quarters background per channel: 0x3366cc over white gives
    // 0xccd8f2.
    return ((f >> 16 & 0xff) + 3 * (bg >> 16 & 0xff)) / 4 << 16 | ((f >> 8 & 0xff) + 3 * (bg >> 8 & 0xff)) / 4 << 8
        | ((f & 0xff) + 3 * (bg & 0xff)) / 4;
  }

  private void paintField(Graphics2 g, byte[] code, int[] b, boolean focused, int color) {
    Object[] f = (Object[]) getData(code);
    int kind = kindOf(code);
    int x = b[0];
    int y = b[1];
    int w = b[2];
    int h = b[3];
    boolean button = kind == SUBMIT;
    g.setColor(button ? (focused ? this.colors[2] : 0xdddddd) : 0xffffff);
    g.fillRect(x, y, w, h);
    g.setColor(focused && !button ? this.colors[2] : 0x808080);
    g.drawRect(x, y, w - 1, h - 1, 0);
    if (focused && !button) {
      g.drawRect(x + 1, y + 1, w - 3, h - 3, 0);
    }
    if (kind == CHECKBOX) {
      if (((int[]) f[F_CHECKED])[0] == 1) {
        g.setColor(0);
        g.fillRect(x + 3, y + 3, w - 6, h - 6);
      }
      return;
    }
    String text = button ? label(f) : code[0] == SELECT ? getValueLabel(f) : f[F_VALUE] == null ? "" : (String) f[F_VALUE];
    if (kind == PASSWORD) {
      // Passwords show one '*' per character.
      text = new String(new char[text.length()]).replace('\0', '*');
    }
    int room = w - 6;
    if (code[0] == SELECT || kind == FILE) {
      // Choice and file fields keep 8 px for the arrow.
      room -= 8;
      g.setColor(0x404040);
      g.fillTriangle(x + w - 9, y + h / 2 - 1, x + w - 3, y + h / 2 - 1, x + w - 6, y + h / 2 + 2);
    }
    g.setColor(button ? (focused ? 0xffffff : 0) : color);
    g.drawClipped(text, x + 3, y, room, h, button ? 2 : 1, 2, "..", true, 0);
  }

  private static String getValueLabel(Object[] f) {
    Vector options = (Vector) f[F_OPTIONS];
    StringBuffer label = new StringBuffer();
    for (int i = 0; options != null && i < options.size(); i++) {
      Object[] option = (Object[]) options.elementAt(i);
      if (((int[]) option[2])[0] == 1) {
        if (label.length() > 0) {
          label.append(", ");
        }
        label.append((String) option[0]);
      }
    }
    return label.toString();
  }

  // Paints over the page: the caret of a caret view and the text selection.
  public final void paintExtras(Graphics2 g, int updateFlags) {
    if (!isCol()) {
      return;
    }
    g.save();
    g.translate(-scrollX(), -scrollY());
    TextSelection.getInstance().paint(g, this);
    int[] caret = getCaretRect();
    g.setColor(this.colors[2]);
    g.fillRect(caret[0] - 1, caret[1], caret[2], caret[3]);
    g.restore();
  }

  public final void paintScrollbar(Graphics2 g) {
    int total = this.totalHeight;
    if (total <= this.height || this.height <= 0) {
      return;
    }
    // The thumb is at least 8 px: height 176 on 528 of content gives 58, and scroll 176 of 352
    // puts it at 59.
    int thumb = Math.max(8, this.height * this.height / total);
    int y = scrollY() * (this.height - thumb) / Math.max(1, maxY());
    g.setColor(0xdddddd);
    g.fillRect(this.width - 3, 0, 3, this.height);
    g.setColor(this.colors[2]);
    g.fillRect(this.width - 3, y, 3, thumb);
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("MessageBuffer");
    // Repeats the static initializer, including the id count, for the MultiME reload.
    fieldMask = new byte[] { 2, 1, 1 };
    indexMask = new byte[] { 2 };
    lastId = 0;
  }

  public static void staticSuperCleaningRoutine() {
    // The masks are null after this, so staticClinitSuperClone must run before items are read
    // again.
    fieldMask = null;
    indexMask = null;
    lastId = 0;
  }
}
