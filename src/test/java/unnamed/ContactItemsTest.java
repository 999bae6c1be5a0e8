package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The second protocol's contact items, kept in the store. */
public class ContactItemsTest {
  static AppContext context;

  @BeforeClass
  public static void start() {
    Program.start();
    // The store is emptied first, so the device starts with no contacts.
    Storage.write(AppDevice.STORE, new Vector());
    context = AppContext.getInstance();
    // The device is cleared so the one checked in the tests is the one showContactItems() leaves.
    context.device = null;
    Session.showContactItems();
  }

  @AfterClass
  public static void back() {
    Widget.display(cn.uc.application.app.WebClient.instance.canvas);
  }

  static String row(AppDevice d, int i) {
    FormItem item = (FormItem) d.items.elementAt(i);
    // Titled items are group headings and are shown in brackets.
    return item instanceof TitledItem ? "[" + item.getLabel() + "]" : item.getLabel();
  }

  static String rows(AppDevice d) {
    StringBuffer b = new StringBuffer();
    for (int i = 0; i < d.items.size(); i++) b.append(row(d, i)).append(' ');
    return b.toString().trim();
  }

  @Test
  public void groupsIconsStatusAndRemove() {
    AppDevice d = context.device;
    assertNotNull(d);
    d.addContact("Friends", "ann@msn", "Ann");
    d.addContact("Work", "cid@msn", "Cid");
    d.addContact("Friends", "bob@msn", "");
    // Contacts sit under their group in the order the groups first appear. An empty name shows the
    // address instead.
    assertEquals("[Friends] Ann bob@msn [Work] Cid", rows(d));
    Element[] icon = new Element[1];
    for (int i = 0; i < d.items.size(); i++) {
      if (!(d.items.elementAt(i) instanceof PreferenceItem)) continue;
      PreferenceItem p = (PreferenceItem) d.items.elementAt(i);
      icon[0] = null;
      p.resolveItem(icon);
      assertNotNull(icon[0]);
      // Every new contact starts with the W2 status text.
      assertEquals(Strings.get("W2"), p.getStatusText());
    }
    Image canvas = Image.createImage(176, 208);
    d.paint(canvas.getGraphics());

    // a status change from the row's menu shows another icon and text
    d.setSelected(2);
    PreferenceItem bob = d.find("bob@msn");
    bob.resolveItem(icon);
    Element before = icon[0];
    CommandMenu menu = d.createMenu();
    // STATUS + 2 is the command for status 2.
    menu.run(null, menu.getCommand(menu.indexOf(FormItem.STATUS + 2)));
    assertEquals(Strings.get("Q2"), bob.getStatusText());
    bob.resolveItem(icon);
    assertNotSame(before, icon[0]);
    bob.resetStatus();
    assertEquals(Strings.get("W2"), bob.getStatusText());

    // remove (menu "70" = key 5): off the list, its empty group too, and out of the store
    d.setSelected(4);
    menu = d.createMenu();
    menu.run(null, menu.getCommand(menu.indexOf(FormItem.REMOVE)));
    assertEquals("[Friends] Ann bob@msn", rows(d));
    assertNull(d.find("cid@msn"));
    Vector stored = Storage.read(AppDevice.STORE);
    assertEquals(2, stored.size());
    // A new AppDevice built from the store shows the same rows, so the removal was saved.
    assertEquals("[Friends] Ann bob@msn", rows(new AppDevice(context)));
  }

  @Test
  public void statusSetRules() {
    Formatter f = new StatusIconSet();
    // statuses 1 and 3 share an icon; 3 has no text and no command
    assertTrue(f.getIcon(1) == f.getIcon(3));
    assertEquals("", f.describeCode((byte) 3));
    CommandMenu menu = new CommandMenu();
    f.addCommands(menu, 100);
    assertEquals(5, menu.size());
    // Commands are numbered base plus status. Here 105 comes first and 104 last, and status 3 adds
    // none.
    assertEquals(105, menu.getCommand(0));
    assertEquals(104, menu.getCommand(4));
    ByteState s = new ByteState();
    s.add((byte) 2);
    s.add((byte) 4);
    s.add((byte) 2);
    assertEquals(2, s.kind());
    s.data = "away";
    assertEquals(Strings.get("Q2") + ": away", f.describeState(s));
  }
}
