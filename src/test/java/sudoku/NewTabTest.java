/*
 * Starts games from the New tab: the first two items give empty 9x9 and 12x12 grids, and the third
 * gives a titled puzzle.
 */
package sudoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class NewTabTest extends HostTest {

	@Test
	public void startsEmptyGamesOfNineAndTwelve() throws Exception {
		newGame(0);
		assertEquals("GridDisplay", current().getClass().getSimpleName());
		assertEquals(9, game().gridSz);
		gridMenu("Exit", "Don't save");
		newGame(1);
		assertEquals(12, game().gridSz);
		assertEquals(4, game().setW);
		assertEquals(3, game().setH);
		for (int x = 0; x < 12; x++)
			for (int y = 0; y < 12; y++)
				assertFalse(game().grid[x][y] != 0 || game().locked[x][y]);
	}

	@Test
	public void testGameLoadsGame1WithItsGivensLocked() throws Exception {
		newGame(2);
		assertEquals("Test puzzle", game().title);
		// lockedGivens also asserts that the filled cells are exactly the locked ones.
		assertEquals(31, lockedGivens());
	}
}
