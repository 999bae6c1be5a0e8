package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import chatserver.ChatServer;

/**
 * The messenger: the program (started as MicroEmulator starts it) signs on through its
 * screens to the chat server stand-in; a second account is a Session made here.
 */
public class ChatJobsTest {

  static ChatServer server;

  @BeforeClass
  public static void startServer() throws Exception {
    // The port is stored before Program.start so the program's account connects to this server.
    server = new ChatServer(0).start();
    Settings.set(Settings.CHAT_PORT, String.valueOf(server.getPort()));
    Program.start();
  }

  @AfterClass
  public static void leaveMessenger() throws Exception {
    // Only when a session exists: it is signed off and its home screen left with Back before the
    // server stops.
    Session a = AppContext.getInstance().session;
    if (a != null) {
      a.signOff();
      ChatScreen.open(ChatScreen.HOME, a, null);
      press("Back");
    }
    server.stop();
  }

  /**
   * Polls up to 100 times at 50 ms, about 5 s, then checks once more so that a timeout fails the
   * test.
   */
  static void waitFor(Callable<Boolean> condition) throws Exception {
    for (int i = 0; i < 100 && !condition.call(); i++) {
      Program.pause(50);
    }
    assertTrue(condition.call());
  }

  /**
   * Runs the command with that label through commandAction, as a key press would; a missing label
   * fails and names the screen kind.
   */
  static void press(String label) {
    ChatScreen s = ChatScreen.current;
    for (int i = 0; i < s.commands.size(); i++) {
      Command c = (Command) s.commands.elementAt(i);
      if (c.getLabel().equals(label)) {
        s.commandAction(c, s.screen);
        return;
      }
    }
    throw new AssertionError("no command " + label + " on screen " + s.kind);
  }

  /**
   * Fields are counted in the order the current screen holds them.
   */
  static void type(int field, String text) {
    ((TextField) ChatScreen.current.fields.elementAt(field)).setString(text);
  }

  /** The program's account 1001, signed on through the sign-on screen. */
  static Session program() throws Exception {
    // An account already signed on is reused, so tests may call this in any order and sign on only
    // once.
    final Session a = AppContext.getInstance().session;
    if (a != null && a.signedOn) {
      return a;
    }
    Session.showHome();
    // Home may come up first; its Sign on command leads to the sign-on screen.
    if (ChatScreen.current.kind == ChatScreen.HOME) {
      press("Sign on");
    }
    assertEquals(ChatScreen.SIGN_ON, ChatScreen.current.kind);
    type(0, "1001");
    type(1, "secret");
    press("Sign on");
    // Sign-on finishes in the background; the session is read again here because a may have been
    // null before the first sign-on.
    waitFor(() -> AppContext.getInstance().session.signedOn);
    return AppContext.getInstance().session;
  }

  static Session other(String uin) throws Exception {
    Session s = Session.chat(uin, "pw");
    // signedOn is checked right after restart with no wait, so restart returns once sign-on is
    // settled.
    s.restart(true, true);
    assertTrue(s.signedOn);
    return s;
  }

  /** Opens the contact's screen from the contact list. */
  static Contact open(Session a, String id) {
    ChatScreen.open(ChatScreen.HOME, a, null);
    Contact c = a.addContact(id, false);
    ((List) ChatScreen.current.screen).setSelectedIndex(a.contacts.indexOf(c), true);
    press("Open");
    assertEquals(ChatScreen.CONTACT, ChatScreen.current.kind);
    return c;
  }

  /** B and the program's account list each other and both are online. */
  static Session pair(String uin) throws Exception {
    final Session a = program();
    final Session b = other(uin);
    b.addContact(a.id, true);
    a.addContact(uin, true);
    // Each side must see the other online before messages, profiles or requests are tried.
    waitFor(() -> !((Contact) a.findContact(uin)).isOffline() && !((Contact) b.findContact(a.id)).isOffline());
    return b;
  }

  @Test
  public void signOnShowsContactsKeepsAliveAndSignsOff() throws Exception {
    final Session a = program();
    final Session b = other("2015");
    b.addContact(a.id, true);
    Session.showHome();
    press("Add");
    type(0, "2015");
    press("Add");
    assertEquals(ChatScreen.HOME, ChatScreen.current.kind);
    // The contact line gains "online" once B's presence arrives; an index above 0 means it is not
    // at the very start.
    waitFor(() -> ChatScreen.describe((Contact) a.findContact("2015")).indexOf("online") > 0);
    assertTrue(ChatScreen.current.screen.getTitle().indexOf("online") > 0);

    // Setting 13 is set only for this part and cleared at the end, so other tests see it unset.
    Settings.set(13, "1");
    press("Sign off");
    waitFor(() -> ((Contact) b.findContact(a.id)).isOffline());
    assertFalse(a.signedOn);
    // As in program(): the first press opens the sign-on screen and the second submits it.
    press("Sign on");
    press("Sign on");
    waitFor(() -> a.signedOn && !((Contact) b.findContact(a.id)).isOffline());
    // A 2.5 s wait with no traffic from the test; the session must still be signed on with no
    // error.
    Program.pause(2500);
    assertTrue(a.signedOn && a.lastError == null);
    Settings.set(13, null);
  }

  @Test
  public void badAccountIsRefused() throws Exception {
    Session s = Session.chat("bad", "pw");
    s.restart(true, true);
    assertFalse(s.signedOn);
    assertEquals(130, s.lastError.code);
  }

  @Test
  public void fetchedProfileIsWhatTheContactSaved() throws Exception {
    // B saves first, so the profile fetched afterwards must equal what B saved.
    save(pair("2016"), "bee", "7.03.1990");
    open(program(), "2016");
    press("Profile");
    assertEquals(ChatScreen.PROFILE, ChatScreen.current.kind);
    final ProfileFetcher fetch = (ProfileFetcher) ChatScreen.current.task;
    // Done alone is not enough: the title must also have changed to the contact's id.
    waitFor(() -> fetch.isDone() && ChatScreen.current.screen.getTitle().equals("2016"));
    Profile p = fetch.profile;
    assertEquals("bee", p.nick);
    assertEquals("7.03.1990", p.birthDate);
    assertEquals(2, p.gender);
    // The fetched profile is also stored on the program's contact.
    assertEquals(p, program().findContact("2016").profile);
  }

  /** B saves its profile (nick, birth date, male) with its profile task. */
  static void save(Session b, String nick, String born) throws Exception {
    Profile mine = new Profile(b);
    mine.nick = nick;
    mine.birthDate = born;
    mine.gender = 2;
    final ReportSubmitter save = new ReportSubmitter(mine);
    b.run(save);
    waitFor(() -> save.isDone());
  }

  @Test
  public void ownProfileIsSaved() throws Exception {
    final Session a = program();
    ChatScreen.open(ChatScreen.HOME, a, null);
    press("My profile");
    type(0, "ann");
    type(1, "Ann");
    type(4, "Oslo");
    type(10, "2.11.1980");
    press("Save");
    waitFor(() -> "Saved".equals(ChatScreen.current.screen.getTitle()));
    ChatServer.Account stored = server.account("1001");
    assertEquals("ann", stored.info.get(0x0154));
    assertEquals("Oslo", stored.info.get(0x0190));
    // The year comes from the 2.11.1980 date typed into field 10.
    assertEquals(1980, stored.year);
    // Load reads the saved profile back into a.profile.
    press("Load");
    waitFor(() -> "Loaded".equals(ChatScreen.current.screen.getTitle()));
    assertEquals("ann", a.profile.nick);
  }

  @Test
  public void searchFindsByNickAndAgeRange() throws Exception {
    save(other("2018"), "zed18", "1.01.1990");
    // Age is this year minus 1990, and the range age-1 to age holds it whether or not the birthday
    // has passed: in 2030, 40 and 39-40.
    int age = Calendar.getInstance().get(Calendar.YEAR) - 1990;

    assertTrue(search("zed18", "").contains("2018"));
    assertTrue(search("", (age - 1) + "-" + age).contains("2018"));
    // no match: the server's "no hits" ends the search, and the results say so
    assertTrue(search("nobody18", "").isEmpty());
    assertEquals("Nothing found", ChatScreen.search.results.getTitle());
  }

  static java.util.List<String> search(String nick, String ages) throws Exception {
    ChatScreen.open(ChatScreen.HOME, program(), null);
    press("Search");
    // The dialog opens without the press waiting for it, so the test waits for it to become
    // current.
    waitFor(() -> AppContext.getInstance().display.getCurrent() instanceof Dialog);
    final Dialog d = (Dialog) AppContext.getInstance().display.getCurrent();
    ((TextField) d.get(1)).setString(nick);
    ((TextField) d.get(7)).setString(ages);
    d.commandAction(d.search, d);
    // Either title ends the wait: one ending in "done" after hits, or "Nothing found".
    waitFor(() -> d.results.getTitle().endsWith("done") || d.results.getTitle().equals("Nothing found"));
    java.util.List<String> ids = new java.util.ArrayList<String>();
    for (int i = 0; i < d.found.size(); i++) {
      ids.add(((Profile) d.found.elementAt(i)).id);
    }
    return ids;
  }

  @Test
  public void messageArrivesWithAckAndWaitsForAbsentAccount() throws Exception {
    final Session b = pair("2019");
    final Session a = program();
    open(a, "2019");
    press("Write");
    type(0, "hi B");
    // setString alone does not notify the item listener, so the state change is passed on by hand
    // to send the typing notice.
    ChatScreen.current.itemStateChanged((TextField) ChatScreen.current.fields.elementAt(0));
    final Contact aAtB = (Contact) b.findContact(a.id);
    waitFor(() -> aAtB.typing);
    press("Send");
    final Contact bAtA = (Contact) a.findContact("2019");
    waitFor(() -> aAtB.history.size() == 1 && ((Event) bAtA.history.elementAt(0)).getMode() == 5);
    assertEquals("hi B", ((Event) aAtB.history.elementAt(0)).getText());
    // Sending clears the typing flag at B.
    assertFalse(aAtB.typing);

    // 2919 has no session yet, so the message to it is held.
    open(a, "2919");
    press("Write");
    type(0, "kept for you");
    press("Send");
    final Contact absent = (Contact) a.findContact("2919");
    waitFor(() -> ((Event) absent.history.elementAt(0)).getMode() == 4);
    // Signing 2919 on afterwards delivers the held message, marked offline.
    final Session c = other("2919");
    waitFor(() -> c.findContact(a.id) != null && ((Contact) c.findContact(a.id)).history.size() == 1);
    Event kept = (Event) ((Contact) c.findContact(a.id)).history.elementAt(0);
    assertEquals("kept for you", kept.getText());
    assertTrue(kept.isOffline());
  }

  @Test
  public void privacyEntryIsStoredAndRemoved() throws Exception {
    pair("2020");
    final Contact b = open(program(), "2020");
    press("Ignore list");
    // The server's list for 1001 is checked too; pressing the same command again removes the entry
    // and sets the item id back to 0.
    waitFor(() -> b.getIgnoreItemId() != 0 && server.account("1001").has("2020", 14));
    press("Ignore list");
    waitFor(() -> b.getIgnoreItemId() == 0 && !server.account("1001").has("2020", 14));
  }

  @Test
  public void authorizationRequestAndGrant() throws Exception {
    final Session b = pair("2021");
    final Session a = program();
    b.run(new StatusReporter(new Message(b, 5, a.id, "please")));
    // Only the newest event is checked, so earlier events from other tests do not matter.
    waitFor(() -> !a.events.isEmpty() && a.events.lastElement() instanceof Message && ((Message) a.events.lastElement()).getType() == 3);
    assertEquals("2021 asks authorization: please", ChatScreen.describe(a.events.lastElement()));
    ChatScreen.open(ChatScreen.HOME, a, null);
    press("Events");
    ((List) ChatScreen.current.screen).setSelectedIndex(0, true);
    press("Grant");
    waitFor(() -> ((Contact) b.findContact(a.id)).isAuthorized());

    open(a, "2021");
    press("Grant authorization");
    waitFor(() -> !b.events.isEmpty() && b.events.lastElement() instanceof Message && ((Message) b.events.lastElement()).getType() == 7);
  }

  @Test
  public void receivesUrlMessageAndPresenceOff() throws Exception {
    final Session b = pair("2022");
    final Session a = program();
    final Contact bAtA = (Contact) a.findContact("2022");
    b.run(new ServerLogin(new ProfileEvent(a.id, b.findContact(a.id), "http://pages.test/a", "look")));
    waitFor(() -> bAtA.history.size() == 1);
    // The address and its description arrive as one text: "url: ", the address, a newline, then
    // the description.
    assertEquals("url: http://pages.test/a\nlook", ((Event) bAtA.history.elementAt(0)).getText());
    b.signOff();
    waitFor(() -> bAtA.isOffline());
    // B's sign-off turns its contact offline at A, and the contact line shows " - offline".
    assertTrue(ChatScreen.describe(bAtA).indexOf(" - offline") > 0);
  }
}
