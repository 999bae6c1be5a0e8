package unnamed;

/** Receives the command picked in a menu. */
interface MenuListener {
  void onCommand(MenuScreen screen, Form3 menu, int command);
}
