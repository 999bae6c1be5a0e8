/*
 * Builds a Formatter from the status icon image and three six-entry tables of icon indexes, column
 * order and command keys, one key being null.
 */
package unnamed;

import multime.MultiME;

final class StatusIconSet extends Formatter {

   private static ResourceImage icon;
   private static int[] iconIndexes;
   private static int[] columnOrder;
   private static String[] commandKeys;

   static {
      MultiME.classLoaded("dx");
      icon = ResourceImage.load("/msn-status.png");
      iconIndexes = new int[]{1, 0, 4, 0, 5, 3};
      columnOrder = new int[]{5, 1, 2, 0, 3, 4};
      commandKeys = new String[]{"W2", "X2", "Q2", null, "V2", "T2"};
   }

   public StatusIconSet() {
      super(icon, columnOrder, iconIndexes, commandKeys);
   }

   public static void staticClinitSuperClone() {
      MultiME.classLoaded("dx");
      // Repeats the static initializer, bringing back the icon that the cleaning routine sets to
      // null.
      icon = ResourceImage.load("/msn-status.png");
      iconIndexes = new int[]{1, 0, 4, 0, 5, 3};
      columnOrder = new int[]{5, 1, 2, 0, 3, 4};
      commandKeys = new String[]{"W2", "X2", "Q2", null, "V2", "T2"};
   }

   public static void staticSuperCleaningRoutine() {
      icon = null;
   }
}
