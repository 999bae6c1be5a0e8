package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import multime.MultiME;

/**
 * The people search: its fields feed a HandshakeTask (0 number, 1 nick, 2 first name, 3 last name,
 * 4 e-mail, 5 city, 6 keywords, 7 gender, 8 "1" online only, 9 "low-high" age); the people found
 * are listed as they arrive.
 */
public final class Dialog extends Form implements CommandListener {

  private final Session account;
  /**
   * Only fields 0-7 are text fields. Field 7 holds the age, which getField reports as index 9.
   */
  private final TextField[] fields = new TextField[8];
  final Command search = new Command("Search", Command.OK, 1);
  final Command add = new Command("Add", Command.ITEM, 1);
  final Command open = new Command("Profile", Command.ITEM, 2);
  private final ChoiceGroup gender = new ChoiceGroup("Gender", ChoiceGroup.EXCLUSIVE, new String[] { "-", "female", "male" }, null);
  private final ChoiceGroup online = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, new String[] { "Online only" }, null);
  final List results = new List("Found", List.IMPLICIT);
  /** The Profiles found. */
  final Vector found = new Vector();
  private HandshakeTask task;

  static {
    MultiME.classLoaded("Dialog");
  }

  public Dialog(Session account) {
    super("Search");
    this.account = account;
    String[] labels = { "Number", "Nick", "First name", "Last name", "E-mail", "City", "Keywords", "Age (from-to)" };
    for (int i = 0; i < labels.length; i++) {
      append(fields[i] = new TextField(labels[i], "", 64, i == 0 ? TextField.NUMERIC : TextField.ANY));
    }
    append(gender);
    append(online);
    addCommand(search);
    addCommand(new Command("Back", Command.BACK, 2));
    setCommandListener(this);
    results.addCommand(add);
    results.addCommand(open);
    results.addCommand(new Command("Back", Command.BACK, 3));
    results.setCommandListener(this);
  }

  public final void show() {
    ChatScreen.show(this);
  }

  /** The text of field i, null when empty. */
  public final String getField(int i) {
    // Indices 0-6 are text fields, 7 is the gender index ("1" female, "2" male, empty for "-"), 8
    // is "1" or "0" and so is never null, and 9 is the age text.
    String text = i < 7 ? fields[i].getString().trim() : i == 7 ? (gender.getSelectedIndex() > 0 ? String.valueOf(gender.getSelectedIndex()) : "")
        : i == 8 ? (online.isSelected(0) ? "1" : "0") : fields[7].getString().trim();
    return text.length() == 0 ? null : text;
  }

  public final synchronized void store(Profile profile) {
    // Synchronized so that row i of results is always found.elementAt(i), which commandAction
    // relies on.
    found.addElement(profile);
    results.append(profile.id + " " + profile.nick + " (" + (profile.firstName + " " + profile.lastName).trim()
        + ") " + profile.age, null);
    results.setTitle("Found " + found.size());
    ChatScreen.repaint(results);
  }

  /** The search is over. */
  public final void finish() {
    results.setTitle("Found " + found.size() + ", done");
    ChatScreen.repaint(results);
  }

  /** The account changed: a search whose task failed or expired (no match ends it so) shows that it ended. */
  final void update() {
    // Only a task that expired before finishing counts as ended. A done task is left to finish.
    if (task != null && !task.isDone() && task.isExpired()) {
      task = null;
      results.setTitle(found.isEmpty() ? "Nothing found" : "Found " + found.size() + ", failed");
      ChatScreen.repaint(results);
    }
  }

  public void commandAction(Command c, Displayable d) {
    String label = c.getLabel();
    int i = results.getSelectedIndex();
    // A profile is taken only from the results list with a row selected, so add and open do
    // nothing otherwise.
    Profile p = d == results && i >= 0 ? (Profile) found.elementAt(i) : null;
    if ("Back".equals(label)) {
      if (d == results) {
        ChatScreen.show(this);
      } else {
        ChatScreen.open(ChatScreen.HOME, account, null);
      }
    } else if (c == search) {
      // A new search drops the previous results, and its task is kept so update can tell when it
      // expired.
      found.removeAllElements();
      results.deleteAll();
      results.setTitle("Found");
      account.run(task = new HandshakeTask(this));
      ChatScreen.show(results);
    } else if (c == add && p != null) {
      account.addContact(p.id, true);
      ChatScreen.open(ChatScreen.HOME, account, null);
    } else if (c == open && p != null) {
      Contact contact = (Contact) account.findContact(p.id);
      // A profile not in the list is shown through a new Contact that is not added to the account.
      ChatScreen.open(ChatScreen.PROFILE, account, contact != null ? contact : new Contact(account, p.id, p.nick));
    }
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("Dialog");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
