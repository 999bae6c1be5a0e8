package unnamed;

import java.util.Vector;

import multime.MultiME;

/** A contact of a chat account: its presence, capabilities, authorization and chat history. */
public final class Contact extends Session {

  public ProtocolInfo protocolInfo;
  /** The presence; null while offline. */
  public ClientDetector clientInfo;
  /** The status note or away text. */
  public String statusText;
  public boolean authorized;
  public boolean typing;
  public int unread;
  /** The id of the contact's item in the server's list. */
  public int itemId;
  /** Sent and received Events. */
  public final Vector history = new Vector();

  static {
    MultiME.classLoaded("Contact");
  }

  public Contact(Session account, String id, String name) {
    this.account = account;
    this.id = id;
    this.name = name;
  }

  public final String getName() {
    return name;
  }

  public final void setCapabilities(CapabilitySet caps) {
    this.caps = caps;
  }

  public final void setClientInfo(ClientDetector info) {
    clientInfo = info;
  }

  public final void setStatusText(String text) {
    statusText = text;
  }

  public final boolean isOffline() {
    return clientInfo == null;
  }

  public final boolean isAuthorized() {
    return authorized;
  }

  public final void resetStatus() {
    clientInfo = null;
    // Afterwards isOffline is true and the contact has no capabilities, typing state or status
    // text.
    caps = CapabilitySet.NONE;
    typing = false;
    statusText = null;
  }

  /** Sends a text message; its mode shows the acks. */
  public final Event send(String text) {
    // The message is stamped with UTC seconds and added to the history before it is queued, so it
    // shows at once.
    Event event = new Event(id, this, Config.currentTime(false), text, false);
    history.addElement(event);
    account.run(new ServerLogin(event));
    account.changed();
    return event;
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("Contact");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
