package unnamed;

import multime.MultiME;

/**
 * A contact's presence: its status word and, when one of its capabilities starts with a name
 * in plain letters (as many clients sign theirs), that client name.
 */
public final class ClientDetector {

  public final int status;
  public final String client;

  static {
    MultiME.classLoaded("ClientDetector");
  }

  private ClientDetector(int status, String client) {
    this.status = status;
    this.client = client;
  }

  public static ClientDetector detect(int status, byte[] caps) {
    String client = null;
    // Capabilities are 16-byte blocks. A trailing partial block is skipped, and the first block
    // that names a client wins.
    for (int i = 0; caps != null && i + 16 <= caps.length && client == null; i += 16) {
      int n = 0;
      // Counts the leading bytes from 'A' to 'z', a range that also covers a few punctuation
      // marks.
      while (n < 16 && caps[i + n] >= 'A' && caps[i + n] <= 'z') {
        n++;
      }
      // At least 4 such bytes are needed to count as a client name.
      if (n >= 4) {
        client = StringUtil.readString(caps, i, n);
      }
    }
    return new ClientDetector(status, client);
  }

  public final String toString() {
    // The status word is decoded to an index into Encoding.NAMES.
    String text = Encoding.NAMES[Encoding.decode(status)];
    return client == null ? text : text + ", " + client;
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("ClientDetector");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
