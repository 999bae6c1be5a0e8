/*
 * Manages one chat window and sorts its target in the constructor as a transport, as a channel
 * link whose target contains '/' and names a member under a parent window, as a conference, or as
 * none of these. Most methods branch on these flags to choose menu entries, privileges, state
 * handling and which ChannelUtil call a command makes. buildMenu offers numeric codes that come
 * back through handleCommand. One static settings form is shared by all instances: command 8 opens
 * it, and commandAction applies or drops it. displayName and pendingName together let a rejected
 * nickname be rolled back.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import multime.MultiME;

public final class ChatWindow extends Window implements CommandListener {
  private boolean isChannelLink;
  private boolean isConference;
  /**
   * Field initializers run after the superclass constructor returns, so this test sees whatever
   * target that constructor left in the inherited field.
   */
  private boolean isTransport = ChannelUtil.isTransportTarget(target);
  private boolean privateFlag;
  private String password;
  private String displayName;
  /**
   * Recorded while disconnected, and set by renameTarget; onNameInUse restores displayName from it
   * after a 409 answer.
   */
  private String pendingName;
  /**
   * Level passed to ChannelUtil.open by command 0 and by rejoin; read from setting 36 with 30 as
   * the fallback.
   */
  private static int defaultLevel;
  /**
   * Static, so at most one settings form exists across all windows; it is null whenever no form is
   * open.
   */
  private static SettingsForm form;

  static {
    MultiME.classLoaded("dc");
    defaultLevel = Config.parseIntOr(Settings.getString(36), 30);
    form = null;
  }

  public final void setPrivate(boolean flag) {
    privateFlag = flag;
  }
  public final boolean isPrivate() {
    return privateFlag;
  }
  public final void setRole(String nick, String role) {
    ((Session) windows).getChannelUtil().setRole(target, nick, role);
  }
  /**
   * The affiliation call is keyed by member id, so an unknown nick or a member without an id makes
   * this return silently.
   */
  public final void setAffiliation(String nick, String affiliation) {
    Member ch;
    if (null == (ch = findMember(nick))) return;
    if (null == ch.id) return;
    ((Session) windows).getChannelUtil().setAffiliation(target, ch.id, affiliation);
  }
  public final String getPassword() {
    return password;
  }
  final void setPassword(String password) {
    this.password = password;
  }
  /**
   * The checks are ordered: a transport is never treated as a link or a conference, and a target
   * with '/' is never tested as a conference. A conference whose target equals its carrier shows
   * only the host as its title.
   */
  public ChatWindow(Session windows, String target, String carrier) {
    super(windows, target, carrier);
    if (isTransport) {
      isChannelLink = false;
      return;
    }
    isChannelLink  = -1 != target.indexOf('/');
    if (isChannelLink) {
      setTitle(ChannelUtil.baseName(target,"") + "@" + ChannelUtil.hostOf(target));
      // Copies the parent window's member entry and state if the parent already knows this nick.
      refreshFromParent();
      return;
    }
    isConference = ChannelUtil.isConferenceTarget(target);
    if (isConference) {
      setDisplayName(resolveName());
      if (target.equals(carrier)) {
        setTitle(ChannelUtil.hostOf(target));
      }
      return;
    }
  }
  public final void applyItems(Element[] items) {
    // Conference windows ignore item lists; other kinds pass them to the base class.
    if (!isConference) super.applyItems(items);
  }
  protected final void onActivated(boolean by_user) {
  }
  
  private final String resolveName() {
    String name;
    // The owner's target is the default nickname, and the session's host is used when that target
    // is empty.
    if (StringUtil.isEmpty(name = windows.owner.target)) return ChannelUtil.hostOf(windows.session);
    return name;
  }
  public final void setDisplayName(String name) {
    displayName = name;
    // An empty name never sticks; it is replaced by the default from resolveName.
    if (StringUtil.isEmpty(displayName)) {
      displayName = resolveName();
    }
    if (!isConnected()) {
      pendingName = displayName;
    }
  }
  public final String getDisplayName() {
    return isConference ? displayName : super.getDisplayName();
  }
  public final boolean isConference() {
    return isConference;
  }
  public final boolean canClose() {
    // Returns true when setting 132 is off, and for windows that are neither conferences nor
    // transports; only those two kinds defer to the base rule.
    if (!Settings.isEnabled(132)) return true;
    if (!isConference && !isTransport) return true;
    return super.canClose();
  }
  final void renameTarget(String old_nick, String new_nick) {
    ChatWindow ti;
    // Walks from a conference to its private window for old_nick. For conference "r" and old nick
    // "a", it renames the conference's own name if it matches, then looks up normalize("r/a"). If
    // that window is a channel link, it is retargeted to parent/new_nick and retitled.
    for (ti = this; ti.isConference;) {
      if (ti.displayName.equals(old_nick) || ti.displayName.equals(new_nick)) {
        ti.setDisplayName(new_nick);
        ti.pendingName = new_nick;
      }
      String real_target = ChannelUtil.normalize(ti.target + "/" + old_nick);
      // Stops when there is no private window for the old nick.
      if (null == (ti = (ChatWindow) ti.windows.find(real_target))) return;
    }
    if (ti.isChannelLink) {
      ti.target = ChannelUtil.parentOf(ti.target) + "/" + new_nick;
      ti.setTitle(new_nick + "@" + ChannelUtil.hostOf(ti.target));
      ti.refresh();
    }
  }
  final void refreshNick(String nick) {
    // Own privileges may have changed, so the visible panel is updated before anything else.
    if (isVisible()) getPanel().setPrivileged(hasPrivileges());
    Formatter f = ((Session) windows).formatter;
    Member ch = findMember(nick);
    if (isDebug() && null != ch) {
      addMessage(nick + ": " + f.describeState(ch.state));
    }
    if (displayName.equals(nick)) {
      // Rebuilds the state as kind 1 from a copy of itself and asks the session to refresh this
      // target, but only when the nick is our own.
      state = withState(state, (byte) 1, state.copy());
      ((Session) windows).refreshTarget(target);
    }
  }
  
  final void onNameInUse(int code, String new_nick) {
    // Only code 409 is handled. The identity check works because pendingName and displayName hold
    // the same object whenever no change is pending.
    if (409 == code) {
      if (1 != state.kind()) refresh();
      if (!StringUtil.isEmpty(new_nick)) {
        windows.add(new Message(windows, 8, target, new_nick));
      }
      if (pendingName == displayName) return;
      displayName = pendingName;
    }
  }
  /**
   * When who is our own name, the session drops the target if connected, codes 301 and 307 post a
   * banned or kicked line, and any other code, such as the 0 from command 7, posts nothing. All
   * member states are reset and child windows refreshed. For other members, only 301 and 307
   * notify and play sound 7.
   */
  final void onBanOrKick(String who, int code, String by) {
    if (getDisplayName().equals(who)) {
      // my name
      if (isConnected()) {
        ((Session) windows).removeTarget(target);
      }
      String part = null;
      if (301 == code) {
        part = "I was banned";
      } else
      if (307 == code) {
        part = "I was kicked";
      }
      if (null != part) {
        if (!StringUtil.isEmpty(by)) {
          part += " (" + by + ")";
        }
        String msg = part + '.';
        windows.add(new Message(windows, 8, target, msg));
      }
      for (int q=0; q < members.size(); q++) {
        Member ch = (Member) members.elementAt(q);
        ch.state = ByteState.DEFAULT;
      }
      {
        String pref = target + '/';
        Vector w = windows.items;
        // Refreshes every private window under this conference, meaning any target that starts
        // with target + '/'.
        for (int j = w.size() - 1; j >= 0; --j) {
          Window n = (Window) w.elementAt(j);
          if (n.target.startsWith(pref)) {
            n.refresh();
          }
        }
      }
      refresh();
    } else if (301 == code) {
      Notifier.show(windows, target, who + " was banned", by);
      Sound.play(7);
    } else if (307 == code) {
      Notifier.show(windows, target, who + " was kicked", by);
      Sound.play(7);
    }
    if (isVisible()) getPanel().setPrivileged(hasPrivileges());
    if (isDebug()) {
      Formatter f = ((Session) windows).formatter;
      addMessage(who + ": " + f.describeCode((byte) 0));
    }
  }
  public final void join() {
    if (isConference) {
      // When connected, or when the session is not open, this shows the member menu instead;
      // otherwise the reconnector queues the target.
      if (isConnected() || !windows.isOpen()) {
        handleCommand(1037);
      } else {
        Reconnector rp = ((Session) windows).getReconnector();
        rp.schedule(target);
        rp.start();
      }
      return;
    } else if (isChannelLink) {
      String cname = ChannelUtil.parentOf(target);
      String alias = ChannelUtil.baseName(target, "");
      ChatWindow pc = (ChatWindow) windows.find(cname);
      // If the parent conference knows an id for this alias, a window for that id is created and
      // joined instead of this link.
      String normal = null == pc ? null : pc.findAlias(alias);
      if (null != normal) {
        windows.createWindow(normal).join();
        return;
      }
    }
    super.join();
  }
  final String findAlias(String nick) {
    Member p = findMember(nick);
    return null == p ? null : p.id;
  }
  public final String getTypeLabel() {
    if (isConference) return Strings.get("conferences");
    if (isTransport) return Strings.get("transports");
    return null;
  }
  public final void setStatusText(String text) {
    if (isConference && isConnected()) {
      state = withState(state, (byte) 1, text);
    }
  }

  public final CommandMenu buildMenu() {
    // Rebuilds the shared menu on each call, or returns null when the session is not open. Each
    // number is the code later passed to handleCommand.
    if (!windows.isOpen()) {
      return null;
    }
    menu.clear();
    if (isTransport) {
      if (isConnected()) {
        menu.addItem("70", null, 1);
        menu.setDefault(1);
      } else {
        menu.addItem("F", null,  0);
        menu.addItem("22", null, 3);
        menu.addItem("g3", null, 4);
        menu.setDefault(0);
      }
    }
    if (isConference) {
      if (isConnected()) {
        menu.addItem("70", null, 7);
        menu.addItem("81", null, 1037);
        menu.setDefault(7);
      } else {
        menu.addItem("F", null, 6);
        menu.setDefault(6);
      }
      menu.addItem("G1", null, 8);
    }
    // && binds tighter than ||, so this means a connected conference with privileges, or any
    // channel link.
    if (isConnected() && isConference && hasPrivileges() || isChannelLink) {
      addBaseItems(menu);
    }
    if (isChannelLink || isTransport) {
      menu.addItem("P0", null, 1012);
    }
    if (isChannelLink) {
      addMenuItems(menu);
    } else {
      menu.addItem("74", null, 1038);
    }
    if (isConnected() && !isTransport) {
      menu.addItem("m3", null, 1016);
    }
    menu.owner = this;
    return menu;
  }
  protected final void addMenuItems(CommandMenu menu) {
    if (windows.isOpen()) {
      if (isConference && isUnique()) {
        menu.addItem("b", null, 9);
      }
      if (1 < windows.tabs.size() && !isUnique()) {
        menu.addCommand("o1", 1015);
      }
      if (!isFirst()) {
        menu.addCommand("a2", 1004);
      }
      if (isTransport) {
        menu.addItem("b", null, 5);
        menu.addCommand("42", 11);
      }
    }
    if (windows.contains(this)) {
      if (!isChannelLink) {
        menu.addCommand("62", 1009);
        menu.addSeparator();
      }
      menu.addCommand("32", 1007);
    }
  }
  protected final void setState(byte state, ByteState by) {
    // Channel links store the given state object directly and transports use the base behaviour;
    // conferences ignore this call.
    if (isChannelLink) {
      this.state = by;
    } else {
      if (isTransport) {
        super.setState(state, by);
      }
    }
  }
  public final String resolveAlias(String name) {
    Member ch = findMember(name);
    // An unknown name is returned unchanged.
    if (null == ch) return name;
    return ch.name;
  }

  protected final void openPrivate(String nick) {
    String real_target = ChannelUtil.normalize(target + "/" + nick);
    ChatWindow pw;
    // Reuses an existing window for target/nick; otherwise one is created and registered before
    // being activated.
    if (null == (pw = (ChatWindow) windows.find(real_target))) {
      pw = (ChatWindow) windows.createWindow(real_target);
      windows.register(pw);
    }
    pw.activate();
  }

  final boolean hasPrivileges() {
    // For a connected conference, the result is true only when our own member entry exists with
    // non-zero flags. Other connected windows return true. Disconnected windows return true unless
    // they are channel links.
    if (isConnected()) {
      if (isConference) {
        Member ch = findMember(getDisplayName());
        if (null != ch && 0 != ch.flags) return true;
        return false;
      } else {
        return true;
      }
    } else {
      if (!isChannelLink) return true;
    }
    return false;
  }

  public final void activate() {
    // A hidden, disconnected window other than a channel link is not shown directly; a conference
    // in an open session goes through command 6, which rejoins and shows it.
    if (!isConnected() && !isChannelLink && !isVisible()) {
      if (isConference && windows.isOpen()) 
        handleCommand(6);
      return;
    }
    super.activate();
  }

  public final boolean isDisplayable() {
    return isChannelLink || isTransport;
  }
  
  public final void handleCommand(int c) {
    // The base class sees every code first; codes not listed here are handled only there.
    super.handleCommand(c);
    Session ws = ((Session) windows);
    switch (c) {
      case 0:
        ws.getChannelUtil().open(this, target, defaultLevel, null);
        Storage.begin();
        Storage.commit();
        return;
      case 1:
        // Same as case 0 but with level -1 instead of defaultLevel.
        ws.getChannelUtil().open(this, target, -1, null);
        Storage.begin();
        Storage.commit();
        return;
      case 3:
        ws.getChannelUtil().part(target);
        return;
      case 4:
        ws.getChannelUtil().leave(target);
        ws.getChannelUtil().closeWindow(target);
        Storage.begin();
        Storage.commit();
        return;
      case 5: {
        TransportDialog dialog = new TransportDialog(windows);
        dialog.setTarget(target);
        dialog.show((byte) 1);
        return;
      }
      case 6: {
        rejoin();
        // The view is created lazily, and the window gets a tab with flag 8 if the session did not
        // already hold it.
        if (null == view) {
          view = new ChatView(this);
          if (!windows.contains(this)) {
            setFlag((byte) 8, true);
            windows.addTab(this);
          }
          ViewManager.instance.track(this);
        }
        view.show();
        return;
      }
      case 7:
        // Opens our own occupant address with level -1, then runs the own-name branch of
        // onBanOrKick with code 0, so no message is posted but members are reset and children
        // refreshed. Children with no unread messages are then closed.
        ws.getChannelUtil().open(this, target + "/" + getDisplayName(), -1, null);
        onBanOrKick(getDisplayName(), 0, null);
        closeChildren();
        Storage.begin();
        Storage.commit();
        return;
      case 8: {
        // Fields 0, 1 and 2 are read back by index in commandAction; field 2 exists only for
        // windows that are not unique.
        form = new SettingsForm("conference", "A1", "t", this);
        form.addText(0, "w1", displayName, 32, 0);
        form.addText(1, "N1", password, 32, 0);
        if (!isUnique()) {
          form.addBool(2, "p", privateFlag);
        }
        form.build();
        form.show();
        if (!ChannelUtil.isRoot(target)) {
          ws.getChannelUtil().hide(target);
        }
        return;
      }
      case 9:
        windows.keep(this);
        Storage.begin();
        Storage.commit();
        break;
      case 1037:
        new ChatMemberMenu(this).show();
        return;
      default:
        break;
    }
  }

  public final void onClose() {
    // A connected conference first makes the same level -1 open call as command 7.
    if (isConnected() && isConference) {
      ((Session) windows).getChannelUtil().open(this, target, -1, null);
    }
    super.onClose();
  }

  static void notifyForm(String text) {
    if (null != form) {
      form.setMessage("20", text);
    }
  }

  public final void rejoin() {
    final Session ws = (Session) windows;
    final String cname = target;
    final String uname = displayName;
    // Marks our own member entry and moves the state to kind 2 before opening cname/uname with the
    // stored password.
    updateMember(uname, 0, (byte) 1, "");
    state = withState(state, (byte) 2, state.copy());
    final ChannelUtil client = ws.getChannelUtil();
    client.open(this, cname + "/" + uname, defaultLevel, password);
    if (ChannelUtil.isRoot(cname) && !StringUtil.isEmpty(password)) {
      // For "x%host" this gives "host/NickServ"; without '%', indexOf returns -1 and the whole
      // target is kept.
      String nickserv = cname.substring(cname.indexOf('%') + 1) + "/NickServ";
      client.sendText(nickserv, "/quote NickServ IDENTIFY " + password);
      client.sendText(nickserv, "IDENTIFY " + password);
    }
  }

  public final void commandAction(Command c, Displayable d) {
    // Nothing happens when MultiME.previewCommandAction returns true.
    if (!MultiME.previewCommandAction(this, c, d)) {
      // The form's cancel command just dismisses the form. Its ok command applies the edited fields.
      if (form.cancelCommand == c) {
        form.close();
        form = null;
        return;
      }
      if (form.okCommand == c) {
        if (isConference) {
          final String old_name = displayName;
          setDisplayName(form.getText(0));
          // Windows that are unique never become private, whatever the form says.
          privateFlag = !isUnique() && form.getBool(2, 0);
          password = form.getText(1);
          if (!isUnique()) {
            ((Session) windows).getChannelUtil().saveRooms();
          }
          // Rejoins only when connected and the name actually changed, so the new nick takes
          // effect at once.
          if (isConnected() && !old_name.equals(displayName)) {
            rejoin();
          }
        }
        Storage.begin();
        Storage.commit();
        form.close();
        form = null;
      }
    }
  }

  private final void closeChildren() {
    Vector q = windows.items;
    String pref = target + '/';
    // Iterates backwards so removing a window does not shift the ones still to be visited.
    for (int j = q.size() - 1; j >= 0; --j) {
      Window n = (Window) q.elementAt(j);
      if (n.target.startsWith(pref) && 0 == n.unread()) {
        windows.removeWindow(n);
      }
    }
  }

  public final void refreshFromParent() {
    // When the parent no longer knows the nick, the link just refreshes; otherwise it shares the
    // parent's member object and state.
    if (!isChannelLink) return;
    final String target = this.target;
    final String nick = ChannelUtil.baseName(target, "");
    String cname = ChannelUtil.parentOf(target);
    ChatWindow pc = (ChatWindow) windows.find(cname);
    Member ch = null == pc ? null : pc.findMember(nick);
    if (null == ch) {
      refresh();
    } else {
      // setElementAt needs an existing slot 0, so an empty vector gets the element added first.
      if (members.isEmpty()) {
        members.addElement(ch);
      }
      members.setElementAt(ch, 0);
      state = ch.state;      
    }
  }

  public static void staticClinitSuperClone() {
    // Repeats the static initializer, reloading defaultLevel from settings and dropping any shared
    // form.
    MultiME.classLoaded("dc");
    defaultLevel = Config.parseIntOr(Settings.getString(36), 30);
    form = null;
  }


  public static void staticSuperCleaningRoutine() {
    form = null;
  }

}
