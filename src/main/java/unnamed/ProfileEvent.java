package unnamed;

import multime.MultiME;

/**
 * A URL message, sent as the plugin message "Send Web Page Address (URL)"; the last one made is
 * the instance whose plugin data (Hardware) goes out.
 */
public final class ProfileEvent extends Event {

  private static ProfileEvent instance;
  private final String url;

  static {
    MultiME.classLoaded("ProfileEvent");
  }

  public ProfileEvent(String id, WindowList owner, String url, String text) {
    super(id, owner, Config.currentTime(false), text, false);
    this.url = url;
    // Each new event replaces the shared instance; getInstance gives the latest one, or null
    // before the first or after the cleaning routine.
    instance = this;
  }

  public static ProfileEvent getInstance() {
    return instance;
  }

  /** A URL to send; without one only a plugin reply goes out. */
  public final boolean isReady() {
    return !StringUtil.isEmpty(url);
  }

  public final String getUrl() {
    return url;
  }

  /** The plugin's name. */
  public final String getPluginName() {
    return "Send Web Page Address (URL)";
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("ProfileEvent");
  }

  public static void staticSuperCleaningRoutine() {
    instance = null;
  }
}
