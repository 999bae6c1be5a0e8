package unnamed;

import multime.MultiME;

/** A title row of the contact-items list, indented by its level. */
class LabelItem extends FormItem {
  private String label;
  int level;

  static {
    // Called when the class is first used; staticClinitSuperClone repeats the same call.
    MultiME.classLoaded("LabelItem");
  }

  LabelItem(AppContext context, String label) {
    this.context = context;
    initLabel(label);
  }

  final void setLevel(int level) {
    this.level = level;
  }

  public final void setLabel(String label) {
    this.label = label;
  }

  public final String getLabel() {
    return label;
  }

  /** A title offers only the list's own entries. */
  public CommandMenu buildMenu() {
    // The shared menu is emptied and taken over on each call, so entries another item left in it
    // never show under a title.
    menu.clear();
    menu.owner = this;
    return menu;
  }

  public void resolveItem(Element[] out) {
    // Only the first slot is written, so the caller must pass an array with at least one element.
    out[0] = findElement();
  }

  public String getStatusText() {
    // A title row has no status line.
    return null;
  }

  protected void onShow(CommandMenu form) {
  }

  public void onEnter() {
  }

  public void onExit() {
  }

  protected boolean handleEvent(Event event) {
    return false;
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("LabelItem");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
