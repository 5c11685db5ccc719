/*
 * Tests the Online tab against a small HTTP server on a loopback port. startHost calls descriptor
 * before the MIDlet starts, so descriptor starts the server and writes a copy of the descriptor
 * whose catalogue address points at it. Each test fills files through serve or serveStub, and
 * online then waits for the tab's running load to reach a given state and returns the list it
 * filled. The server answers any path not in files with 404, which the tests expect to show as a
 * FileNotFound error.
 */
package sudoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The Online tab against the stub catalogue, served on a loopback port of the test's own. */
public class OnlineTest extends HostTest {

	HttpServer server;
	String base;
	/**
	 * Bodies by request path; the server's handler thread reads this map while the test thread
	 * fills it.
	 */
	final Map<String, byte[]> files = new ConcurrentHashMap<>();

	@Override
	String descriptor() throws Exception {
		// Port 0 lets the system pick a free port, and base records the one it picked.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = files.get(exchange.getRequestURI().getPath());
			// A length of -1 sends the 404 with no body.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
		File jad = File.createTempFile("SudokuME", ".jad");
		jad.deleteOnExit();
		String text = new String(Files.readAllBytes(Paths.get("SudokuME.jad")), "UTF-8");
		// The pattern keeps the key and replaces the rest of its line with this server's catalogue
		// path; every other line is copied as it is.
		Files.write(jad.toPath(), text.replaceAll("(SudokuME-Catalogue-Addr: ).*", "$1" + base + "/catalogue.txt").getBytes("UTF-8"));
		return jad.getPath();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	void serve(String path, String text) throws Exception {
		files.put(path, text.replace("http://127.0.0.1:8080", base).getBytes("UTF-8"));
	}

	void serveStub() throws Exception {
		serve("/catalogue.txt", new String(Files.readAllBytes(Paths.get("stubs/online/catalogue.txt")), "UTF-8"));
		// The bundle is stored as raw bytes, without the address rewrite.
		files.put("/easy.bin", Files.readAllBytes(Paths.get("stubs/online/easy.bin")));
	}

	/** The Online tab's list once the load that is running has ended with the given state. */
	SelectorModel online(int state) throws Exception {
		GameSelection selection = (GameSelection) current();
		while ((Integer) field(selection, "tab") != 2)
			command(">>>");
		long end = System.currentTimeMillis() + 10000;
		// Polls every 20 ms, for at most ten seconds, until the state matches and the selector's
		// quitFlag is set.
		while (!(selection.state == state && selection.downloadSelector.quitFlag)) {
			assertTrue("load did not end", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		settle();
		// A finished load leaves loaded() at zero or below.
		assertTrue(selection.downloadSelector.model.loaded() <= 0);
		return selection.downloadSelector.model;
	}

	/**
	 * Values of the selection's state field after a catalogue load and after a bundle load.
	 */
	static final int LOADED_CAT = 2, LOADED_BUN = 4;

	@Test
	public void catalogueListsEntriesAndDirectoriesThatFireEntersAndGameALeaves() throws Exception {
		serveStub();
		SelectorModel list = online(LOADED_CAT);
		// The stub catalogue gives three rows, the last of them the << More >> directory that FIRE
		// enters.
		assertEquals(3, list.length());
		assertEquals("Easy pair (2)", list.itemAt(0));
		assertEquals("<< More >>", list.itemAt(2));
		key(Canvas.DOWN, 2);
		key(Canvas.FIRE);
		assertEquals(1, list.length());
		assertEquals("Easy again (2)", list.itemAt(0));
		// GAME_A leaves the directory for the top of the catalogue.
		key(Canvas.GAME_A);
		assertEquals(3, list.length());
	}

	@Test
	public void anEntryListsItsBundleWhoseGamesStartWithTheirGivensLocked() throws Exception {
		serveStub();
		online(LOADED_CAT);
		// FIRE on the first entry downloads its bundle.
		key(Canvas.FIRE);
		SelectorModel bundle = online(LOADED_BUN);
		assertEquals(2, bundle.length());
		assertEquals("Easy one", bundle.itemAt(0));
		key(Canvas.GAME_A);
		// GAME_A from the bundle goes back to the catalogue.
		assertEquals("Easy pair (2)", online(LOADED_CAT).itemAt(0));
		key(Canvas.FIRE);
		online(LOADED_BUN);
		key(Canvas.DOWN);
		key(Canvas.FIRE);
		assertEquals("GridDisplay", current().getClass().getSimpleName());
		assertEquals("Easy two", game().title);
		assertEquals(9, game().gridSz);
		// The second game has 29 filled cells, each of them locked.
		assertEquals(29, lockedGivens());
	}

	void assertFailed(SelectorModel list, String error) {
		assertEquals(0, list.length());
		assertNotNull(list.loadingErrorMessage());
		assertTrue(list.loadingErrorMessage(), list.loadingErrorMessage().contains(error));
	}

	/** Leaves the selection screen through a game, so that the next one starts a new download. */
	void againFromTheSelection() throws Exception {
		newGame(0);
		gridMenu("Exit", "Don't save");
	}

	@Test
	public void catalogueErrorsEndTheLoadWithAnEmptyList() throws Exception {
		// A body that starts with other header text fails with Wrong magic number.
		serve("/catalogue.txt", "#Other#\n0\n");
		assertFailed(online(LOADED_CAT), "Wrong magic number");
		// Once the server has stopped, the next download fails to connect.
		server.stop(0);
		againFromTheSelection();
		assertFailed(online(LOADED_CAT), "Connect");
	}

	@Test
	public void bundleErrorsEndTheLoadWithAnEmptyList() throws Exception {
		serve("/catalogue.txt", "#SudokuME#\n2\nGone\thttp://127.0.0.1:8080/gone.bin\t1\n"
				+ "Bad\thttp://127.0.0.1:8080/bad.bin\t1\n");
		// bad.bin gets a short body that the bundle reader rejects, while gone.bin gets none and
		// so a 404.
		files.put("/bad.bin", new byte[] { 29, 6, 6, 1, 9 });
		online(LOADED_CAT);
		key(Canvas.FIRE);
		assertFailed(online(LOADED_BUN), "FileNotFound");
		// After a pause and a restart the tab shows the catalogue again, so the second entry can
		// be tried.
		midlet.pauseApp();
		midlet.startApp();
		online(LOADED_CAT);
		key(Canvas.DOWN);
		key(Canvas.FIRE);
		assertFailed(online(LOADED_BUN), "Wrong magic number");
	}

	@Test
	public void aFailedCatalogueDownloadThenAGoodOneShowsTheCatalogue() throws Exception {
		// Nothing is served yet, so the catalogue request gets a 404.
		assertFailed(online(LOADED_CAT), "FileNotFound");
		serveStub();
		// Going through a game makes the selection start a new download when it shows again.
		againFromTheSelection();
		SelectorModel list = online(LOADED_CAT);
		assertNull(list.loadingErrorMessage());
		assertEquals(3, list.length());
	}
}
