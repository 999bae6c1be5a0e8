package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import multime.MultiME;

/**
 * Conference addresses (node@host/resource) and the conference account's talk with the server in
 * the standard multi-user chat stanzas: presence to join and leave, messages, admin items for roles
 * and affiliations, and the reactions to what the server sends back.
 */
final class ChannelUtil implements CommandListener {
  static final String MUC = "http://jabber.org/protocol/muc";
  private static Hashtable conferences = new Hashtable();

  private final WindowList windows;
  private ConferenceLink link;
  private SettingsForm joinForm;
  private int ids;

  static {
    MultiME.classLoaded("ChannelUtil");
  }

  ChannelUtil(WindowList windows) {
    this.windows = windows;
  }

  // ---- names

  /** A server or gateway: a bare domain. */
  static boolean isTransportTarget(String t) {
    return null != t && 0 < t.length() && t.indexOf('@') < 0 && t.indexOf('/') < 0;
  }

  /** A room: a bare address on the conference service or one joined as a room. */
  static boolean isConferenceTarget(String t) {
    // An '@' at position 0 or none at all is never a room.
    if (null == t || t.indexOf('/') >= 0 || t.indexOf('@') <= 0) return false;
    String n = normalize(t);
    // A room if joined (kept in conferences) or if its domain is the conference service.
    return conferences.containsKey(n) || n.substring(n.indexOf('@') + 1).equals(service());
  }

  static void addConference(String room) {
    conferences.put(normalize(room), room);
  }

  /** A room behind a gateway to another network ("#room%server@gateway"). */
  static boolean isRoot(String t) {
    return null != t && t.indexOf('/') < 0 && t.indexOf('%') >= 0;
  }

  /** The resource (a room member's nick), or def when there is none. */
  static String baseName(String t, String def) {
    int i = t.indexOf('/');
    // E.g. "room@conf/nick" gives "nick".
    return i < 0 ? def : t.substring(i + 1);
  }

  /** The node (a room's name, a user's name), or the domain of a bare domain. */
  static String hostOf(String t) {
    String bare = parentOf(t);
    int i = bare.indexOf('@');
    // E.g. "user@host/res" gives "user"; "host" gives "host".
    return i < 0 ? bare : bare.substring(0, i);
  }

  static String parentOf(String t) {
    int i = t.indexOf('/');
    return i < 0 ? t : t.substring(0, i);
  }

  /** Node and domain compare without case; the resource keeps it. */
  static String normalize(String t) {
    if (null == t) return null;
    t = t.trim();
    int i = t.indexOf('/');
    // E.g. "Room@Conf/Nick" gives "room@conf/Nick".
    return i < 0 ? t.toLowerCase() : t.substring(0, i).toLowerCase() + t.substring(i);
  }

  static String service() {
    String s = Settings.getString(212);
    // A missing setting gives "", never null.
    return null == s ? "" : s.trim().toLowerCase();
  }

  // ---- the link

  final boolean isOpen() {
    return null != link && link.isRunning();
  }

  /** Opens the link to the conference server of the settings (210 host, 211 port). */
  final synchronized void connect() {
    // Synchronized with the open check, so concurrent calls start one link.
    if (isOpen()) return;
    String host = Settings.getString(210);
    // The text after the '@', e.g. "user@host/res" gives "host".
    String domain = parentOf(windows.session).substring(windows.session.indexOf('@') + 1);
    // a guest (no own name, setting 213) gets an address of its own from the server
    String from = StringUtil.isEmpty(windows.owner.target) ? ""
        : windows.session + "/phone" + System.currentTimeMillis() % 100000;
    link = new ConferenceLink(windows, this, "socket://" + host + ":" + Settings.getString(211),
        from, domain);
    link.start();
  }

  private void post(String stanza) {
    // Each post opens the link first when it is down.
    if (!isOpen()) connect();
    link.send(stanza);
  }

  private static String attr(String name, String value) {
    // Values are escaped and single-quoted.
    return " " + name + "='" + Stanza.escape(value) + "'";
  }

  private static String element(String name, String text) {
    return "<" + name + ">" + Stanza.escape(text) + "</" + name + ">";
  }

  // ---- calls of the windows

  /** Presence to jid: level -1 leaves, else available with level as priority. */
  final void open(ChatWindow w, String jid, int level, String password) {
    if (level < 0) {
      post("<presence" + attr("to", jid) + attr("type", "unavailable") + "/>");
      return;
    }
    StringBuffer b = new StringBuffer("<presence").append(attr("to", jid)).append('>');
    b.append(element("priority", String.valueOf(level)));
    // The conference element (with password) goes only to a room window's address with a nick;
    // other presence is plain.
    if (w.isConference() && jid.indexOf('/') > 0) {
      b.append("<x").append(attr("xmlns", MUC)).append('>');
      if (!StringUtil.isEmpty(password)) b.append(element("password", password));
      b.append("</x>");
    }
    post(b.append("</presence>").toString());
  }

  private void admin(String room, String item) {
    // One counter serves admin ("a1", "a2") and register ("r3") ids; the prefixes tell them apart.
    post("<iq" + attr("type", "set") + attr("to", room) + attr("id", "a" + ++ids) + "><query"
        + attr("xmlns", MUC + "#admin") + "><item" + item + "/></query></iq>");
  }

  /** Sets a member's role (moderator, participant, visitor; none kicks). */
  final void setRole(String room, String nick, String role) {
    admin(room, attr("nick", nick) + attr("role", role));
  }

  /** Sets an address's affiliation (owner, admin, member, none; outcast bans). */
  final void setAffiliation(String room, String jid, String affiliation) {
    admin(room, attr("jid", jid) + attr("affiliation", affiliation));
  }

  /** Ends the subscription to a target (a transport forgets the login). */
  final void part(String target) {
    post("<presence" + attr("to", target) + attr("type", "unsubscribe") + "/>");
  }

  final void leave(String target) {
    post("<presence" + attr("to", target) + attr("type", "unavailable") + "/>");
  }

  final void closeWindow(String target) {
    Window w = windows.find(target);
    if (null != w) windows.removeWindow(w);
  }

  /** The target's view is covered (by its settings form). */
  final void hide(String target) {
    Window w = windows.find(target);
    if (null != w) w.hide();
  }

  /** A message to a room, or a private one to anyone else (shown in its window as ours). */
  final void sendText(String to, String text) {
    boolean room = isConferenceTarget(to);
    post("<message" + attr("to", to) + attr("type", room ? "groupchat" : "chat") + ">"
        + element("body", text) + "</message>");
    // Room messages are not added here; the room window shows them from groupchat stanzas that
    // handle receives.
    Window w = room ? null : windows.find(to);
    if (null != w) {
      Window parent = windows.find(parentOf(to));
      // Our name: the nick in the parent room window, else the node of our session.
      String me = parent instanceof ChatWindow ? parent.getDisplayName() : hostOf(windows.session);
      w.addMessage(me + ": " + text);
    }
  }

  /** The kept rooms' names (nick, password, private flag) are stored anew. */
  final void saveRooms() {
    windows.saveRooms();
  }

  /** Registers a login with a transport; a null user removes the registration. */
  final void register(String target, String user, String password) {
    // A null password is sent as an empty element.
    String query = null == user ? "<remove/>"
        : element("username", user) + element("password", null == password ? "" : password);
    post("<iq" + attr("type", "set") + attr("to", target) + attr("id", "r" + ++ids) + "><query"
        + attr("xmlns", "jabber:iq:register") + ">" + query + "</query></iq>");
  }

  // ---- joining a room

  final void showJoin() {
    String room = "", nick = windows.owner.target, password = "";
    // Defaults come from the first room window, else an empty room under the owner's name.
    for (int i = 0; i < windows.items.size(); i++) {
      Window w = (Window) windows.items.elementAt(i);
      if (w instanceof ChatWindow && ((ChatWindow) w).isConference()) {
        room = w.target;
        nick = w.getDisplayName();
        password = ((ChatWindow) w).getPassword();
        break;
      }
    }
    joinForm = new SettingsForm("conference", "A1", "t", this);
    joinForm.addText(0, "room", room, 64, TextField.ANY);
    joinForm.addText(1, "w1", nick, 32, TextField.ANY);
    joinForm.addText(2, "N1", password, 32, TextField.PASSWORD);
    joinForm.build();
    joinForm.show();
  }

  public void commandAction(Command c, Displayable d) {
    // With no join form open the command is ignored.
    if (MultiME.previewCommandAction(this, c, d) || null == joinForm) return;
    SettingsForm form = joinForm;
    joinForm = null;
    form.close();
    // As in the room settings form, the ok command applies.
    if (c == form.okCommand && !StringUtil.isEmpty(form.getText(0))) {
      join(form.getText(0), form.getText(1), form.getText(2));
    }
  }

  /** Opens the window of a room (a name without '@' is on the conference service), joins; command 9 keeps it. */
  final ChatWindow join(String room, String nick, String password) {
    room = room.trim();
    // E.g. "lobby" becomes "lobby@" plus the service; a name with '.' is taken as a full address.
    if (room.indexOf('@') < 0 && room.indexOf('.') < 0) room = room + "@" + service();
    room = normalize(room);
    // A bare domain is never recorded as a room.
    if (!isTransportTarget(room)) addConference(room);
    ChatWindow w = (ChatWindow) windows.getWindow(room);
    windows.register(w);
    String old = w.getDisplayName();
    if (!StringUtil.isEmpty(nick)) w.setDisplayName(nick.trim());
    w.setPassword(password);
    // Rooms are saved before connecting, so a failed link keeps them.
    windows.saveRooms();
    connect();
    if (!w.isConference()) {
      w.openView().show();
    } else if (w.isConnected()) {
      // A connected room with a changed nick rejoins; with the same nick it only activates.
      if (!w.getDisplayName().equals(old)) w.rejoin();
      w.activate();
    } else {
      w.handleCommand(6);
    }
    return w;
  }

  // ---- what the server sends

  final void handle(Stanza s) {
    String from = null == s ? null : s.get("from");
    // A stanza without from is dropped with no view update.
    if (null == from) return;
    if ("presence".equals(s.name)) {
      presence(s, from);
    } else if ("message".equals(s.name)) {
      message(s, from);
    } else if ("iq".equals(s.name)) {
      iq(s, from);
    }
    // The view updates after every stanza that has a from.
    ViewManager.instance.update();
  }

  private static String errorText(Stanza s) {
    Stanza e = s.child("error");
    if (null == e) return null;
    String text = e.childText("text");
    for (int i = 0; i < e.children.size(); i++) {
      String condition = ((Stanza) e.children.elementAt(i)).name;
      if (!"text".equals(condition)) {
        // The first child other than text is the condition, e.g. "item-not-found: gone"; else the
        // text or the code attribute.
        return StringUtil.isEmpty(text) ? condition : condition + ": " + text;
      }
    }
    return null != text ? text : e.get("code");
  }

  private static boolean hasStatus(Stanza x, String code) {
    for (int i = 0; null != x && i < x.children.size(); i++) {
      Stanza c = (Stanza) x.children.elementAt(i);
      if ("status".equals(c.name) && code.equals(c.get("code"))) return true;
    }
    return false;
  }

  private static byte roleOf(String role) {
    // moderator 2, participant 1, anything else 0.
    return "moderator".equals(role) ? 2 : "participant".equals(role) ? (byte) 1 : 0;
  }

  private void presence(Stanza s, String from) {
    String type = s.get("type");
    String nick = baseName(from, null);
    Window w = windows.find(parentOf(from));
    if (null == w) return;
    if ("error".equals(type)) {
      String text = errorText(s);
      // A missing or non-numeric code counts as 0.
      int code = Config.parseIntOr(s.child("error").get("code"), 0);
      if (w instanceof ChatWindow) {
        ChatWindow room = (ChatWindow) w;
        // a failed join leaves the state the join replaced (offline, or in under the old nick)
        if (2 == room.state.kind()) {
          room.state = room.state.data instanceof ByteState ? (ByteState) room.state.data : ByteState.DEFAULT;
        }
        room.onNameInUse(code, text);
        // A 409 gets no message line; onNameInUse has it.
        if (409 != code) windows.add(new Message(windows, 8, room.target, text));
      }
      ChatWindow.notifyForm(text);
      return;
    }
    if (!(w instanceof ChatWindow) || !((ChatWindow) w).isConference() || null == nick) {
      // a transport or a contact: its presence is the window's state
      ByteState state = new ByteState();
      state.data = s.childText("status");
      // unavailable or unsubscribed give state 0, anything else 1; the status text rides along as
      // data.
      w.setState("unavailable".equals(type) || "unsubscribed".equals(type) ? (byte) 0 : 1, state);
      return;
    }
    ChatWindow room = (ChatWindow) w;
    Stanza x = s.child("x");
    Stanza item = null == x ? null : x.child("item");
    // Room presence without a member item is ignored.
    if (null == item) return;
    if ("unavailable".equals(type)) {
      // 303 is a nick change; if the new nick is already listed the old entry is dropped, not
      // renamed, so none shows twice.
      if (hasStatus(x, "303")) {
        String next = item.get("nick");
        Member m = room.findMember(nick);
        if (null != m && null != room.findMember(next)) room.members.removeElement(m);
        else if (null != m) m.name = next;
        room.renameTarget(nick, next);
        return;
      }
      Stanza actor = item.child("actor");
      String by = null == actor ? null : null != actor.get("nick") ? actor.get("nick") : actor.get("jid");
      // 301 ban, 307 kick, 0 a plain leave.
      int code = hasStatus(x, "301") ? 301 : hasStatus(x, "307") ? 307 : 0;
      // Our own leave is reported only while connected; another member goes offline and is
      // reported only with a code.
      if (nick.equals(room.getDisplayName())) {
        if (room.isConnected()) room.onBanOrKick(nick, code, by);
      } else {
        room.updateMember(nick, 0, (byte) 0, null);
        if (0 != code) room.onBanOrKick(nick, code, by);
      }
      return;
    }
    String role = item.get("role"), affiliation = item.get("affiliation");
    // Bits: 1 moderator, 2 admin, 4 owner; e.g. a moderating owner gives 5.
    int flags = (2 == roleOf(role) ? 1 : 0) | ("admin".equals(affiliation) ? 2 : 0)
        | ("owner".equals(affiliation) ? 4 : 0);
    Member m = room.updateMember(nick, flags, (byte) 1, s.childText("status"));
    m.role = roleOf(role);
    if (null != item.get("jid")) m.id = item.get("jid");
    room.refreshNick(nick);
  }

  private void message(Stanza s, String from) {
    String type = s.get("type");
    String body = s.childText("body");
    String nick = baseName(from, null);
    if ("error".equals(type)) {
      Window w = windows.find(from);
      // An error goes to the full address's window, else the room's.
      if (null == w) w = windows.find(parentOf(from));
      if (null != w) w.addMessage(errorText(s));
      return;
    }
    if ("groupchat".equals(type)) {
      Window w = windows.find(parentOf(from));
      if (null == w) return;
      // A subject without body is shown as the message.
      if (null == body) body = s.childText("subject");
      if (null != body) w.addMessage(null == nick ? body : nick + ": " + body);
      return;
    }
    if (null == body) return;
    // Private chat uses getWindow, not find; the sound plays only when the window is not visible.
    Window w = windows.getWindow(from);
    w.openView();
    // A room member is named by nick, anyone else by node.
    String sender = null != nick && isConferenceTarget(parentOf(from)) ? nick : hostOf(from);
    w.addMessage(sender + ": " + body);
    if (!w.isVisible()) Sound.play(1);
  }

  private void iq(Stanza s, String from) {
    Window w = windows.find(from);
    // Only error replies show, and only in a window of that exact address.
    if ("error".equals(s.get("type")) && null != w) w.addMessage(errorText(s));
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("ChannelUtil");
    // The joined-room table starts empty again on reload as on cleaning.
    conferences = new Hashtable();
  }

  public static void staticSuperCleaningRoutine() {
    conferences = new Hashtable();
  }
}
