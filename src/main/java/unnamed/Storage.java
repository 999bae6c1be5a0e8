package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import multime.MultiME;

/**
 * The messenger's store (RMS): lists of records of strings. begin/commit bracket a change of the
 * conference windows; the outermost commit writes the kept rooms.
 */
final class Storage {
  private static int depth;

  static {
    MultiME.classLoaded("Storage");
  }

  static void begin() {
    depth++;
  }

  static void commit() {
    if (--depth > 0) return;
    depth = 0;
    Session s = Session.conferenceIfOpen();
    if (null != s) s.saveRooms();
  }

  /** The records of a store, each a String[]; empty when there is none. */
  static Vector read(String name) {
    Vector records = new Vector();
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore(name, false);
      for (int id = 1; id < rs.getNextRecordID(); id++) {
        byte[] data;
        try {
          data = rs.getRecord(id);
        } catch (Exception e) {
          continue;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        String[] fields = new String[in.readShort()];
        for (int i = 0; i < fields.length; i++) fields[i] = in.readUTF();
        records.addElement(fields);
      }
    } catch (Exception e) {
      // no store yet
    } finally {
      close(rs);
    }
    return records;
  }

  /** Replaces the store's records. */
  static boolean write(String name, Vector records) {
    RecordStore rs = null;
    try {
      try {
        RecordStore.deleteRecordStore(name);
      } catch (Exception e) {
        // there was none
      }
      rs = RecordStore.openRecordStore(name, true);
      for (int r = 0; r < records.size(); r++) {
        String[] fields = (String[]) records.elementAt(r);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(fields.length);
        for (int i = 0; i < fields.length; i++) out.writeUTF(null == fields[i] ? "" : fields[i]);
        byte[] data = bytes.toByteArray();
        rs.addRecord(data, 0, data.length);
      }
      return true;
    } catch (Exception e) {
      return false;
    } finally {
      close(rs);
    }
  }

  private static void close(RecordStore rs) {
    try {
      if (null != rs) rs.closeRecordStore();
    } catch (Exception e) {
      // already closed
    }
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("Storage");
  }

  public static void staticSuperCleaningRoutine() {
    depth = 0;
  }
}
