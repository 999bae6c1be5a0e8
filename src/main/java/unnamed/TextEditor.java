package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import multime.MultiME;

/** The message editor of a messenger account; it writes to one window at a time. */
final class TextEditor extends TextBox implements CommandListener {
  private final Command send = new Command(Strings.get("send"), Command.OK, 1);
  private final Command back = new Command(Strings.get("back"), Command.BACK, 1);
  private Window window;
  private Displayable previous;

  static {
    MultiME.classLoaded("TextEditor");
  }

  TextEditor() {
    // No title, at most 1000 characters to start, any input.
    super(null, "", 1000, TextField.ANY);
    addCommand(send);
    addCommand(back);
    setCommandListener(this);
  }

  /** Between nicks put into a message. */
  static String getSeparator() {
    return " ";
  }

  /** Writes to w from now on; the text written for another window is dropped. */
  final void setTarget(Window w) {
    // The same window keeps its draft; switching windows clears it. The title is refreshed every
    // time.
    if (window != w) {
      window = w;
      setString("");
    }
    setTitle(w.title);
  }

  final Window getTarget() {
    return window;
  }

  final String getText() {
    return getString();
  }

  final void setText(String text) {
    // Raises the maximum first, because a TextBox refuses text longer than its maximum size.
    if (text.length() > getMaxSize()) setMaxSize(text.length());
    setString(text);
  }

  /** Inserts text at the caret and shows the editor. */
  final void insert(String text) {
    // Same reason as setText: room is made before inserting at the caret.
    if (size() + text.length() > getMaxSize()) setMaxSize(size() + text.length());
    insert(text, getCaretPosition());
    show();
  }

  final void show() {
    Displayable d = Widget.current();
    // Never records itself as previous, or closing would come back to the editor.
    if (d != this) previous = d;
    Widget.display(this);
  }

  public void commandAction(Command c, Displayable d) {
    if (MultiME.previewCommandAction(this, c, d)) return;
    if (c == send && null != window) {
      String text = getString();
      // Empty text is not sent; the text is cleared only after sending.
      if (!StringUtil.isEmpty(text)) {
        ((Session) window.windows).getChannelUtil().sendText(window.target, text);
        setString("");
      }
    }
    // Send and back both go to the screen shown before, or the window's parent screen when there
    // is none.
    Widget.display(null != previous ? previous : window.getParentScreen());
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("TextEditor");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
