package sudoku;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * <p>Major modes:</p>
 * <ul>
 * <li>MENU: main menu / game selection</li>
 * <li>GRID: puzzle display/edit</li>
 * </ul>
 */
public class SudokuME extends MIDlet implements MenuListener, GameSelectionListener {

	private GameData game;
	private long timeStarted; // ms (absolute start)
	private long timeAway, timeAwayStart; // ms
	
	private int mode = MENU;
	private static final int MENU = 0; // Main menu
	private static final int GRID = 1; // Grid display/edit
	private static final int TOPLEFT = Graphics.TOP | Graphics.LEFT;
	private static final int CENTERED = Graphics.TOP | Graphics.HCENTER;
	
	private Display display;
	
	static boolean debug = false;
	
	static String catalogueAddr = null; // URL

	// References to classes used to select bundles from the web:
	static OnlineDirectory onlineCatalogue;
	static OnlineEntry selectedBundle;
	static OnlineDirectory selectedOnlineCatalogueDir;
	
	public void startApp() throws MIDletStateChangeException 
	{
		display = Display.getDisplay(this);
		
		catalogueAddr = getAppProperty("SudokuME-Catalogue-Addr");
		
		debug = getAppProperty("SudokuME-Debug").equals("true");
		
		// Start app in current mode:
		GameSelection gameSelection = null;
		GridDisplay gridDisplay = null;
		// mode survives pauseApp, so a restart returns to the menu or the grid, whichever was
		// active.
		switch (mode) {
			case MENU:
				gameSelection = new GameSelection(display, this);
				break;
			case GRID:
				gridDisplay = new GridDisplay(this);
				break;
		}
		display.setCurrent(gameSelection != null ? gameSelection : gridDisplay);
	}

	/* (non-Javadoc)
	 * @see javax.microedition.midlet.MIDlet#pauseApp()
	 */
	public void pauseApp() 
	{
		if (mode == GRID)
			pauseTimer();
		// Asks the MIDlet's display, as a repeated pause finds the field already null. Only the
		// selection itself is destroyed, not a menu or alert shown over it.
		Displayable current = Display.getDisplay(this).getCurrent();
		if (mode == MENU && current instanceof GameSelection)
			((GameSelection) current).destroy();
		
		// Release object references:
		display = null;
		catalogueAddr = null;
		onlineCatalogue = null;
		selectedBundle = null;
		selectedOnlineCatalogueDir = null;
		OnlineEntry.reset();
	}

	/* (non-Javadoc)
	 * @see javax.microedition.midlet.MIDlet#destroyApp(boolean)
	 */
	public void destroyApp(boolean unconditional) 
	{
		pauseApp(); // release object references
		
		// When the MIDlet may refuse destruction, ask whether the game
		// should be saved before it is discarded.
		if (!unconditional) {
			
			String [][] menu = {
				{ "Discard game", "Save before exiting" },
			};
			int [][] menuNum = {
				{ 0, 100 },
			};
			new Menu(Display.getDisplay(this), this, menu, menuNum, -1, -1);
		}
		else {
		
			game = null; // use GC to clean-up quickly
		}
	}
	
	/** Handle menu item which were not passed to the GridDisplay. */
	public void menuSelection(int item) 
	{
		// Item 100 is "Save before exiting". Any other choice, including 0, discards the game.
		if (item == 100) // Save before exiting
			game.save();
		game = null; // use GC to clean-up quickly
	}
	
	/** Restart the timer from the elapsed time stored in the game. */
	private synchronized void resetTimer() 
	{
		// Back-date the start by the saved seconds so elapsed time resumes from the stored value.
		// For example, game.timer = 90 makes getTimer() start at about 90000 ms.
		timeStarted = System.currentTimeMillis() - game.timer*1000;
		timeAwayStart = 0;
		timeAway = 0;
	}
	private synchronized void startTimer() 
	{
		// A zero timeAwayStart means the timer is running. Only a pause that was actually recorded
		// adds to timeAway.
		if (timeAwayStart > 0)
			timeAway += System.currentTimeMillis() - timeAwayStart;
		timeAwayStart = 0;
	}
	private synchronized void pauseTimer() 
	{
		// Only the first pause is recorded. Repeated pauses without a start in between do not move
		// the pause start forward.
		if (timeAwayStart == 0)
			timeAwayStart = System.currentTimeMillis();
	}
	private synchronized long getTimer() 
	{
		long now = System.currentTimeMillis();
		// A pause still in progress is also left out, so the value stays frozen while paused.
		long extra = (timeAwayStart > 0) ? (now-timeAwayStart) : 0;
		return now - timeStarted - timeAway - extra;
	}
	private String getTimerString()
	{
		// Whole seconds as minutes:seconds with two-digit seconds. For example, 125 s gives
		// "Timer: 2:05".
		int t = (int) (getTimer()/1000);
		StringBuffer text = new StringBuffer("Timer: ");
		text.append(t/60).append(":").append(t%60 < 10 ? "0" : "").append(t%60);
		return text.toString();
	}
	
	public void gameSelected(GameData newgame) 
	{
		game = newgame;
		mode = GRID;
		resetTimer();
		display.setCurrent(new GridDisplay(this));
	}
	
	/**
	 * Content for new "About" Canvas
	 */
	private static class AboutDisplay extends Canvas implements CommandListener 
	{
		private final SudokuME midlet;
		private final String [][] HELP_TEXT = {
			new String [] {},
			
			new String [] { "About Screen", "[A]: Re-title Game" },
			
			new String [] { "In-Game (1/2)", "[Navi/Fire]: Move/Select",
					"[B]: Grid/Working", "[C]: Locked" },
			new String [] { "In-Game (2/2)", 
					"[D+B]: Show Timer", "[D+C]: Undo" },

			new String [] { "Tab:Load", "[U/D/Fire]: Move/Select",
					"[L/R]: Details", "[A]: Delete" },
			new String [] { "Tab:New", "[U/D/Fire]: Move/Select" },
			new String [] { "Tab:Online", "[U/D/Fire]: Move/Select",
			        "[A]: Retreat" },
		};
		private final String [] HELP_TEXT2 = {
		};
		
		private Displayable parent;
		private int fontHeight; // same as line height
		private int mode = 0;
		private TextField titleTF;
		private Command formOkayCommand;
		private Command formCancelCommand;
		private Command exitCommand;
		private Command nextCommand;
		
		AboutDisplay(SudokuME parent, Displayable disp) 
		{
			midlet = parent;
			exitCommand = new Command("Exit", Command.EXIT, 1);
			nextCommand = new Command("Next", Command.OK, 1);
			addCommand(exitCommand);
			addCommand(nextCommand);
			setCommandListener(this);
			formOkayCommand = new Command("Okay", Command.OK, 1);
			formCancelCommand = new Command("Cancel", Command.CANCEL, 1);
			this.parent = disp;
			fontHeight = Font.getDefaultFont().getHeight();
			// Show this screen
			parent.display.setCurrent(this);
		}
		
		/**
		 * Paint the display
		 */
		public void paint(Graphics g) 
		{
			int w = getWidth();
			int h = getHeight();
			int cx = w/2;
			g.setColor(255,255,255); // white
			g.fillRect(0,0, w,h);
			
			if (mode == 0) { // display title page
				g.setColor(0,0,0);
				g.drawString("-- SudokuME --", cx, _line(0), CENTERED);
				g.drawString("(c) J.Doe 2005", cx, _line(1), CENTERED);
				
				// Display bottom info:
				g.setColor(255,0,0);
				g.drawString(midlet.game.title, cx, h-_line(2), CENTERED);
				g.drawString(midlet.getTimerString(), cx, h-_line(1), CENTERED);
			}
			else if (mode > 0) {
				g.setColor(0,0,0); // black
				g.drawString(HELP_TEXT[mode][0], cx, _line(0), CENTERED);
				g.setColor(0,0,255);
				for (int i=1; i<HELP_TEXT[mode].length; ++i) {
					// Body lines start at _line(2), leaving one blank line under the heading.
					g.drawString(HELP_TEXT[mode][i], 5, 
							_line(1+i), TOPLEFT);
				}
			}
		}
		/** 5-pixel margin above first line */
		public int _line(int n) 
		{
			return 5 + n * fontHeight;
		}
		
		public void keyPressed(int keyCode) 
		{
			switch (getGameAction(keyCode)) {
				case Canvas.GAME_A: // re-title game
					doRename();
					break;
				default: // ignore for now
					break;
			}
		}
		
		public void commandAction(Command c, Displayable d)
		{
			if (c == nextCommand) { // Loop through help pages
				// The pages cycle back through 0, the title page. HELP_TEXT[0] is empty and is
				// never read, because mode 0 is painted separately.
				mode = (mode + 1) % HELP_TEXT.length;
				repaint();	
			}
			else if (c == exitCommand) {
				// The grid's menu handler skips startTimer for About (500), so the timer stays
				// paused until this exit.
				midlet.display.setCurrent(parent);
				midlet.startTimer();
			}
			// Rename form:
			else if (c == formOkayCommand) {
				midlet.game.title = titleTF.getString();
				midlet.display.setCurrent(this);
			}
			else if (c == formCancelCommand) {
				midlet.display.setCurrent(this);
			}
		}
		
		private void doRename() 
		{
			Form f = new Form("Re-title game");
			titleTF = new TextField("Title", midlet.game.title, GameData.TITLE_SZ, TextField.ANY);
			f.append(titleTF);
			f.addCommand(formOkayCommand);
			f.addCommand(formCancelCommand);
			f.setCommandListener(this);
			midlet.display.setCurrent(f);
		}
		
	} // end AboutDisplay class
	
	
/**
 * Grid display and editing canvas
 */
private static class GridDisplay extends Canvas implements MenuListener, CommandListener 
{
	private final SudokuME midlet;
	
	private int xOff, yOff; // offsets to centre the grid
	private int workingH, workingY;
	private int cellW, cellH; 
	
	private int cursorX, cursorY, workCursorX;
	private Image digits;
	private boolean editGrid=true; // false=editWorking
	private boolean shiftFlag = false;
	private boolean showTimer = false;
	private Command menuCommand;
	
	private int [][] optPaintPrevious; // last painted key per cell: (value<<2)+row, +256 if selected
	private int [] optPaintPreviousWorking; // 0x000[SELECTED][WORKING]
	private boolean optPaintAll;
	private int optPaintDebug = 0;
	
	private byte undoCurrent; // value of the current cell when the cursor arrived
	/**
	 * Adding 128 keeps every entry non-zero, even for cell value 0, so 0 can mark an empty slot. x
	 * and y each get 4 bits, so this covers coordinates 0..15. For example, value 5 at (2,3) gives
	 * (133<<8)+32+3 = 34083. This is negative as a short and recovered by & 0xFFFF.
	 */
	private short [] undoBuffer; // ((128+value)<<8) + (x<<4) + y; 0 = empty
	private int undoPosition; // current item for insertion/replacement
	
	// Main Menu:
	private final String [][] menuStr = {
		{ "Save", "About", "Game", "Exit", "Cancel" },
		{ "Yes", "No" },
		{ "Yes", "No" },
		{ "", "Save", "", "Don't save", "", "Cancel" },
		{ "Lock all", "Unlock all", "Cancel" },
		{ "", "", "Tidy locked", "", "", "Tidy all", "", "", "Cancel" },
		{ "Undo", "Locks", "Working", "Solved?", "Cancel" },
	};
	// Negative values open the sub-menu at that index:
	private final int [][] menuInt = {
		{ 100, 500, -6, -3, 0 }, // Main
		{ 200, 0 },
		{ 300, 0 },
		{ 0, 401, 0, 402, 0, 0 },
		{ -1, -2, 0 }, 
		{ 0, 0, 600, 0, 0, 601, 0, 0, 0 }, // Working/Tidy
		{ 800, -4, -5, 700, 0 }, // Game
	};
	
	/**
	 * Full-screen display for Grid editing
	 */
	GridDisplay(SudokuME parent) 
	{
		midlet = parent;
		editGrid = true;
		menuCommand = new Command("Menu", Command.SCREEN, 1);
		addCommand(menuCommand);
		setCommandListener(this);
		cursorX = 0;
		cursorY = 0;
		undoBuffer = new short[20];
		undoPosition = 0;
		undoCurrent = parent.game.grid[cursorX][cursorY];
		
		try {
			int i = 0;
			int w = getWidth();
			int h = getHeight();
			int [] d = { 8, 10, 12, 16 }; // digit size options
			
			// Keep the largest digit size where gridSz cells fit the width and gridSz+2 rows fit
			// the height, leaving room for the working row. For example, gridSz 9 on 128x160 gives
			// 12, because 9*16 = 144 > 128. If nothing fits, size 8 is used.
			for (int j=0; j<d.length;++j) {
				if ((parent.game.gridSz)*d[j] <= w
						&& (parent.game.gridSz+2)*d[j] <= h) {
					i = j; // possible bigger digits
				}
			}
			cellW = d[i];
			cellH = d[i];
			digits = Image.createImage("/digits"+d[i]+".png"); 
		}
		catch (IOException ex) {
			// If the image fails to load, digits stays null and paint draws nothing.
			if (SudokuME.debug) ex.printStackTrace();
		}
		
		// The working row is 1.5 cells high and starts half a cell below the grid. For example,
		// cellH 12 on a 9x9 grid gives workingH 18 and workingY 114.
		workingH = cellH*2 - cellH/2;
		workingY = cellH*parent.game.gridSz + cellH/2;
		xOff = (getWidth() - parent.game.gridSz*cellW)/2;
		yOff = (getHeight() - parent.game.gridSz*cellH - workingH)/2;
		optPaintPrevious = new int[parent.game.gridSz][parent.game.gridSz];
		optPaintPreviousWorking = new int[parent.game.gridSz];
		optPaintAll = true;
		
		parent.startTimer();
	}

	/** Undo the change to the current cell, or else restore the most recent
	 * entry from the undo buffer. */
	private void undoRestore()
	{
		// First undo reverts the cell under the cursor to its value on arrival. Later undos walk
		// back through the ring buffer.
		if (midlet.game.grid[cursorX][cursorY] != undoCurrent) {
			// Undo the change to the current cell first
			midlet.game.grid[cursorX][cursorY] = undoCurrent;
		}
		else {
			// Step back one slot in the ring. An empty slot changes nothing, but the position
			// still moves back.
			undoPosition = (undoPosition + undoBuffer.length - 1) % undoBuffer.length;
			int num = undoBuffer[undoPosition] & 0xFFFF;
			if (num > 0) {
				// Decode, for example 34083: d = 3 (y), xy = 2130, xy & 0xF = 2 (x), (2130 >> 4) &
				// 0x7F = 133 & 0x7F = 5 (value).
				int d = num & 0xF;
				int xy = num >> 4;
				midlet.game.grid[xy & 0xF][d] = (byte) ((xy >> 4) & 0x7F);
				undoBuffer[undoPosition] = 0; // remove from list
			}
		}
		midlet.game.updateCollisions(cursorX, cursorY);
	}
	
	private void undoUpdate(int oldX, int oldY) 
	{
		// A change is recorded only when the cursor leaves a cell whose value differs from its
		// value on arrival. The 20-slot ring overwrites the oldest entry.
		if (oldX != cursorX || oldY != cursorY) {
			// Cursor moved onto a different cell...
			if (midlet.game.grid[oldX][oldY] != undoCurrent) {
				// Previous cell changed value
				undoBuffer[undoPosition] = (short) (((128 + undoCurrent) << 8) + ((oldX&0xF)<<4) + (oldY&0xF));
				undoPosition = (undoPosition + 1) % undoBuffer.length;
			}
			// Update undo item - as necessary!
			undoCurrent = midlet.game.grid[cursorX][cursorY];
		}
	}
	
	public void paint(Graphics g) 
	{
		if (digits == null)
			return; // error initializing
		int x=0, y=0;
		// optPaintAll forces a background wipe and a redraw of every cell. It is cleared at the
		// end of paint, so later paints redraw only cells whose key changed.
		if (optPaintAll) { // Erase background
			g.setColor(204, 204, 255);
			g.fillRect(0,0, getWidth(),getHeight()); 
		}
		
		// Paint grid
		g.translate(xOff, yOff);
		optPaintDebug = 0;
		for (y=0; y<midlet.game.gridSz; ++y) {
			for (x=0; x<midlet.game.gridSz; ++x) {
				_plot(g, x, y);
			}
		}
		for (x=0; x<midlet.game.gridSz; ++x) {
			_working(g, x);
		}
		
		// Draw lines:
		int w = midlet.game.setW * cellW;
		int h = midlet.game.setH * cellH;
		g.setClip(0,0, midlet.game.gridSz*cellW, midlet.game.gridSz*cellH + workingH); // clip to grid and working row
		g.setColor(0,0,255); // blue
		// One blue box per set: gridSz/setW boxes across and gridSz/setH down.
		for (x=0; x<(midlet.game.gridSz/midlet.game.setW); ++x) {
			for (y=0; y<(midlet.game.gridSz/midlet.game.setH); ++y) {
				g.drawRect(x*w, y*h, w-1, h-1);
			}
		}

		// Display cursor:
		if (editGrid)
			g.setColor(255, 0, 0); // red
		else
			g.setColor(0, 0, 255); // blue
		g.drawRect(cursorX*cellW, cursorY*cellH, cellW-1, cellH-1);
		if (!editGrid) {
			g.setColor(255, 0, 0);
			g.drawRect(workCursorX*cellW, workingY, cellW-1, cellH-1);
		}
		
		// Messages:
		if (shiftFlag) {
			_centreMessage(g, "<< SHIFT >>");
		}
		if (showTimer) {
			_centreMessage(g, midlet.getTimerString());
		}
		
		optPaintAll = false;
	} 
	
	private void _plot(Graphics g, int x, int y) 
	{
		// Pick image row (0=unlocked, 1=locked or working marks, 2=collision)
		byte v = midlet.game.grid[x][y];
		// Image row 1 is used for locked cells, and also for empty cells that carry working marks.
		int c = 1;
		if (midlet.game.collisions[x][y]) {
			c = 2;
		}
		else if (!midlet.game.locked[x][y]) {
			c = 0;
		}
		if (midlet.game.working[x][y] > 0 && v == 0)
			c = 1;
		
		// Build repaint cache key:
		int m = (v<<2) + c;
		if (cursorX == x && cursorY == y)
			m += 256;
		if (optPaintAll || m != optPaintPrevious[x][y]) {
			g.setClip(x*cellW, y*cellH, cellW, cellH);
			// digits is a sprite sheet: column v, row c. Shifting the image and clipping to one
			// cell shows a single glyph.
			g.drawImage(digits, x*cellW - v*cellW, y*cellH - c*cellH, TOPLEFT);
			optPaintPrevious[x][y] = m;
			optPaintDebug++;
		}
	}
	
	private void _working(Graphics g, int x)
	{
		// Is this working mark set for the current cell?
		boolean v = (midlet.game.working[cursorX][cursorY] & (1 << x)) != 0; 
		int c = v ? 1 : 0;
		
		// Build repaint cache key:
		int m = c;
		if (workCursorX == x)
			m += 256;
		if (optPaintAll || m != optPaintPreviousWorking[x]) {
			g.setClip(x*cellW, workingY, cellW, cellH);
			// Image row 2 for set working marks, row 0 otherwise:
			g.drawImage(digits, 0 - cellW, workingY - (v ? 2 : 0)*cellH, TOPLEFT);
			optPaintPreviousWorking[x] = m;
		}
	}
	
	private void _centreMessage(Graphics g, String s)
	{
		int fh = Font.getDefaultFont().getHeight();
		int w = midlet.game.gridSz * cellW;
		int h = midlet.game.gridSz * cellH;
		// The message box straddles the bottom edge of the grid, over the gap above the working
		// row.
		g.setClip(0,h-2, w,fh+4); 
		g.setColor(255,255,255); // white interior + black border
		g.fillRect(4,h-2, w-9, fh-1+4);
		g.setColor(0,0,0); // black
		g.drawRect(4,h-2, w-9, fh-1+4);
		g.setColor(255,0,0); // red text
		g.drawString(s, w / 2, h, CENTERED);
	}
	
	/*
	 * Handle navigation and editing keys.
	 */
	public void keyPressed(int keyCode) 
	{
		int oldX = cursorX, oldY = cursorY;
		
		switch (getGameAction(keyCode)) {
		case Canvas.UP:
			if (editGrid)
				cursorY = (cursorY - 1 + midlet.game.gridSz) % midlet.game.gridSz;
			break;
		case Canvas.LEFT:
			if (editGrid)
				cursorX = (cursorX - 1 + midlet.game.gridSz) % midlet.game.gridSz;
			else
				workCursorX = (workCursorX - 1 + midlet.game.gridSz) % midlet.game.gridSz;
			break;
		case Canvas.RIGHT:
			if (editGrid)
				cursorX = (cursorX + 1) % midlet.game.gridSz;
			else
				workCursorX = (workCursorX + 1) % midlet.game.gridSz;
			break;
		case Canvas.DOWN:
			if (editGrid)
				cursorY = (cursorY + 1) % midlet.game.gridSz;
			break;
		case Canvas.FIRE:
			if (editGrid) { // edit grid
				if (!midlet.game.locked[cursorX][cursorY]) {
					// Cycles 0..gridSz and wraps back to 0. Locked cells cannot be changed.
					midlet.game.grid[cursorX][cursorY] =
						(byte) ((midlet.game.grid[cursorX][cursorY] + 1) % (midlet.game.gridSz+1));
				}
			}
			else { // edit working marks
				midlet.game.toggleWorking(cursorX, cursorY, workCursorX);
			}
			break;
		case Canvas.GAME_B: // grid/working; shift (D): timer
			if (!shiftFlag) {
				editGrid = !editGrid;
				// The cursor colour and the working-row cursor change, so the whole canvas must be
				// repainted.
				optPaintAll = true; // clip type changed
			}
			else
				showTimer = true;
			break;
		case Canvas.GAME_C: // lock/unlock cell
			if (!shiftFlag) {
				// Only filled cells can be locked or unlocked.
				if (editGrid && midlet.game.grid[cursorX][cursorY] > 0)
					midlet.game.locked[cursorX][cursorY] = !midlet.game.locked[cursorX][cursorY];
			}
			else { // shift: undo
				undoRestore();
			}
			break;
		case Canvas.GAME_D: // shift
			shiftFlag = true;
			break;
		}
		// Collisions and undo run after every key. undoUpdate compares the cell just left against
		// its value on arrival.
		midlet.game.updateCollisions(cursorX, cursorY);
		undoUpdate(oldX, oldY);
		repaint();
	}
	
	public void keyRepeated(int keyCode) 
	{
		// Only movement and FIRE auto-repeat. Shift, lock and undo act once per press.
		switch (getGameAction(keyCode)) {
		case Canvas.LEFT:
		case Canvas.RIGHT:
		case Canvas.UP:
		case Canvas.DOWN:
		case Canvas.FIRE:
			keyPressed(keyCode);
		}
	}

	public void keyReleased(int keyCode) 
	{
		switch (getGameAction(keyCode)) {
		case Canvas.GAME_B:
			showTimer = false;
			break;
		case Canvas.GAME_D:
			shiftFlag = false;
		}
		// A full repaint removes the SHIFT or timer box drawn over the cells.
		optPaintAll = true;
		repaint();
	}	
	
	private void _key(int k) 
	{
		byte v = midlet.game.grid[cursorX][cursorY];
		// Two-digits:
		midlet.game.grid[cursorX][cursorY] =
				(byte) (v*10 + k > midlet.game.gridSz ? k : v*10 + k);
	}
	
	public void commandAction(Command c, Displayable d)
	{
		// Show the in-game menu
		if (c == menuCommand) {
			midlet.pauseTimer();
			new Menu(midlet.display, this, menuStr, menuInt, -1, -1);
		}
	}
	
	/** Called by Menu to pass menu choice to us. */
	public void menuSelection(int value) 
	{
		// The menu covered the canvas, so everything must be repainted on return.
		optPaintAll = true; // redraw on return to display
		
		switch (value) {
		case 100: // Save
			_saveGame();
			break;
		case 200: // Lock all
			for (int x=0; x<midlet.game.gridSz; ++x)
				for (int y=0; y<midlet.game.gridSz; ++y)
					if (midlet.game.grid[x][y] > 0)
						midlet.game.locked[x][y] = true;
			break;
		case 300: // Unlock all
			for (int x=0; x<midlet.game.gridSz; ++x)
				for (int y=0; y<midlet.game.gridSz; ++y)
					midlet.game.locked[x][y] = false;
			break;
		case 401: // Save and go to games screen
			// A failed save stays on the grid under its alert, so the game is not abandoned.
			if (!_saveGame())
				break;
		// 401 falls through to here after saving.
		case 402: // Don't save, go to games screen
			midlet.mode = MENU;
			midlet.display.setCurrent(new GameSelection(midlet.display, midlet));
			break;
		case 500: // About
			new AboutDisplay(midlet, this);
			break;
		// Clears working marks only on filled, locked cells. 601 clears them on every filled cell.
		case 600: // Tidy locked cells
			for (int x=0; x<midlet.game.gridSz; ++x)
				for (int y=0; y<midlet.game.gridSz; ++y)
					if (midlet.game.grid[x][y] > 0
					    && midlet.game.locked[x][y])
					{
						midlet.game.working[x][y] = 0;
					}
			break;
		case 601: // Tidy ALL cells
			for (int x=0; x<midlet.game.gridSz; ++x)
				for (int y=0; y<midlet.game.gridSz; ++y)
					if (midlet.game.grid[x][y] > 0)
						midlet.game.working[x][y] = 0;
			break;
		case 700: // Find all collisions
			midlet.game.findAllCollisions();
			break;
		case 800: // Undo
			undoRestore();
			break;
		}
		// About is excluded because AboutDisplay restarts the timer when it closes.
		if (value != 500)
			midlet.startTimer();
	}
	
	/** Save current game, with info-alert for failure; true if it was saved. */
	private boolean _saveGame()
	{
		// Stores elapsed whole seconds with the save, so resetTimer can resume from them after a
		// reload.
		midlet.game.timer = (int) (midlet.getTimer()/1000);
		
		Alert a;
		boolean saved = midlet.game.save();
		if (saved)
			a = new Alert("Save Game",
					"Your game has been saved.", null, AlertType.CONFIRMATION);
		else {
			a = new Alert("Save Game",
					"FAILED: " + GameData.lastErrorMessage, null, AlertType.ERROR);
			// A failure alert stays up until dismissed. Afterwards the display returns to this
			// canvas.
			a.setTimeout(Alert.FOREVER);
		}
		midlet.display.setCurrent(a, this);
		return saved;
	}
	
	
} // end GridDisplay

}
