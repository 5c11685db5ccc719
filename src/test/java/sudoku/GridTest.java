/*
 * Checks the grid's keys on an empty 9x9 game: FIRE steps a cell's value, GAME_C locks a filled
 * cell, GAME_B switches FIRE to working marks, and GAME_C with GAME_D held down undoes. It also
 * checks that a value repeated in a row, a column or a box is flagged in collisions, with 9x9
 * boxes and with 12x12 boxes.
 */
package sudoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class GridTest extends HostTest {

	@Before
	public void emptyGame() throws Exception {
		newGame(0);
	}

	@Test
	public void fireCyclesAnUnlockedCellThroughZeroToNine() throws Exception {
		// Each FIRE adds one to the unlocked cell; the tenth wraps 9 back to 0.
		for (int v = 1; v <= 9; v++) {
			key(Canvas.FIRE);
			assertEquals(v, game().grid[0][0]);
		}
		key(Canvas.FIRE);
		assertEquals(0, game().grid[0][0]);
	}

	@Test
	public void gameCLocksAndUnlocksOnlyAFilledCell() throws Exception {
		// On an empty cell GAME_C locks nothing.
		key(Canvas.GAME_C);
		assertFalse(game().locked[0][0]);
		key(Canvas.FIRE);
		key(Canvas.GAME_C);
		assertTrue(game().locked[0][0]);
		// While locked, FIRE leaves the 1 as it is; a second GAME_C unlocks the cell and FIRE
		// moves it on to 2.
		key(Canvas.FIRE);
		assertEquals(1, game().grid[0][0]);
		key(Canvas.GAME_C);
		key(Canvas.FIRE);
		assertEquals(2, game().grid[0][0]);
	}

	@Test
	public void aRepeatedValueInARowColumnOrBoxIsFlagged() throws Exception {
		boolean[][] collisions = game().collisions;
		put(0, 0, 1);
		// 4,1 shares no row, column or 3x3 box with 0,0, so nothing is flagged.
		put(4, 1, 1);
		assertFalse(collisions[0][0]);
		put(4, 0, 1); // row
		assertTrue(collisions[0][0]);
		put(4, 0, 0);
		assertFalse(collisions[0][0]);
		put(0, 4, 1); // column
		assertTrue(collisions[0][0]);
		put(0, 4, 0);
		put(1, 1, 1); // box
		assertTrue(collisions[0][0]);
	}

	@Test
	public void twelveByTwelveBoxesAreFourWideAndThreeHigh() throws Exception {
		gridMenu("Exit", "Don't save");
		newGame(1);
		put(0, 0, 1);
		// 3,2 is in 0,0's box, four wide and three high, but not in its row or column; 1,3 is
		// already in the box below.
		put(3, 2, 1);
		assertTrue(game().collisions[0][0]);
		put(3, 2, 0);
		put(1, 3, 1);
		assertFalse(game().collisions[0][0]);
	}

	@Test
	public void gameBSwitchesToWorkingMarksThatFireToggles() throws Exception {
		key(Canvas.GAME_B);
		key(Canvas.FIRE);
		assertEquals(1, game().working[0][0]);
		// In working mode RIGHT selects the cell's second mark: FIRE then sets 2 beside the 1 to
		// give 3, and a second FIRE clears it back to 1.
		key(Canvas.RIGHT);
		key(Canvas.FIRE);
		assertEquals(3, game().working[0][0]);
		key(Canvas.FIRE);
		assertEquals(1, game().working[0][0]);
		// Marks leave the cell's value untouched, and a second GAME_B returns FIRE to stepping
		// values.
		assertEquals(0, game().grid[0][0]);
		key(Canvas.GAME_B);
		key(Canvas.FIRE);
		assertEquals(1, game().grid[0][0]);
	}

	@Test
	public void gameCWithGameDHeldUndoesTheCurrentCellThenEarlierOnes() throws Exception {
		put(0, 0, 2);
		put(1, 0, 1);
		// While GAME_D is held, the first GAME_C undoes the current cell 1,0 and the next undoes
		// the earlier cell 0,0.
		press(Canvas.GAME_D);
		key(Canvas.GAME_C);
		assertEquals(0, game().grid[1][0]);
		assertEquals(2, game().grid[0][0]);
		key(Canvas.GAME_C);
		assertEquals(0, game().grid[0][0]);
		release(Canvas.GAME_D);
		// Undo under GAME_D did not lock 0,0, as GAME_C alone would have done.
		assertFalse(game().locked[0][0]);
	}
}
