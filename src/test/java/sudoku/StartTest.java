/*
 * Checks the selection screen's tabs: it opens on New while nothing is saved and on Load after a
 * save, and the <<< and >>> commands step through three tabs, wrapping at both ends.
 */
package sudoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends HostTest {

	@Test
	public void opensOnNewTabThenOnLoadOnceAGameIsSaved() throws Exception {
		assertEquals(1, field(current(), "tab")); // New
		newGame(0);
		gridMenu("Exit", "Save");
		assertTrue(current() instanceof GameSelection);
		assertEquals(0, field(current(), "tab")); // Load
	}

	@Test
	public void tabCommandsCycleThroughTheTabs() throws Exception {
		// From New at 1, <<< goes to Load at 0 and then wraps to the Online tab at 2.
		command("<<<");
		assertEquals(0, field(current(), "tab"));
		command("<<<");
		assertEquals(2, field(current(), "tab"));
		command(">>>");
		assertEquals(0, field(current(), "tab"));
	}
}
