package sudoku;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Class for a menu of options. Can be either off to the side (navigation menu) or be centered
 * (information and confirmation).
 *
 * Nested menus can be made by letting an option have a negative value.
 *
 */
class Menu extends Canvas
  implements CommandListener
{
  private Display display;
  private String optionStr[][];
  private int optionInt[][];
  private MenuListener listener;
  private int currentMenu, currentOption;
  private int itemW, itemH;
  private int x, y;
  private Displayable previous;
  private Command okayCommand, cancelCommand;

  /**
   * Create a menu with x,y<0 for a centered menu. When an item in the menu is selected, the
   * 'listener' gets the int value of that item. The previous screen will be displayed on the
   * screen again.
   */
  Menu(Display display, MenuListener listener, String[][] optionStr, int[][] optionInt, int x, int y)
  {
    this.display = display;
    this.listener = listener;
    this.optionStr = optionStr;
    this.optionInt = optionInt;

    // The screen shown before the menu is saved so that a final choice or a cancel can restore it.
    previous = display.getCurrent();
    initMenu(0,x,y);
    this.display.setCurrent(this);

    okayCommand = new Command("Okay",Command.OK,1);
    cancelCommand = new Command("Cancel",Command.CANCEL,1);
    addCommand(cancelCommand);
    addCommand(okayCommand);
    setCommandListener(this);
  }
  Menu(Display display, MenuListener listener, String[][] optionStr, int[][] optionInt)
  {
    this(display,listener,optionStr,optionInt,0,0);
  }

  private void initMenu(int menu, int x, int y)
  {
    currentMenu = menu;
    // The cursor starts on the last option of each menu, not the first.
    currentOption = optionStr[currentMenu].length-1;
    this.x = x; this.y = y;

    String[] items = optionStr[currentMenu];
    Font f = Font.getDefaultFont();
    this.itemW = 0; this.itemH = f.getHeight();
    for ( int n=0; n<items.length; n++ ) {
      int w = f.stringWidth(items[n]);
      this.itemW = ( w > this.itemW ? w : this.itemW );
    }
    int menuW = this.getWidth(), menuH = this.getHeight();
    int popW = this.itemW+4, popH = itemH*optionStr[currentMenu].length+4;
    // A negative coordinate centres the popup on that axis; a 100 pixel wide popup on a 176 pixel
    // screen gets x = 38. The next two checks pull a popup that would run past the right or bottom
    // edge back inside.
    if ( this.x < 0 ) this.x = (menuW-popW)/2;
    if ( this.y < 0 ) this.y = (menuH-popH)/2;
    if ( this.x+popW > menuW ) this.x = menuW-popW;
    if ( this.y+popH > menuH ) this.y = menuH-popH;

    this.repaint();
  }

  /**
   * Show a menu at x,y.
   */
  public void paint(Graphics gc)
  {
    String[] items = optionStr[currentMenu];
    gc.translate(x,y);

    gc.setFont(Font.getDefaultFont());

    // Draw menu border
    int popW = itemW+4, popH = itemH*items.length+4;
    gc.setColor(0xffffff); gc.fillRect(0,0, popW,popH);
    gc.setColor(0xccccff); gc.drawRect(1,1, popW-2,popH-2);
    gc.setColor(0x000000); gc.drawRect(0,0, popW,popH);
    // These two strips form a 4 pixel shadow below and to the right of the popup.
    gc.fillRect(4,popH, popW,4); gc.fillRect(popW,4, 4,popH);

    // Highlight selected option
    gc.setColor(0xccccff); gc.fillRect(2,currentOption*itemH+2, itemW+1,itemH+1);

    // Draw menu
    gc.setColor(0x000000);
    for ( int n=0; n<items.length; n++ ) gc.drawString(items[n],2,n*itemH+2, Graphics.TOP|Graphics.LEFT);
  }

  /**
   * Handle some navigation in menu.
   */
  public void keyPressed(int keyCode)
  {
    String[] items = optionStr[currentMenu];
    switch (getGameAction(keyCode)) {
    case UP:
      currentOption = (currentOption-1+items.length)%items.length; break;
    case DOWN:
      currentOption = (currentOption+1)%items.length; break;
    case FIRE: this._selection(); return; // This updates
    }
    // Only the popup's own area is repainted.
    this.repaint(x,y,itemW+4,itemH*items.length+4);
  }

  public void keyRepeated(int keyCode)
  {
    switch (getGameAction(keyCode)) {
    case UP: case DOWN: keyPressed(keyCode);
    }
  }

  public void commandAction(Command c, Displayable d)
  {
    if ( c == cancelCommand ) {
      display.setCurrent(previous);
      // Cancel always reports 0, so listeners treat 0 as no choice.
      listener.menuSelection(0);
    }
    else if ( c == okayCommand ) {
      _selection();
    }
  }

  private void _selection()
  {
    int selectVal = optionInt[currentMenu][currentOption];
    // A negative value opens submenu number -value, placed to the right of the widest item and
    // level with the chosen row. Values of zero or more close the menu and are reported to the
    // listener.
    if ( selectVal < 0 ) this.initMenu(Math.abs(selectVal),x+itemW,y+itemH*currentOption);
    else {
      display.setCurrent(previous);
      listener.menuSelection(selectVal);
    }
  }
}
