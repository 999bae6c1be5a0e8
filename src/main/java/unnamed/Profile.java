package unnamed;

import multime.MultiME;

/**
 * A person's details as the meta requests carry them: the birth date as "d.MM.yyyy", the gender
 * 1 female, 2 male.
 */
public final class Profile {

  public String id;
  public String nick;
  public String firstName;
  public String lastName;
  public String email;
  public String homeCity;
  public String homeState;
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
  public String website;
  public String birthDate;
  public String hobbies;
  public String interests;
  public String status;
  public int age;
  public byte gender;
  public boolean authRequired;
  private final Session account;

  static {
    MultiME.classLoaded("Profile");
  }

  public Profile(Session account) {
    this.account = account;
  }

  /** Keeps the profile with the account: its own, or the contact's of that number. */
  public final void save() {
    // Not exclusive of the contact check: a contact holding the account's own number gets the same
    // profile too.
    if (account.id.equals(id)) {
      account.profile = this;
    }
    // findContact calls equals on each contact's id, so contacts need a non-null id.
    Session contact = account.findContact(id);
    if (contact != null) {
      contact.profile = this;
    }
    // The screens refresh even when no profile was replaced.
    account.changed();
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("Profile");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
