package unnamed;

import multime.MultiME;

/**
 * A row of the contact-items list: a stored contact (model = its address) or a title. Its menu
 * is the shared form; the commands come back to handleKey.
 */
abstract class FormItem {
  static final int ADD = 1;
  static final int SHOW = 3;
  static final int REMOVE = 5;
  /** Status commands: STATUS + status. */
  static final int STATUS = 100;

  static Form3 form = new Form3();

  AppContext context;
  String model;
  /** An icon of the status set shown instead of the status icon; -1 none. */
  int index = -1;

  static {
    MultiME.classLoaded("FormItem");
  }

  public abstract void setLabel(String label);

  public abstract String getLabel();

  public abstract Form3 buildForm();

  public abstract void resolveItem(Element[] out);

  public abstract String getStatusText();

  protected abstract void onShow(Form3 form);

  public abstract void onEnter();

  public abstract void onExit();

  protected abstract boolean handleEvent(Event event);

  /** The label, or the address when there is none. */
  final void initLabel(String label) {
    setLabel(StringUtil.isEmpty(label) ? model : label);
  }

  final Element findElement() {
    return index < 0 ? null : context.resolver.getIcon(index);
  }

  /** A stored item: it has an address. */
  final boolean needsLabel() {
    return null != model;
  }

  final boolean hasStatus() {
    return !StringUtil.isEmpty(getStatusText());
  }

  /** The item's own entries: show it, and one per status. */
  final void attachTo(Form3 menu) {
    menu.addItem("K", null, SHOW);
    context.resolver.addCommands(menu, STATUS);
  }

  public void handleKey(int key) {
    AppDevice device = context.device;
    if (SHOW == key) {
      UiActions.showText(device, getLabel() + (null == model ? "" : "\n" + model)
          + (hasStatus() ? "\n" + getStatusText() : ""));
    } else if (ADD == key && null != device) {
      device.showAdd(this);
    } else if (key >= STATUS && null != device) {
      device.setStatus(this, key - STATUS);
    }
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("FormItem");
    form = new Form3();
  }

  public static void staticSuperCleaningRoutine() {
    form = new Form3();
  }
}
