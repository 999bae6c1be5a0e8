package unnamed;

import multime.MultiME;

/**
 * A status set: for each status its icon (a column of the icon strip) and its text key, and the
 * order in which the statuses are offered as commands. It describes and resolves a ByteState.
 */
class Formatter {
  private final int[] columnOrder;
  private final int[] iconIndexes;
  private final String[] commandKeys;
  private final Element[] icons;

  static {
    MultiME.classLoaded("Formatter");
  }

  Formatter(ResourceImage strip, int[] columnOrder, int[] iconIndexes, String[] commandKeys) {
    this.columnOrder = columnOrder;
    this.iconIndexes = iconIndexes;
    this.commandKeys = commandKeys;
    // One column per icon index in use, up to the largest. E.g. indexes {0, 2, 1, 2} need 3
    // columns, and the strip is cut into that many.
    int columns = 0;
    for (int i = 0; i < iconIndexes.length; i++) {
      columns = Math.max(columns, iconIndexes[i] + 1);
    }
    icons = new Element[columns];
    // Without a strip every icon stays null.
    for (int i = 0; null != strip && i < columns; i++) {
      icons[i] = strip.column(i, columns);
    }
  }

  /** The icon of a status, or null for an unknown status or a missing image. */
  final Element getIcon(int status) {
    // Unknown statuses give null instead of throwing.
    if (status < 0 || status >= iconIndexes.length) return null;
    return icons[iconIndexes[status]];
  }

  final Element resolve(ByteState state) {
    return getIcon(state.kind());
  }

  final String describeCode(byte code) {
    // Negative or too large codes and statuses without a key describe as empty text.
    if (code < 0 || code >= commandKeys.length || null == commandKeys[code]) return "";
    return Strings.get(commandKeys[code]);
  }

  final String describeState(ByteState state) {
    String text = describeCode(state.kind());
    String extra = state.getText();
    if (StringUtil.isEmpty(extra)) return text;
    // E.g. "away: back soon"; without a key only the extra text is shown.
    return 0 == text.length() ? extra : text + ": " + extra;
  }

  /** Adds one command per status that has a key, in column order; command = base + status. */
  final void addCommands(CommandMenu menu, int base) {
    for (int i = 0; i < columnOrder.length; i++) {
      int status = columnOrder[i];
      // columnOrder sets the menu order. Statuses past the key list or without a key get no
      // command.
      if (status < commandKeys.length && null != commandKeys[status]) {
        // The receiver subtracts base to get the status back.
        menu.addItem(commandKeys[status], null, base + status);
      }
    }
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("Formatter");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
