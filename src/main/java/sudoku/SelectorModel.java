/*
 * Supplies list items plus loading progress and error text to a selector.
 */
package sudoku;

interface SelectorModel {
    String itemAt(int index);
    int length();
    int loaded();
    String loadingErrorMessage();
}
