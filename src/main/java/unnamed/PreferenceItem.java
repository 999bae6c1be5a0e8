/*
 * A form item holding a label and an accumulated status byte set; the context's resolver turns
 * that status into an element and a description, and when the context is editable the item's menu
 * offers a remove command that takes it off the device.
 */
package unnamed;

import multime.MultiME;

public final class PreferenceItem extends FormItem {

   static {
      MultiME.classLoaded("dv");
   }

   private String label;
   private ByteState status;

   public PreferenceItem(AppContext context, String address, String label) {
      this.context = context;
      this.address = address;
      this.iconIndex = -1;
      this.initLabel(label);
      this.setStatus((byte)0);
   }

   public final void setLabel(String label) {
      this.label = label;
   }

   public final String getLabel() {
      return this.label;
   }

   /**
    * Zero restores the shared DEFAULT; other values go into a private ByteState, made on first use
    * so DEFAULT itself is never added to.
    */
   final void setStatus(byte status) {
      if (status == 0) {
         this.status = ByteState.DEFAULT;
      } else {
         if (ByteState.DEFAULT == this.status) {
            this.status = new ByteState();
         }

         this.status.add(status);
      }
   }

   /**
    * out needs a slot at index 0; a found element wins over one resolved from the status.
    */
   public final void resolveItem(Element[] out) {
      Element el = this.findElement();
      if (el != null) {
         out[0] = el;
      } else {
         out[0] = this.context.resolver.resolve(this.status);
      }
   }

   public final CommandMenu buildMenu() {
      // Cleared first so earlier entries don't stay; removal is offered only with an address.
      menu.clear();
      if (this.context.isEditable()) {
         this.attachTo(menu);
         if (this.hasAddress()) {
            menu.addItem("70", null, REMOVE);
         }
      }

      menu.owner = this;
      return menu;
   }

   protected final void onShow(CommandMenu form) {
   }

   public final void handleCommand(int command) {
      if (REMOVE == command) {
         this.context.device.removeItem(this);
         Cleanup.run();
      } else {
         super.handleCommand(command);
      }

   }

   public final void resetStatus() {
      this.setStatus((byte)0);
   }

   public final String getStatusText() {
      return this.context.resolver.describeState(this.status);
   }

   public final void onEnter() {
   }

   public final void onExit() {
   }

   protected final boolean handleEvent(Event event) {
      this.context.device.dispatch(event);
      return true;
   }

   public static void staticClinitSuperClone() {
      MultiME.classLoaded("dv");
   }

   public static void preload() {
   }

   public static void staticSuperCleaningRoutine() {
   }
}
