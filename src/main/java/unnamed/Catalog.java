package unnamed;

import cn.uc.application.app.WebClient;

import multime.MultiME;

// Kinds of downloadable content told by a link's address (1 video, 2 music, 3 application) and
// the service addresses of the browser: 0 start page, 1 search, 2 link sharing.
public class Catalog {

  public static String[] paths;
  // 1 once the service addresses are known.
  public static int status;
  private static final String[][] TYPES = { { ".3gp", ".mp4", ".avi" }, { ".mp3", ".amr", ".mid", ".wav" },
      { ".jar", ".jad" } };

  static {
    MultiME.classLoaded("Catalog");
    // Start page and sharing come from system properties; search stays null.
    paths = new String[] { System.getProperty("browser.home"), null, System.getProperty("browser.share") };
    status = 1;
  }

  public static int getCategory(String url) {
    if (url == null) {
      return 0;
    }
    String lower = url.toLowerCase();
    // The query is cut and case ignored, so "A.MP3?x=1" is music (2).
    int query = lower.indexOf('?');
    if (query >= 0) {
      lower = lower.substring(0, query);
    }
    for (int i = 0; i < TYPES.length; i++) {
      for (int j = 0; j < TYPES[i].length; j++) {
        // The first match in table order wins.
        if (lower.endsWith(TYPES[i][j])) {
          return i + 1;
        }
      }
    }
    return 0;
  }

  public static String getLabel(int category) {
    // The kind is shown by its number, the key of its hidden text.
    return String.valueOf(category);
  }

  // Hands the content of an info row ({label, url, category}) to the phone.
  public static void launch(Object message) {
    String url = (String) ((Object[]) message)[1];
    try {
      // Without a client, or when the phone refuses the request, the address is shown as a
      // message.
      if (WebClient.instance == null || !WebClient.instance.platformRequest(url)) {
        MainCanvas.getInstance().showMessage(url);
      }
    } catch (Exception e) {
      MainCanvas.getInstance().showMessage(e.toString());
    }
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("Catalog");
    paths = new String[] { System.getProperty("browser.home"), null, System.getProperty("browser.share") };
    status = 1;
  }

  public static void staticSuperCleaningRoutine() {
    paths = null;
    status = 0;
  }
}
