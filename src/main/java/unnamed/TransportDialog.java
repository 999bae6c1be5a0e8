package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import multime.MultiME;

/** Registration with a transport: mode 1 asks for the login and sends it, mode 0 unregisters. */
final class TransportDialog implements CommandListener {
  private final WindowList owner;
  private String target;
  private SettingsForm form;

  static {
    MultiME.classLoaded("TransportDialog");
  }

  TransportDialog(WindowList owner) {
    this.owner = owner;
  }

  final void setTarget(String target) {
    this.target = target;
  }

  final void show(byte mode) {
    // Any mode but 1 unregisters at once, sending no login or password.
    if (1 != mode) {
      owner.getChannelUtil().register(target, null, null);
      return;
    }
    form = new SettingsForm(target, "A1", "t", this);
    // Field ids 0 and 1 are the ones commandAction reads back: a login of up to 64 characters and
    // a masked password of up to 32.
    form.addText(0, "login", "", 64, TextField.ANY);
    form.addText(1, "N1", "", 32, TextField.PASSWORD);
    form.build();
    form.show();
  }

  public void commandAction(Command c, Displayable d) {
    if (MultiME.previewCommandAction(this, c, d)) return;
    // As in the conference settings form, the ok command is the one that applies.
    if (c == form.okCommand) {
      owner.getChannelUtil().register(target, form.getText(0), form.getText(1));
    }
    // The form closes after any command, so only ok sends anything.
    form.close();
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("TransportDialog");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
