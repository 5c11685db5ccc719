package sudoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class LoadTabTest extends HostTest {

	@Before
	public void savedGame() throws Exception {
		newGame(0);
		put(0, 0, 3);
		key(Canvas.GAME_C);
		mark(1, 0);
		Thread.sleep(1100);
		gridMenu("Save");
		gridMenu("Exit", "Don't save");
	}

	@Test
	public void fireLoadsTheSavedGameBack() throws Exception {
		GameData saved = game();
		key(Canvas.FIRE);
		assertEquals("GridDisplay", current().getClass().getSimpleName());
		GameData loaded = game();
		assertNotSame(saved, loaded);
		assertEquals(3, loaded.grid[0][0]);
		assertTrue(loaded.locked[0][0]);
		assertEquals(1, loaded.working[1][0]);
		assertEquals("9x9", loaded.title);
		assertTrue(loaded.timer >= 1);
		assertEquals(saved.timer, loaded.timer);
		assertTrue(timer() >= loaded.timer * 1000L);
	}

	@Test
	public void gameADeletesAfterYesDelete() throws Exception {
		key(Canvas.GAME_A);
		choose("No, don't delete");
		assertEquals(1, GameData.catalogue().length);
		key(Canvas.GAME_A);
		choose("Yes delete");
		assertEquals(0, GameData.catalogue().length);
	}
}
