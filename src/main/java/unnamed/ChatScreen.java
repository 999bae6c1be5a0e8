package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import multime.MultiME;

/**
 * The messenger's screens: sign on, the contact list, a contact's chat and commands, the editors,
 * profiles, own status and the events (received messages and notices). The search is Dialog.
 */
public final class ChatScreen implements CommandListener, ItemStateListener {

  /**
   * Screen kinds. HOME, EVENTS and STATUS are built as Lists and all the others as Forms, so only
   * the Form kinds may use form or field().
   */
  static final int HOME = 0, SIGN_ON = 1, CONTACT = 2, EDITOR = 3, URL = 4, ASK = 5, PROFILE = 6, OWN_PROFILE = 7,
      EVENTS = 8, STATUS = 9, ADD = 10;

  /** The messenger screen shown last. */
  static ChatScreen current;
  /** The people search opened last; it follows the account while no other messenger screen is shown. */
  static Dialog search;
  /** What was shown before the messenger (Back from the contact list). */
  private static Displayable outside;

  final int kind;
  final Session account;
  final Contact contact;
  final Screen screen;
  final Vector commands = new Vector();
  final Vector fields = new Vector();
  Task task;
  private boolean typing;

  static {
    MultiME.classLoaded("ChatScreen");
  }

  private ChatScreen(int kind, Session account, Contact contact, Screen screen) {
    this.kind = kind;
    this.account = account;
    this.contact = contact;
    this.screen = screen;
    screen.setCommandListener(this);
  }

  static void showHome() {
    Session account = AppContext.getInstance().session;
    if (current == null) {
      // Only taken while no messenger screen is current, so Back from the contact list returns to
      // what was shown before the messenger, never to another messenger screen.
      outside = AppContext.getInstance().display.getCurrent();
    }
    open(account == null ? SIGN_ON : HOME, account, null);
  }

  /** Builds and shows a screen of the kind. */
  static ChatScreen open(int kind, Session account, Contact contact) {
    ChatScreen s;
    if (kind == HOME || kind == EVENTS || kind == STATUS) {
      // STATUS is exclusive so exactly one status stays chosen. The implicit lists fire a command
      // on select.
      s = new ChatScreen(kind, account, contact, new List("", kind == STATUS ? List.EXCLUSIVE : List.IMPLICIT));
    } else {
      s = new ChatScreen(kind, account, contact, new Form(""));
    }
    Form form = s.screen instanceof Form ? (Form) s.screen : null;
    if (kind == SIGN_ON) {
      form.setTitle("Sign on");
      // The field order is relied on by commandAction: text(0) is the number, 1 the password, 2
      // the server, 3 the port.
      s.field("Number", account == null ? Settings.getString(Settings.CHAT_UIN) : account.id, TextField.NUMERIC);
      s.field("Password", account == null ? Settings.getString(Settings.CHAT_PASSWORD) : account.password, TextField.PASSWORD);
      s.field("Server", Settings.getString(Settings.CHAT_HOST), TextField.ANY);
      s.field("Port", Settings.getString(Settings.CHAT_PORT), TextField.NUMERIC);
      s.command("Sign on", Command.OK);
    } else if (kind == HOME) {
      // Open is added first because it becomes the list's select command below.
      s.command("Open", Command.ITEM);
      s.command("Add", Command.SCREEN);
      s.command("Events", Command.SCREEN);
      s.command("Search", Command.SCREEN);
      s.command("My profile", Command.SCREEN);
      s.command("Status", Command.SCREEN);
      s.command("Sign on", Command.SCREEN);
      s.command("Sign off", Command.SCREEN);
      ((List) s.screen).setSelectCommand((Command) s.commands.elementAt(0));
    } else if (kind == CONTACT) {
      account.active = contact;
      s.command("Write", Command.ITEM);
      s.command("Send URL", Command.SCREEN);
      s.command("Profile", Command.SCREEN);
      s.command("Away text", Command.SCREEN);
      s.command("Visible list", Command.SCREEN);
      s.command("Invisible list", Command.SCREEN);
      s.command("Ignore list", Command.SCREEN);
      s.command("Ask authorization", Command.SCREEN);
      s.command("Grant authorization", Command.SCREEN);
    } else if (kind == EDITOR || kind == ASK) {
      form.setTitle(contact.getName());
      s.field(kind == ASK ? "Reason" : "Message", "", TextField.ANY);
      form.setItemStateListener(s);
      s.command("Send", Command.OK);
    } else if (kind == URL) {
      form.setTitle(contact.getName());
      s.field("URL", "http://", TextField.URL);
      s.field("Description", "", TextField.ANY);
      s.command("Send", Command.OK);
    } else if (kind == PROFILE) {
      // The fetch runs on the account. update shows "..." until it is done and "(failed)" once it
      // has expired.
      ProfileFetcher fetch = new ProfileFetcher(contact);
      s.task = fetch;
      account.run(fetch);
    } else if (kind == OWN_PROFILE) {
      form.setTitle("My profile");
      s.command("Save", Command.OK);
      s.command("Load", Command.SCREEN);
      s.fillProfile();
    } else if (kind == EVENTS) {
      s.command("Grant", Command.ITEM);
      s.command("Deny", Command.ITEM);
    } else if (kind == STATUS) {
      // List positions match Encoding.NAMES, so the account's option value selects its status and
      // a chosen index is passed back to setStatus.
      for (int i = 0; i < Encoding.NAMES.length; i++) {
        ((List) s.screen).append(Encoding.NAMES[i], null);
      }
      ((List) s.screen).setSelectedIndex(account.options.getValue(), true);
      s.command("OK", Command.OK);
    } else if (kind == ADD) {
      form.setTitle("Add contact");
      s.field("Number", "", TextField.NUMERIC);
      s.command("Add", Command.OK);
    }
    // Every screen gets Back, added after its own commands.
    s.command("Back", Command.BACK);
    // Filled before it is shown, so the first paint already has the content.
    s.update();
    show(s);
    return s;
  }

  private static void show(ChatScreen s) {
    current = s;
    AppContext.getInstance().display.setCurrent(s.screen);
  }

  /** Shows another messenger screen (Dialog's search), keeping Back to the contact list. */
  static void show(Displayable d) {
    // With current null, refresh updates the people search instead of a ChatScreen.
    current = null;
    AppContext.getInstance().display.setCurrent(d);
  }

  private void field(String label, String text, int constraints) {
    // A null text becomes empty. Fields hold at most 256 characters.
    TextField f = new TextField(label, text == null ? "" : text, 256, constraints);
    fields.addElement(f);
    ((Form) screen).append(f);
  }

  private String text(int i) {
    return ((TextField) fields.elementAt(i)).getString().trim();
  }

  private void command(String label, int type) {
    // The priority follows the order of adding, from 1, so commands are offered in the order they
    // are built.
    Command c = new Command(label, type, commands.size() + 1);
    commands.addElement(c);
    screen.addCommand(c);
  }

  /** The account changed: its messenger screen shown is built again. */
  static void refresh(Session account) {
    // current is read once because other threads may replace it meanwhile.
    ChatScreen s = current;
    try {
      // Only the shown screen of the changed account is rebuilt. Changes to another account are
      // ignored.
      if (s != null && s.account == account) {
        s.update();
        repaint(s.screen);
      } else if (s == null && search != null) {
        search.update();
      }
    } catch (RuntimeException e) {
      // a screen being painted meanwhile: the next change builds it again
    }
  }

  /** MicroEmulator paints a new title only when the screen is next painted: setTicker asks for that. */
  static void repaint(Displayable d) {
    d.setTicker(d.getTicker());
  }

  /**
   * Synchronized because refresh on other threads and commandAction both rebuild the same screen.
   */
  private synchronized void update() {
    if (kind == HOME) {
      String state = account.signedOn ? "online" : account.connection != null ? "signing on" : "offline";
      if (account.lastError != null) {
        state += ", error " + account.lastError.getMessage();
      }
      screen.setTitle(account.id + " " + state + " (" + account.events.size() + ")");
      List list = (List) screen;
      // The selection is kept across the rebuild if its index is still within the new list.
      int selected = list.getSelectedIndex();
      list.deleteAll();
      for (int i = 0; i < account.contacts.size(); i++) {
        list.append(describe((Contact) account.contacts.elementAt(i)), null);
      }
      if (selected >= 0 && selected < list.size()) {
        list.setSelectedIndex(selected, true);
      }
    } else if (kind == CONTACT) {
      Form form = (Form) screen;
      form.setTitle(contact.getName());
      form.deleteAll();
      // Showing or rebuilding a chat marks its messages read.
      contact.unread = 0;
      form.append(describe(contact) + "\n");
      for (int i = 0; i < contact.history.size(); i++) {
        Event e = (Event) contact.history.elementAt(i);
        // Events whose session is the contact itself are the user's own and get "> ". Received
        // ones get "< ".
        boolean sent = e.getSession() == contact;
        String mark = e.getMode() == 5 ? " (delivered)" : e.getMode() == 4 ? " (sent)" : "";
        form.append(new StringItem(null, (sent ? "> " : "< ") + e.getText() + mark + (e.isOffline() ? " (offline)" : "") + "\n"));
      }
    } else if (kind == PROFILE) {
      Profile p = ((ProfileFetcher) task).profile;
      screen.setTitle(contact.getName() + (task.isDone() ? "" : task.isExpired() ? " (failed)" : " ..."));
      Form form = (Form) screen;
      form.deleteAll();
      // labels and values must stay the same length and in the same order. Empty values are left
      // out.
      String[] labels = { "Nick", "First name", "Last name", "E-mail", "City", "State", "Homepage", "Birth date",
          "Age", "Gender", "Company", "Department", "Position", "About", "Interests" };
      String[] values = { p.nick, p.firstName, p.lastName, p.email, p.homeCity, p.homeState, p.website,
          p.birthDate, String.valueOf(p.age), gender(p.gender), p.employer, p.department, p.title, p.hobbies,
          p.interests };
      for (int i = 0; i < labels.length; i++) {
        if (!StringUtil.isEmpty(values[i])) {
          form.append(new StringItem(labels[i], values[i]));
        }
      }
    } else if (kind == OWN_PROFILE && task != null) {
      // A ProfileFetcher is a load. Any other task here is the save.
      boolean load = task instanceof ProfileFetcher;
      screen.setTitle(task.isDone() ? (load ? "Loaded" : "Saved") : task.isExpired() ? "Failed" : load ? "Loading" : "Saving");
      // The task is cleared so the fields are refilled from account.profile only once per load.
      if (load && task.isDone()) {
        task = null;
        fillProfile();
      }
    } else if (kind == EVENTS) {
      List list = (List) screen;
      list.setTitle("Events");
      list.deleteAll();
      // Newest first, so list index i is event size - 1 - i. The Grant and Deny handling relies on
      // that.
      for (int i = account.events.size() - 1; i >= 0; i--) {
        list.append(describe(account.events.elementAt(i)), null);
      }
    }
  }

  private static String gender(int code) {
    // Codes match the Gender choice positions: 0 "-", 1 female, 2 male.
    return code == 1 ? "female" : code == 2 ? "male" : "";
  }

  static String describe(Contact c) {
    StringBuffer b = new StringBuffer(c.getName());
    b.append(c.isOffline() ? " - offline" : " - " + c.clientInfo);
    if (c.statusText != null) {
      b.append(" \"").append(c.statusText).append('"');
    }
    if (c.typing) {
      b.append(" (typing)");
    }
    if (c.unread > 0) {
      b.append(" +").append(c.unread);
    }
    if (c.isAuthorized()) {
      b.append(" (authorized)");
    }
    b.append(c.getVisibleItemId() != 0 ? " [visible]" : "").append(c.getInvisibleItemId() != 0 ? " [invisible]" : "");
    return b.append(c.getIgnoreItemId() != 0 ? " [ignored]" : "").toString();
  }

  static String describe(Object event) {
    if (event instanceof Event) {
      Event e = (Event) event;
      return e.getId() + (e.isOffline() ? " (offline): " : ": ") + e.getText();
    }
    Message m = (Message) event;
    // Indexed by message type. Types with an empty word, or beyond the array, show only the
    // message text.
    String[] kinds = { "", "added you", "declined authorization", "asks authorization", "", "", "",
        "granted authorization" };
    String text = m.getType() < kinds.length ? kinds[m.getType()] : "";
    if (!StringUtil.isEmpty(m.getText())) {
      text += (text.length() > 0 ? ": " : "") + m.getText();
    }
    return m.getId() + " " + text;
  }

  private void fillProfile() {
    Profile p = account.profile;
    // Field order is read back by index when saving. The Gender group comes after these 11 fields.
    String[] labels = { "Nick", "First name", "Last name", "E-mail", "City", "State", "Homepage", "Company",
        "Department", "Position", "Birth date (d.MM.yyyy)" };
    String[] values = { p.nick, p.firstName, p.lastName, p.email, p.homeCity, p.homeState, p.website, p.employer,
        p.department, p.title, p.birthDate };
    Form form = (Form) screen;
    form.deleteAll();
    // Cleared with the form, because text(i) indexes this vector.
    fields.removeAllElements();
    for (int i = 0; i < labels.length; i++) {
      field(labels[i], values[i], TextField.ANY);
    }
    ChoiceGroup g = new ChoiceGroup("Gender", ChoiceGroup.EXCLUSIVE, new String[] { "-", "female", "male" }, null);
    // A gender outside 0..2 shows "-".
    g.setSelectedIndex(p.gender >= 0 && p.gender <= 2 ? p.gender : 0, true);
    form.append(g);
  }

  /** The first change in a message editor tells the contact that the user is typing. */
  public void itemStateChanged(Item item) {
    // Only message editors send typing, once per screen. Back or Send sends the stop.
    if (kind == EDITOR && !typing) {
      typing = true;
      account.sendTyping(contact.getId(), true);
    }
  }

  public void commandAction(Command c, Displayable d) {
    String label = c.getLabel();
    if ("Back".equals(label)) {
      if (typing) {
        account.sendTyping(contact.getId(), false);
      }
      // && binds first: Back leaves the messenger from the contact list, or from sign on when
      // there is no account yet.
      if (kind == HOME || kind == SIGN_ON && account == null) {
        current = null;
        AppContext.getInstance().display.setCurrent(outside);
      } else if (kind == EDITOR || kind == URL || kind == ASK || kind == PROFILE) {
        open(CONTACT, account, contact);
      } else {
        open(HOME, account, null);
      }
    } else if (kind == SIGN_ON) {
      // Sign on has no command but Sign on and Back. Server and port are saved even when the
      // session is kept.
      Settings.set(Settings.CHAT_HOST, text(2));
      Settings.set(Settings.CHAT_PORT, text(3));
      Session session = AppContext.getInstance().session;
      // A different number signs the old session off and replaces it. The same number keeps the
      // session and only takes the new password.
      if (session == null || !session.id.equals(text(0))) {
        if (session != null) {
          session.signOff();
        }
        AppContext.getInstance().session = session = Session.chat(text(0), text(1));
      }
      session.password = text(1);
      open(HOME, session, null);
      new TaskThread(26, null).start();
    } else if (kind == HOME) {
      // List positions match account.contacts because update appends them in order.
      int i = ((List) screen).getSelectedIndex();
      if ("Open".equals(label) && i >= 0 && i < account.contacts.size()) {
        open(CONTACT, account, (Contact) account.contacts.elementAt(i));
      } else if ("Add".equals(label)) {
        open(ADD, account, null);
      } else if ("Events".equals(label)) {
        open(EVENTS, account, null);
      } else if ("Search".equals(label)) {
        (search = new Dialog(account)).show();
      } else if ("My profile".equals(label)) {
        open(OWN_PROFILE, account, null);
      } else if ("Status".equals(label)) {
        open(STATUS, account, null);
      } else if ("Sign on".equals(label)) {
        open(SIGN_ON, account, null);
      } else if ("Sign off".equals(label)) {
        account.signOff();
      }
    } else if (kind == CONTACT) {
      // Each list command runs a SettingUpdater with the type at the same position.
      String[] lists = { "Visible list", "Invisible list", "Ignore list" };
      int[] types = { 2, 3, 14 };
      for (int i = 0; i < lists.length; i++) {
        if (lists[i].equals(label)) {
          account.run(new SettingUpdater(types[i], contact));
        }
      }
      if ("Write".equals(label)) {
        open(EDITOR, account, contact);
      } else if ("Send URL".equals(label)) {
        open(URL, account, contact);
      } else if ("Profile".equals(label)) {
        open(PROFILE, account, contact);
      } else if ("Away text".equals(label)) {
        // the away-text request of each status: away, n/a, occupied, dnd, free for chat
        int[] kinds = { 1000, 1000, 1002, 1001, 1003, 1004, 1000 };
        int status = contact.isOffline() ? 0 : Encoding.decode(contact.clientInfo.status);
        account.run(new ServerLogin(new ExtEvent(contact.getId(), contact, kinds[status])));
      } else if ("Ask authorization".equals(label)) {
        open(ASK, account, contact);
      } else if ("Grant authorization".equals(label)) {
        account.run(new StatusReporter(new Message(account, 6, contact.getId(), "")));
      }
    } else if (kind == EDITOR) {
      // An empty message is not sent, but the typing stop always is.
      if (text(0).length() > 0) {
        contact.send(text(0));
      }
      account.sendTyping(contact.getId(), false);
      open(CONTACT, account, contact);
    } else if (kind == URL) {
      // Put into the history before sending, so the chat screen shows it at once.
      Event e = new ProfileEvent(contact.getId(), contact, text(0), text(1));
      contact.history.addElement(e);
      account.run(new ServerLogin(e));
      open(CONTACT, account, contact);
    } else if (kind == ASK) {
      account.run(new StatusReporter(new Message(account, 5, contact.getId(), text(0))));
      open(CONTACT, account, contact);
    } else if (kind == OWN_PROFILE && "Load".equals(label)) {
      account.run(task = new ProfileFetcher(account));
    } else if (kind == OWN_PROFILE) {
      Profile p = new Profile(account);
      p.id = account.id;
      p.nick = text(0);
      p.firstName = text(1);
      p.lastName = text(2);
      p.email = text(3);
      p.homeCity = text(4);
      p.homeState = text(5);
      p.website = text(6);
      p.employer = text(7);
      p.department = text(8);
      p.title = text(9);
      // An empty birth date is stored as null.
      p.birthDate = text(10).length() > 0 ? text(10) : null;
      // The Gender group is the item right after the text fields, and its index is the gender
      // code.
      p.gender = (byte) ((ChoiceGroup) ((Form) screen).get(fields.size())).getSelectedIndex();
      account.profile = p;
      account.run(task = new ReportSubmitter(p));
      update();
    } else if (kind == EVENTS) {
      int i = ((List) screen).getSelectedIndex();
      Object e = i < 0 ? null : account.events.elementAt(account.events.size() - 1 - i);
      // Only type-3 messages, authorization requests, can be answered. Grant sets the flag and
      // Deny clears it.
      if (e instanceof Message && ((Message) e).getType() == 3) {
        Message request = (Message) e;
        account.run(new StatusReporter(new Message(account, 4, request.getId(), "").setFlag("Grant".equals(label))));
      }
    } else if (kind == STATUS) {
      account.setStatus(((List) screen).getSelectedIndex());
      open(HOME, account, null);
    } else if (kind == ADD) {
      if (text(0).length() > 0) {
        account.addContact(text(0), true);
      }
      open(HOME, account, null);
    }
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("ChatScreen");
  }

  public static void staticSuperCleaningRoutine() {
    // Drops the static screens so the next start begins with none.
    current = null;
    outside = null;
    search = null;
  }
}
