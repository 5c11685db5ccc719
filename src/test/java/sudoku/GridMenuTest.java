/*
 * Opens the grid's Menu command and checks what each entry does to the game in play and to the
 * record store: saving, locking, tidying working marks, flagging collisions, exiting and
 * re-titling through About. emptyGame starts every test from an empty 9x9 game taken from the New
 * tab.
 */
package sudoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class GridMenuTest extends HostTest {

	@Before
	public void emptyGame() throws Exception {
		newGame(0);
	}

	@Test
	public void saveListsTheGameOnTheLoadTabWithItsDetailLines() throws Exception {
		put(0, 0, 1);
		gridMenu("Save");
		// Exiting without saving leads to the selection screen, whose Load tab already lists the
		// game saved just before.
		gridMenu("Exit", "Don't save");
		SelectorModel list = ((Selector) field(current(), "loadSelector")).model;
		// The item first shows the game's title, which for a new 9x9 game is 9x9.
		assertEquals("9x9", list.itemAt(0));
		// LEFT steps the item on to its next detail line, from title to the id and size line and
		// then to the timer line; RIGHT steps back one line.
		key(Canvas.LEFT);
		assertTrue(list.itemAt(0), list.itemAt(0).startsWith("Id:1  Size:"));
		key(Canvas.LEFT);
		assertEquals("Timer: 0:00", list.itemAt(0));
		key(Canvas.RIGHT);
		assertTrue(list.itemAt(0).startsWith("Id:"));
	}

	@Test
	public void lockAllAndUnlockAllActOnlyAfterYes() throws Exception {
		put(0, 0, 1);
		put(2, 0, 3);
		// Answering No leaves every lock as it was.
		gridMenu("Game", "Locks", "Lock all", "No");
		assertFalse(game().locked[0][0]);
		gridMenu("Game", "Locks", "Lock all", "Yes");
		assertTrue(game().locked[0][0] && game().locked[2][0]);
		// Lock all only locks filled cells; 1,0 is empty.
		assertFalse(game().locked[1][0]);
		gridMenu("Game", "Locks", "Unlock all", "Yes");
		assertFalse(game().locked[0][0] || game().locked[2][0]);
	}

	@Test
	public void tidyLockedThenTidyAllClearMarksOfFilledCells() throws Exception {
		put(0, 0, 1);
		// Locks the filled cell 0,0 so that Tidy locked has a locked cell with a mark.
		key(Canvas.GAME_C);
		mark(0, 0);
		put(1, 0, 2);
		mark(1, 0);
		mark(2, 0);
		// Tidy locked clears the mark of the locked cell 0,0, while the filled but unlocked cell
		// 1,0 keeps its mark.
		gridMenu("Game", "Working", "Tidy locked");
		assertEquals(0, game().working[0][0]);
		assertEquals(1, game().working[1][0]);
		// Tidy all also clears the mark of the filled cell 1,0, while the empty cell 2,0 keeps its
		// mark.
		gridMenu("Game", "Working", "Tidy all");
		assertEquals(0, game().working[1][0]);
		assertEquals(1, game().working[2][0]);
	}

	@Test
	public void solvedFlagsEveryCollision() throws Exception {
		put(0, 0, 1);
		put(5, 0, 1);
		put(0, 7, 2);
		put(0, 8, 2);
		// With the cursor away at 4,4 the 0,0 collision is not flagged yet; Solved? then flags the
		// row pair 0,0 and 5,0 and the column pair 0,7 and 0,8.
		moveTo(4, 4);
		assertFalse(game().collisions[0][0]);
		gridMenu("Game", "Solved?");
		boolean[][] c = game().collisions;
		assertTrue(c[0][0] && c[5][0] && c[0][7] && c[0][8]);
		assertFalse(c[4][4] || c[1][0]);
	}

	@Test
	public void exitReturnsToTheSelectionSavingOnlyWhenAsked() throws Exception {
		put(0, 0, 1);
		gridMenu("Exit", "Don't save");
		assertTrue(current() instanceof GameSelection);
		assertEquals(0, GameData.catalogue().length);
		// The first exit left the selection screen showing, so a new game can start from it.
		newGame(0);
		gridMenu("Exit", "Save");
		assertTrue(current() instanceof GameSelection);
		assertEquals(1, GameData.catalogue().length);
	}

	@Test
	public void aboutRetitlesTheGameThatIsSaved() throws Exception {
		retitle("Renamed");
		// Leaving About through Exit comes back to the grid, not to the selection screen.
		assertEquals("GridDisplay", current().getClass().getSimpleName());
		gridMenu("Save");
		assertEquals("Renamed", GameData.catalogue()[0].display[0]);
	}
}
