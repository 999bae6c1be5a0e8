package unnamed;

import multime.MultiME;

/**
 * A person's details as the meta requests carry them. The names follow the tasks' use: firstName
 * is the nick, middleName the first name, nickname the e-mail, email the city, phone the state,
 * birthday the homepage, clientVersion the birth date "d.MM.yyyy", flags the age, platform the
 * gender (1 female, 2 male).
 */
public final class Profile {

  public String id;
  public String firstName;
  public String middleName;
  public String lastName;
  public String nickname;
  public String email;
  public String phone;
  public String fax;
  public String mobile;
  public String pager;
  public String homepage;
  public String street;
  public String city;
  public String state;
  public String country;
  public String postcode;
  public String employer;
  public String department;
  public String title;
  public String birthday;
  public String clientVersion;
  public String hobbies;
  public String interests;
  public String age;
  public int flags;
  public byte platform;
  public boolean gender;
  private final Session account;

  static {
    MultiME.classLoaded("Profile");
  }

  public Profile(Session account) {
    this.account = account;
  }

  /** Keeps the profile with the account: its own, or the contact's of that number. */
  public final void save() {
    if (account.id.equals(id)) {
      account.profile = this;
    }
    Session contact = account.findContact(id);
    if (contact != null) {
      contact.profile = this;
    }
    account.changed();
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("Profile");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
