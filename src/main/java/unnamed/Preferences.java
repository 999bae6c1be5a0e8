package unnamed;

import cn.uc.platform.ZUCContentHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import multime.MultiME;

// The file settings (folders last picked in the file manager) and the downloads list, which follows
// the file manager's renames and deletes; kept in the record store "files". Also opens a file.
public final class Preferences {
  // folder of the last upload/folder pick, and of the offline pages (FileBrowser rootMode 1)
  public static String lastPath;
  public static String lastExternalPath;
  // the downloads
  public static Preferences manager;
  // root (index in the roots list) downloads are saved on
  public static int defaultSlot;
  private AppContext model;
  private Vector entries = new Vector();
  private int current = -1;

  static {
    MultiME.classLoaded("Preferences");
    init();
  }

  private static void init() {
    lastPath = "/";
    lastExternalPath = "/";
    defaultSlot = 0;
    manager = new Preferences(null);
  }

  public Preferences(AppContext model) {
    this.model = model;
  }

  // Shows a page or an image in the browser; other files go to the phone's content handler.
  public final void openFor(String path, FileBrowser browser) {
    String name = path.substring(path.lastIndexOf('/') + 1);
    MessageBuffer view;
    // If the image view cannot be made, the path falls through to the page check and then to the
    // content handler.
    if (isImageFile(path) && (view = FileBrowser.createView(name, loadData(path))) != null) {
      FileBrowser.currentIndex = browser.context.currentDisplayItem().focusIndex;
      TabContainer panel = this.model.openTab(view, new SoftCommand(StringTable.get(331), 110), new SoftCommand(StringTable.get(324), 109));
      panel.parentContainer = browser.context.parentContainer;
      view.writeString(name);
      this.model.refreshView();
    } else if (".html.htm.xhtml.uhtml.txt.".indexOf(FileConnection.getExtension(path) + ".") >= 0) {
      browser.close();
      MainCanvas.getInstance().openUrl("file://" + path, 0);
    } else if (!ZUCContentHandler.launchFile(path)) {
      this.model.showFailure();
    }
  }

  // The whole file, or null when it cannot be read.
  public static byte[] loadData(String path) {
    FileConnection file = null;
    InputStream in = null;
    try {
      // in and file are assigned inline so the finally block closes whatever was opened, even when
      // reading throws.
      return TextUtil.readAll(in = (file = FileConnection.open(path, 1)).openInputStream());
    } catch (Exception e) {
      return null;
    } finally {
      TextUtil.close(in);
      TextUtil.close(file);
    }
  }

  // A file the image view can show (by its name).
  public static boolean isImageFile(String name) {
    return name != null && ".png.jpg.jpeg.gif.bmp.".indexOf(FileConnection.getExtension(name) + ".") >= 0;
  }

  // Downloads can be saved: the file system is there and may be used.
  public static boolean isReady() {
    return Device.hasFileAccess();
  }

  // The root at index slot exists and has free space.
  public static boolean hasCapacity(int slot) {
    FileConnection root = null;
    try {
      String[] roots = FileConnection.open(null, -1).roots();
      // A slot beyond the roots list returns false without opening anything.
      return slot < roots.length && (root = FileConnection.open("/" + roots[slot], 1)).availableSize() > 0;
    } catch (Exception e) {
      return false;
    } finally {
      TextUtil.close(root);
    }
  }

  // The download selected in the downloads list, or null.
  public final Entry getCurrent() {
    return this.current >= 0 && this.current < this.entries.size() ? (Entry) this.entries.elementAt(this.current) : null;
  }

  // A download of url (null: any) is not yet done or failed.
  public final boolean hasTask(Object url) {
    for (int i = 0; i < this.entries.size(); i++) {
      Entry entry = (Entry) this.entries.elementAt(i);
      // Status 2 and 4 end a download; any other status counts as still pending.
      if ((url == null || url.equals(entry.url)) && entry.status != 2 && entry.status != 4) {
        return true;
      }
    }
    return false;
  }

  public final String getUrl() {
    Entry entry = getCurrent();
    return entry == null ? null : entry.url;
  }

  // A row of the downloads list (entries 55 and 56): the file name, and its progress while running.
  public static void paintEntry(Graphics2 g, MessageBuffer record, byte[] entry, int[] bounds, Object value) {
    Entry download = (Entry) value;
    int x = bounds[0];
    int y = bounds[1];
    int width = bounds[2];
    int height = bounds[3];
    g.setFont(record.font);
    g.setColor(record.textColor);
    g.drawClipped(download.path.substring(download.path.lastIndexOf('/') + 1), x + 2, y, width - 4, height, 1, 2, "...", true, 0);
    if (entry[0] == 56 && download.size > 0) {
      // The bar scales with progress, e.g. width 104 and progress 50 gives a 50 px bar.
      g.fillRect(x + 2, y + height - 2, (width - 4) * download.getProgress() / 100, 2);
    }
  }

  // The file manager renamed oldPath (a file or folder) to newName: remembered paths follow it.
  public final void rename(String oldPath, String newName) {
    // Only the last path segment changes, e.g. "/e/a/b" renamed to "c" gives "/e/a/c".
    String newPath = oldPath.substring(0, oldPath.lastIndexOf('/') + 1) + newName;
    lastPath = moved(lastPath, oldPath, newPath);
    lastExternalPath = moved(lastExternalPath, oldPath, newPath);
    for (int i = 0; i < this.entries.size(); i++) {
      Entry entry = (Entry) this.entries.elementAt(i);
      entry.path = moved(entry.path, oldPath, newPath);
    }
    save();
  }

  // The file manager deleted path: downloads in it are dropped, remembered folders in it forgotten.
  public final void deleteFolder(String path) {
    lastPath = moved(lastPath, path, null);
    lastExternalPath = moved(lastExternalPath, path, null);
    // Walking backwards keeps removals from shifting entries not yet checked.
    for (int i = this.entries.size() - 1; i >= 0; i--) {
      if (moved(((Entry) this.entries.elementAt(i)).path, path, null) == null) {
        this.entries.removeElementAt(i);
      }
    }
    // Indices may have shifted, so the selection is dropped.
    this.current = -1;
    save();
  }

  // path with its part oldPath replaced by newPath; "/" for a folder, null for a file, that is gone.
  private static String moved(String path, String oldPath, String newPath) {
    // Matching on oldPath plus "/" keeps "/a/bc" from counting as inside "/a/b"; moved("/a/b/x",
    // "/a/b", "/a/c") gives "/a/c/x".
    if (path == null || !path.equals(oldPath) && !path.startsWith(oldPath + "/")) {
      return path;
    }
    if (newPath == null) {
      // A deleted path that is exactly oldPath and has no trailing slash is treated as a file and
      // gives null.
      return path.endsWith("/") ? "/" : null;
    }
    return newPath + path.substring(oldPath.length());
  }

  public final void load() {
    try {
      byte[] data = Config.readRecord("files");
      if (data != null) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        lastPath = in.readUTF();
        lastExternalPath = in.readUTF();
        FileBrowser.currentPath = in.readUTF();
        defaultSlot = in.readInt();
        // The entries read here fill the list of manager, the same list save writes out.
        manager.entries.removeAllElements();
        // Fields must be read in the exact order save writes them; a short or damaged record
        // throws, keeping whatever was read before the failure.
        for (int n = in.readInt(); n > 0; n--) {
          Entry entry = new Entry(in.readUTF(), in.readByte());
          entry.url = in.readUTF();
          entry.status = in.readByte();
          entry.size = in.readLong();
          entry.done = in.readLong();
          manager.entries.addElement(entry);
        }
      }
    } catch (Exception e) {
    }
    // the folders are checked on the file system at low priority
    new TaskThread(23, this).start();
  }

  public final void save() {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeUTF(lastPath);
      out.writeUTF(lastExternalPath);
      // A null current folder is stored as "/".
      out.writeUTF(FileBrowser.currentPath == null ? "/" : FileBrowser.currentPath);
      out.writeInt(defaultSlot);
      Vector list = manager.entries;
      out.writeInt(list.size());
      for (int i = 0; i < list.size(); i++) {
        Entry entry = (Entry) list.elementAt(i);
        out.writeUTF(entry.path);
        out.writeByte(entry.kind);
        // A null url is stored as "" and comes back from load as "", not null.
        out.writeUTF(entry.url == null ? "" : entry.url);
        out.writeByte(entry.status);
        out.writeLong(entry.size);
        out.writeLong(entry.done);
      }
      Config.writeRecord("files", bytes.toByteArray());
    } catch (Exception e) {
    }
  }

  // Remembered folders that no longer exist fall back to the roots list.
  public final void apply() {
    lastPath = existing(lastPath);
    lastExternalPath = existing(lastExternalPath);
    FileBrowser.currentPath = existing(FileBrowser.currentPath);
  }

  private static String existing(String folder) {
    FileConnection file = null;
    try {
      // Null and "/" fall back to "/" without touching the file system; a folder that cannot be
      // opened or is not a directory also falls back to "/".
      if (folder != null && !"/".equals(folder) && (file = FileConnection.open(folder, 1)).isDirectory()) {
        return folder;
      }
    } catch (Exception e) {
    } finally {
      TextUtil.close(file);
    }
    return "/";
  }


  public static void staticClinitSuperClone() {
    MultiME.classLoaded("Preferences");
    init();
  }

  public static void staticSuperCleaningRoutine() {
    lastPath = null;
    lastExternalPath = null;
    manager = null;
    defaultSlot = 0;
  }
}
