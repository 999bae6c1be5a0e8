package unnamed;

import multime.MultiME;

/**
 * A row of the contact-items list: a stored contact (with its address) or a title. Its menu
 * is the shared menu; the commands come back to handleCommand.
 */
abstract class FormItem {
  /**
   * Command ids. Status commands start at STATUS, so ids below 100 stay free for item commands.
   */
  static final int ADD = 1;
  static final int SHOW = 3;
  static final int REMOVE = 5;
  /** Status commands: STATUS + status. */
  static final int STATUS = 100;

  /**
   * Shared by all items. Both static routines replace it, so a reference held from before no
   * longer points at the shared menu.
   */
  static CommandMenu menu = new CommandMenu();

  AppContext context;
  String address;
  /** An icon of the status set shown instead of the status icon; -1 none. */
  int iconIndex = -1;

  static {
    MultiME.classLoaded("FormItem");
  }

  public abstract void setLabel(String label);

  public abstract String getLabel();

  public abstract CommandMenu buildMenu();

  public abstract void resolveItem(Element[] out);

  public abstract String getStatusText();

  protected abstract void onShow(CommandMenu form);

  public abstract void onEnter();

  public abstract void onExit();

  protected abstract boolean handleEvent(Event event);

  /** The label, or the address when there is none. */
  final void initLabel(String label) {
    // A null or empty label falls back to the address, which is null for a title.
    setLabel(StringUtil.isEmpty(label) ? address : label);
  }

  final Element findElement() {
    // A negative index means no icon of its own.
    return iconIndex < 0 ? null : context.resolver.getIcon(iconIndex);
  }

  /** A stored item: it has an address. */
  final boolean hasAddress() {
    return null != address;
  }

  final boolean hasStatus() {
    return !StringUtil.isEmpty(getStatusText());
  }

  /** The item's own entries: show it, and one per status. */
  final void attachTo(CommandMenu menu) {
    // Adds to the menu passed in, which hides the shared static field.
    menu.addItem("K", null, SHOW);
    context.resolver.addCommands(menu, STATUS);
  }

  public void handleCommand(int command) {
    AppDevice device = context.device;
    // SHOW runs even without a device; ADD and status commands are dropped when context.device is
    // null.
    if (SHOW == command) {
      // Label, address and status on separate lines; a missing part leaves no empty line.
      UiActions.showText(device, getLabel() + (null == address ? "" : "\n" + address)
          + (hasStatus() ? "\n" + getStatusText() : ""));
    } else if (ADD == command && null != device) {
      device.showAdd(this);
    } else if (command >= STATUS && null != device) {
      device.setStatus(this, command - STATUS);
    }
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("FormItem");
    menu = new CommandMenu();
  }

  public static void staticSuperCleaningRoutine() {
    menu = new CommandMenu();
  }
}
