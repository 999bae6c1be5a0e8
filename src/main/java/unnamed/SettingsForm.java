package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import multime.MultiME;

/**
 * A settings form: numbered text and yes/no fields, a message line and two commands that go to
 * the given listener.
 */
final class SettingsForm extends Form {
  final Command okCommand;
  final Command cancelCommand;
  private final CommandListener listener;
  private final Vector fields = new Vector();
  private StringItem message;
  private Displayable previous;

  static {
    MultiME.classLoaded("SettingsForm");
  }

  SettingsForm(String title, String cancelKey, String okKey, CommandListener listener) {
    super(Strings.get(title));
    this.listener = listener;
    cancelCommand = new Command(Strings.get(cancelKey), Command.BACK, 1);
    okCommand = new Command(Strings.get(okKey), Command.SCREEN, 1);
  }

  /**
   * Pads the vector with nulls so index i exists; put(3, f) on an empty form gives [null, null,
   * null, f]. build skips the gaps.
   */
  private void put(int i, Item item) {
    while (fields.size() <= i) fields.addElement(null);
    fields.setElementAt(item, i);
  }

  final void addText(int i, String key, String value, int max, int constraints) {
    // A null value shows as empty. A value longer than max is cut to max characters, because a
    // TextField refuses text longer than its maximum size.
    String text = null == value ? "" : value;
    put(i, new TextField(Strings.get(key), text.length() > max ? text.substring(0, max) : text, max,
        constraints));
  }

  final void addBool(int i, String key, boolean value) {
    // A one-entry MULTIPLE group without a label works as a checkbox whose entry carries the text.
    ChoiceGroup box = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
    box.append(Strings.get(key), null);
    box.setSelectedIndex(0, value);
    put(i, box);
  }

  /** Puts the fields on the form in their order and joins the commands to the listener. */
  final void build() {
    // Clears the form first so build can run again without adding every item twice.
    deleteAll();
    if (null != message) append(message);
    for (int i = 0; i < fields.size(); i++) {
      if (null != fields.elementAt(i)) append((Item) fields.elementAt(i));
    }
    addCommand(cancelCommand);
    addCommand(okCommand);
    setCommandListener(listener);
  }

  final void show() {
    // Remembers the screen shown now so that close returns to it.
    previous = Widget.current();
    Widget.display(this);
  }

  final void close() {
    Widget.display(previous);
  }

  final String getText(int i) {
    // Null when there is no field i or it is not a text field.
    Object f = i < fields.size() ? fields.elementAt(i) : null;
    return f instanceof TextField ? ((TextField) f).getString() : null;
  }

  final boolean getBool(int i, int def) {
    Object f = i < fields.size() ? fields.elementAt(i) : null;
    // def is the answer when field i is missing or not a yes/no field; any nonzero def means true.
    return f instanceof ChoiceGroup ? ((ChoiceGroup) f).isSelected(0) : 0 != def;
  }

  /** A message line above the fields: the key's text and the given text. */
  final void setMessage(String key, String text) {
    // The first call inserts the line at the top. Later calls change it in place, so the form
    // keeps at most one message line.
    if (null == message) {
      message = new StringItem(Strings.get(key), text);
      insert(0, message);
    } else {
      message.setLabel(Strings.get(key));
      message.setText(text);
    }
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("SettingsForm");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
