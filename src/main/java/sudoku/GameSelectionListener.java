package sudoku;

/**
 * Receives the game the user selected.
 */
interface GameSelectionListener
{
    /**
     * This is called with the new, loaded or downloaded game the user picked.
     */
    void gameSelected(GameData gameData);
}
