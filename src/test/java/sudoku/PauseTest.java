/*
 * Pauses and restarts the MIDlet through the host: startApp brings back the screen in use, the
 * game timer stays still while paused, and a pause under the delete question or before destroyApp
 * ends without an error.
 */
package sudoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class PauseTest extends HostTest {

	MIDletAccess host() {
		return MIDletBridge.getMIDletAccess(midlet);
	}

	@Test
	public void startAppBringsBackTheSelectionOrTheGrid() throws Exception {
		host().pauseApp();
		host().startApp();
		assertTrue(current() instanceof GameSelection);
		newGame(0);
		put(0, 0, 4);
		host().pauseApp();
		host().startApp();
		assertEquals("GridDisplay", current().getClass().getSimpleName());
		assertEquals(4, game().grid[0][0]);
	}

	@Test
	public void theTimerStandsStillWhilePaused() throws Exception {
		newGame(0);
		host().pauseApp();
		long paused = timer();
		// 100 ms asleep while paused must leave the reading unchanged, and after startApp it must
		// grow.
		Thread.sleep(100);
		assertEquals(paused, timer());
		host().startApp();
		Thread.sleep(100);
		assertTrue(timer() > paused);
	}

	@Test
	public void aPauseUnderTheDeleteQuestionAndAPauseBeforeDestroyEndCleanly() throws Exception {
		newGame(0);
		gridMenu("Exit", "Save");
		// GAME_A on the Load tab leaves the delete question open when the pause comes.
		key(Canvas.GAME_A);
		host().pauseApp();
		host().startApp();
		assertTrue(current() instanceof GameSelection);
		host().pauseApp();
		host().destroyApp(true); // pauses once more
	}
}
