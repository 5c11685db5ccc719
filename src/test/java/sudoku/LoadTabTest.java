/*
 * Checks the Load tab using the game that savedGame stores: a 9x9 game with a locked 3 at 0,0, a
 * mark at 1,0 and a timer past one second. Each test begins on the selection screen with that game
 * listed and then loads it, saves a 12x12 game beside it, or deletes it.
 */
package sudoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class LoadTabTest extends HostTest {

	@Before
	public void savedGame() throws Exception {
		newGame(0);
		put(0, 0, 3);
		// Locks 0,0 so that the loaded game can show that the lock was kept.
		key(Canvas.GAME_C);
		mark(1, 0);
		// Lets over a second pass so that the saved timer is at least 1.
		Thread.sleep(1100);
		gridMenu("Save");
		gridMenu("Exit", "Don't save");
	}

	@Test
	public void fireLoadsTheSavedGameBack() throws Exception {
		GameData saved = game();
		// The saved game is the highlighted first item of the Load tab.
		key(Canvas.FIRE);
		assertEquals("GridDisplay", current().getClass().getSimpleName());
		GameData loaded = game();
		// Loading builds a new GameData rather than reusing the one that was saved.
		assertNotSame(saved, loaded);
		assertEquals(3, loaded.grid[0][0]);
		assertTrue(loaded.locked[0][0]);
		assertEquals(1, loaded.working[1][0]);
		assertEquals("9x9", loaded.title);
		assertTrue(loaded.timer >= 1);
		assertEquals(saved.timer, loaded.timer);
		// The MIDlet's running timer counts milliseconds and carries on from the saved seconds, so
		// 1 saved second is at least 1000.
		assertTrue(timer() >= loaded.timer * 1000L);
	}

	@Test
	public void saveAndExitStaysOnTheGridWhenTheSaveFails() throws Exception {
		key(Canvas.FIRE);
		RecordStore.deleteRecordStore("SudokuME"); // the loaded game's record is gone
		gridMenu("Exit", "Save");
		// The failed save keeps the player on the grid with the game's values in place.
		assertEquals("GridDisplay", current().getClass().getSimpleName());
		assertEquals(3, game().grid[0][0]);
	}

	@Test
	public void aTwelveByTwelveGameWithAFullLengthTitleLoadsBack() throws Exception {
		newGame(1); // 143 empty cells in a row: more than one run of the grid's RLE
		put(11, 11, 12);
		retitle("Twenty characters ok");
		gridMenu("Exit", "Save");
		SelectorModel list = ((Selector) field(current(), "loadSelector")).model;
		int n = list.itemAt(0).equals("9x9") ? 1 : 0; // the store's order is its own
		assertEquals("Twenty characters ok", list.itemAt(n));
		key(Canvas.DOWN, n);
		key(Canvas.FIRE);
		assertEquals("Twenty characters ok", game().title);
		assertEquals(12, game().gridSz);
		assertEquals(12, game().grid[11][11]);
		assertEquals(0, game().grid[10][11]);
	}

	@Test
	public void gameADeletesAfterYesDelete() throws Exception {
		// GAME_A on the Load tab asks whether to delete the highlighted game.
		key(Canvas.GAME_A);
		choose("No, don't delete");
		assertEquals(1, GameData.catalogue().length);
		key(Canvas.GAME_A);
		choose("Yes delete");
		assertEquals(0, GameData.catalogue().length);
	}
}
