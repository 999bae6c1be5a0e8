package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import confserver.ConfServer;

/** The conference window and its member list, against the conference server stand-in. */
public class ConferenceTest {
  static final String SERVICE = "conference.localhost";
  static ConfServer server;

  @BeforeClass
  public static void start() throws Exception {
    // Port 0 lets the server take any free port, which is read back below.
    server = new ConfServer(0, SERVICE).start();
    // Settings 210 to 212 get the server's host, port and service name, and are set before
    // Program.start().
    Settings.set(210, "localhost");
    Settings.set(211, String.valueOf(server.getPort()));
    Settings.set(212, SERVICE);
    Program.start();
  }

  @AfterClass
  public static void back() {
    // Puts the web client's canvas back on display once this class is done.
    Widget.display(cn.uc.application.app.WebClient.instance.canvas);
  }

  /** A second member: another conference account, as Session.conference() makes one. */
  static Session member(String name) {
    Session s = new Session();
    s.owner = new Window(s, name, null);
    s.session = name + "@localhost";
    // One StatusIconSet serves as both the icon set and the formatter.
    s.icons = s.formatter = new StatusIconSet();
    return s;
  }

  static boolean has(Window w, String text) {
    for (int i = 0; i < w.lines.size(); i++) {
      if (((String) w.lines.elementAt(i)).indexOf(text) >= 0) return true;
    }
    return false;
  }

  static void until(String what, Check check) {
    // Polls up to 100 times at 50 ms, about 5 seconds, then checks once more so a failure carries
    // the message "what".
    for (int i = 0; i < 100 && !check.ok(); i++) Program.pause(50);
    assertTrue(what, check.ok());
  }

  interface Check {
    boolean ok();
  }

  /** Picks the command in the menu that the window's view opens, as the user does. */
  static void pick(Window w, int command) {
    w.getPanel().onMenu();
    MenuScreen screen = (MenuScreen) Widget.current();
    assertTrue("menu has " + command, w.menu.indexOf(command) >= 0);
    int row = 0;
    // Separators take no row on screen, so only the commands before it are counted. For example,
    // in [a, separator, b], b is row 1.
    for (int i = 0; i < w.menu.indexOf(command); i++) {
      if (CommandMenu.SEPARATOR != w.menu.getCommand(i)) row++;
    }
    screen.setSelectedIndex(row, true);
    screen.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, screen);
  }

  static Vector rows(ChatMemberMenu menu) throws Exception {
    // "entries" is private, so it is read by reflection. It holds group headings as well as Member
    // rows.
    Field f = ChatMemberMenu.class.getDeclaredField("entries");
    f.setAccessible(true);
    return (Vector) f.get(menu);
  }

  static String names(Vector rows) {
    StringBuffer b = new StringBuffer();
    for (int i = 0; i < rows.size(); i++) {
      Object o = rows.elementAt(i);
      // Anything that is not a Member is a heading and is printed in brackets.
      b.append(o instanceof Member ? ((Member) o).name : "[" + o + "]").append(' ');
    }
    return b.toString().trim();
  }

  @Test
  public void joinNickInUseSettingsNickAndPrivateChat() {
    final ChatWindow ann = Session.conference().getChannelUtil().join("lounge", "ann", "");
    // These tests count state kind 1 as being in the room.
    until("ann is in", new Check() { public boolean ok() { return 1 == ann.state.kind(); } });
    assertTrue(ann.isConference());
    assertEquals("lounge@" + SERVICE, ann.target);

    final Session second = member("ben");
    // Ben asks for ann's nick, so the server's refusal shows "conflict" in ben's window.
    final ChatWindow ben = second.getChannelUtil().join("lounge", "ann", "");
    until("409 shown", new Check() { public boolean ok() { return has(ben, "conflict"); } });
    assertFalse(ben.isConnected());

    second.getChannelUtil().join("lounge", "ben", "");
    until("ben is in", new Check() { public boolean ok() { return null != ann.findMember("ben"); } });

    // the settings form (command 8): a new nick applied by its ok command rejoins under it;
    // its private box is there once the room is kept (9, from the window's menu)
    pick(ben, 9);
    assertFalse(ben.isUnique());
    ben.handleCommand(8);
    SettingsForm form = (SettingsForm) Widget.current();
    assertFalse(form.getBool(2, 1));
    ((TextField) form.get(0)).setString("benny");
    ben.commandAction(form.okCommand, form);
    until("renamed", new Check() { public boolean ok() {
      // The rename counts as done only when the new nick is listed, the old one is gone, and ben
      // is in again.
      return null != ann.findMember("benny") && null == ann.findMember("ben") && 1 == ben.state.kind(); } });
    assertEquals("benny", ben.getDisplayName());

    // a taken nick while in the room: the 409 message, and still in under the old nick
    ben.handleCommand(8);
    form = (SettingsForm) Widget.current();
    ((TextField) form.get(0)).setString("ann");
    ben.commandAction(form.okCommand, form);
    // The refused nick leaves ben in the room under "benny".
    until("409 again", new Check() { public boolean ok() { return 1 == ben.state.kind() && "benny".equals(ben.getDisplayName()); } });
    assertTrue(ben.isConnected());

    // a private chat window carries a message both ways
    ann.openPrivate("benny");
    Window toBen = Session.conference().find("lounge@" + SERVICE + "/benny");
    assertNotNull(toBen);
    Session.conference().getChannelUtil().sendText(toBen.target, "hello ben");
    until("private message", new Check() { public boolean ok() {
      Window w = second.find("lounge@" + SERVICE + "/ann");
      return null != w && has(w, "ann: hello ben"); } });
    assertTrue(has(toBen, "ann: hello ben"));
    // joining the private window opens the chat of the member's own address
    toBen.join();
    // The chat that opens is keyed by the member's id, not by the room address.
    assertNotNull(Session.conference().find(ann.findMember("benny").id));

    // leave (command 7): out of the room, no kick message
    ben.handleCommand(7);
    assertFalse(ben.isConnected());
    until("ben gone", new Check() { public boolean ok() { return null == ann.findMember("benny"); } });
    assertFalse(has(ben, "kicked"));
    assertEquals(6, ben.buildMenu().getDefault());
  }

  @Test
  public void memberListRolesVisitorAndKick() throws Exception {
    final ChatWindow mod = Session.conference().getChannelUtil().join("j24", "mod", "");
    until("mod is in", new Check() { public boolean ok() { return 1 == mod.state.kind(); } });
    Session second = member("second");
    final ChatWindow guest = second.getChannelUtil().join("j24", "guest", "");
    until("both in", new Check() { public boolean ok() {
      return null != mod.findMember("guest") && null != guest.findMember("mod"); } });

    final ChatMemberMenu list = new ChatMemberMenu(mod);
    list.show();
    // Moderators come before participants. The guest's own list has the same order.
    assertEquals("[moderators] mod [participants] guest", names(rows(list)));
    ChatMemberMenu guestList = new ChatMemberMenu(guest);
    assertEquals("[moderators] mod [participants] guest", names(rows(guestList)));
    // the role entries are for moderators only
    guestList.setSelected(1);
    assertEquals(-1, guestList.createMenu().indexOf(4));
    // Rows are [moderators] 0, mod 1, [participants] 2, guest 3, so row 3 is the guest.
    list.setSelected(3);
    assertTrue(list.createMenu().indexOf(6) >= 0);

    list.onCommand(null, null, 6);
    until("guest is a visitor", new Check() { public boolean ok() {
      // Reading the rows by reflection can throw; that counts as "not yet".
      try {
        return "[moderators] mod [visitors] guest".equals(names(rows(list)));
      } catch (Exception e) {
        return false;
      }
    } });

    list.setSelected(3);
    list.onCommand(null, null, 4);
    until("guest kicked", new Check() { public boolean ok() { return has(guest, "I was kicked (mod)."); } });
    assertFalse(guest.isConnected());
    until("mod sees it", new Check() { public boolean ok() { return has(mod, "guest was kicked (mod)"); } });
    assertNull(mod.findMember("guest"));
  }

  @Test
  public void transportLogInAndOut() throws Exception {
    Session s = member("gateway-user");
    // An address without "@" and an empty nick make a transport window, not a conference.
    final ChatWindow gw = s.getChannelUtil().join("icq.localhost", "", "");
    assertFalse(gw.isConference());
    gw.handleCommand(0);
    until("not registered", new Check() { public boolean ok() { return has(gw, "registration-required"); } });
    // register (5) from the window's menu: TransportDialog's form sends the login
    pick(gw, 5);
    SettingsForm form = (SettingsForm) Widget.current();
    ((TextField) form.get(0)).setString("12345");
    ((TextField) form.get(1)).setString("secret");
    // The form's ok command goes to the form's private listener rather than the window, so it is
    // reached by reflection.
    listener(form).commandAction(form.okCommand, form);
    pick(gw, 0);
    until("logged in", new Check() { public boolean ok() { return gw.isConnected(); } });
    assertEquals(1, gw.buildMenu().getDefault());
    pick(gw, 1);
    until("logged out", new Check() { public boolean ok() { return !gw.isConnected(); } });
    // unregister (11): log in is refused again
    pick(gw, 11);
    // Only a line added after this count can pass the check, not the earlier refusal.
    final int seen = gw.lines.size();
    pick(gw, 0);
    until("refused again", new Check() { public boolean ok() {
      return gw.lines.size() > seen && ((String) gw.lines.lastElement()).indexOf("registration-required") >= 0; } });
  }

  static javax.microedition.lcdui.CommandListener listener(SettingsForm form) throws Exception {
    Field f = SettingsForm.class.getDeclaredField("listener");
    f.setAccessible(true);
    return (javax.microedition.lcdui.CommandListener) f.get(form);
  }

  @Test
  public void windowMenuMovesFirstClosesOthersAndCloses() {
    Session s = member("tabs-user");
    final ChatWindow room = s.getChannelUtil().join("tabs", "tabs-user", "");
    until("in the room", new Check() { public boolean ok() { return room.isConnected(); } });
    ChatWindow gw = s.getChannelUtil().join("icq.localhost", "", "");
    // The gateway window was opened second, so it sits at index 1 until command 1004 moves it to
    // 0.
    assertEquals(1, s.tabs.indexOf(gw));
    pick(gw, 1004);
    assertEquals(0, s.tabs.indexOf(gw));
    room.getPanel().onMenu();
    assertTrue(room.menu.indexOf(1015) < 0); // closing the others is for kept windows
    pick(room, 9);
    pick(room, 1015);
    assertEquals(1, s.tabs.size());
    pick(room, 1007);
    assertFalse(s.contains(room));
  }

  @Test
  public void addressRules() {
    assertTrue(ChannelUtil.isTransportTarget("icq.localhost"));
    assertFalse(ChannelUtil.isTransportTarget("room@" + SERVICE));
    assertTrue(ChannelUtil.isConferenceTarget("Room@" + SERVICE));
    // An address carrying "/nick" is not a room address.
    assertFalse(ChannelUtil.isConferenceTarget("room@" + SERVICE + "/nick"));
    assertFalse(ChannelUtil.isConferenceTarget("someone@localhost"));
    assertTrue(ChannelUtil.isRoot("#chat%irc.net@irc.localhost"));
    assertFalse(ChannelUtil.isRoot("room@" + SERVICE));
    assertEquals("nick", ChannelUtil.baseName("room@h/nick", "x"));
    assertEquals("x", ChannelUtil.baseName("room@h", "x"));
    assertEquals("room", ChannelUtil.hostOf("room@h/nick"));
    assertEquals("room@h", ChannelUtil.parentOf("room@h/nick"));
    // Leading spaces go, and room and host are lowercased, but the nick keeps its case.
    assertEquals("room@h/Nick", ChannelUtil.normalize(" Room@H/Nick"));
  }

  @Test
  public void ownBanNotice() {
    Session s = member("solo");
    ChatWindow w = (ChatWindow) s.createWindow("rules@" + SERVICE);
    s.register(w);
    w.setDisplayName("first");
    // When the name is the window's own display name, the notice is in the first person.
    w.onBanOrKick("first", 301, "op");
    assertTrue(has(w, "I was banned (op)."));
  }
}
