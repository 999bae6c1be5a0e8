package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import multime.MultiME;

// The text typed into pages (input history) and the saved form passwords, kept in the record
// store "data" and written back by flush (TaskThread 28).
public class DataStore {

  private static DataStore instance;
  public Vector inputs = new Vector();
  public Vector passwords = new Vector();

  static {
    MultiME.classLoaded("DataStore");
  }

  public static DataStore getInstance() {
    if (instance == null) {
      instance = new DataStore();
      instance.load();
    }
    return instance;
  }

  private void load() {
    byte[] data = Config.readRecord("data");
    if (data == null) {
      return;
    }
    try {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
      // Record layout: a BE16 count and modified-UTF strings for the inputs, then the same for the
      // passwords. flush writes this order.
      for (int n = in.readShort(); n > 0; n--) {
        inputs.addElement(in.readUTF());
      }
      for (int n = in.readShort(); n > 0; n--) {
        passwords.addElement(in.readUTF());
      }
    } catch (Exception e) {
    }
  }

  public synchronized void addInput(String text) {
    if (TextUtil.isNotEmpty(text)) {
      // A repeated text moves to the front instead of being stored twice. Only the 20 newest are
      // kept.
      inputs.removeElement(text);
      inputs.insertElementAt(text, 0);
      if (inputs.size() > 20) {
        inputs.removeElementAt(20);
      }
    }
  }

  /**
   * Synchronized with addInput, so the count written always matches the entries that follow it.
   */
  public synchronized void flush() {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeShort(inputs.size());
      for (int i = 0; i < inputs.size(); i++) {
        out.writeUTF((String) inputs.elementAt(i));
      }
      out.writeShort(passwords.size());
      for (int i = 0; i < passwords.size(); i++) {
        out.writeUTF((String) passwords.elementAt(i));
      }
      Config.writeRecord("data", bytes.toByteArray());
    } catch (Exception e) {
    }
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("DataStore");
  }

  public static void staticSuperCleaningRoutine() {
    instance = null;
  }
}
