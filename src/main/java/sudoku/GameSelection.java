/*
 * Shows a three-tab game chooser on a canvas: saved games from GameData's catalogue, fixed
 * new-game choices, and an online catalogue fetched over the network. Each tab owns a Selector,
 * and all three share one rectangle below the tab strip. Key presses go to the current tab's
 * selector, whose listener hands the chosen GameData to the GameSelectionListener. The online tab
 * moves through the UNLOADED, LOADING_CAT, LOADED_CAT, LOADING_BUN and LOADED_BUN states.
 * Background threads do the downloads and store the results in SudokuME's static fields, so a
 * later GameSelection resumes where the last one left off.
 */
package sudoku;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Interface for a combination of catalogue browsing (for loaded games), game type creation or
 * getting downloadable games.
 */
class GameSelection extends Canvas
implements CommandListener
{
    private Display display;
    private GameSelectionListener listener;
    
    /**
     * Index of the visible tab, 0 to TABS-1; only the <<< and >>> commands change it, and both
     * wrap around.
     */
    private int tab = 0;
    /**
     * Which of a RecordEntry's three display strings the load tab shows for every row: 0 is the
     * title, 1 the id and size, 2 the timer; LEFT and RIGHT cycle it.
     */
    private int saveRecDisplay = 0;
    private Selector loadSelector, newSelector;
    Selector downloadSelector;
    private Command prevCommand, nextCommand;
    private RecordEntry[] recordCatalogue;
    /**
     * Online-tab progress, one of the UNLOADED to LOADED_BUN values; both the UI thread and the
     * download threads write it.
     */
    int state;
    private boolean destroyed = false;
    
    private static final int TOPLEFT = Graphics.TOP|Graphics.LEFT;
    private static final int CENTERED = Graphics.TOP|Graphics.HCENTER;
    private static final int TABS = 3;
    private static final int LOAD_TAB = 0;
    private static final int NEW_TAB = 1;
    private static final int DOWNLOAD_TAB = 2;
    
    /**
     * Online-tab states: the catalogue is fetched first (LOADING_CAT to LOADED_CAT), then picking
     * an entry fetches that bundle (LOADING_BUN to LOADED_BUN).
     */
    private static final int UNLOADED     = 0;
    private static final int LOADING_CAT  = 1;
    private static final int LOADED_CAT   = 2;
    private static final int LOADING_BUN  = 3;
    private static final int LOADED_BUN   = 4;
    
    /**
     * Create GameSelection. It starts out showing the games that can be loaded.
     * @param display The J2ME display
     * @param listener This listener will be given the value if/when the user selects a game.
     */
    GameSelection(Display display, GameSelectionListener listener)
    {
        this.display = display;
        this.listener = listener;
        
        // With no saved games the load tab would paint nothing below the tabs, so the screen opens
        // on the new tab.
        recordCatalogue = GameData.catalogue();
        if ( recordCatalogue.length <= 0 ) tab = NEW_TAB;
        else tab = LOAD_TAB;
        
        // Download state
        if ( SudokuME.onlineCatalogue == null ) this.state = UNLOADED;
        else if ( SudokuME.selectedBundle == null ) this.state = LOADED_CAT;
        else this.state = LOADED_BUN;
        
        // Create selectors such that their coordinates allow space for the tabs
        int x=1, y=24, w=this.getWidth()-2, h=this.getHeight()-y;
        // y=24 leaves room for the tab strip drawn by _drawTab; all three selectors share the same
        // rectangle because only the current one is painted.
        loadSelector = new Selector(new LoadSelectorListener(), this, x,y,w,h);
        loadSelector.setModel(new LoadSelectorModel());
        newSelector = new Selector(new NewSelectorListener(), this, x,y,w,h);
        newSelector.setModel(new NewSelectorModel());
        downloadSelector = new Selector(new DownloadSelectorListener(), this, x,y,w,h);
        switch (state) {
        case LOADED_CAT: downloadSelector.setModel(new DownloadSelectorModelCat()); break;
        case LOADED_BUN: downloadSelector.setModel(new DownloadSelectorModelBun()); break;
        // With no catalogue yet, the model stays null until the online tab is first painted, which
        // starts the download.
        default: downloadSelector.setModel(null);
        }
        
        // The BACK and OK commands step to the previous and next tab rather than leaving the
        // screen.
        prevCommand = new Command("<<<",Command.BACK,1);
        nextCommand = new Command(">>>",Command.OK,1);
        addCommand(prevCommand);
        addCommand(nextCommand);
        setCommandListener(this);
        
        this.display.setCurrent(this);
    }
    
    /**
     * Call this to remove circular references such that they can be garbage collected.
     * This should be called before this screen is removed as a Displayable.
     */
    void destroy()
    {
        // Once these are nulled, paint returns early on the destroyed flag before touching them.
        loadSelector = null;
        newSelector = null;
        downloadSelector = null;
        recordCatalogue = null;
        destroyed = true;
    }
    
    /**
     * Draw the tabs and the selector of the current tab.
     */
    public void paint(Graphics gc)
    {
        if ( destroyed ) return;
        int w=this.getWidth(), h=this.getHeight(), ch=Font.getDefaultFont().getHeight();
        // Clears the whole canvas to white before the tabs and selector are drawn on top.
        gc.setColor(0xffffff); gc.fillRect(0,0, w,h);
        
        // Draw tabs
        _drawTab(gc,"Load",LOAD_TAB,TABS,tab == LOAD_TAB);
        _drawTab(gc,"New",NEW_TAB,TABS,tab == NEW_TAB);
        _drawTab(gc,"Online",DOWNLOAD_TAB,TABS,tab == DOWNLOAD_TAB);
        
        // Draw selector
        if ( tab == LOAD_TAB && recordCatalogue != null && recordCatalogue.length > 0) {
            // The load selector is painted only when there is at least one saved game; otherwise
            // the area below the tabs stays blank.
            loadSelector.paint(gc);
        }
        else if ( tab == NEW_TAB ) {
            newSelector.paint(gc);
        }
        else if ( tab == DOWNLOAD_TAB ) {
            // The lock makes the UNLOADED check and the switch to LOADING_CAT one step, so
            // repeated repaints start only one catalogue thread.
            synchronized (this) {
                if ( state == UNLOADED ) {
                    state = LOADING_CAT;
                    // Resets the shared progress counter and error so the new model reports a
                    // fresh load.
                    OnlineEntry.reset();
                    // The model is set before the thread starts, so the selector can show progress
                    // from OnlineEntry.catalogueLoadToGo while loading.
                    downloadSelector.setModel(new DownloadSelectorModelCat());
                    final Selector selector = downloadSelector; // destroy may null the field meanwhile
                    new Thread() {
                        public void run()
                        {
                            try {
                                // catalogue() returns null on failure, yet state still becomes
                                // LOADED_CAT; DownloadSelectorModelCat then reports zero items
                                // along with the load error.
                                SudokuME.onlineCatalogue = OnlineEntry.catalogue();
                                SudokuME.selectedOnlineCatalogueDir = SudokuME.onlineCatalogue; // root
                                state = LOADED_CAT;
                                repaint();
                            }
                            finally {
                                selector.quitFlag = true; // Tell the selector the load is over
                            }
                        }
                    }.start();
                }
            }
            // Painted whether loading or loaded; the model supplies what the selector shows.
            downloadSelector.paint(gc);
        }
    }
    
    private void _drawTab(Graphics gc, String s, int n, int count, boolean selected)
    {
        // Each tab gets an equal share of the width; for example, a 176-pixel canvas with three
        // tabs gives w=58, so tab 2 is drawn from x=116.
        int ch=Font.getDefaultFont().getHeight(), w=this.getWidth()/count;
        gc.translate(w*n,2);
        if ( selected ) {
            // The highlight fill sits inside the sloped sides, 5 pixels in from each edge.
            gc.setColor(0xccccff); gc.fillRect(5,2, (w-5-5)+1,ch+1);
        }
        gc.setColor(0x000000);
        // The outline is a trapezoid ch+4 pixels tall: a left slope, a top edge and a right slope.
        gc.drawLine(0,ch+4,5,0); gc.drawLine(5,0,w-5,0); gc.drawLine(w-5,0,w,ch+4);
        // Unselected tabs get a bottom line and grey text, so the selected tab looks open toward
        // the selector below.
        if ( ! selected ) gc.drawLine(0,ch+4,w,ch+4);
        if ( ! selected ) gc.setColor(0xaaaaaa);
        gc.drawString(s,w/2,2,CENTERED);
        // Undoes the translation: subtracting the current x translate returns x to zero whatever
        // it was, and -2 reverses the y shift.
        gc.translate(0-gc.getTranslateX(),-2);
    }
    
    public void keyPressed(int keyCode)
    {
        // Keys go only to the selector of the visible tab; its listener acts on selections.
        switch (tab) {
        case LOAD_TAB: loadSelector.keyPressed(keyCode); break;
        case NEW_TAB: newSelector.keyPressed(keyCode); break;
        case DOWNLOAD_TAB: downloadSelector.keyPressed(keyCode); break;
        }
        // Repaints the whole canvas because a key may change the state, the tab content or the
        // record view.
        this.repaint();
    }
    
    /**
     * Called repeatedly while a key is held. Pass along directional keys.
     */
    public void keyRepeated(int keyCode)
    {
        // Only UP, DOWN, LEFT, RIGHT and FIRE repeats are forwarded as presses; other held keys
        // act once.
        switch (getGameAction(keyCode)) {
        case UP:
        case DOWN: case RIGHT:
        case LEFT:
        case FIRE:
            this.keyPressed(keyCode);
        }
    }
    
    public void commandAction(Command c, Displayable d)
    {
        if ( c == prevCommand ) {
            // Adding TABS keeps the value non-negative before the modulo: from tab 0, (0-1+3)%3 =
            // 2, wrapping to the online tab.
            tab = (tab - 1 + TABS) % TABS;
        }
        else if ( c == nextCommand ) {
            // From tab 2, (2+1+3)%3 = 0 wraps back to the load tab.
            tab = (tab + 1 + TABS) % TABS;
        }
        
        this.repaint();
    }
    
    /**
     * Lists saved games straight from recordCatalogue, so replacing that array after a delete
     * changes what the selector shows.
     */
    private class LoadSelectorModel implements SelectorModel
    {
        /**
         * Represents one game.
         */
        public String itemAt(int n)
        {
            // Every row uses the same saveRecDisplay index, so LEFT and RIGHT switch all rows
            // together between title, id and size, and timer.
            return recordCatalogue[n].display[saveRecDisplay];
        }
        /**
         * Returns number of saved games.
         */
        public int length()
        {
            return recordCatalogue.length;
        }
        /**
         * Reports zero remaining, the value the online models reach when their load has ended.
         */
        public int loaded() { return 0; /* Load instantly */ }
        public String loadingErrorMessage() { return null; }
    }
    
    private class LoadSelectorListener implements SelectorListener, MenuListener
    {
        /**
         * Index of the game awaiting delete confirmation, kept between itemSelected and the later
         * menuSelection callback.
         */
        private int selIndex=-1;
        
        /**
         * Handle user selection of a game to load.
         */
        public void itemSelected(int n, int keyCode)
        {
            switch (getGameAction(keyCode)) {
            // LEFT steps forward and RIGHT back through the three views; for example, from 0,
            // RIGHT gives (0+3-1)%3 = 2.
            case LEFT: saveRecDisplay = (saveRecDisplay + 1) % 3; break;
            case RIGHT: saveRecDisplay = (saveRecDisplay + 3 - 1) % 3; break;
            case FIRE:
                listener.gameSelected(GameData.load(recordCatalogue[n]));
                break;
            // GAME_A asks for confirmation before deleting.
            case GAME_A:
                // Confirm delete
                selIndex = n;
                // One menu of six rows in which only "Yes delete" carries a non-zero value; Menu
                // starts on its last row, so "No, don't delete" is preselected and every other row
                // returns 0.
                String optionStr[][] = new String[][] { { "", "", "Yes delete", "", "", "No, don't delete" } };
                int optionInt[][] = new int[][] { { 0,0,100, 0,0,0 } };
                // An x and y of -1 centre the menu; Menu puts this screen back on the display
                // before calling menuSelection.
                new Menu(display,this,optionStr,optionInt,-1,-1);
                break;
            }
        }
        
        public void menuSelection(int n)
        {
            // Every value except 100, including the 0 sent by Cancel, leaves the record alone.
            if ( n == 100 ) {
                boolean success = GameData.delete(recordCatalogue[selIndex]);
                // Re-reads the catalogue so the list matches storage whether or not the delete
                // worked.
                recordCatalogue = GameData.catalogue();
                // The old index may lie past the end of the shorter list, so selection goes back
                // to the first row.
                loadSelector.index = 0;
                Alert info = null;
                if ( success )
                    info = new Alert("Delete Game","Record has been deleted.",null,AlertType.CONFIRMATION);
                else {
                    info = new Alert("Delete Game","FAILED: "+GameData.lastErrorMessage,null,AlertType.ERROR);
                    // A failure alert stays on screen until dismissed; the success alert uses the
                    // default timeout.
                    info.setTimeout(Alert.FOREVER);
                }
                // After the alert closes, the display returns to this GameSelection.
                display.setCurrent(info,GameSelection.this);
            }
        }
    }
    
    private class NewSelectorModel implements SelectorModel
    {
        /**
         * The row index drives NewSelectorListener: rows 0 and 1 make empty grids, and row 2 loads
         * a stored game.
         */
        private String[] OPTIONS = new String[] { "9x9 grid", "12x12 grid", "Test game" };
        public String itemAt(int n) { return OPTIONS[n]; }
        public int length() { return OPTIONS.length; }
        public int loaded() { return 0; /* Loads instantly */ }
        public String loadingErrorMessage() { return null; }
    }
    private class NewSelectorListener implements SelectorListener
    {
        public void itemSelected(int n, int keyCode)
        {
            switch ( getGameAction(keyCode) ) {
            case FIRE:
                // Rows 0 and 1 are grid sizes: n=1 gives size 12, and n=0 falls to the default of
                // 9.
                if ( n < 2 ) {
                    int size = 0;
                    switch (n) { case 1: size = 12; break; default: size = 9; break; }
                    listener.gameSelected(new GameData(size));
                }
                else {
                    listener.gameSelected(GameData.load("/game1.bin"));
                }
            }
        }
    }
    
    private class DownloadSelectorModelCat implements SelectorModel
    {
        /**
         * selectedOnlineCatalogueDir is null when the catalogue download failed, so both methods
         * guard against it; itemAt shows directories as << name >> and entries as their title with
         * the game count.
         */
        public String itemAt(int n) { return SudokuME.selectedOnlineCatalogueDir == null ? null : SudokuME.selectedOnlineCatalogueDir.toString(n); }
        public int length() { return SudokuME.selectedOnlineCatalogueDir == null ? 0 : SudokuME.selectedOnlineCatalogueDir.array.length; }
        /**
         * Counts down the remaining top-level catalogue items and reaches 0 when the load ends,
         * whether it succeeded or not.
         */
        public int loaded() { return OnlineEntry.catalogueLoadToGo; }
        public String loadingErrorMessage() { return OnlineEntry.catalogueLoadError; }
    }
    private class DownloadSelectorModelBun implements SelectorModel
    {
        /**
         * gameTitles and gameGrids are null until load allocates them; the item count follows
         * gameGrids.
         */
        public String itemAt(int n) { return SudokuME.selectedBundle.gameTitles == null ? null : SudokuME.selectedBundle.gameTitles[n]; }
        public int length() { return SudokuME.selectedBundle.gameGrids == null ? 0 : SudokuME.selectedBundle.gameGrids.length; }
        /**
         * Remaining games in the bundle; load sets it, and it is 0 once loading is done or has
         * failed.
         */
        public int loaded() { return SudokuME.selectedBundle.bundleLoadToGo; }
        public String loadingErrorMessage() { return SudokuME.selectedBundle.bundleLoadError; }
    }
    
    class DownloadSelectorListener implements SelectorListener
    {
        private DownloadSelectorListener() {}
        
        /**
         * Handle user selection of a game to download.
         */
        public void itemSelected(int n, int keyCode)
        {
            // GAME_A goes back one level: to the parent directory, or from a bundle's game list
            // back to the catalogue; at the root it does nothing.
            switch (getGameAction(keyCode)) {
            case GAME_A:
                if ( state == LOADED_CAT ) {
                    if ( SudokuME.selectedOnlineCatalogueDir.parent != null ) {
                        SudokuME.selectedOnlineCatalogueDir = SudokuME.selectedOnlineCatalogueDir.parent;
                        // Called whenever the listed directory changes, because the item list
                        // changes with it.
                        downloadSelector.reset();
                    }
                }
                else if ( state == LOADED_BUN ) {
                    // Clearing selectedBundle means a later GameSelection also starts in
                    // LOADED_CAT, since the constructor derives its state from it.
                    SudokuME.selectedBundle = null;
                    downloadSelector.setModel(new DownloadSelectorModelCat());
                    state = LOADED_CAT;
                }
                repaint();
            }
            
            switch (getGameAction(keyCode)) {
            case FIRE:
                if ( state == LOADED_CAT ) {
                    // An item is either a subdirectory, which is entered in place, or an
                    // OnlineEntry, whose bundle is downloaded.
                    Object o = SudokuME.selectedOnlineCatalogueDir.array[n];
                    if ( o instanceof OnlineDirectory ) {
                        SudokuME.selectedOnlineCatalogueDir = (OnlineDirectory)o;
                        downloadSelector.reset();
                        repaint();
                    }
                    else if ( o instanceof OnlineEntry ) {
                        synchronized (this) {
                            // Prevents a second bundle download from starting while this one is
                            // marked as loading.
                            if ( state != LOADING_BUN ) {
                                state = LOADING_BUN;
                                // Kept in SudokuME so the chosen bundle outlives this screen; load
                                // returns at once if the bundle was fetched before.
                                SudokuME.selectedBundle = (OnlineEntry)SudokuME.selectedOnlineCatalogueDir.array[n];
                                downloadSelector.setModel(new DownloadSelectorModelBun());
                                final Selector selector = downloadSelector; // destroy may null the field meanwhile
                                new Thread() {
                                    public void run()
                                    {
                                        try {
                                            // load catches its own exceptions, so on failure state
                                            // still reaches LOADED_BUN and the model shows
                                            // bundleLoadError.
                                            SudokuME.selectedBundle.load();
                                            state = LOADED_BUN;
                                            
                                            repaint();
                                        }
                                        finally {
                                            selector.quitFlag = true; // Tell the selector the load is over
                                        }
                                    }
                                }.start();
                            }
                        }
                    }
                }
                else if ( state == LOADED_BUN ) {
                    // The grid's row count gives the board size passed to GameData, for example 9
                    // for a 9x9 grid.
                    byte[][] board = SudokuME.selectedBundle.gameGrids[n];
                    String title = SudokuME.selectedBundle.gameTitles[n];
                    listener.gameSelected(new GameData(board.length,board,title));
                }
            }
        }
    }
}
