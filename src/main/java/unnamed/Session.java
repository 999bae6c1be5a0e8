package unnamed;

import multime.MultiME;

public class Session extends WindowList {
  static {
    MultiME.classLoaded("Session");
  }

  // A chat account (made by chat()) or, as a Contact, one of its contacts.
  public String id;
  public String name;
  public String password;
  public Session account;
  public Profile profile;
  public Encoding options = new Encoding(0);
  public TaskQueue queue;
  public Connection connection;
  public final java.util.Vector contacts = new java.util.Vector();
  public final java.util.Vector events = new java.util.Vector();
  public CapabilitySet caps = CapabilitySet.NONE;
  public volatile boolean signedOn;
  /** The contact whose chat is open. */
  public Session active;
  int visibleItemId;
  int invisibleItemId;
  int ignoreItemId;

  public Session() {
  }

  public static Session chat(String uin, String password) {
    Session account = new Session();
    account.id = uin;
    account.name = uin;
    account.password = password;
    // An account is its own account, so getSession, isPrimary and changed work on it as on a
    // contact.
    account.account = account;
    account.profile = new Profile(account);
    account.profile.id = uin;
    account.queue = new TaskQueue(account);
    return account;
  }

  /** The messenger's screens (the browser's main menu opens them). */
  public static void showHome() {
    ChatScreen.showHome();
  }

  public final String getId() {
    return id;
  }

  /** A contact's account; the account itself. */
  public final Session getSession() {
    return account;
  }

  public final CapabilitySet getCapabilities() {
    return caps;
  }

  public final boolean isPrimary() {
    return account.active == this;
  }

  // The ids of the contact's items in the server's visible (2), invisible (3) and ignore (14) lists; 0 = none.
  public final int getVisibleItemId() {
    return visibleItemId;
  }

  public final int getInvisibleItemId() {
    return invisibleItemId;
  }

  public final int getIgnoreItemId() {
    return ignoreItemId;
  }

  public final void setVisibleItemId(int id) {
    visibleItemId = id;
  }

  public final void setInvisibleItemId(int id) {
    invisibleItemId = id;
  }

  public final void setIgnoreItemId(int id) {
    ignoreItemId = id;
  }

  public final void attach(Profile profile) {
    this.profile = profile;
  }

  public final Session findContact(String id) {
    for (int i = 0; i < contacts.size(); i++) {
      Session contact = (Session) contacts.elementAt(i);
      if (contact.id.equals(id)) {
        return contact;
      }
    }
    return null;
  }

  /** The contact of that number, added to the list (and to the server's list when stored) if new. */
  public final Contact addContact(String id, boolean store) {
    // Every element of contacts must be a Contact, or the cast fails.
    Contact contact = (Contact) findContact(id);
    if (contact == null) {
      contacts.addElement(contact = new Contact(this, id, id));
    }
    // Offline the contact stays local only. Each stored call gives it a fresh item id, even when
    // it already existed.
    if (store && signedOn) {
      Config data = new Config();
      data.writeShortString(id);
      data.writeInt(0);
      data.writeInt(contact.itemId = generateId());
      data.writeInt(0);
      data.writeInt(0);
      connection.send(new Packet(19, 8, data.toBytes()));
    }
    changed();
    return contact;
  }

  public final void addMessage(Event event) {
    // An unknown sender is added locally, not to the server's list.
    Contact contact = addContact(event.getId(), false);
    contact.history.addElement(event);
    contact.unread++;
    // A received message ends the contact's typing notice.
    contact.typing = false;
    events.addElement(event);
    changed();
  }

  public final void addNotice(Message notice) {
    events.addElement(notice);
    changed();
  }

  public final void setTyping(String id, boolean typing) {
    Contact contact = (Contact) findContact(id);
    if (contact != null) {
      contact.typing = typing;
      changed();
    }
  }

  public final void setAuthorized(String id, boolean authorized) {
    addContact(id, false).authorized = authorized;
    changed();
  }

  public final boolean isNotifyEnabled() {
    return Settings.isEnabled(Settings.CHAT_NOTIFY);
  }

  /** A new id for an item of the server's lists, unused by the contacts. */
  public final int generateId() {
    java.util.Random random = new java.util.Random();
    while (true) {
      // nextInt & 0x7FFE is even in 0..32766, so ids are odd in 1..32767 and never 0, which means
      // none.
      int value = 1 + (random.nextInt() & 0x7FFE);
      boolean used = false;
      for (int i = 0; i < contacts.size(); i++) {
        Contact c = (Contact) contacts.elementAt(i);
        // An id is taken if any contact uses it in any of the four lists.
        used |= c.itemId == value || c.visibleItemId == value || c.invisibleItemId == value || c.ignoreItemId == value;
      }
      if (!used) {
        return value;
      }
    }
  }

  public final void handleError(ServiceException error) {
    onError(error);
  }

  /** The link failed: the account is offline, the screens show the error. */
  public void onError(AppException error) {
    super.onError(error);
    // Signs off only for a chat account, which is one that has a queue.
    if (queue != null) {
      signOff();
    }
  }

  /** Queues a task; the link runs it once signed on. */
  public final void run(Task task) {
    queue.enqueue(task);
    // Without a link the task just stays queued.
    if (connection != null) {
      connection.wake();
    }
  }

  final void runTasks() {
    // Tasks start only once the server's list has arrived, but retiring runs regardless.
    if (queue.ready) {
      while (queue.runNext()) {
      }
    }
    dispatch(null);
  }

  /**
   * Hands a received frame to the tasks waiting for replies and to the packet processor, then
   * retires the tasks that are done or expired (null: only retires).
   */
  final void dispatch(Frame frame) {
    java.util.Vector waiting = queue.waiting;
    Task[] tasks;
    // Works on a copy taken under the lock, so handlers may change the waiting list meanwhile;
    // only tasks waiting now see the frame.
    synchronized (waiting) {
      tasks = new Task[waiting.size()];
      waiting.copyInto(tasks);
    }
    if (frame instanceof Packet) {
      Packet packet = (Packet) frame;
      if (packet.getChannel() == 19 && packet.getType() == 6) {
        readContacts(packet.getPayload());
      }
      for (int i = 0; i < tasks.length; i++) {
        // A failing task or processor does not keep the frame from the others.
        try {
          tasks[i].handleResponse(frame);
        } catch (RuntimeException e) {
        }
      }
      try {
        queue.handler.handlePacket(packet);
      } catch (RuntimeException e) {
      }
    }
    for (int i = 0; i < tasks.length; i++) {
      // Done or expired tasks leave only after every handler has seen the frame.
      if (tasks[i].isDone() || tasks[i].isExpired()) {
        waiting.removeElement(tasks[i]);
      }
    }
    changed();
  }

  /** The server's list (13/6): contacts (type 0) and the privacy-list items (2, 3, 14); then signed on. */
  private void readContacts(byte[] data) {
    // The count is at bytes 1-2, and the items start at byte 3.
    int count = Config.readShort(data, 1);
    for (int i = 0, offset = 3; i < count; i++) {
      int length = Config.readShort(data, offset);
      // Every item, privacy-list ones too, makes a local contact of its name.
      Contact contact = addContact(StringUtil.readString(data, offset + 2, length), false);
      offset += 2 + length;
      // After the name come group, item id, type and data length, 2 bytes each, then the data.
      // With name "123" at offset 3, the next item is at 16 plus the data length.
      int item = Config.readShort(data, offset + 2);
      int type = Config.readShort(data, offset + 4);
      offset += 8 + Config.readShort(data, offset + 6);
      if (type == 0) {
        contact.itemId = item;
      } else if (type == 2) {
        contact.visibleItemId = item;
      } else if (type == 3) {
        contact.invisibleItemId = item;
      } else if (type == 14) {
        contact.ignoreItemId = item;
      }
    }
    // Sign-on counts only once the whole list is read; ready lets the queued tasks run.
    signedOn = true;
    queue.ready = true;
    connection.send(new Packet(1, 2, new byte[0]));
    connection.send(new TimedMessage(id, 60, new byte[0], new byte[0]));
    connection.wake();
  }

  /** Sign-on sent (Connection.onStart): own capabilities, status, and a request for the server's list. */
  final void signingOn() {
    Config caps = new Config();
    // Own capabilities, default then UTF-8, go in TLV 5.
    caps.writeBytes(Guid.DEFAULT.getBytes());
    caps.writeBytes(Guid.UTF8.getBytes());
    Config data = new Config();
    data.writeField(5, caps.toBytes());
    connection.send(new Packet(2, 4, data.toBytes()));
    sendStatus();
    // The reply to this request (19/6) completes sign-on in readContacts.
    connection.send(new Packet(19, 4, new byte[0]));
  }

  // 1/1E: TLV 6 the status word, TLV 12 the direct-connection info (protocol version 8 at byte 9).
  private void sendStatus() {
    byte[] info = new byte[37];
    info[10] = 8;
    Config data = new Config();
    Config status = new Config();
    status.writeLong(Encoding.encode(options.getValue()));
    data.writeField(6, status.toBytes());
    data.writeField(12, info);
    connection.send(new Packet(1, 30, data.toBytes()));
  }

  public final void setStatus(int status) {
    options = new Encoding(status);
    // Offline the status is kept, and signingOn sends it at sign-on.
    if (signedOn) {
      sendStatus();
    }
    changed();
  }

  /** Tells the contact that the user began (true) or stopped typing. */
  public final void sendTyping(String id, boolean typing) {
    if (signedOn) {
      Config data = new Config();
      data.writeLong(0);
      data.writeLong(0);
      data.writeInt(1);
      data.writeString(id);
      data.writeInt(typing ? 2 : 0);
      connection.send(new Packet(4, 20, data.toBytes()));
    }
  }

  /** Ends the link (signing off when it is open); the contacts go offline. */
  public final void signOff() {
    Connection link = connection;
    // The fields are cleared before stop(), so a second call finds no link and stops nothing.
    connection = null;
    signedOn = false;
    if (queue != null) {
      queue.ready = false;
    }
    if (link != null) {
      link.stop();
    }
    for (int i = 0; i < contacts.size(); i++) {
      ((Contact) contacts.elementAt(i)).resetStatus();
    }
    changed();
  }

  /** Signs off and forgets the contacts (the server's list brings them back). */
  public final void reset() {
    signOff();
    contacts.removeAllElements();
    lastError = null;
  }

  /** Signs on anew with a fresh queue; wait blocks up to 10 s for the sign-on. */
  public final void restart(boolean connect, boolean wait) {
    signOff();
    lastError = null;
    queue = new TaskQueue(this);
    if (connect) {
      Connection link = new Connection(this);
      // The old queue is dropped, with any tasks still in it.
      queue.dispatcher = link;
      queue.handler = new PacketProcessor(queue);
      connection = link;
      link.start();
      // Polls up to 100 times at 100 ms, about 10 s, ending early on sign-on or an error.
      for (int i = 0; wait && i < 100 && !signedOn && lastError == null; i++) {
        try {
          Thread.sleep(100L);
        } catch (InterruptedException e) {
        }
      }
    }
  }

  /** Something of the account changed: the messenger screens showing it are built again. */
  final void changed() {
    ChatScreen.refresh(account);
  }

  private static Session conference;
  private TextEditor editor;

  /** The conference account, made on first use from the settings (213 name, 210 host). */
  static Session conference() {
    if (null == conference) {
      Session s = new Session();
      String name = Settings.getString(213);
      String host = Settings.getString(210);
      s.owner = new Window(s, null == name ? "" : name, null);
      // No name and no host give "guest@localhost".
      s.session = (StringUtil.isEmpty(name) ? "guest" : name) + "@"
          + (StringUtil.isEmpty(host) ? "localhost" : host);
      s.icons = s.formatter = new StatusIconSet();
      // Stored before loadRooms, so a call back into conference() from it gets this account rather
      // than making another.
      conference = s;
      s.loadRooms();
    }
    return conference;
  }

  /** The conference account if it was made, else null. */
  static Session conferenceIfOpen() {
    return conference;
  }

  /** Join a room: room, nick and password, then the room's window. */
  public static void showConference() {
    conference().getChannelUtil().showJoin();
  }

  /** The second protocol's contact list, kept in the store. */
  public static void showContactItems() {
    AppContext context = AppContext.getInstance();
    // Each is made once and reused on later opens.
    if (null == context.resolver) context.resolver = new StatusIconSet();
    if (null == context.device) context.device = new AppDevice(context);
    context.device.open();
  }

  /** Whether the editor is writing to w. */
  final boolean belongsTo(ChatWindow w) {
    return null != editor && editor.getTarget() == w;
  }

  final TextEditor getEditor() {
    if (null == editor) editor = new TextEditor();
    return editor;
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("Session");
  }

  public static void staticSuperCleaningRoutine() {
    conference = null;
  }
}
