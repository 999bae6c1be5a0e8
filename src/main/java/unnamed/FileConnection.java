package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileSystemRegistry;

import multime.MultiME;

// A file or folder of the phone's file system (JSR-75), or, opened with no path, the list of its roots.
// Paths are written as FileBrowser builds them: "/e/Images/a.png" stands for "file:///e/Images/a.png".
public final class FileConnection {
  private javax.microedition.io.file.FileConnection file;

  static {
    MultiME.classLoaded("FileConnection");
  }

  // Returns null when the phone has no file API; a path that cannot be opened throws.
  public static FileConnection open(String path, int mode) throws IOException {
    // Either capability is enough to go on.
    if (!Device.hasFileConnectionApi() && !Device.hasNandStorage()) {
      return null;
    }
    FileConnection connection = new FileConnection();
    // With a null path no file is opened. Such an object serves roots() and close(); the file
    // methods would reach a null file.
    if (path != null) {
      // The path must start with '/', so the URL gets three slashes.
      connection.file = (javax.microedition.io.file.FileConnection) Connector.open("file://" + path, mode);
    }
    return connection;
  }

  // The type part of a file name with its dot, e.g. ".png" for "/e/a.PNG"; "." when the name has none.
  public static String getExtension(String path) {
    int dot = path.lastIndexOf('.');
    // A dot before the last '/' belongs to a folder name, so "/e/a.b/c" gives ".".
    if (dot < 0 || dot < path.lastIndexOf('/')) {
      return ".";
    }
    // Lower-cased so ".PNG" and ".png" compare equal.
    return path.substring(dot).toLowerCase();
  }

  public final String[] roots() {
    return toArray(FileSystemRegistry.listRoots());
  }

  // Names in the folder, hidden ones included; folder names end with '/'.
  public final String[] list() throws IOException {
    return toArray(this.file.list("*", true));
  }

  /**
   * Collects the enumeration into an array in its order; an empty enumeration gives an empty
   * array.
   */
  private static String[] toArray(Enumeration names) {
    Vector found = new Vector();
    while (names.hasMoreElements()) {
      found.addElement(names.nextElement());
    }
    String[] result = new String[found.size()];
    found.copyInto(result);
    return result;
  }

  public final boolean isDirectory() {
    return this.file.isDirectory();
  }

  public final boolean exists() {
    return this.file.exists();
  }

  public final boolean canRead() {
    return this.file.canRead();
  }

  public final boolean canWrite() {
    return this.file.canWrite();
  }

  public final boolean isHidden() {
    return this.file.isHidden();
  }

  public final long size() throws IOException {
    return this.file.fileSize();
  }

  // Free bytes on the file system of this file or folder.
  public final long availableSize() {
    return this.file.availableSize();
  }

  public final long lastModified() {
    return this.file.lastModified();
  }

  /**
   * JSR-75 throws when the file already exists.
   */
  public final void create() throws IOException {
    this.file.create();
  }

  // Cuts the file to the given length.
  public final void truncate(long length) throws IOException {
    this.file.truncate(length);
  }

  public final void delete() throws IOException {
    this.file.delete();
  }

  // Renames the file or folder in place; newName has no path.
  public final void rename(String newName) throws IOException {
    // The connection then refers to the renamed file.
    this.file.rename(newName);
  }

  public final InputStream openInputStream() throws IOException {
    return this.file.openInputStream();
  }

  public final OutputStream openOutputStream() throws IOException {
    return this.file.openOutputStream();
  }

  public final void close() throws IOException {
    // Does nothing for a roots-only object, which has no file.
    if (this.file != null) {
      this.file.close();
    }
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("FileConnection");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
