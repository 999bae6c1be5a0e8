package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import multime.MultiME;

/**
 * The messenger's store (RMS): lists of records of strings. begin/commit bracket a change of the
 * conference windows; the outermost commit writes the kept rooms.
 */
final class Storage {
  /**
   * Count of begin calls not yet matched by commit.
   */
  private static int depth;

  static {
    MultiME.classLoaded("Storage");
  }

  static void begin() {
    depth++;
  }

  static void commit() {
    // Inner commits only count down; only the one reaching zero saves the rooms. A commit without
    // a begin also saves and leaves depth at 0.
    if (--depth > 0) return;
    depth = 0;
    Session s = Session.conferenceIfOpen();
    if (null != s) s.saveRooms();
  }

  /** The records of a store (one RMS record), each a String[]; empty when there is none. */
  static Vector read(String name) {
    Vector records = new Vector();
    try {
      // Layout: a short record count, then for each record a short field count and that many UTF
      // strings. On any failure, including no record, the records read so far are returned.
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(Config.readRecord(name)));
      for (int n = in.readShort(); n > 0; n--) {
        String[] fields = new String[in.readShort()];
        for (int i = 0; i < fields.length; i++) fields[i] = in.readUTF();
        records.addElement(fields);
      }
    } catch (Exception e) {
      // no store yet
    }
    return records;
  }

  /** Replaces the store's records. */
  static void write(String name, Vector records) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    try {
      out.writeShort(records.size());
      for (int r = 0; r < records.size(); r++) {
        String[] fields = (String[]) records.elementAt(r);
        out.writeShort(fields.length);
        // A null field is stored as "", so read gives it back as "".
        for (int i = 0; i < fields.length; i++) out.writeUTF(null == fields[i] ? "" : fields[i]);
      }
    } catch (IOException e) {
      // not on a byte array
    }
    Config.writeRecord(name, bytes.toByteArray());
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("Storage");
  }

  public static void staticSuperCleaningRoutine() {
    depth = 0;
  }
}
