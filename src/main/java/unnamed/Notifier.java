package unnamed;

import multime.MultiME;

public class Notifier {
  static {
    MultiME.classLoaded("Notifier");
  }

  /** Tells the account's user about id: the keyed text joins the account's events (type 0). */
  public static void report(Session session, String id, String key) {
    session.addNotice(new Message(session, 0, id, Strings.get(key)));
  }

  /** A notice about a room or member: a line in the target's window, with who caused it. */
  public static void show(WindowList owner, String target, String text, String by) {
    Window w = owner.find(target);
    if (null != w) w.addMessage(StringUtil.isEmpty(by) ? text : text + " (" + by + ")");
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("Notifier");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
