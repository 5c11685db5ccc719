package sudoku;

/**
 * Track selected menu value.
 */
interface MenuListener {
  /**
   * This receives the non-negative value of the chosen option, or 0 on cancel.
   */
  void menuSelection(int value);
}
