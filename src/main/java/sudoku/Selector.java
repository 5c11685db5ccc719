/*
 * Draws a scrollable list of strings from a SelectorModel inside a fixed rectangle of a Canvas, or
 * a loading countdown or wrapped error text while the model is not ready. Up and down game actions
 * move a highlighted index with wraparound and shift the first visible row so the highlight stays
 * on screen. Any other key is passed to the listener. setModel starts a thread that repaints every
 * 100 ms while the model's loaded() stays positive and quitFlag is false.
 */
package sudoku;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class Selector {

    private int xPos, yPos;
    private int width, height;
    private SelectorListener listener;
    SelectorModel model;
    Canvas ui;

    int index;
    int offset;
    private int fontHeight;
    /**
     * Whole rows that fit in the height, by integer division; for example height 100 with font
     * height 15 gives 6 rows.
     */
    private int lines;

    private Thread refreshThread;
    /**
     * Set false when a refresh thread starts; setting it true ends that loop after its current
     * sleep.
     */
    boolean quitFlag;

    Selector(SelectorListener listener, Canvas c, int xPos, int yPos, int width, int height) {
        this.listener = listener;
        ui = c;
        this.xPos = xPos;
        this.yPos = yPos;
        this.width = width;
        this.height = height;
        fontHeight = Font.getDefaultFont().getHeight();
        index = 0;
        offset = 0;
        lines = this.height / fontHeight;
    }

    void reset() {
        index = 0;
        offset = 0;
    }

    void setModel(SelectorModel model) {
        this.model = model;
        index = 0;
        offset = 0;
        if (this.model == null) { return; }
        // A positive loaded() means loading is still under way, so a repaint thread is needed only
        // then.
        if (this.model.loaded() > 0) {
            quitFlag = false;
            refreshThread = new Thread() {
                public void run() {
                    // Repaint periodically while the model is still loading
                    while (Selector.this.model.loaded() >0 && !quitFlag) {
                        try { Thread.sleep(100); }
                        catch (InterruptedException e) { }
                        ui.repaint();
                    }
                }
            };
            refreshThread.start();
        }
        ui.repaint();
    }

    public void paint(Graphics g) {
        if (model == null) { return; }
        final int anchorLeft = Graphics.TOP | Graphics.LEFT;
        final int anchorCenter = Graphics.TOP | Graphics.HCENTER;
        g.setClip(xPos, yPos, width, height);
        g.translate(xPos, yPos);

        int countdown = model.loaded();
        String err = model.loadingErrorMessage();
        if (countdown >0) {
            // Draw loading message
            g.setColor(0,0,0);
            g.drawString("Loading...", width/2, 10, anchorCenter);
            // Integer.MAX_VALUE is shown as a connecting state rather than as a number.
            g.drawString(countdown ==Integer.MAX_VALUE? "Connecting" : "Countdown: "+ countdown, width/2, 30, anchorCenter);
        }
        else if (err != null) {
            g.setColor(0,0,0);
            g.drawString("Error...", width/2, 10, anchorCenter);

            final int charsPerLine = 20;
            int i = 0;
            // Cuts the message into 20-character lines; a 45-character error draws as lines of 20,
            // 20 and 5.
            while (err.length() >0) {
                int len = Math.min(charsPerLine, err.length());
                g.drawString(err.substring(0,len), 0, 30+ i*fontHeight, anchorLeft);
                err = err.substring(len);
                ++i;
            }
        }
        else {
            if (model.length() <=0) { return;}
            // Draw model text
            int numLines = Math.min(lines, model.length());

            g.setColor(204, 204, 255);
            // The highlight row sits at the index's position relative to the first visible item.
            g.fillRect(0, (index - offset) * fontHeight, width, fontHeight);

            g.setColor(0,0,0);
            for (int i =0; i< numLines; ++i) {
                g.drawString(model.itemAt(i + offset), 0, i* fontHeight, anchorLeft);
            }
        }
    }

    public void keyPressed(int keyCode) {
        if (model == null) { return; }
        int numItems = model.length();
        if (numItems <= 0) { return; }
        switch (ui.getGameAction(keyCode)) {
            case Canvas.UP:
                // Wraps to the last item; index 0 with 5 items gives (0 - 1 + 5) % 5 = 4.
                index = (index - 1 + numItems) % numItems;
                break;
            case Canvas.DOWN:
                index = (index + 1) % numItems;
                break;
            // The index is left unchanged and reported with the raw key code.
            default: listener.itemSelected(index, keyCode); break;
        }
        // Scrolls so the index stays visible; with 6 rows, index 6 and offset 0, offset becomes 1.
        if (index >= offset + lines) { offset = index - lines + 1; }
        else if (index < offset) { offset = index; }

        ui.repaint();
    }
}
