package unnamed;

import multime.MultiME;

public class Message extends Source {
  static {
    MultiME.classLoaded("Message");
  }

  // Types: 0 a report (Notifier.report), 1 added you, 2 authorization declined, 3 authorization
  // asked, 7 authorization granted ahead; to send (StatusReporter): 4 reply (flag = grant), 5 ask,
  // 6 grant ahead.
  private final int type;
  private final String id;
  private final String text;
  /**
   * Read for type 4, where it grants; false until setFlag.
   */
  private boolean flag;

  public Message(WindowList owner, int type, String id, String text) {
    super(owner);
    this.type = type;
    this.id = id;
    this.text = text;
  }

  public final int getType() {
    return type;
  }

  public final String getId() {
    return id;
  }

  /** The text (a reason, a nick...). */
  public final String getText() {
    return text;
  }

  public final boolean isFlag() {
    return flag;
  }

  /**
   * Returns this so a message can be built and flagged in one expression.
   */
  public final Message setFlag(boolean flag) {
    this.flag = flag;
    return this;
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("Message");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
