package unnamed;

import multime.MultiME;

/**
 * A chat message. Received: owner is the account, id the sender. Sent: owner is the Contact, id
 * its number, and mode tells the delivery (4 taken by the server, 5 delivered).
 */
public class Event extends Source {

  private final String id;
  private final String text;
  private final boolean offline;
  /**
   * 0 until setMode is called.
   */
  private int mode;

  static {
    MultiME.classLoaded("Event");
  }

  public Event(String id, WindowList owner, long time, String text, boolean offline) {
    super(owner);
    this.id = id;
    this.text = text;
    this.offline = offline;
  }

  public final String getId() {
    return id;
  }

  public final String getText() {
    return text;
  }

  public final boolean isOffline() {
    return offline;
  }

  public final int getMode() {
    return mode;
  }

  /**
   * Only a Session owner gets its list refreshed; any other owner just keeps the new mode.
   */
  public final void setMode(int mode) {
    this.mode = mode;
    if (getSession() instanceof Session) {
      WindowList.refresh((Session) getSession());
    }
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("Event");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
