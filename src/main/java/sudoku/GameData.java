package sudoku;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

class GameData {

	/*
	 * FILE FORMAT SPEC:
	 * version:	1 byte
	 * creationDate:	long
	 * saveDate:	long
	 * [from format 3]
	 * timer:		int. Duration of game up to the time of the last save. (or 0)
	 * title:		character array, ASCII encoded
	 * gridSize:	1 byte
	 * grid:		8 bit RLE
	 * lockedCells:	1 bit boolean array
	 * workingData:	16 bit RLE
	 */
	
	// the record id associated with this data (used for save.)
	int recordId;
	
	// data format used by this instance
	byte formatVersion;
	
	// when the game was created and last saved
	Date creationDate,savedDate;
	
	// how long has game been running for?
	int timer;

	// user-assigned title
	String title;
	
	// grid and side size
	int gridSz;
	byte grid[][];
	boolean locked[][];
	short working[][];
	
	// size of a group (box) of cells
	int setW,setH;
	boolean collisions[][];

	//--------------------------------------------------------------------
	// Static data
	//--------------------------------------------------------------------
	
	static String lastErrorMessage = null;
	
	private static final String REC_STORE_NAME = "SudokuME";	

	//--------------------------------------------------------------------
	// Implementation
	//--------------------------------------------------------------------
	
	// latest file format, used when saving
	private final byte FORMAT_VERSION = 3;
	static final int TITLE_SZ = 20;
	
	// used only to obtain the class for resource loading.
	private GameData() { }
	
	// empty grid of the given side size.
	GameData(int size) {
		this(size,new byte[size][size],null);
	}
	
	
	// initialise from the given grid; non-empty cells are locked
	GameData(int gridSz, byte grid[][],String title) {
		recordId = -1;
		this.title = title;
		creationDate = new Date();
		this.gridSz = gridSz;
		this.grid = grid;
		locked = new boolean[this.gridSz][this.gridSz];
		working = new short[this.gridSz][this.gridSz];
		
		// calculate locked cells mask
		for (int y=0;y<this.gridSz;y++) {
			for (int x=0;x<this.gridSz;x++) {
				// Any non-zero starting value is a given and cannot be edited.
				locked[x][y] = (this.grid[x][y] > 0);
			}
		}
	
		// other processing...
		_init();	
	}

	// initialise an instance from data in the given record.
	private GameData(int recordId, byte[] data) throws IOException {
		this(new DataInputStream(new ByteArrayInputStream(data)));
		// Set after the delegated constructor, which resets recordId to -1, so a later save
		// overwrites this record.
		this.recordId = recordId;
	}

	// automatically initialise from a DataInputStream
	private GameData(DataInputStream dis) throws IOException {
		recordId = -1;
		formatVersion = dis.readByte();
		creationDate = new Date(dis.readLong());
		savedDate = new Date(dis.readLong());
		// Timer and title exist only from format 3; older records leave the title null so _init
		// supplies a default.
		if (formatVersion >= 3) {
			timer = dis.readInt();
			title = _readASCIIString(TITLE_SZ, dis);
		}
		gridSz = dis.readByte();
		grid = new byte[gridSz][gridSz];
		locked = new boolean[gridSz][gridSz];
		working = new short[gridSz][gridSz];
		_readRLE_8(grid, dis);
		_readBools(locked, dis);
		_readRLE_16(working, dis);
		
		dis.close();
		
		_init();
	}
	
	private void _init() {
	// post-init
		if (title == null) {
			// Default title such as "9x9".
			title = gridSz + "x" + gridSz;
		}
		// Box sizes are set only for 9 and 12; 12 uses 4 wide by 3 high boxes.
		switch (gridSz) {
		case 9:
			setW=3;
			setH=3;
			break;
		case 12:
			setW=4;
			setH=3;
			break;
		}
		
		collisions = new boolean[gridSz][gridSz];
		updateCollisions(0, 0);
	}
	
	// init RLE'd grid data from DataInputStream
	static void _readRLE_8(byte grid[][], DataInputStream dis) throws IOException {
		// work out dimensions
		final int gridSz = grid.length;
		for (int i=0;i<gridSz * gridSz;i++) {
			byte b = dis.readByte();
			// A set top bit marks a run header whose low 7 bits are the count and whose next byte
			// is the value, so literal cell values must stay below 0x80. Cells fill in order x = i
			// % gridSz, y = i / gridSz.
			if ((b & 0x80) != 0) {
				int count = b & 0x7f;
				b = dis.readByte();
				for (int j = i;j < i+count;j++)
					grid[j % gridSz][j / gridSz] = b;
				// Minus one because the loop's own increment covers the last cell of the run.
				i += count-1;
			} else {
				grid[i % gridSz][i / gridSz] = b;
			}
		}
	}
	
	// init RLE'd working data from DataInputStream
	private static void _readRLE_16(short grid[][], DataInputStream dis) throws IOException {
		// work out dimensions
		final int gridSz = grid.length;
		for (int i=0;i<gridSz * gridSz;i++) {
			int b = dis.readShort();
			// Same scheme as the 8-bit reader with a 15-bit count, so a literal working value with
			// bit 15 set would be read back as a run header.
			if ((b & 0x8000) != 0) {
				int count = b & 0x7fff;
				b = dis.readShort();
				for (int j = i;j < i+count;j++)
					grid[j % gridSz][j / gridSz] = (short) b;
				i += count-1;
			} else {
				grid[i % gridSz][i / gridSz] = (short) b;
			}
		}
	}
	
	// init boolean data from DataInputStream
	private static void _readBools(boolean grid[][], DataInputStream dis) throws IOException {
		final int gridSz = grid.length;
		
		// One bit per cell, rounded up to whole bytes: 81 cells take 11 bytes, 144 take 18.
		short b[] = new short[(gridSz * gridSz) % 8 == 0 ? 
				 (gridSz * gridSz) / 8 :
				 ((gridSz * gridSz) / 8) + 1];
		for (int i = 0;i<b.length;i++) {
			// Masked to 0..255 so the test on bit 7 below sees a positive value rather than a
			// sign-extended byte.
			b[i] = (short) (dis.readByte() & 0xff);
		}
		
		for (int i=0;i<gridSz * gridSz;i++) {
			// The first cell of each byte is its most significant bit.
			int mask = 1 << (7 - (i % 8));
			int off  = i / 8;
			grid[i % gridSz][i / gridSz] = ((b[off] & mask) > 0);
		}
	}

	// read a fixed-length character array from stream
	// a zero (or negative) byte terminates the block.
	private static String _readASCIIString(int maxLen, DataInputStream dis) throws IOException {
		StringBuffer b = new StringBuffer();
		// Reads at most maxLen bytes; the terminator is consumed, and a title of exactly maxLen
		// characters has none.
		for (int i=0;i<maxLen;) {
			byte ch = dis.readByte();
			if (ch > 0) {
				b.append((char) ch);
			} else {
				i = maxLen;
			}
			i++;
		}
		
		return b.toString();
	}
	
	/**
	 * Save game to persistent storage
	 */
	boolean save() {
		RecordStore s = null;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeByte(FORMAT_VERSION);
			dos.writeLong(creationDate.getTime());
			dos.writeLong(new Date().getTime());
			dos.writeInt(timer);
			_writeASCIIString(title,TITLE_SZ,dos);
			dos.writeByte((byte)(gridSz & 0x7f));
			_writeRLE_8(grid,dos);
			_writeBools(locked,dos);
			_writeRLE_16(working,dos);
			dos.close();

			// produce byte array
			byte data[] = bos.toByteArray();
			
			// open store and append data
			s = RecordStore.openRecordStore(REC_STORE_NAME,true);
			// -1 means this game has no record yet, so a new one is added; otherwise the existing
			// record is overwritten.
			if (recordId == -1) {
				if (data.length <= s.getSizeAvailable()) {
					recordId = s.addRecord(data,0,data.length);
				} else {
					lastErrorMessage = "Not enough space in record store.";
					return false;
				}
			} else {
				s.setRecord(recordId,data,0,data.length);
			}
			
			// success!
			return true;

		} catch (Exception ex) {
			if (SudokuME.debug) ex.printStackTrace();
			lastErrorMessage = "Exception: " + ex.toString();
			return false;
			
		} finally {
			// ensure store is closed (may throw another exception, but there's nothing
			// you can do about it by this stage!)
			try {
				// s is null if opening failed; the resulting exception is swallowed here.
				s.closeRecordStore();
			} catch (Exception _ex) { }
		}
	}
	
	private static void _writeRLE_8(byte[][] grid,DataOutputStream dos) throws IOException {
		final int gridSz = grid.length;
		for (int i=0;i<gridSz * gridSz;i++) {
			byte b = grid[i % gridSz][i / gridSz];
			int end = _findRepeat_8(grid, i);
			// Only runs longer than 3 are encoded; e.g. 5 zeros become 0x85 0x00, while 3 zeros
			// stay as three literal bytes.
			if ((end - i) > 3) {
				dos.writeByte(0x80 + ((end - i) & 0x7f));
				dos.writeByte(b);
				i = end - 1;
			} else {
				dos.writeByte(b);
			}
		}
	}
	
	private static int _findRepeat_8(byte[][] grid,int start) {
		// where are we testing?
		int pos = start;
		// we're matching runs of what datum?
		byte val = grid[start % grid.length][start / grid.length];
	
		// a run must fit in the 7 bit count
		while (pos < grid.length * grid.length &&
			   pos - start < 0x7f &&
			   grid[pos % grid.length][pos / grid.length] == val) {
			pos++;
		}
			   
		return pos;
	}

	private static void _writeRLE_16(short[][] grid,DataOutputStream dos) throws IOException {
		final int gridSz = grid.length;
		for (int i=0;i<gridSz * gridSz;i++) {
			int b = grid[i % gridSz][i / gridSz];
			int end = _findRepeat_16(grid, i);
			if ((end - i) > 3) {
				dos.writeShort(0x8000 + ((end - i) & 0x7fff));
				dos.writeShort((short) b);
				i = end - 1;
			} else {
				dos.writeShort((short) b);
			}
		}
	}
	
	private static int _findRepeat_16(short[][] grid,int start) {
		// where are we testing?
		int pos = start;
		// we're matching runs of what datum?
		int val = grid[start % grid.length][start / grid.length];
	
		while (pos < grid.length * grid.length &&
			   pos <= 0x7fff &&
			   grid[pos % grid.length][pos / grid.length] == val) {
			pos++;
		}
			   
		return pos;
	}

	private static void _writeBools(boolean[][] grid,DataOutputStream dos) throws IOException {
		final int gridSz = grid.length;
		
		short b[] = new short[(gridSz * gridSz) % 8 == 0 ? 
							 (gridSz * gridSz) / 8 :
							 ((gridSz * gridSz) / 8) + 1];
		for (int i=0;i<gridSz * gridSz;i++) {
			if (grid[i % gridSz][i / gridSz]) {
				b[i / 8] |= 1 << (7 - (i % 8));
			}
		}
		
		for (int i = 0;i<b.length;i++) {
			dos.writeByte((byte) (b[i] & 0xff));
		}
	}
	
	// write a fixed-length ASCII character array.
	private static void _writeASCIIString(String in,int maxLen,DataOutputStream dos) throws IOException {
		if (in.length() > maxLen) in = in.substring(0,maxLen);
		for (int i=0;i<in.length();i++) {
			dos.writeByte((byte) in.charAt(i) & 0x7f);
		}
			
		// The terminator is written only when there is room; the reader stops after maxLen bytes
		// anyway.
		if (in.length() < maxLen) {
			dos.writeByte((byte) 0);
		}
	}
	
	void updateCollisions(int selX,int selY) {
		// reset collision information
		for (int y=0;y<gridSz;y++) {
			for (int x=0;x<gridSz;x++) {
				collisions[x][y] = false;
			}
		}
		
		// and recalculate about the selected cell.
		_findCollisions(selX,selY);
	}
	
	/**
	 * Flags are only ever set here, never cleared, so call updateCollisions first to start from a
	 * clean state.
	 */
	void findAllCollisions() {
		for (int y=0;y<gridSz;y++) {
			for (int x=0;x<gridSz;x++) {
				_findCollisions(x,y);
			}
		}
	}
	
	private void _findCollisions(int selX,int selY) {
		// what do we put?
		byte what = grid[selX][selY];
		
		// nothing? then forget analysis
		if (what == 0) return;
		
		// where are we?
		int grpX = selX - (selX % setW);	// top-left corner
		int grpY = selY - (selY % setH);
		
		for (int i = 0;i < gridSz;i++) {
			// select straights
			if (grid[selX][i] == what && i != selY) collisions[selX][i]=true;
			if (grid[i][selY] == what && i != selX) collisions[i][selY]=true;
			
			// and then groups
			int groupX = (i % setW) + grpX;
			int groupY = (i / setW) + grpY;
			// Cells sharing the selected row or column are skipped since the straight checks above
			// already cover them.
			if (grid[groupX][groupY] == what && groupX != selX && groupY != selY) 
				collisions[groupX][groupY]=true;
		}
	}
	
	// set a cell's working data.
	void toggleWorking(int x,int y,int val) {
		// Each value has its own bit; e.g. val 3 flips mask 8.
		int mask = 1 << val;
		working[x][y] ^= mask;
	}
	
	/**
	 * Load the game list from persistent storage
	 */
	static RecordEntry[] catalogue() {
		RecordStore s = null;
		try {
			// open storage
			s = RecordStore.openRecordStore(REC_STORE_NAME,false);
			// enumerate entries
			RecordEnumeration e = s.enumerateRecords(null,null,false);
			RecordEntry results[] = new RecordEntry[e.numRecords()];
			
			// temp storage
			byte b[] = new byte[842];
			int size;
			ByteArrayInputStream bis = new ByteArrayInputStream(b);
			DataInputStream dis = new DataInputStream(bis);
			String titleTemp;
			
			// read info for each title
			for (int i = 0;e.hasNextElement();i++) {
				int id = e.nextRecordId();
				size = s.getRecordSize(id);
				s.getRecord(id,b,0);
				// Rewinds to the start of the shared buffer so each record is parsed from its
				// first byte.
				bis.reset();
				byte version = dis.readByte();
				dis.readLong();	// creation date
				dis.readLong();	// last saved
				int timer = 0;
				// Records older than format 3 carry no title or timer.
				titleTemp = "Untitled game";
				if (version >= 3) {
					timer = dis.readInt();
					titleTemp = _readASCIIString(TITLE_SZ, dis);
				}
				
				results[i] = new RecordEntry(
						id,
						size,
						titleTemp,
						timer
						);
			}
			
			dis.close();
			
			// done
			return results;
			
		} catch (Exception e) {
			// A missing store just means no saved games, so it yields an empty list quietly.
			if (!(e instanceof RecordStoreNotFoundException)) {
				if (SudokuME.debug) e.printStackTrace();
			}
			
			return new RecordEntry[0];
			
		} finally {
			// ensure store is closed (may throw another exception, but there's nothing
			// you can do about it by this stage!)
			try {
				s.closeRecordStore();
			} catch (Exception _ex) { }
		}
	}
	
	/**
	 * Loads the specified grid from persistent storage
	 */
	static GameData load(RecordEntry re) {
		RecordStore s = null;
		try {
			s = RecordStore.openRecordStore(REC_STORE_NAME,false);
			return new GameData(re.recordId,s.getRecord(re.recordId));
			
		} catch (Exception ex) {
			if (!(ex instanceof RecordStoreNotFoundException)) {
				ex.printStackTrace();
			}
		} finally {
			// ensure store is closed (may throw another exception, but there's nothing
			// you can do about it by this stage!)
			try {
				s.closeRecordStore();
			} catch (Exception _ex) { }
		}
		
		// error
		return new GameData(9);
	}

	/**
	 * Loads the specified grid from a resource file
	 */
	static GameData load(String name) {
		try {
			// A resource that cannot be found gives a null stream, which fails on the first read
			// and falls back to an empty 9x9 game.
			return new GameData(new DataInputStream(new GameData().getClass().getResourceAsStream(name)));
		} catch (Exception e) {
			e.printStackTrace();
			return new GameData(9);
		}
	}
	
	/**
	 * Delete the given record
	 */
	static boolean delete(RecordEntry re) {
		RecordStore s = null;
		try {
			s = RecordStore.openRecordStore(REC_STORE_NAME,false);
			s.deleteRecord(re.recordId);
			return true;
			
		} catch (Exception e) {
			e.printStackTrace();
			lastErrorMessage = "Exception:" + e.toString();
			return false;
			
		} finally {
			// ensure store is closed (may throw another exception, but there's nothing
			// you can do about it by this stage!)
			try {
				s.closeRecordStore();
			} catch (Exception _ex) { }
		}
	}

}
