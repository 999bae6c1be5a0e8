package unnamed;

import javax.microedition.media.Manager;

import multime.MultiME;

/** Short notice tones; the kind picks the note. */
final class Sound {
  static {
    MultiME.classLoaded("Sound");
  }

  static void play(int kind) {
    try {
      // MIDI note 60 + kind (60 is middle C), 200 ms long, at volume 80 of 100.
      Manager.playTone(60 + kind, 200, 80);
    } catch (Throwable e) {
      // a phone without a tone generator stays silent
    }
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("Sound");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
