/*
 * Reads an online catalogue and downloads individual game bundles through the Generic Connection
 * Framework. catalogue reads a text file line by line: a marker line, the root item count, then
 * the items themselves. Lines starting with + open a subdirectory and are followed by its own
 * items, recursively, and every other line becomes an OnlineEntry. load fetches one entry's binary
 * bundle into gameTitles and gameGrids. The selector models poll progress counters and error
 * strings (static for the catalogue, per instance for bundles) while background threads run, and
 * each counter reaches 0 when loading ends, even after an error.
 */
package sudoku;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.microedition.io.Connector;

/**
 * Represents one game bundle.
 */
class OnlineEntry
{
    /**
     * Fields parsed from one tab-separated catalogue line; display is the title with the game
     * count appended.
     */
    String title, location, games, display;
    String[] gameTitles;
    byte[][][] gameGrids;
    
    /**
     * Parser state shared by the constructor and nextString; it is set before each line is parsed
     * and cleared afterwards.
     */
    private static String parseStr = null;
    private static int parsePos = 0;
    
    /**
     * Remaining top-level catalogue items: MAX_VALUE before a download starts and 0 once it ends.
     */
    static int catalogueLoadToGo = Integer.MAX_VALUE;
    static String catalogueLoadError = null;
    int bundleLoadToGo = Integer.MAX_VALUE;
    String bundleLoadError = null;
    
    private static final boolean DEBUG_SLOWNETWORK = false;
    
    /**
     * Parse a line in the catalogue to get the item info.
     * @param line The format of the text line is: title TAB url TAB number_of_games
     */
    OnlineEntry(String line)
    {
        OnlineEntry.parseStr = line;
        OnlineEntry.parsePos = 0;
        // Fields are read in order; for example, "Easy\tx\t12" gives title "Easy", location "x"
        // and games "12", so display becomes "Easy (12)".
        title = nextString();
        location = nextString();
        games = nextString();
        StringBuffer sb = new StringBuffer(title);
        sb.append(" (").append(games).append(")");
        display = sb.toString();
        OnlineEntry.parseStr = null;
        OnlineEntry.parsePos = 0;
    }
    
    private String nextString()
    {
        // Scanning starts one past the field start and stops at the next tab or the end of the
        // line; parsePos then moves past the tab for the next call.
        int i0 = OnlineEntry.parsePos, i1 = OnlineEntry.parsePos+1;
        while ( i1 < parseStr.length() && parseStr.charAt(i1) != '\t' ) i1++;
        OnlineEntry.parsePos = i1+1;
        return parseStr.substring(i0,i1);
    }
    
    /**
     * Call this once before trying to load the catalogue.
     */
    static void reset() { catalogueLoadToGo = Integer.MAX_VALUE; catalogueLoadError = null; }
    
    /**
     * If this is selected, then it reads the game data.
     */
    void load()
    {
        // A bundle that was already downloaded is not fetched again.
        if ( gameTitles != null && gameGrids != null ) return;
        
        DataInputStream in = null;
        try {
            // Get file from server
            in = new DataInputStream(Connector.openDataInputStream(location));
            // The bundle starts with three fixed header bytes, followed by an unsigned game count
            // and one unsigned grid size per game.
            int magic0 = in.readByte(), magic1 = in.readByte(), magic2 = in.readByte();
            if ( magic0 != 29
              || magic1 != 6
              || magic2 != 5
            ) {
                throw new IOException("Wrong magic number");
            }
            // Masking with 0xff reads the byte as a value from 0 to 255.
            int bunCount = in.readByte() & 0xff;
            gameTitles = new String[bunCount];
            gameGrids = new byte[bunCount][][];
            
            int bunSize[] = new int[bunCount];
            for ( int n=0; n<bunCount; n++ ) {
                bunSize[n] = in.readByte() & 0xff;
            }
            
            for ( int n=0; n<bunCount; n++ ) {
                // With 5 games this reports 5, 4, 3, 2, 1 as each game is read, and 0 after the
                // loop.
                this.bundleLoadToGo = bunCount-n;
                StringBuffer sb = new StringBuffer();
                // Each title is a fixed 20-byte field; zero bytes are dropped, so shorter titles
                // can be padded.
                for ( int i=0; i<20; i++ ) {
                    int b = in.readByte() & 0xff;
                    if ( b <= 0 ) continue;
                    sb.append((char)b);
                }
                gameTitles[n] = sb.toString();
                int size = bunSize[n];
                // Each grid is square, size by size, and GameData._readRLE_8 fills it from the
                // stream.
                gameGrids[n] = new byte[size][size];
                GameData._readRLE_8(gameGrids[n],in);
            }
            this.bundleLoadToGo = 0;
        }
        catch (Exception e) { // Fail gracefully
            // On any failure the bundle ends up empty rather than null, so the models list no
            // games and show the error, and a later load call returns early.
            this.gameTitles = new String[0];
            this.gameGrids = new byte[0][][];
            this.bundleLoadToGo = 0;
            this.bundleLoadError = e.toString();
            if ( SudokuME.debug ) e.printStackTrace();
        }
        finally {
            // Closes the stream, and with it the connection, on failure too.
            try { in.close(); } catch (Exception e) { }
        }
    }
    
    /**
     * Load the catalogue right as quickly as possible.
     */
    static OnlineDirectory catalogue()
    {
        InputStreamReader in = null;
        try {
            in = new InputStreamReader(Connector.openDataInputStream(SudokuME.catalogueAddr));
            StringBuffer sb = new StringBuffer(100);
            String line = readLine(in,sb);
            // The first line must be the marker text; the second gives the number of items in the
            // root directory.
            if ( ! line.equals("#SudokuME#") ) throw new IOException("Wrong magic number");
            line = readLine(in,sb);
            int size = Integer.parseInt(line);
            OnlineDirectory root = new OnlineDirectory(size);
            // The recursive readDirectory consumes the remaining lines, so the file order must
            // follow the nesting.
            readDirectory(in,root,sb);
            catalogueLoadToGo = 0;
            return root;
        }
        catch (Exception e) {
            // Setting 0 on failure too tells the waiting selector the load is over; the caller
            // receives null instead of a catalogue.
            catalogueLoadToGo = 0;
            catalogueLoadError = e.toString();
            if ( SudokuME.debug ) e.printStackTrace();
            return null;
        }
        finally {
            // Closes the reader, and with it the connection, on failure too.
            try { in.close(); } catch (Exception e) { }
        }
    }
    
    private static void readDirectory(InputStreamReader fr, OnlineDirectory dir, StringBuffer sb) throws IOException
    {
        // Each directory reads exactly size items, one line each; a + line also reads all of its
        // subdirectory's lines before the loop continues.
        for ( int i=0; i<dir.size; i++ ) {
            // Only root items update progress; for example, a root of 3 reports 3, 2, 1, and
            // catalogue() sets 0 at the end.
            if ( dir.parent == null ) catalogueLoadToGo = dir.size-i;
            String line = readLine(fr,sb);
            if ( line.startsWith("+") ) {
                OnlineDirectory subDir = new OnlineDirectory(dir,line);
                dir.add(subDir);
                readDirectory(fr,subDir,sb);
            }
            else dir.add(new OnlineEntry(line));
        }
    }
    
    private static String readLine(InputStreamReader fr, StringBuffer sb) throws IOException
    {
        // The single buffer is reused for every line and cleared here.
        sb.delete(0,sb.length());
        int c = fr.read();
        // Returns null only at end of stream before any character is read; a final line without a
        // newline is still returned.
        if ( c < 0 ) return null;
        while ( c >= 0 && c != '\n' ) { sb.append((char)c); c = fr.read(); }
        return sb.toString();
    }
}
