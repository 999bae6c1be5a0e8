package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import multime.MultiME;

// The media player: playlists of media addresses (Hint items), the player page (its rows are
// entry 59, the player is the page's child view) and the media bar entry (60) of pages.
public class PlayerView extends BaseHandler {

  // Vector of playlists, each a Vector of Hint (text = title, url = address).
  public static Vector playlists;
  private static int list;
  /**
   * -1 means no item is current; it only becomes valid once a playlist has items.
   */
  private static int index = -1;
  public String title;
  public boolean barVisible;
  private Image cover;
  private Player player;

  static {
    MultiME.classLoaded("PlayerView");
    playlists = new Vector();
    playlists.addElement(new Vector());
  }

  public PlayerView() {
    this.menu = new Menu(-120);
    // Player commands, each shown by its id, the key of its hidden text.
    int[] ids = { 6, 2, 3, 4 };
    for (int i = 0; i < ids.length; i++) {
      this.menu.add(String.valueOf(ids[i]), ids[i]);
    }
  }

  // The playlist item that is playing or chosen; null when the playlist is empty.
  public Hint getCurrent() {
    Vector items = (Vector) playlists.elementAt(list);
    return index >= 0 && index < items.size() ? (Hint) items.elementAt(index) : null;
  }

  /**
   * Finds item in whichever playlist holds it; null when it is in none or the step passes either
   * end of that playlist.
   */
  public static Hint neighbor(Hint item, int step) {
    for (int i = 0; i < playlists.size(); i++) {
      Vector items = (Vector) playlists.elementAt(i);
      int at = items.indexOf(item);
      if (at >= 0) {
        at += step;
        return at >= 0 && at < items.size() ? (Hint) items.elementAt(at) : null;
      }
    }
    return null;
  }

  // A page that is media itself goes into the current playlist.
  public static void prepare(MessageBuffer page) {
    if (page != null && Catalog.getCategory(page.url) == 2) {
      Vector items = (Vector) playlists.elementAt(list);
      // An address already in the playlist is not added twice.
      for (int i = 0; i < items.size(); i++) {
        if (page.url.equals(((Hint) items.elementAt(i)).url)) {
          return;
        }
      }
      Hint item = new Hint(page.getTitle(), 0);
      item.url = page.url;
      items.addElement(item);
      // The first item added to an empty playlist becomes current.
      if (index < 0) {
        index = 0;
      }
    }
  }

  // Player commands: 8 play or pause, 2/13 previous, 3/14 next, 4 next playlist, 6/11 stop.
  public void command(byte code) {
    Hint current = getCurrent();
    switch (code) {
      case 8:
        if (this.player != null) {
          stop();
        } else if (current != null) {
          play(current);
        }
        break;
      case 2:
      case 13:
      case 3:
      case 14: {
        Hint next = neighbor(current, code == 2 || code == 13 ? -1 : 1);
        if (next != null) {
          // The index follows the new item so getCurrent and the row mark point at it.
          index = ((Vector) playlists.elementAt(list)).indexOf(next);
          // The old Player is closed first; play overwrites the field and would otherwise leave it
          // open.
          stop();
          play(next);
        }
        break;
      }
      case 4:
        stop();
        // The static block always adds one playlist, so the modulo never divides by zero; the last
        // playlist wraps to the first.
        list = (list + 1) % playlists.size();
        index = ((Vector) playlists.elementAt(list)).isEmpty() ? -1 : 0;
        break;
      case 6:
      case 11:
        stop();
        break;
      default:
        break;
    }
    MainCanvas.getInstance().repaintAll();
  }

  private void play(Hint item) {
    try {
      this.player = Manager.createPlayer(item.url);
      if (this.player == null) {
        // A null Player is treated as a failure and reported with the address as the message.
        throw new Exception(item.url);
      }
      this.player.start();
      this.title = item.text;
    } catch (Exception e) {
      // Flag bit 1 marks the item as failed; clearing player makes the bar show "||" and lets
      // command 8 retry.
      item.flags |= 1;
      this.player = null;
      MainCanvas.getInstance().showMessage(e.getMessage());
    }
  }

  private void stop() {
    if (this.player != null) {
      this.player.close();
      this.player = null;
    }
  }

  public void toggle() {
    this.barVisible = !this.barVisible;
    MainCanvas.getInstance().repaintAll();
  }

  public Image getCoverImage() {
    return this.cover;
  }

  // Player page rows: the item's title, marked while it plays.
  public static boolean paintEntry(Graphics2 g, MessageBuffer record, int[] r, Object message) {
    Hint item = (Hint) message;
    PlayerView view = MainCanvas.getInstance().getMediaBar();
    boolean current = item == view.getCurrent();
    g.save();
    g.setFont(record.font);
    g.setColor(Settings.rgb[current ? 292 : 293]);
    // The "> " mark appears only while the current item is actually playing.
    g.drawClipped((current && view.player != null ? "> " : "") + item.text, r[0] + 4, r[1], r[2] - 8, r[3], 1, 2, "...", true, 0);
    g.restore();
    return true;
  }

  // The media bar of a page: the playing title.
  public boolean paintEntry(Graphics2 g, MessageBuffer record, byte[] entry, int[] r, Object message) {
    if (!this.barVisible) {
      return false;
    }
    TabContainer.drawFrame(g, r);
    g.save();
    g.setFont(record.font);
    g.setColor(Settings.rgb[293]);
    g.drawClipped(this.player != null ? this.title : "||", r[0] + 4, r[1], r[2] - 8, r[3], 1, 2, "...", true, 0);
    g.restore();
    return true;
  }

  public int handleEntry(MessageBuffer record, byte[] entry, Object message) {
    command((byte) 8);
    // Activating the bar entry toggles play or pause.
    return 112;
  }

  // The player page's keys: FIRE plays the focused row, left/right change the item.
  public void onData(int key, int action, int[] handled) {
    // Key 8 acts only with action 2; key 2 maps to previous and key 5 to next, and every other key
    // goes to the context.
    if (key == 8 && action == 2 || key == 2 || key == 5) {
      command((byte) (key == 8 ? 8 : key == 2 ? 2 : 3));
      return;
    }
    this.context.routeCommand(key, action, handled);
  }

  public void attach(SoftCommand command) {
    this.context.navigateToTarget(command);
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("PlayerView");
    playlists = new Vector();
    playlists.addElement(new Vector());
  }

  public static void staticSuperCleaningRoutine() {
    // After this, playlists must be rebuilt by staticClinitSuperClone before any method that reads
    // it runs.
    playlists = null;
    list = 0;
    index = -1;
  }
}
