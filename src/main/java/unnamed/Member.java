package unnamed;

import multime.MultiME;

/** An occupant of a conference room as the room's presence reports it. */
final class Member {
  /** The occupant's real address when the room shows it, else null. */
  String id;
  String name;
  ByteState state = ByteState.DEFAULT;
  /** Privileges: 1 moderator, 2 admin, 4 owner; 0 none. */
  int flags;
  /** 2 moderator, 1 participant, 0 visitor. */
  byte role;
  /** The status whose icon the member list shows. */
  int icon;

  static {
    // Reports the class to MultiME on load; staticClinitSuperClone repeats this call, so keep the
    // two in step.
    MultiME.classLoaded("Member");
  }

  Member(String name) {
    this.name = name;
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("Member");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
