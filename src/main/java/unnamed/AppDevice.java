package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import multime.MultiME;

/**
 * The second protocol's contact list: the contacts kept in the store ("contacts": group, address,
 * name) shown under their group titles, each with its status icon and text.
 */
final class AppDevice extends ListScreen implements CommandListener, MenuListener {
  static final String STORE = "contacts";

  private final AppContext context;
  final Vector items = new Vector();
  private Vector records;
  private SettingsForm addForm;
  private final Element[] icon = new Element[1];

  static {
    MultiME.classLoaded("AppDevice");
  }

  AppDevice(AppContext context) {
    super(Widget.current());
    this.context = context;
    setTitle(Strings.get("contacts"));
    records = Storage.read(STORE);
    build();
  }

  /** Titles and items from the records; items already shown keep their status. */
  private synchronized void build() {
    // The old items are copied before clearing, so rows for addresses still stored are reused with
    // their status.
    Vector old = new Vector();
    for (int i = 0; i < items.size(); i++) old.addElement(items.elementAt(i));
    items.removeAllElements();
    Vector groups = new Vector();
    for (int i = 0; i < records.size(); i++) {
      String group = ((String[]) records.elementAt(i))[0];
      // Groups keep the order of their first record.
      if (!groups.contains(group)) groups.addElement(group);
    }
    for (int g = 0; g < groups.size(); g++) {
      String group = (String) groups.elementAt(g);
      items.addElement(new TitledItem(context, group, 0));
      for (int i = 0; i < records.size(); i++) {
        String[] r = (String[]) records.elementAt(i);
        if (!group.equals(r[0])) continue;
        PreferenceItem item = null;
        // Matched by address; a reused row takes the stored name as its label.
        for (int j = 0; j < old.size() && null == item; j++) {
          Object o = old.elementAt(j);
          if (o instanceof PreferenceItem && r[1].equals(((PreferenceItem) o).address)) {
            item = (PreferenceItem) o;
            item.initLabel(r[2]);
          }
        }
        items.addElement(null != item ? item : new PreferenceItem(context, r[1], r[2]));
      }
    }
    // The selected index is kept as a number though the list may now be longer or shorter.
    setSelected(selectedIndex);
  }

  final void open() {
    Displayable d = Widget.current();
    // host remembers the screen to go back to: never this list, a menu or null.
    if (d != this && !(d instanceof MenuScreen) && null != d) host = d;
    show();
  }

  final FormItem getSelected() {
    return selectedIndex >= 0 && selectedIndex < items.size()
        ? (FormItem) items.elementAt(selectedIndex) : null;
  }

  final PreferenceItem find(String address) {
    for (int i = 0; i < items.size(); i++) {
      Object o = items.elementAt(i);
      if (o instanceof PreferenceItem && ((PreferenceItem) o).address.equals(address)) {
        return (PreferenceItem) o;
      }
    }
    return null;
  }

  /** Stores a contact (one address once) and lists it. */
  final void addContact(String group, String address, String name) {
    // Every earlier record with the address goes, walking backwards so removals skip nothing; the
    // new record is appended, so the contact moves to the end of its group's records.
    for (int i = records.size() - 1; i >= 0; i--) {
      if (address.equals(((String[]) records.elementAt(i))[1])) records.removeElementAt(i);
    }
    records.addElement(new String[] { group, address, name });
    Storage.write(STORE, records);
    build();
    refresh();
  }

  /** Takes the contact out of the store and off the list (an empty group loses its title). */
  final void removeItem(PreferenceItem item) {
    // Titles come only from records, so build drops the title of a group with no records left.
    for (int i = records.size() - 1; i >= 0; i--) {
      if (item.address.equals(((String[]) records.elementAt(i))[1])) records.removeElementAt(i);
    }
    Storage.write(STORE, records);
    build();
    refresh();
  }

  final void setStatus(FormItem item, int status) {
    if (!(item instanceof PreferenceItem)) return;
    // Status 0 resets the item; any other value is narrowed to a byte.
    if (0 == status) {
      ((PreferenceItem) item).resetStatus();
    } else {
      ((PreferenceItem) item).setStatus((byte) status);
    }
    refresh();
  }

  /** A message for one of the contacts: shown with the contact's name. */
  final void dispatch(Event event) {
    PreferenceItem item = find(event.getId());
    UiActions.showText(this, (null == item ? event.getId() : item.getLabel()) + ": " + event.getText());
  }

  /** The plainest add form: group, address, name; the group of the row given comes first. */
  final void showAdd(FormItem at) {
    String group = "";
    // Walks up from the row to the nearest title; the row itself counts when it is a title. A null
    // row gives index -1, so the group stays empty.
    for (int i = items.indexOf(at); i >= 0 && 0 == group.length(); i--) {
      if (items.elementAt(i) instanceof TitledItem) group = ((FormItem) items.elementAt(i)).getLabel();
    }
    addForm = new SettingsForm("contacts", "A1", "t", this);
    addForm.addText(0, "group", group, 32, TextField.ANY);
    addForm.addText(1, "login", "", 64, TextField.ANY);
    addForm.addText(2, "name", "", 32, TextField.ANY);
    addForm.build();
    addForm.show();
  }

  public void commandAction(Command c, Displayable d) {
    if (d != addForm) {
      super.commandAction(c, d);
      return;
    }
    if (MultiME.previewCommandAction(this, c, d)) return;
    SettingsForm form = addForm;
    // addForm is cleared before closing, so later commands from that form fall through to the
    // list's own handling.
    addForm = null;
    form.close();
    // As in the other messenger forms, the ok command applies.
    String address = form.getText(1).trim();
    // An empty address adds nothing; group and name may be empty.
    if (c == form.okCommand && 0 < address.length()) {
      addContact(form.getText(0).trim(), address, form.getText(2).trim());
    }
  }

  public void onCommand(MenuScreen screen, CommandMenu menu, int command) {
    if (FormItem.ADD == command) showAdd(null);
  }

  protected int getItemCount() {
    return items.size();
  }

  protected int getItemHeight(int index) {
    // Title rows are font 1 plus 2; contact rows the taller of font 0 plus 2 and icon plus 2.
    // icon[0] is cleared so a row without icon does not take the previous row's.
    if (!(items.elementAt(index) instanceof PreferenceItem)) return fonts[1].getHeight() + 2;
    icon[0] = null;
    ((FormItem) items.elementAt(index)).resolveItem(icon);
    return Math.max(fonts[0].getHeight() + 2, null == icon[0] ? 0 : icon[0].height + 2);
  }

  protected void paintItem(Painter painter, int index, int top, int width, int bottom) {
    FormItem item = (FormItem) items.elementAt(index);
    painter.setAnchor((byte) 1);
    if (item instanceof LabelItem) {
      painter.setFont(fonts[1]);
      painter.drawText(item.getLabel(), 2 + 8 * ((LabelItem) item).level, top, width - 4, bottom - top);
      return;
    }
    painter.setFont(fonts[0]);
    icon[0] = null;
    item.resolveItem(icon);
    String status = item.getStatusText();
    int sw = null == status ? 0 : fonts[0].stringWidth(status);
    // Status text sits right but starts no further left than mid-row: width 200, status 150 wide
    // gives x = max(48, 100) = 100.
    int x = Math.max(width - sw - 2, width / 2);
    // The label runs from x 10 and ends 4 pixels before the status.
    painter.drawIconText(icon, item.getLabel(), null, 10, top, x - 14, bottom - top);
    painter.drawText(status, x, top, width - x - 2, bottom - top);
  }

  protected void handleKey(int keyCode, int action, int flags) {
    FormItem before = getSelected();
    super.handleKey(keyCode, action, flags);
    FormItem after = getSelected();
    // Exit and enter run only when the selection really changed.
    if (before != after) {
      if (null != before) before.onExit();
      if (null != after) after.onEnter();
    }
  }

  protected void onFire() {
    FormItem item = getSelected();
    if (null != item) {
      CommandMenu menu = createMenu();
      item.onShow(menu);
      menu.popup(null, 0);
    }
  }

  /** The row's menu and the list's own entry (add a contact). */
  protected CommandMenu createMenu() {
    FormItem item = getSelected();
    CommandMenu menu;
    if (null == item) {
      menu = new CommandMenu();
      menu.listener = this;
    } else {
      menu = item.buildMenu();
    }
    // The add entry is appended to both the row's menu and the bare one.
    menu.addItem("add", null, FormItem.ADD);
    return menu;
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("AppDevice");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
