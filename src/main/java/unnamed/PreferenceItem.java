package unnamed;

import multime.MultiME;

public final class PreferenceItem extends FormItem {

   static {
      MultiME.classLoaded("dv");
   }

   private String label;
   private ByteState status;

   public PreferenceItem(AppContext context, String model, String label) {
      this.context = context;
      this.model = model;
      this.index = -1;
      this.initLabel(label);
      this.setStatus((byte)0);
   }

   public final void setLabel(String label) {
      this.label = label;
   }

   public final String getLabel() {
      return this.label;
   }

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

   public final void resolveItem(Element[] out) {
      Element el = this.findElement();
      if (el != null) {
         out[0] = el;
      } else {
         Formatter resolver = this.context.resolver;
         out[0] = resolver.resolve(this.status);
      }
   }

   public final Form3 buildForm() {
      form.clear();
      if (this.context.isEditable()) {
         this.attachTo(form);
         if (this.needsLabel()) {
            form.addItem("70", null, 5);
         }

         if (this.hasStatus()) {
            Form3 current = form;
         }
      }

      form.owner = this;
      return form;
   }

   protected final void onShow(Form3 form) {
   }

   public final void handleKey(int key) {
      if (5 == key) {
         ((AppContext)this.context).device.removeItem(this);
         Cleanup.run();
      } else {
         super.handleKey(key);
      }

   }

   public final void resetStatus() {
      this.setStatus((byte)0);
   }

   public final String getStatusText() {
      Formatter resolver = this.context.resolver;
      return resolver.describeState(this.status);
   }

   public final void onEnter() {
   }

   public final void onExit() {
   }

   protected final boolean handleEvent(Event event) {
      AppDevice device = ((AppContext)this.context).device;
      device.dispatch(event);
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
