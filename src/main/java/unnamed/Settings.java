package unnamed;

import multime.MultiME;

public class Settings {
  static {
    MultiME.classLoaded("Settings");
  }

  // The browser's colour palette by index (see initPalette) and its options.
  public static int[] rgb;
  // Clear-data choices: page cache, input history, access history, flow rate, cookies, form passwords.
  public static boolean[] clearFlags = new boolean[6];
  public static boolean animations = true;
  public static boolean nightMode;
  // 0 small, 1 medium, 2 large.
  public static int fontSize = 1;
  public static int footerMode;
  public static int fullscreenMode;
  public static int imageMode = 1;
  public static int inputMode = 1;
  public static int viewMode;
  public static int zoomLevel = 2;
  // Visited addresses, newest first.
  public static java.util.Vector history = new java.util.Vector();
  private static java.util.Hashtable skin = new java.util.Hashtable();

  static {
    initPalette();
  }

  public static boolean isNightMode() {
    return nightMode;
  }

  // Missing skin art: blank (transparent) placeholders; the icons 59-62 are 12 pixels square.
  public static javax.microedition.lcdui.Image imageAt(int id) {
    Integer key = new Integer(id);
    javax.microedition.lcdui.Image image = (javax.microedition.lcdui.Image) skin.get(key);
    if (image == null) {
      boolean icon = id >= 59 && id <= 62;
      int size = icon ? 12 : 8;
      // Cached per id, so the same blank image comes back each time. The all-zero pixels are fully
      // transparent, and ids outside 59-62 get 8×1.
      skin.put(key, image = javax.microedition.lcdui.Image.createRGBImage(new int[size * size], size, icon ? size : 1, true));
    }
    return image;
  }

  private static void ramp(int start, int count, int from, int to) {
    for (int i = 0; i < count; i++) {
      int c = 0;
      for (int shift = 0; shift < 24; shift += 8) {
        int a = from >> shift & 255;
        int b = to >> shift & 255;
        // Per channel, a straight line from from to to: ramp(67, 10, 0xe8eef8, 0xb8c8e4) ends on
        // 0xb8c8e4 at index 76. max(1) lets a one-entry ramp give from.
        c |= (a + (b - a) * i / Math.max(1, count - 1)) << shift;
      }
      rgb[start + i] = c;
    }
  }

  public static void initPalette() {
    // Indices not set below stay 0, which is black.
    rgb = new int[420];
    rgb[0] = 0xffffff;
    rgb[1] = 0x000000;
    rgb[2] = 0x0000cc;
    rgb[3] = 0x1e4a8a;
    rgb[4] = 0xffffff;
    rgb[5] = 0xeef2fa;
    rgb[6] = 0x3366cc;
    // Page colours a page picks with writeByte: text, background, focus.
    rgb[9] = 0x000000;
    rgb[10] = 0xffffff;
    rgb[15] = 0x3366cc;
    rgb[18] = 0xff8800;
    rgb[62] = 0x6d8fc7;
    rgb[63] = 0xffffff;
    rgb[64] = 0xd8e4f8;
    rgb[65] = 0xffffff;
    rgb[66] = 0x334466;
    ramp(67, 10, 0xe8eef8, 0xb8c8e4);
    rgb[77] = 0x8fa3c8;
    rgb[78] = 0x5f77a6;
    rgb[222] = 0x000000;
    rgb[251] = 0xffffff;
    rgb[252] = 0xa0a8b8;
    ramp(253, 7, 0xf4f6fa, 0xdde3ee);
    rgb[267] = 0x202020;
    ramp(269, 10, 0xf0f0f0, 0xd0d0d0);
    rgb[279] = 0xffffff;
    rgb[291] = 0x909090;
    rgb[292] = 0x3366cc;
    rgb[293] = 0x202020;
    rgb[294] = 0xf2f2f2;
    ramp(295, 4, 0x909090, 0xd0d0d0);
    rgb[325] = 0x202020;
    rgb[326] = 0xffffff;
    ramp(327, 8, 0x5a86d0, 0x2c5aa8);
    rgb[404] = 0x202020;
    rgb[405] = 0xfff8d8;
    rgb[409] = 0xb0b0b0;
    rgb[410] = 0xffffff;
    rgb[411] = 0xeeeeee;
    rgb[412] = 0x505050;
  }

  /** Messenger setting keys: chat server host and port, the account's number and password. */
  public static final int CHAT_HOST = 200;
  public static final int CHAT_PORT = 201;
  public static final int CHAT_UIN = 202;
  public static final int CHAT_PASSWORD = 203;
  /** Notices of contacts going offline shown. */
  public static final int CHAT_NOTIFY = 204;

  private static java.util.Hashtable chatSet = new java.util.Hashtable();
  private static java.util.Hashtable chatDefaults;

  /** Sets a messenger value for this run; it wins over "settings.<key>" properties and /chat.settings. */
  public static void set(int key, String value) {
    // Null removes the value, so the property or the file applies again.
    if (value == null) {
      chatSet.remove(new Integer(key));
    } else {
      chatSet.put(new Integer(key), value);
    }
  }

  public static Object get(int key) {
    Object value = chatSet.get(new Integer(key));
    if (value == null) {
      value = System.getProperty("settings." + key);
    }
    if (value == null) {
      // The file is read on first need and kept; its keys are decimal strings, not Integers.
      if (chatDefaults == null) {
        chatDefaults = Strings.read("/chat.settings");
      }
      value = chatDefaults.get(String.valueOf(key));
    }
    return value;
  }

  public static String getString(int key) {
    Object value = get(key);
    return value == null ? null : value.toString();
  }

  public static int getInt(int key) {
    return Config.parseIntOr(getString(key), 0);
  }

  public static boolean isEnabled(int key) {
    String value = getString(key);
    // "true" or any non-zero number enables: "1" yes, while "false" and "0" give no.
    return "true".equals(value) || getInt(key) != 0;
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("Settings");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
