/*
 * Checks what the MIDlet does when the host destroys it with a game in play: it asks with a
 * two-choice menu, and only the save choice puts the game into the store's catalogue.
 */
package sudoku;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExitTest extends HostTest {

	void destroyAndChoose(String choice) throws Exception {
		newGame(0);
		put(0, 0, 1);
		midlet.destroyApp(false); // as a host that lets the MIDlet ask calls it
		assertArrayEquals(new String[] { "Discard game", "Save before exiting" },
				((String[][]) field(current(), "optionStr"))[0]);
		choose(choice);
	}

	@Test
	public void saveBeforeExitingStoresTheGame() throws Exception {
		destroyAndChoose("Save before exiting");
		assertEquals(1, GameData.catalogue().length);
	}

	@Test
	public void discardGameStoresNothing() throws Exception {
		destroyAndChoose("Discard game");
		assertEquals(0, GameData.catalogue().length);
	}
}
