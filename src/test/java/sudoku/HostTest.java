package sudoku;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Starts SudokuME in MicroEmulator's headless host with the project's descriptor and drives it
 * through its own screens: keys and commands go through the host's display, as the emulator's
 * keypad and soft keys send them.
 */
abstract class HostTest {

	SudokuME midlet;
	DisplayAccess access;

	/** The descriptor the host starts the MIDlet with. */
	String descriptor() throws Exception {
		return "SudokuME.jad";
	}

	@Before
	public void startHost() throws Exception {
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory",
				"sudoku.SudokuME", "--propertiesjad", descriptor() });
		midlet = (SudokuME) MIDletBridge.getCurrentMIDlet();
		access = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		settle();
	}

	/** Waits until the host's event queue has run what was put on it so far. */
	void settle() throws InterruptedException {
		for (int i = 0; i < 3; i++) {
			final CountDownLatch done = new CountDownLatch(1);
			access.getDisplay().callSerially(done::countDown);
			done.await(5, TimeUnit.SECONDS);
		}
	}

	Displayable current() throws InterruptedException {
		settle();
		return access.getCurrent();
	}

	int code(int gameAction) throws InterruptedException {
		return ((Canvas) current()).getKeyCode(gameAction);
	}

	void press(int gameAction) throws InterruptedException {
		access.keyPressed(code(gameAction));
		settle();
	}

	void release(int gameAction) throws InterruptedException {
		access.keyReleased(code(gameAction));
		settle();
	}

	void key(int gameAction) throws InterruptedException {
		int code = code(gameAction);
		access.keyPressed(code);
		settle();
		access.keyReleased(code);
		settle();
	}

	void key(int gameAction, int times) throws InterruptedException {
		for (int i = 0; i < times; i++)
			key(gameAction);
	}

	/** Selects the current screen's command with this label. */
	void command(String label) throws InterruptedException {
		final Displayable d = current();
		Vector commands = access.getCurrentUI().getCommandsUI();
		for (int i = 0; i < commands.size(); i++) {
			final Command c = ((CommandUI) commands.elementAt(i)).getCommand();
			if (c.getLabel().equals(label)) {
				access.getDisplay().callSerially(() -> access.commandAction(c, d));
				settle();
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + d);
	}

	/** Moves a shown Menu's highlight to each label in turn with the keys, and fires it. */
	void choose(String... labels) throws Exception {
		for (String label : labels) {
			Menu menu = (Menu) current();
			String[] items = ((String[][]) field(menu, "optionStr"))[(Integer) field(menu, "currentMenu")];
			while (!items[(Integer) field(menu, "currentOption")].equals(label))
				key(Canvas.DOWN);
			key(Canvas.FIRE);
		}
	}

	/** Opens the grid's menu and chooses the labels in turn. */
	void gridMenu(String... labels) throws Exception {
		command("Menu");
		choose(labels);
	}

	/** Re-titles the game in play through its About screen, and goes back to the grid. */
	void retitle(String title) throws Exception {
		gridMenu("About");
		key(Canvas.GAME_A);
		((TextField) ((Form) current()).get(0)).setString(title);
		command("Okay");
		command("Exit");
	}

	/** Starts a game from the New tab's list. */
	void newGame(int item) throws InterruptedException {
		GameSelection selection = (GameSelection) current();
		while (((Integer) field(selection, "tab")) != 1)
			command(">>>");
		key(Canvas.DOWN, item);
		key(Canvas.FIRE);
	}

	/** Moves the grid cursor to x,y with the arrow keys. */
	void moveTo(int x, int y) throws InterruptedException {
		Object grid = current();
		while ((Integer) field(grid, "cursorX") != x)
			key(Canvas.RIGHT);
		while ((Integer) field(grid, "cursorY") != y)
			key(Canvas.DOWN);
	}

	/** Fires on x,y until it holds v. */
	void put(int x, int y, int v) throws InterruptedException {
		moveTo(x, y);
		while (game().grid[x][y] != v)
			key(Canvas.FIRE);
	}

	/** Toggles the first working mark of x,y. */
	void mark(int x, int y) throws InterruptedException {
		moveTo(x, y);
		key(Canvas.GAME_B);
		key(Canvas.FIRE);
		key(Canvas.GAME_B);
	}

	static Object field(Object o, String name) {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no field " + name);
	}

	GameData game() {
		return (GameData) field(midlet, "game");
	}

	/** Counts the filled cells of the game in play, asserting that exactly these are locked. */
	int lockedGivens() {
		int givens = 0;
		for (int x = 0; x < game().gridSz; x++)
			for (int y = 0; y < game().gridSz; y++) {
				if (game().grid[x][y] > 0 != game().locked[x][y])
					throw new AssertionError("cell " + x + "," + y + " locked: " + game().locked[x][y]);
				if (game().locked[x][y]) givens++;
			}
		return givens;
	}

	long timer() throws Exception {
		Method m = SudokuME.class.getDeclaredMethod("getTimer");
		m.setAccessible(true);
		return (Long) m.invoke(midlet);
	}
}
