/*
 * Shows a device folder as a list of rows and acts on the chosen entry in one of three roles: a
 * manager (type 0) with copy, rename and property actions, a folder picker (type 1) that hands the
 * current folder to its parent's input, and a file picker (type 2) that checks the field's size
 * and type limits. startLoad starts a TaskThread with this handler, a buffer and a path.
 * loadDirectory lists the folder, or the roots at "/", and writes one row per entry. Each row maps
 * to an item {name, path part, {kind, flags}} that the selection helpers read back.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class FileBrowser extends BaseHandler {
   /**
    * Path of the last folder listing, shared by every instance. loadDirectory sets it to the
    * requested path first and close puts back the label, so after a failed load it again names the
    * last folder shown. nextFile prefixes it to fileNames entries.
    */
   public static String currentPath;
   private SoftCommand filePathCmd = null;
   private SoftCommand backCmd = null;
   /**
    * Holds a String[]{new name, old path} built in attach from the submitted rename form;
    * renameFile reads it back.
    */
   private Object pendingRename = null;
   /**
    * Set together with sourceName by action 23 from the selected row. copyFile copies from
    * sourcePath into the current folder under sourceName.
    */
   private String sourcePath = null;
   private String sourceName = null;
   /**
    * Role of this browser: 0 is the manager with the full menu, 1 the folder picker and 2 the file
    * picker. It is set once in the constructor and checked by activateSelected and onByte.
    */
   private byte type = 0;
   /**
    * Chooses the start folder: 0 uses currentPath or Preferences.lastPath, 1 uses
    * Preferences.lastExternalPath and, in loadDirectory, lists only folders and .uhtml files.
    * Other values start at "/".
    */
   private byte rootMode = 0;
   /**
    * Entries from listRoots, shown as the first rows whenever "/" is listed.
    */
   private Vector rootEntries;
   /**
    * One slot per listing row, filled only outside rootMode 1. Indices line up with row positions
    * because the leading "..." or root rows take the first slots and stay null.
    */
   public static String[] fileNames;
   /**
    * Row position of the file shown by the image view; nextFile advances it with wrap-around.
    */
   public static int currentIndex;

   /**
    * Every role starts with label "/" and replaces it with a saved path where one applies. The
    * root list is built once here, so each later listing of "/" reuses it.
    */
   public FileBrowser(AppContext app, TabContainer tabs, int type, int rootMode) {
      super(app, tabs);
      this.type = (byte)type;
      this.rootMode = (byte)rootMode;
      this.label = "/";
      if (this.type == 0) {
         if (this.rootMode == 0) {
            this.label = currentPath;
         } else if (this.rootMode == 1) {
            this.label = Preferences.lastExternalPath;
         }

         this.primary = new SoftCommand(StringTable.get(323), (short)-1);
         this.secondary = new SoftCommand(StringTable.get(329), (short)-1);
         this.filePathCmd = new SoftCommand(StringTable.get(328), (short)-1);
         this.backCmd = new SoftCommand(StringTable.get(324), (short)-1);
         this.menu = new Menu(-121);
         // The open item (104) appears only with device file access or on the external root, the
         // same test activateSelected applies before opening a file.
         if (Device.hasFileAccess() || this.rootMode == 1) {
            this.menu.add(StringTable.get(520), 104);
         }

         this.menu.add(StringTable.get(521), 21);
         this.menu.add(StringTable.get(522), 23);
         this.menu.add(StringTable.get(524), 24);
         this.menu.add(StringTable.get(525), 25);
         this.menu.add(StringTable.get(523), 3);
         this.menu.add(StringTable.get(536), 101);
      } else if (this.type == 1) {
         if (this.rootMode == 0) {
            this.label = Preferences.lastPath;
         } else if (this.rootMode == 1) {
            this.label = Preferences.lastExternalPath;
         }

         this.primary = new SoftCommand(StringTable.get(323), (short)-1);
         this.secondary = new SoftCommand(StringTable.get(329), (short)-1);
         this.setupMenu(1);
      } else if (this.type == 2) {
         this.label = Preferences.lastPath;
         this.primary = new SoftCommand(StringTable.get(323), (short)-1);
         this.secondary = new SoftCommand(StringTable.get(329), (short)-1);
         this.setupMenu(2);
         // The hint is shown on the first three type 2 openings: launchCount goes from 0, 1, 2 to
         // 1, 2, 3 and is saved each time, then stays at 3 and the hint stops.
         if (Config.launchCount < 3) {
            ++Config.launchCount;
            Config.save();
            app.showMessage(StringTable.get(500));
         }
      }

      this.setCommands(this.primary, this.secondary);
      this.rootEntries = listRoots();
   }

   private void setCommands(SoftCommand left, SoftCommand right) {
      // no left command while the root list is shown
      this.leftCommand = this.isRoot() ? null : left;
      this.rightCommand = right;
   }

   public final void setMode(MessageBuffer buffer) {
      // Reloads whatever folder label currently holds, into the caller's buffer.
      this.startLoad(buffer, this.label);
   }

   private final boolean isRoot() {
      return "/".equals(this.label);
   }

   private void startLoad(MessageBuffer buffer, String path) {
      // A null buffer is replaced by a fresh one. The context gets the buffer right after the
      // TaskThread is started, without waiting for that task.
      if (buffer == null) {
         buffer = MessageBuffer.create();
      }

      (new TaskThread(20, new Object[]{this, buffer, path})).start();
      this.context.addItem(buffer);
   }

   /**
    * Lists path and rewrites buffer as the folder page. A path that can't be opened or listed
    * falls back to "/", where the device roots are listed; if that also yields nothing, a message
    * is shown and the browser closes. On success label becomes the listed path, and isRoot,
    * navigateTo and getFullPath work from it afterwards.
    */
   public final void loadDirectory(MessageBuffer buffer, String path) {
      currentPath = path;
      String[] entries = null;
      FileConnection connection = null;
      int rowCount = 0;

      try {
         // For any path other than "/", an open or list error shows a failure but then falls
         // through to the root listing.
         if (!"/".equals(path)) {
            try {
               if ((connection = FileConnection.open(path, 3)) != null) {
                  entries = connection.list();
               }
            } catch (Exception e) {
               this.model.showFailure();
               path = "/";
            }

            if (entries == null) {
               path = "/";
            }
         }

         if ("/".equals(path)) {
            FileConnection roots;
            entries = (roots = FileConnection.open(null, -1)) != null ? roots.roots() : null;
         }

         // Reached only when the root listing failed too.
         if (entries == null) {
            if (!Device.isSecured()) {
               this.model.showMessage(StringTable.get(78) + StringTable.get(550));
            } else {
               this.model.showFailure();
            }

            this.close();
            return;
         }

         // label is set before the rows are built because isRoot below decides between the "..."
         // row and the root entries.
         this.label = path;
         if (buffer == null) {
            buffer = MessageBuffer.create();
         }

         buffer.setMode(1);
         buffer.setTarget("ext:fls");
         buffer.writeByte(10);
         buffer.writeByte(9);
         buffer.writeByte(15);
         buffer.flags |= 8;
         buffer.writeFlag(2);
         buffer.writeString(this.label);
         buffer.beginBuild();
         buffer.startRow();
         // Rows span the view width minus the margin on both sides, and each is one font line plus
         // 4 pixels tall. With a view 240 wide, margin 5 and a 16-pixel font, rows are 230 by 20.
         int rowWidth = this.model.viewWidth - (buffer.margin << 1);
         int rowHeight = TextUtil.fontHeight(AppContext.fontSize);
         rowHeight = rowHeight + 4;
         buffer.cursor = 0;
         // Inside a folder one "..." row comes first, with kind 1 and flags 3, which
         // activateSelected treats as going up. At "/" the root entries take its place. Either way
         // rowCount counts these leading rows.
         if (!this.isRoot()) {
            TabContainer.createMessage(buffer, 57, rowWidth, rowHeight, new Object[]{"...", "...", new byte[]{1, 3}});
            ++rowCount;
         } else {
            for(int i = 0; i < this.rootEntries.size(); ++i) {
               TabContainer.createMessage(buffer, 57, rowWidth, rowHeight, (Object[])this.rootEntries.elementAt(i));
               ++rowCount;
            }
         }

         // Example: a subfolder holding "pics/", "a.png" and "b.txt" gives rowCount 1 and four
         // slots. "pics" lands in slot 1, "a.png" in 2 and "b.txt" in 3, while slot 0 matches the
         // "..." row.
         fileNames = new String[rowCount + entries.length];
         if (this.rootMode == 1) {
            // only folders and .uhtml files are listed
            for(int i = 0; entries != null && i < entries.length; ++i) {
               String name = entries[i];
               boolean isFile = !name.endsWith("/");
               int slash;
               if ((!isFile || name.endsWith(".uhtml")) && ((slash = name.indexOf(47, 0)) < 0 || slash >= name.length() - 1)) {
                  if (!isFile) {
                     name = name.substring(0, name.length() - 1);
                  }

                  TabContainer.createMessage(buffer, 57, rowWidth, rowHeight, new Object[]{name, name, new byte[]{(byte)(isFile ? 0 : 1), (byte)(isFile ? 0 : 1)}});
               }
            }
         } else {
            int added = 0;

            // first pass lists folders, second pass lists files
            for(int pass = 0; pass < 2; ++pass) {
               for(int i = 0; entries != null && i < entries.length; ++i) {
                  String name = entries[i];
                  boolean isFile = !name.endsWith("/");
                  int slash;
                  // The pass tests drop files on pass 0 and folders on pass 1, so all folders come
                  // before all files, each group in list order. The slash rule is the same as
                  // above.
                  if ((!isFile || pass != 0) && (isFile || pass != 1) && ((slash = name.indexOf(47, 0)) < 0 || slash >= name.length() - 1)) {
                     if (!isFile) {
                        name = name.substring(0, name.length() - 1);
                     }

                     fileNames[added + rowCount] = name;
                     ++added;
                     TabContainer.createMessage(buffer, 57, rowWidth, rowHeight, new Object[]{name, name, new byte[]{(byte)(isFile ? 0 : 1), (byte)(isFile ? 0 : 1)}});
                  }
               }
            }
         }

         buffer.endRows();
         buffer.endBuild();
         buffer.commit(true, -1);
         // setCommands runs after label is final, so the left command follows isRoot for the new
         // folder.
         this.setCommands(this.primary, this.secondary);
         this.model.refreshView();
      } catch (Exception e) {
         this.close();
         // Security failures are recognised by the exception text: any exception whose string
         // contains "securityexception", in any letter case, gets the access message instead of
         // the generic failure.
         if (e.toString().toLowerCase().indexOf("securityexception") != -1) {
            this.model.showMessage(StringTable.get(78) + StringTable.get(550));
            return;
         }

         this.model.showFailure();
         return;
      } finally {
         // The version bump, the repaint request and closing the connection run on every exit,
         // including the early returns.
         ++buffer.version;
         this.context.requestRepaint();
         TextUtil.close(connection);
      }
   }

   /**
    * primary reopens the menu and goes back. secondary picks the highlighted item of a visible
    * menu, otherwise goes to the parent folder, or closes at the root. backCmd dismisses the open
    * form, filePathCmd submits the rename form, and any other non-null command goes to the
    * context's navigateToTarget.
    */
   public final void attach(SoftCommand command) {
      if (command != null) {
         if (command == this.primary) {
            this.context.reopenMenu();
            this.model.goBack();
         } else if (command == this.secondary) {
            if (this.context.getActiveMenu() != null && this.context.getActiveMenu().visible) {
               this.context.selectCurrent(this.context.getActiveMenu());
               this.context.requestRepaint();
            } else if (!this.isRoot()) {
               this.navigateTo(null);
            } else {
               this.close();
               this.model.goBack();
            }
         } else if (command == this.backCmd) {
            this.model.dismiss();
         } else if (command == this.filePathCmd) {
            MessageBuffer form;
            String[][] cells = (form = AppContext.getInstance().getTabContainer().currentDisplayItem()).document.getSettings();
            // Reads the rename form built by showRenameForm: row 0 holds the field keys "n" and
            // "h", and row 1 holds the edited name and the hidden full path.
            if (form.target.equals("ext:fls-rename") && cells != null && cells[0][0] != null && cells[0][0].equals("n") && cells[0][1] != null && cells[0][1].equals("h") && cells[1][0] != null && cells[1][1] != null) {
               String newName = cells[1][0];
               String oldPath = cells[1][1];
               // Packed as {new name, old path}, the order renameFile reads. The form is dismissed
               // below whether or not its fields matched.
               this.pendingRename = new String[]{newName, oldPath};
               (new TaskThread(6, this)).start();
            }

            this.model.dismiss();
         } else {
            if (command != null && this.context != null) {
               this.context.navigateToTarget(command);
            }

         }
      }
   }

   /**
    * Saves label as the shared currentPath before dismissing, so the next rootMode 0 browser opens
    * in the same folder.
    */
   public final void close() {
      currentPath = this.label;
      this.model.dismiss();
   }

   /**
    * True when the current display item has a focus set and a focused index other than -1.
    */
   private boolean hasSelection() {
      MessageBuffer current;
      return (current = this.context.currentDisplayItem()).focusSet != null && current.focusIndex != -1;
   }

   /**
    * Joins label and the selected name with no separator added, so label is expected to end in
    * '/': "E:/docs/" plus "a.txt" gives "E:/docs/a.txt".
    */
   private String getFullPath() {
      return this.label + this.getFileName();
   }

   /**
    * Element 0 of the selected row's item, the display name. Root rows show their readable name
    * here, not a path.
    */
   public final String getFileName() {
      return (String)((Object[])this.getItem(this.getSelectedData()))[0];
   }

   /**
    * Runs a menu or key action by id; the ids match those given to menu.add in the constructor and
    * setupMenu. Actions 21, 24, 25 and 102 return silently when no row is focused or the row isn't
    * writable.
    */
   public final void onByte(byte action) {
      switch (action) {
         case 1:
            this.onData(8, 0, new int[1]);
            break;
         case 3:
            // Paste needs a source remembered by action 23. Without one a message is shown and no
            // task starts.
            if (!this.hasSourceName()) {
               this.model.showMessage(StringTable.get(534));
            } else {
               (new TaskThread(5, this)).start();
            }
            break;
         case 21:
            if (!this.hasSelection()) {
               return;
            }

            if (!this.isWritable()) {
               return;
            }

            // tryRun gets the first chance to take action 21; the task thread starts only when it
            // returns false.
            if (this.model.tryRun((byte)-121, action, null)) {
               return;
            }

            (new TaskThread(7, this)).start();
            break;
         case 23: {
            // canCopy ends true only when TextUtil.hasFlag finds no flag 1 in the selected row's
            // flags, the flag isReadable also tests.
            int flags = this.getFlags();
            boolean canCopy = false;
            if (flags == -1) {
               canCopy = false;
            }

            if (!TextUtil.hasFlag(flags, 1)) {
               canCopy = true;
            }

            if (canCopy) {
               // remember the selected file as the source of a later paste
               this.sourcePath = this.getFullPath();
               this.sourceName = this.getFileName();
               this.model.showMessage(StringTable.get(533));
            } else {
               this.model.showFailure();
            }
            break;
         }
         case 24:
            if (!this.hasSelection()) {
               return;
            }

            if (!this.isWritable()) {
               return;
            }

            showRenameForm(this.getFullPath(), this.context, MessageBuffer.create(), this.getFileName(), this.filePathCmd, this.backCmd);
            break;
         case 25:
            if (!this.hasSelection()) {
               return;
            }

            if (!this.isWritable()) {
               return;
            }

            showProperties(this.context, MessageBuffer.create(), this.label, this.getFileName(), this.backCmd);
            break;
         case 100:
            // In folder-picker mode the current folder itself is the answer. It goes into the
            // parent container's input text and is saved per rootMode for the next picker. goBack
            // runs in every mode.
            if (this.type == 1) {
               this.context.parentContainer.setInputText(this.label);
               this.close();
               if (this.rootMode == 0) {
                  Preferences.lastPath = this.label;
               } else if (this.rootMode == 1) {
                  Preferences.lastExternalPath = this.label;
               }
            }

            this.model.goBack();
            break;
         case 101:
            this.close();
            this.model.goBack();
            break;
         case 102:
            if (!this.hasSelection()) {
               return;
            }

            if (!this.isWritable()) {
               return;
            }

            if (!this.isReadable()) {
               return;
            }

            // In file-picker mode the file must fit the field's limit and, when the field has an
            // accept list, its extension minus the first character must occur in that list.
            // Example: limit 1000 and a 2048-byte file raise the size alert. A failed size read
            // gives -1, which passes any limit of 0 or more. Only a file passing both checks
            // becomes the field's selection.
            if (this.type == 2) {
               if (this.context != null) {
                  MessageBuffer field;
                  String accept = (field = this.context.parentContainer.currentDisplayItem()).getAccept();
                  int limit = field.getLimit();
                  String path = this.getFullPath();
                  if (limit != -1 && limit < getFileSize(path)) {
                     this.model.showAlert(new String[]{TextUtil.format(StringTable.get(147), TextUtil.formatSize(limit))});
                  } else if (TextUtil.isNotEmpty(accept) && TextUtil.indexOf(accept, FileConnection.getExtension(path).substring(1), 0) == -1) {
                     this.model.showAlert(new String[]{StringTable.get(148)});
                  } else {
                     field.setSelection(path.toCharArray());
                     Preferences.lastPath = this.label;
                     this.close();
                  }
               } else {
                  this.close();
               }
            }

            this.model.goBack();
            break;
         case 103:
            // Clears the parent container's input text, then closes.
            if (this.model != null) {
               this.model.getTabContainer().parentContainer.setInputText("");
            }

            this.close();
            break;
         case 104:
            this.activateSelected();
            break;
         case 105: {
            // Opens the selected file in an image view tab. currentIndex records the focused row
            // so nextFile continues from it. Data whose header gives no positive size shows a
            // message, and running out of memory swaps in createInfoMessage.
            String path = this.getFullPath();
            MessageBuffer view;
            try {
               byte[] data = Preferences.loadData(path);
               currentIndex = this.context.currentDisplayItem().focusIndex;
               if ((view = createView(path, data)) == null) {
                  this.model.showMessage(StringTable.get(501));
                  return;
               }
            } catch (OutOfMemoryError e) {
               view = createInfoMessage();
            }

            // The tab gets commands with ids 110 and 107 plus a pending one with id 109; the file
            // name is written to the view after the tab opens.
            SoftCommand nextCmd = new SoftCommand(StringTable.get(331), (short)110);
            SoftCommand selectCmd = new SoftCommand(StringTable.get(499), (short)107);
            TabContainer page = this.model.openTab(view, nextCmd, selectCmd);
            page.parentContainer = this.context.parentContainer;
            view.writeString(this.getFileName());
            page.pendingTarget = new SoftCommand(StringTable.get(497), (short)109);
            this.model.refreshView();
            break;
         }
         default:
            break;
      }

   }

   /**
    * Static, so it works from the shared fields alone. It steps currentIndex forward with
    * wrap-around and shows the first image file that createView accepts, adding it to the tab
    * container. Example: with 4 slots and currentIndex 3 the next index is 0. Data that fails
    * createView is skipped through continue, which still tests the loop condition, and back at the
    * start index it returns with nothing shown.
    */
   public static void nextFile() {
      int start = currentIndex;

      do {
         currentIndex = (currentIndex + 1) % fileNames.length;
         if (Preferences.isImageFile(fileNames[currentIndex])) {
            TabContainer tabs;
            (tabs = AppContext.getInstance().getTabContainer()).preloadPages();

            MessageBuffer view;
            try {
               byte[] data = Preferences.loadData(currentPath + fileNames[currentIndex]);
               if ((view = createView(fileNames[currentIndex], data)) == null) {
                  continue;
               }
            } catch (OutOfMemoryError e) {
               view = createInfoMessage();
            }

            view.writeString(fileNames[currentIndex]);
            tabs.addItem(view);
            return;
         }
      } while(start != currentIndex);

   }

   /**
    * Builds a one-row page with the out-of-memory text, pushed down by half the space left after
    * one font line so the text sits in the vertical middle.
    */
   public static MessageBuffer createInfoMessage() {
      MessageBuffer buffer;
      (buffer = MessageBuffer.create()).beginBuild();
      int top = (buffer.height - TextUtil.fontHeight(buffer.font)) / 2;
      TextStyle style;
      (style = new TextStyle()).set(16, 8, (byte)16);
      style.set(38, top * 1000, (byte)9);
      buffer.applyStyle(style);
      buffer.startRow();
      buffer.writeText(StringTable.get(502));
      buffer.endCell();
      buffer.endBuild();
      return buffer;
   }

   /**
    * readHeader returns a size pair. Only data with width and height both above 0 gets a view,
    * which holds the name and bytes as one blob and takes its width from size[0]. Otherwise null,
    * which callers answer with a message or a skip.
    */
   public static MessageBuffer createView(String name, byte[] data) {
      int[] size;
      if ((size = TextUtil.readHeader(data))[0] > 0 && size[1] > 0) {
         MessageBuffer view;
         (view = MessageBuffer.create(2, 4)).writeFlag(2);
         view.beginBuild();
         view.addBlob(name.getBytes(), null, data);
         view.endBuild();
         view.width = (short)size[0];
         return view;
      } else {
         return null;
      }
   }

   /**
    * Static counterpart of action 102. It applies the same limit and accept checks against the
    * focused field of the current tab container's parent, then sets the path as its selection and
    * dismisses on success.
    */
   public static final void applyName(String path) {
      AppContext app;
      MessageBuffer field;
      String accept = (field = (app = AppContext.getInstance()).getTabContainer().parentContainer.currentDisplayItem()).getAccept();
      int limit;
      if ((limit = field.getLimit()) != -1 && limit < getFileSize(path)) {
         app.showAlert(new String[]{TextUtil.format(StringTable.get(147), TextUtil.formatSize(limit))});
      } else if (TextUtil.isNotEmpty(accept) && TextUtil.indexOf(accept, FileConnection.getExtension(path).substring(1), 0) == -1) {
         app.showAlert(new String[]{StringTable.get(148)});
      } else {
         field.setSelection(path.toCharArray());
         app.dismiss();
      }
   }

   /**
    * The target "ext:fls-rename" and the field keys "n" and "h" are what attach checks when okCmd
    * comes back. Any exception drops the form without a message, and the owner is repainted either
    * way.
    */
   private static void showRenameForm(String path, TabContainer owner, MessageBuffer form, String name, SoftCommand okCmd, SoftCommand cancelCmd) {
      try {
         form.setTarget("ext:fls" + "-rename");
         form.setMode(1);
         form.beginBuild();
         form.startRow();
         form.writeString(StringTable.get(524));
         form.writeText(path);
         form.newLine();
         // editable name field plus a hidden field carrying the full path
         form.addField(0, "n", null, name, null, AppContext.fontSize, 4, 512, -1, 2, 1, false);
         form.addHidden(TextUtil.getBytes("h"), null, TextUtil.getBytes(path), 0);
         form.commit(true, -1);
         form.endCell();
         form.endBuild();
         AppContext.getInstance().openTab(form, okCmd, cancelCmd).parentContainer = owner;
      } catch (Exception e) {
         return;
      } finally {
         owner.requestRepaint();
      }
   }

   /**
    * Reloads the current folder through navigateTo("") in both outcomes, then reports success or
    * failure.
    */
   public final void finishCopy() {
      if (this.copyFile()) {
         this.navigateTo("");
         this.model.showMessage(StringTable.get(539));
      } else {
         this.navigateTo("");
         this.model.showFailure();
      }
   }

   public final boolean hasSourceName() {
      return this.sourceName != null && this.sourceName.length() > 0;
   }

   /**
    * Streams one source into out in 10240-byte chunks and reports progress to listener after each
    * chunk. With source 1 the bytes come from buffer.images at the number between the photo prefix
    * and ".png" in path. Otherwise path is read only if it exists and isn't a folder. Copying
    * stops once listener.isRunning() turns false. For index 1 of total 5 the text starts " [2/5] "
    * before the copied and total sizes; with total 1 the bracket part is left out.
    */
   public static final void copyStream(String path, OutputStream out, ProgressListener listener, MessageBuffer buffer, int index, int total, int source) {
      FileConnection connection = null;
      ByteArrayInputStream byteStream = null;
      InputStream in = null;
      int copied = 0;
      byte[] data = null;

      try {
         if (source == 1) {
            if (buffer != null && buffer.images != null) {
               int entry = Integer.parseInt(path.substring("photo://UC_Photo_".length(), path.indexOf(".png")));
               data = (byte[])buffer.images.elementAt(entry);
            }

            if (data != null) {
               byteStream = new ByteArrayInputStream(data);
               in = new DataInputStream(byteStream);
            }
         } else if (!(connection = FileConnection.open(path, 3)).isDirectory() && connection.exists()) {
            in = connection.openInputStream();
         }

         if (in != null) {
            byte[] chunk = new byte[10240];
            StringBuffer progress = new StringBuffer();
            long totalSize = source == 1 ? data.length : connection.size();

            int read;
            while((read = in.read(chunk)) != -1 && listener.isRunning()) {
               out.write(chunk, 0, read);
               copied += read;
               progress.setLength(0);
               if (total > 1) {
                  progress.append(" [").append(index + 1).append('/').append(total).append("] ");
               }

               progress.append(TextUtil.formatSize(copied)).append('/').append(TextUtil.formatSize(totalSize));
               String text = progress.toString();
               if (listener.isRunning()) {
                  listener.update(text);
               }
            }

            // Device.flush runs only after a stream was read.
            Device.flush();
         }

         return;
      } catch (OutOfMemoryError e) {
         AppContext.getInstance().showMessage("Out Of Memory");
         return;
      } catch (Throwable e) {
      } finally {
         TextUtil.close(in);
         TextUtil.close(byteStream);
         TextUtil.close(connection);
      }

   }

   /**
    * Copies sourcePath into the current folder under sourceName. It returns false when nothing was
    * copied or the root list is shown, and on any exception.
    */
   private final boolean copyFile() {
      if (this.sourceName != null && this.sourceName.length() != 0 && !this.isRoot()) {
         FileConnection source = null;
         FileConnection target = null;
         OutputStream out = null;
         InputStream in = null;

         try {
            // A file pasted into its own folder is already there; writing it over itself would
            // empty it.
            String targetPath = this.label + this.sourceName;
            if (targetPath.equals(this.sourcePath)) {
               return true;
            }

            target = FileConnection.open(targetPath, 3);
            source = FileConnection.open(this.sourcePath, 3);
            // The target is created if missing and then written from offset zero. An existing
            // target is cut to the copied length afterwards.
            if (!target.exists()) {
               target.create();
            }

            in = source.openInputStream();
            out = target.openOutputStream();
            byte[] chunk = new byte[1024];

            int read;
            long copied = 0L;
            // For instance a 2500-byte source may read as 1024, 1024 and 452, leaving copied at
            // 2500, the length the target is truncated to.
            while((read = in.read(chunk, 0, chunk.length)) > 0) {
               out.write(chunk, 0, read);
               copied += read;
            }

            // The streams are closed before truncate; the finally block closes them again along
            // with both connections.
            in.close();
            out.close();
            target.truncate(copied);
            return true;
         } catch (Exception e) {
            return false;
         } finally {
            TextUtil.close(in);
            TextUtil.close(out);
            TextUtil.close(source);
            TextUtil.close(target);
         }
      } else {
         return false;
      }
   }

   /**
    * Builds an attribute page for dir + name: name, folder, size for files only, last modified
    * time and yes/no lines for read, write and hidden, each picked from string 139 or 140. Any
    * exception abandons the page silently.
    */
   public static final void showProperties(TabContainer owner, MessageBuffer buffer, String dir, String name, SoftCommand closeCmd) {
      buffer.setMode(1);
      FileConnection connection = null;

      try {
         buffer.setTarget("ext:fls" + "-attribute");
         buffer.beginBuild();
         buffer.startRow();
         buffer.writeString(StringTable.get(525));
         TextStyle labelStyle;
         (labelStyle = new TextStyle()).set(0, 1602765, (byte)17);
         buffer.applyStyle(labelStyle);
         buffer.beginCell();
         buffer.writeText(TextUtil.format(StringTable.get(532), ":"));
         buffer.endCell();
         buffer.writeText(name);
         buffer.newLine();
         buffer.applyStyle(labelStyle);
         buffer.beginCell();
         buffer.writeText(TextUtil.format(StringTable.get(526), ":"));
         buffer.endCell();
         buffer.writeText(dir);
         buffer.newLine();
         if (!(connection = FileConnection.open(dir + name, 3)).isDirectory()) {
            TextStyle sizeStyle;
            (sizeStyle = new TextStyle()).set(0, 6535423, (byte)17);
            buffer.applyStyle(sizeStyle);
            buffer.beginCell();
            buffer.writeText(TextUtil.format(StringTable.get(527), ":"));
            buffer.endCell();
            buffer.writeText(TextUtil.formatSize(connection.size()));
         }

         TextStyle rowStyle;
         (rowStyle = new TextStyle()).set(42, 100000, (byte)1);
         buffer.applyStyle(rowStyle);
         buffer.newRow();
         buffer.writeText(TextUtil.format(StringTable.get(528), ":"));
         buffer.writeText(TextUtil.formatTime(-1, connection.lastModified()));
         buffer.applyStyle(rowStyle);
         buffer.newRow();
         buffer.writeText(TextUtil.format(StringTable.get(529), ":"));
         buffer.writeText(StringTable.get(connection.canRead() ? 139 : 140));
         buffer.newLine();
         buffer.writeText(TextUtil.format(StringTable.get(530), ":"));
         buffer.writeText(StringTable.get(connection.canWrite() ? 139 : 140));
         buffer.newLine();
         buffer.writeText(TextUtil.format(StringTable.get(531), ":"));
         buffer.writeText(StringTable.get(connection.isHidden() ? 139 : 140));
         buffer.newLine();
         buffer.endCell();
         buffer.endBuild();
         AppContext.getInstance().openTab(buffer, null, closeCmd).parentContainer = owner;
      } catch (Exception e) {
         return;
      } finally {
         // Closing the connection and goBack run in finally, so they happen after the tab opens
         // and also when building fails.
         TextUtil.close(connection);
         AppContext.getInstance().goBack();
      }

   }

   /**
    * Runs the rename stored by attach and reloads the current folder whatever the outcome.
    */
   public final void renameFile() {
      String[] names = (String[])this.pendingRename;
      // Only a successful rename updates the stored record. names[1] is the old path and names[0]
      // the new name, as packed in attach.
      if (rename(names[1], names[0])) {
         Preferences.manager.rename(names[1], names[0]);
         this.navigateTo("");
         this.model.showSuccess();
      } else {
         this.navigateTo("");
         this.model.showFailure();
      }

   }

   /**
    * Renames path to newName through its connection. Both must be non-empty, and names over 200
    * characters keep only their first 200, so a 250-character name loses its last 50. Returns
    * false on any exception.
    */
   public static boolean rename(String path, String newName) {
      boolean done = false;
      FileConnection connection = null;

      try {
         if (TextUtil.isNotEmpty(path) && TextUtil.isNotEmpty(newName)) {
            if (newName.length() > 200) {
               newName = newName.substring(0, 200);
            }

            (connection = FileConnection.open(path, 3)).rename(newName);
            done = true;
         }
      } catch (Exception e) {
         done = false;
         return done;
      } finally {
         TextUtil.close(connection);
      }

      return done;
   }

   /**
    * Removes the selected entry; on success Preferences.manager.deleteFolder gets the same path.
    * The folder is reloaded in both cases.
    */
   public final void deleteFile() {
      String path = this.getFullPath();
      if (removeFile(this.getFullPath())) {
         Preferences.manager.deleteFolder(path);
         this.navigateTo("");
         this.model.showSuccess();
      } else {
         this.navigateTo("");
         this.model.showFailure();
      }

   }

   /**
    * Reports true unless opening or deleting throws.
    */
   public static boolean removeFile(String path) {
      boolean removed = true;
      FileConnection connection = null;

      try {
         (connection = FileConnection.open(path, 3)).delete();
      } catch (Exception e) {
         removed = false;
         return removed;
      } finally {
         TextUtil.close(connection);
      }

      return removed;
   }

   /**
    * Key events go to whichever of the active menu and the popup is visible, the menu first. With
    * neither visible, returns false.
    */
   public final boolean canHandle(int key, int action) {
      if (this.context.getActiveMenu() != null && this.context.getActiveMenu().visible) {
         return this.context.handleMenuKey(this.context.getActiveMenu(), key, action);
      } else {
         return this.context.popup != null && this.context.popup.visible ? this.context.handleMenuKey(this.context.popup, key, action) : false;
      }
   }

   /**
    * Key 8 counts only with action 2, while -2035 always tries to open the focused row. When
    * activateSelected returns false the key falls through to routeCommand, as do unlisted keys. -8
    * runs action 21 and goes back; -7 and -6 run the actions in soft key slots 3 and 1.
    */
   public final void onData(int key, int action, int[] extra) {
      switch (key) {
         case -2035:
         case 8:
            if (8 == key && action != 2) {
               return;
            }

            if (this.activateSelected()) {
               return;
            }
            break;
         case -8:
            this.onByte((byte)21);
            this.model.goBack();
            return;
         case -7:
            this.onByte(this.model.getSoftKey(3));
            return;
         case -6:
            this.onByte(this.model.getSoftKey(1));
            return;
         default:
            break;
      }

      this.context.routeCommand(key, action, extra);
   }

   /**
    * Writable unless the row's flags are -1 or TextUtil.hasFlag finds flag 2 in them.
    */
   public final boolean isWritable() {
      int flags;
      return (flags = this.getFlags()) != -1 && !TextUtil.hasFlag(flags, 2);
   }

   public final boolean isReadable() {
      int flags;
      return (flags = this.getFlags()) != -1 && !TextUtil.hasFlag(flags, 1);
   }

   /**
    * The row's item holds {name, path part, {kind, flags}}, and this returns the flags byte. Kind
    * is 1 for folders and root entries and 0 for files.
    */
   private final int getFlags() {
      return ((byte[])((Object[])this.getItem(this.getSelectedData()))[2])[1];
   }

   /**
    * Returns the focused row's bytes only for an index inside the record set that the display item
    * reports focusable. A child is either raw bytes or a nested RecordSet whose bytes are used.
    */
   private byte[] getSelectedData() {
      MessageBuffer current;
      RecordSet records = (current = this.context.currentDisplayItem()).focusSet;
      int index = current.focusIndex;
      if (records != null && index >= 0 && index < records.count && current.isFocusable(records, index)) {
         byte[] data = null;
         if (records != null && index != -1) {
            data = records.children[index] instanceof byte[] ? (byte[])records.children[index] : ((RecordSet)records.children[index]).bytes;
         }

         return data;
      } else {
         return null;
      }
   }

   /**
    * The row bytes encode an index into the current display item's entryData, which holds the item
    * arrays.
    */
   private Object getItem(byte[] data) {
      MessageBuffer current = this.context.currentDisplayItem();
      int index = RecordSet.readInt(data, TabContainer.defaultFlags, 0);
      return (Object[])current.entryData.elementAt(index);
   }

   /**
    * Returns true when the event is consumed, including when nothing is focused, and false for
    * rows whose first byte isn't 57, the value loadDirectory gives createMessage for each row.
    * Folders with flag 2, as on the "..." row, go up; other folders open item[1]. Files go to
    * action 100 or 102 in the picker roles, or to Preferences.openFor in the manager role when
    * file access allows it.
    */
   private boolean activateSelected() {
      byte[] data;
      if ((data = this.getSelectedData()) == null) {
         return true;
      } else if (data[0] != 57) {
         return false;
      } else {
         Object[] item;
         byte[] flags;
         if ((flags = (byte[])(item = (Object[])this.getItem(data))[2])[0] == 1) {
            if (TextUtil.hasFlag(flags[1], 2)) {
               this.navigateTo(null);
            } else {
               this.navigateTo((String)item[1]);
            }
         } else if (flags[0] == 0) {
            if (this.type == 1) {
               this.onByte((byte)100);
            } else if (this.type == 2) {
               this.onByte((byte)102);
            } else if (this.type == 0 && (Device.hasFileAccess() || this.rootMode == 1)) {
               (new Preferences(this.model)).openFor(this.getFullPath(), this);
            }
         }

         return true;
      }
   }

   /**
    * null means the parent folder and is ignored at the root. "" rebuilds the current folder, and
    * any other name is appended to label with a trailing '/' added when missing. Example: label
    * "E:/docs/" and name "pics" load "E:/docs/pics/".
    */
   private void navigateTo(String name) {
      StringBuffer path = new StringBuffer(30);
      if (name == null) {
         if (this.isRoot()) {
            return;
         }

         path.append(parentPath(this.label));
      } else {
         path.append(this.label).append(name);
         if (!"".equals(name) && !name.endsWith("/")) {
            path.append('/');
         }
      }

      this.startLoad(null, path.toString());
   }

   /**
    * Cuts path after its second-to-last '/'. Example: "E:/docs/pics/" finds the final slash at
    * index 12, then the one at 7, giving "E:/docs/".
    */
   private static String parentPath(String path) {
      String result = path;
      int found = 0;

      for(int i = path.length() - 1; i >= 0; --i) {
         if (path.charAt(i) == '/') {
            if (found == 1) {
               found = i;
               break;
            }

            ++found;
         }
      }

      if (found >= 0) {
         result = result.substring(0, found + 1);
      }

      return result;
   }

   /**
    * Draws one listing row: a 15-pixel icon centred vertically through iconY, then the name
    * clipped to the space 15 pixels to the right, ending in "..." when too long. Icon 27 marks a
    * folder with flag 2, 26 any other folder and 28 a file; kinds other than 0 and 1 draw no icon.
    * Always returns true.
    */
   public static boolean paintItem(Graphics2 g, MessageBuffer buffer, int[] bounds, Object value) {
      int x = bounds[0];
      int y = bounds[1] + 2;
      int width = bounds[2];
      int height = bounds[3];
      int iconY = y + (height - 15 >> 1);
      Object[] item;
      String name = (String)(item = (Object[])value)[0];
      byte[] flags = (byte[])item[2];
      Image icon = null;
      int iconId;
      if (flags[0] == 1) {
         iconId = TextUtil.hasFlag(flags[1], 2) ? 27 : 26;
         icon = StringTable.getImage(iconId);
      } else if (flags[0] == 0) {
         iconId = 28;
         icon = StringTable.getImage(iconId);
      }

      if (icon != null) {
         g.drawImageWithBackground(icon, MainCanvas.getInstance().getBackground(), x, iconY, 20);
      }

      g.setFont(Config.labels[250]);
      g.setColor(buffer.textColor);
      g.drawClipped(name, x + 13 + 2, y, width - 13 - 2, height, 1, 2, "...", true, 0);
      return true;
   }

   /**
    * Kind 1 gives the folder picker actions 100 and 101; kind 2 gives the file picker 102, 103,
    * 105 and 101.
    */
   private void setupMenu(int kind) {
      this.menu = new Menu(-121);
      if (kind == 1) {
         this.menu.add(StringTable.get(535), 100);
         this.menu.add(StringTable.get(536), 101);
      } else if (kind == 2) {
         this.menu.add(StringTable.get(537), 102);
         this.menu.add(StringTable.get(562), 103);
         this.menu.add(StringTable.get(496), 105);
         this.menu.add(StringTable.get(536), 101);
      }

   }

   /**
    * Builds up to five root shortcuts as {name, path, {1, 1}} items. With the file connection API
    * the five fileconn.dir system properties supply names and paths; otherwise devices with Nand
    * storage get three fixed folders. Only slots with a path are kept.
    */
   private static Vector listRoots() {
      Vector roots = new Vector(5);
      String[] names = new String[5];
      String[] paths = new String[5];
      if (Device.hasFileConnectionApi()) {
         names[0] = TextUtil.getProperty("fileconn.dir.graphics.name");
         paths[0] = TextUtil.getProperty("fileconn.dir.graphics");
         names[1] = TextUtil.getProperty("fileconn.dir.music.name");
         paths[1] = TextUtil.getProperty("fileconn.dir.music");
         names[2] = TextUtil.getProperty("fileconn.dir.tones.name");
         paths[2] = TextUtil.getProperty("fileconn.dir.tones");
         names[3] = TextUtil.getProperty("fileconn.dir.photos.name");
         paths[3] = TextUtil.getProperty("fileconn.dir.photos");
         names[4] = TextUtil.getProperty("fileconn.dir.videos.name");
         paths[4] = TextUtil.getProperty("fileconn.dir.videos");
         String prefix = "file://";

         try {
            int[] defaultNames = new int[]{557, 558, 559, 560, 561};

            for(int i = 0; i < names.length; ++i) {
               names[i] = getBaseName(names[i]);
               // A missing name, or one whose first char code is 256 or less, is replaced by the
               // matching default string.
               if (names[i] == null || names[i] != null && names[i].charAt(0) <= 256) {
                  names[i] = StringTable.get(defaultNames[i]);
               }
            }

            int prefixLength = prefix.length();

            for(int i = 0; i < paths.length; ++i) {
               if (paths[i] != null && paths[i].startsWith(prefix)) {
                  paths[i] = paths[i].substring(prefixLength + 1);
               }
            }
         } catch (Exception e) {
         }
      } else if (Device.hasNandStorage()) {
         names[0] = StringTable.get(557);
         paths[0] = "Nand/picture/";
         names[1] = StringTable.get(558);
         paths[1] = "Nand/music/";
         names[2] = StringTable.get(561);
         paths[2] = "Nand/video/";
      }

      for(int i = 0; i < names.length; ++i) {
         if (paths[i] != null) {
            roots.addElement(new Object[]{names[i], paths[i], new byte[]{1, 1}});
         }
      }

      return roots;
   }

   /**
    * Returns the last path segment without its trailing '/': "a/b/c/" gives "c". null and strings
    * of length 0 or 1 come back unchanged.
    */
   private static String getBaseName(String path) {
      if (path != null && path.length() > 1) {
         try {
            if (path.endsWith("/")) {
               path = path.substring(0, path.length() - 1);
            }

            int lastSlash;
            if ((lastSlash = path.lastIndexOf(47)) >= 0 && lastSlash < path.length()) {
               path = path.substring(lastSlash + 1);
            }
         } catch (Exception e) {
         }

         return path;
      }

      return path;
   }

   /**
    * Opens the path only to read its size, and closes the connection in finally.
    */
   private static long getFileSize(String path) {
      FileConnection connection = null;
      try {
         // Returns -1 when the file cannot be opened or sized.
         return (connection = FileConnection.open(path, 3)).size();
      } catch (Exception e) {
      } finally {
         TextUtil.close(connection);
      }

      return -1L;
   }

   /**
    * Reports "au" to classLoaded and resets the shared statics to the same start values the static
    * initializer sets.
    */
   public static void staticClinitSuperClone() {
      MultiME.classLoaded("au");
      currentPath = "/";
      fileNames = null;
      currentIndex = 0;
   }

   /**
    * Clears the shared statics, leaving currentPath null rather than "/".
    */
   public static void staticSuperCleaningRoutine() {
      currentPath = null;
      fileNames = null;
      currentIndex = 0;
   }

   static {
      // Static state starts at the root with no listing and index 0.
      MultiME.classLoaded("au");
      currentPath = "/";
      fileNames = null;
      currentIndex = 0;
   }
}
