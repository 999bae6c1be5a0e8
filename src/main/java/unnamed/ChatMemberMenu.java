/*
 * Lists the members of a chat room in moderator, participant and visitor sections and turns the
 * selected member into actions. The entries vector mixes String section titles with Member rows
 * and is rebuilt from the channel's member vector on construction and on refresh. Item count,
 * height and painting all index into that vector. Firing the list or building the menu gives a
 * CommandMenu whose item codes come back through onCommand. onCommand reads the selected name
 * again and calls the channel to insert, open, or change a role or affiliation, rebuilding the
 * list after each change.
 */
package unnamed;

import java.util.Vector;

import multime.MultiME;

/**
 * Acts as its own MenuListener, so every menu it builds reports choices to onCommand here.
 */
public final class ChatMemberMenu extends ListScreen implements MenuListener {
   private ChatWindow channel;
   /**
    * Holds String section titles and Member rows in display order. A title row is present only
    * when at least one member follows it.
    */
   private Vector entries = new Vector();
   /**
    * Role of the local user in this room, using the member role values: 2 for moderators, 1 for
    * participants and 0 for visitors.
    */
   private int role;
   /**
    * One-slot array reused on every paint call to pass the row's icon, so painting allocates no
    * array.
    */
   private final Element[] leftIcons = new Element[1];
   private final Element[] rightIcons = new Element[1];

   static {
      MultiME.classLoaded("cv");
   }

   public ChatMemberMenu(ChatWindow channel) {
      super(channel.getParentScreen());
      this.channel = channel;
      // The local role must be known before the first menu is built, because createMenu offers
      // moderation items only when it is 2.
      this.role = this.getRoleOf(this.channel.getDisplayName());
      this.rebuildList();
   }

   // Presence changes reach the list here, so our role and the sections follow the room.
   public final synchronized void refresh() {
      this.role = this.getRoleOf(this.channel.getDisplayName());
      this.rebuildList();
   }

   protected final int getItemCount() {
      return this.entries.size();
   }

   private final String getSelectedName() {
      int index;
      // Out-of-range selections and title rows both yield null, and callers treat null as no
      // member selected.
      if((index = this.selectedIndex) >= 0 && this.entries.size() > index) {
         Object entry;
         return (entry = this.entries.elementAt(index)) instanceof Member? ((Member)entry).name:null;
      } else {
         return null;
      }
   }

   protected final void onFire() {
      if(this.channel.shouldShow()) {
         this.createMenu().popup(null, 0);
      }

   }

   protected final void handleKey(int keyCode, int action, int flags) {
      if(UiActions.isHotkey(keyCode)) {
         String name;
         if((name = this.getSelectedName()) != null) {
            // The member's own window is addressed as room target, '/', nick, normalized. For
            // example, room "r" and nick "bob" give the normalized form of "r/bob".
            name = ChannelUtil.normalize((new StringBuffer()).append(this.channel.target).append('/').append(name).toString());
            // If no window consumes the hotkey, the key falls through to the list's default
            // handling below.
            if(UiActions.runHotkey(this.channel.windows.getWindow(name), keyCode, action)) {
               return;
            }
         }
      }

      super.handleKey(keyCode, action, flags);
   }

   protected final CommandMenu createMenu() {
      CommandMenu menu = new CommandMenu();
      String name;
      if((name = this.getSelectedName()) == null) {
         // With nothing selected, the only item is the close command, -10002, which onCommand
         // handles before it looks for a name.
         menu.addItem("q", null, -10002);
         menu.listener = this;
         return menu;
      } else {
         if(this.channel.shouldShow()) {
            menu.addItem("92", null, 0);
         }

         menu.addItem("Q3", null, 1);
         menu.addItem("P0", null, 2);
         menu.addItem("l3", null, 8);
         menu.addItem("K", null, 3);
         // Role management entries are only offered to moderators
         if(2 == this.role) {
            // Any role other than 0 counts as non-visitor, and so do names that getRoleOf cannot
            // find. Non-visitors get codes 11, 10, 9, 12 and 6, which are admin, moderator,
            // member, affiliation none and visitor in onCommand. Visitors only get 7, which makes
            // them a participant.
            if(this.getRoleOf(name) != 0) {
               menu.addItem("H3", null, 11);
               menu.addItem("I3", null, 10);
               menu.addItem("J3", null, 9);
               menu.addItem("K3", null, 12);
               menu.addItem("O3", null, 6);
            } else {
               menu.addItem("N3", null, 7);
            }

            // Codes 4 and 5 clear the role and set the outcast affiliation. They are offered for
            // every selected member while the local user moderates.
            menu.addItem("M3", null, 4);
            menu.addItem("L3", null, 5);
         }

         menu.addItem("q", null, -10002);
         menu.listener = this;
         return menu;
      }
   }

   private void rebuildList() {
      this.dirty = true;
      // The selection is restored by index, not by member, so after members come or go the same
      // position may point at another row.
      int selected = this.selectedIndex;
      this.entries.removeAllElements();
      this.addSection("moderators", (byte)2);
      this.addSection("participants", (byte)1);
      this.addSection("visitors", (byte)0);
      this.setSelected(selected);
      super.refresh();
   }

   private final int getRoleOf(String name) {
      Member found = null;
      // Empty names and names not in the member vector both give 0. The first member with an equal
      // name decides the role.
      if(!StringUtil.isEmpty(name)) {
         Vector members = this.channel.members;

         for(int i = 0; i < members.size(); ++i) {
            Member member = (Member)members.elementAt(i);
            if(name.equals(member.name)) {
               found = member;
               break;
            }
         }
      }

      return found == null?0:found.role;
   }

   private void addSection(String title, byte sectionRole) {
      boolean present = false;
      Vector members = this.channel.members;

      // The loop body is empty. The condition stores the test in present and stops at the first
      // member with this role, so an empty section adds nothing, not even its title.
      for(int i = 0; i < members.size() && !(present = ((Member)members.elementAt(i)).role == sectionRole); ++i) {
         ;
      }

      if(!present) {
         return;
      }

      this.entries.addElement(title);

      for(int i = 0; i < members.size(); ++i) {
         Member member;
         if((member = (Member)members.elementAt(i)).role == sectionRole) {
            this.entries.addElement(member);
         }
      }

   }

   protected final int getItemHeight(int index) {
      Object entry;
      if((entry = this.entries.elementAt(index)) instanceof Member) {
         Member member = (Member)entry;
         // A member row is one pixel taller than the member font, or as tall as its icon if the
         // icon is taller. Title rows use the second font instead.
         int height = this.fonts[0].getHeight() + 1;
         Element icon;
         if((icon = this.channel.windows.icons.getIcon(member.icon)) != null) {
            height = Math.max(height, icon.height);
         }

         return Math.max(height, 0);
      } else {
         return this.fonts[1].getHeight() + 1;
      }
   }

   protected final void paintItem(Painter painter, int index, int top, int width, int bottom) {
      painter.setAnchor((byte)1);
      Object entry;
      if((entry = this.entries.elementAt(index)) instanceof Member) {
         Member member = (Member)entry;
         painter.setFont(this.fonts[0]);
         this.leftIcons[0] = this.channel.windows.icons.getIcon(member.icon);
         painter.drawIconText(this.leftIcons, member.name, this.rightIcons, 2, top, width - 2, bottom - top);
      } else {
         String title = (String)entry;
         painter.setFont(this.fonts[1]);
         painter.drawText(title, 2, top, width - 2, bottom - top);
      }

   }

   public final void onCommand(MenuScreen screen, CommandMenu menu, int command) {
      // Close is handled first, because the close item is the only one offered when no member is
      // selected.
      if(-10002 == command) {
         this.close();
      } else {
         String name;
         if((name = this.getSelectedName()) == null) {
            return;
         }

         switch(command) {
         case 0:
            // Insert the nick into the open editor, or into the room input otherwise
            Session session;
            TextEditor editor;
            String text;
            if((session = Cleanup.getInstance().getSession()).belongsTo(this.channel) && !StringUtil.isEmpty(text = (editor = session.getEditor()).getText())) {
               String separator;
               // Ensures the existing text ends with the separator before the nick is added. A
               // one-character separator is appended as is. A longer one is replaced by a single
               // space when the text already ends in a space.
               if(!text.endsWith(separator = TextEditor.getSeparator())) {
                  text = (new StringBuffer()).append(text).append(1 == separator.length()?separator:(text.endsWith(" ")?" ":separator)).toString();
               }

               // Chains addressed nicks. With separator " ", text "alice, " becomes "alice, bob,
               // ", while text "hi " becomes "hi bob ".
               if(text.endsWith((new StringBuffer()).append(",").append(separator).toString())) {
                  name = (new StringBuffer()).append(text).append(name).append(",").append(separator).toString();
               } else {
                  name = (new StringBuffer()).append(text).append(name).append(separator).toString();
               }

               editor.setText(name);
               editor.show();
            } else {
               // Used when the session belongs to another window or its editor is empty.
               this.channel.getInput().insert(name);
            }
            break;
         case 1:
            this.channel.openPrivate(name);
            break;
         case 2:
            String target;
            // A known alias for the nick wins. Otherwise the same normalized target/nick address
            // as for hotkeys is used.
            if((target = this.channel.findAlias(name)) == null) {
               target = ChannelUtil.normalize((new StringBuffer()).append(this.channel.target).append('/').append(name).toString());
            }

            this.channel.windows.getWindow(target).activate();
            break;
         case 3:
            UiActions.showText(this.host, name);
            this.redraw();
            break;
         case 4:
            this.channel.setRole(name, "none");
            // Every role command rebuilds the list; the room's presence then refreshes it with the role.
            this.rebuildList();
            break;
         case 5:
            this.channel.setAffiliation(name, "outcast");
            this.rebuildList();
            break;
         case 6:
            this.channel.setRole(name, "visitor");
            this.rebuildList();
            break;
         case 7:
            this.channel.setRole(name, "participant");
            this.rebuildList();
            break;
         case 8:
            String address = ChannelUtil.normalize((new StringBuffer()).append(this.channel.target).append('/').append(name).toString());
            CommandMenu memberMenu;
            // The window returned for the member address is cast to ChatWindow. Its menu opens in
            // a new MenuScreen only when buildMenu returns one.
            if((memberMenu = ((ChatWindow)this.channel.windows.getWindow(address)).buildMenu()) != null) {
               (new MenuScreen(memberMenu)).open();
            }
            break;
         case 9:
            this.channel.setAffiliation(name, "member");
            this.rebuildList();
            break;
         case 10:
            this.channel.setRole(name, "moderator");
            this.rebuildList();
            break;
         case 11:
            this.channel.setAffiliation(name, "admin");
            this.rebuildList();
            break;
         case 12:
            this.channel.setAffiliation(name, "none");
            this.rebuildList();
         }

         return;
      }
   }

   public static void staticClinitSuperClone() {
      MultiME.classLoaded("cv");
   }

   public static void staticSuperCleaningRoutine() {}
}
