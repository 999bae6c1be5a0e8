/*
 * A LabelItem built from a title and a level; the title goes to the superclass constructor and the
 * level is set right after.
 */
package unnamed;

import multime.MultiME;

public final class TitledItem extends LabelItem {

   static {
      MultiME.classLoaded("dw");
   }

   String title;

   public TitledItem(AppContext context, String title, int level) {
      super(context, title);
      this.setLevel(level);
   }

   public static void staticClinitSuperClone() {
      MultiME.classLoaded("dw");
   }

   public static void staticSuperCleaningRoutine() {
   }
}
