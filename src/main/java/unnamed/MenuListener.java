package unnamed;

/** Receives the command picked in a menu. */
interface MenuListener {
  /**
   * screen is the list the command was picked from; command is the picked row's id.
   */
  void onCommand(MenuScreen screen, CommandMenu menu, int command);
}
