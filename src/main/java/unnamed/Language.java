package unnamed;

import multime.MultiME;

// The language of the program's labels and the label of each menu command.
public class Language {

  private static int language;
  // Commands whose text id the program names; the messenger's entries are labelled with words.
  private static final int[] TEXT_IDS = { 2, 69, 4, 319, 9, 294, 10, 340, 11, 503, 13, 292, 24, 358, 64, 563 };
  /**
   * Parallel to WORDS: the id at index i takes the word at index i.
   */
  private static final int[] WORD_IDS = { 92, 93, 94 };
  private static final String[] WORDS = { "Chat", "Conference", "Contacts" };

  static {
    MultiME.classLoaded("Language");
  }

  public static int getLanguage() {
    return language;
  }

  public static void setLanguage(int index) {
    language = index;
    // The index is also kept as decimal text in the config, e.g. 2 becomes "2".
    Config.locale = String.valueOf(index);
  }

  // Short labels for small screens.
  public static boolean isCompact() {
    MainCanvas canvas = MainCanvas.getInstance();
    // Before the canvas exists, the screen counts as wide.
    return canvas != null && canvas.screenWidth < 176;
  }

  // The one-time hints stay off once every hint has been shown (option bit 8).
  public static boolean isHintDisabled() {
    return TextUtil.isFlag(8);
  }

  public static String getLabel(int id) {
    // The label of command 125 follows the footer setting: text 641 while footerMode is 0, else
    // 642.
    if (id == 125) {
      return StringTable.get(Settings.footerMode == 0 ? 641 : 642);
    }
    for (int i = 0; i < TEXT_IDS.length; i += 2) {
      if (TEXT_IDS[i] == id) {
        return StringTable.get(TEXT_IDS[i + 1]);
      }
    }
    for (int i = 0; i < WORD_IDS.length; i++) {
      if (WORD_IDS[i] == id) {
        return WORDS[i];
      }
    }
    // A command without a known text id shows its id, the key of its hidden text.
    return String.valueOf(id);
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("Language");
  }

  public static void staticSuperCleaningRoutine() {
    // Back to language 0.
    language = 0;
  }
}
