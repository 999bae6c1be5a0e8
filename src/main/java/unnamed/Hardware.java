package unnamed;

import multime.MultiME;

/**
 * The plugin data of the current URL message (ProfileEvent.getInstance()): the plugin's GUID and
 * function, and the LE32-length-prefixed text "description 0xFE url".
 */
public final class Hardware {

  private final byte[] info;

  static {
    MultiME.classLoaded("Hardware");
  }

  private Hardware(ProfileEvent event) {
    // Description and url joined by the char 0xFE.
    byte[] text = StringUtil.toBytes(event.getText() + (char) 0xFE + event.getUrl());
    Config data = new Config();
    // The length of the joined bytes goes first, then the bytes.
    data.writeUnsigned(text.length);
    data.writeBytes(text);
    info = data.toBytes();
  }

  public static Hardware getInstance() {
    // Built fresh on each call from the current URL message.
    return new Hardware(ProfileEvent.getInstance());
  }

  public final byte[] getInfo() {
    return info;
  }

  public final Guid getGuid() {
    return Guid.DEFAULT;
  }

  /** The plugin function: 1, send. */
  public final int getType() {
    return 1;
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("Hardware");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
