/*
 * Receives the highlighted index and raw key code for non-navigation keys.
 */
package sudoku;

interface SelectorListener {
    void itemSelected(int index, int keyCode);
}
