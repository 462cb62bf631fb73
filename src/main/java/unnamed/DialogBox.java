package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Dialog box that types out text beside an optional face portrait.
 * Placed at the top, middle or bottom of the screen depending on 'align'.
 */
public final class DialogBox {

    // Highlighted ranges of substituted placeholder text (-1 start = none)
    public static int nameStart, nameLength;
    public static int dStart, dLength;
    public static int mStart, mLength;
    public static int dollarStart, dollarLength;

    public int[][] colorRanges;  // extra colour ranges: {color, start, end}

    public String text;
    public String faceName;       // portrait PNG filename
    public boolean showBox = true;
    public byte align;     // 0=top, 1=middle, 2=bottom
    public byte speed;     // text typing delay

    public DialogBox() {
        faceName = "face01.png";
        align = 0;
        showBox = true;
        speed = 1;
    }

    /** Binary-deserializes a DialogBox */
    public DialogBox(DataInputStream in) {
        try {
            // The count is a signed byte, so at most 127 colour ranges; a negative count makes
            // array creation throw.
            colorRanges = new int[in.readByte()][3];
            for (int i = 0; i < colorRanges.length; i++) {
                colorRanges[i][0] = in.readInt();
                colorRanges[i][1] = in.readInt();
                colorRanges[i][2] = in.readInt();
            }
            text       = in.readUTF();
            faceName   = in.readUTF();
            align      = in.readByte();
            showBox    = in.readBoolean();
            speed      = in.readByte();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    // -----------------------------------------------------------------------
    // Public API
    // -----------------------------------------------------------------------

    /** Shows current text. Waits for player keypress. */
    public final void showText() {
        resetHighlights();
        typeText(true, null);
    }

    /** Shows the given text with the current portrait. Waits for keypress. */
    public final void showMessage(String msg) {
        resetHighlights();
        text = msg;
        typeText(true, null);
    }

    /** Shows text with a speaker portrait. Waits for keypress. */
    public final void showMessageFace(String msg, String faceName) {
        resetHighlights();
        this.faceName = faceName;
        text = msg;
        typeText(true, null);
    }

    /** Shows formatted text (n, m and $ substitution) with a speaker portrait. */
    public final void showFormatted(String refName, String mVal, String dollarVal,
                                    String fmtStr, String faceName) {
        resetHighlights();
        this.faceName = faceName;
        text = formatText(refName, null, mVal, dollarVal, fmtStr);
        typeText(true, null);
    }

    /** Shows formatted text (n, d, m and $ substitution) with a speaker portrait. */
    public final void showFormattedFace(String refName, String dVal, String mVal, String dollarVal,
                                        String fmtStr, String faceName) {
        resetHighlights();
        this.faceName = faceName;
        text = formatText(refName, dVal, mVal, dollarVal, fmtStr);
        typeText(true, null);
    }

    /** Shows text with an extra image drawn at the bottom of the screen. */
    public final byte showWithImage(String msg, Image bottomImage) {
        resetHighlights();
        text = msg;
        return typeText(true, bottomImage);
    }

    /**
     * Formats a dialog template string by substituting the placeholder
     * characters n, m, $ and d with the given values, and records where
     * each substitution landed for highlighting.
     */
    private String formatText(String refName, String randomNum, String moneyAmt,
                               String dollarAmt, String template) {
        StringBuffer buf = new StringBuffer(template);
        for (int i = 0; i < buf.length(); i++) {
            // Every matching letter is replaced, not just marked ones, so an ordinary 'n', 'm',
            // 'd' or '$' in the template is substituted too when its value is non-null.
            if (buf.charAt(i) == 'n' && refName != null) {
                buf.deleteCharAt(i);
                // The loop goes on after the inserted text, so a value containing a placeholder
                // letter is not itself substituted; a later match of the same letter overwrites
                // the recorded highlight, leaving only the last one highlighted.
                buf.insert(i, refName);
                nameStart  = i;
                nameLength = refName.length();
                i += nameLength - 1;
            } else if (buf.charAt(i) == 'm' && moneyAmt != null) {
                buf.deleteCharAt(i);
                buf.insert(i, moneyAmt);
                mStart  = i;
                mLength = moneyAmt.length();
                i += mLength - 1;
            } else if (buf.charAt(i) == '$' && dollarAmt != null) {
                buf.deleteCharAt(i);
                buf.insert(i, dollarAmt);
                dollarStart  = i;
                dollarLength = dollarAmt.length();
                i += dollarLength - 1;
            } else if (buf.charAt(i) == 'd' && randomNum != null) {
                buf.deleteCharAt(i);
                buf.insert(i, randomNum);
                dStart  = i;
                dLength = randomNum.length();
                i += dLength - 1;
            }
        }
        return buf.toString();
    }

    // -----------------------------------------------------------------------
    // Core rendering loop
    // -----------------------------------------------------------------------

    /**
     * Renders and types out the dialog text character by character.
     * Key -5 skips ahead a page, key -6 cancels.
     * @param returnOnEnd  wait for a keypress at end
     * @param extraImg     image drawn in the bottom-left corner
     * @return             0 if cancelled, otherwise -1
     */
    private byte typeText(boolean returnOnEnd, Image extraImg) {
        // Drops a key pressed before the dialog so it doesn't skip or cancel the text.
        MainCanvas.instance.clearPendingKey();

        Image face = null;
        int faceW = 0;
        // An empty face name means no portrait, so the text gets the full width.
        if (!faceName.equals("")) {
            face  = GameUtil.loadImage("/images/face/" + faceName);
            faceW = face.getWidth();
        }

        int MAX_LINES = 3;
        // Column count is measured with a wide character so any glyph fits in a cell.
        int cols      = GameUtil.wrapChars(MainCanvas.screenWidth - faceW - 8, '\u5929');
        int startY    = 0;

        // Y position: top/middle/bottom
        switch (align) {
            // Alignments other than 1 and 2 leave the box at the top.
            case 1: startY = (MainCanvas.screenHeight - UiPainter.panelHeight(MAX_LINES)) / 2; break;
            case 2: startY = MainCanvas.screenHeight - UiPainter.panelHeight(MAX_LINES);       break;
        }

        // Continue-arrow position
        int arrowX = cols * GameUtil.charWidth() + faceW;
        int arrowY = startY + UiPainter.panelHeight(MAX_LINES) - 13;

        int startIdx  = 0;   // first char index on current page

        for (int i = 0; i < text.length(); i++) {
            int waitMs  = BoardScreen.instance.renderFrame();
            boolean overflow = drawPage(face, startY, faceW, startIdx, i, cols);
            if (extraImg != null) {
                MainCanvas.graphics.drawImage(extraImg, 0, MainCanvas.screenHeight - extraImg.getHeight(), 0);
            }
            MainCanvas.instance.flushGraphics();

            // Pad out the remaining frame time based on speed setting
            switch (speed) {
                case 0: if (waitMs < 10)  GameUtil.sleep(10  - waitMs); break;
                case 1: if (waitMs < 50)  GameUtil.sleep(50  - waitMs); break;
                case 2: if (waitMs < 100) GameUtil.sleep(100 - waitMs); break;
            }

            // Check if player pressed an action key
            int key = MainCanvas.instance.getKeyStates();
            if (key == -5) {
                // A skip only jumps pages when the text is longer than one page; each page holds
                // cols * 3 - 1 characters because the last line stops one column short to leave
                // room for the continue arrow.
                if (text.length() > cols * MAX_LINES - 1) {
                    // Jump to the start of the next page
                    i += cols * MAX_LINES - 1;
                    i -= i % (cols * MAX_LINES - 1);
                    // Skipping past the end ends typing at once and falls through to the final
                    // full-page draw.
                    if (i >= text.length()) { break; }
                    // Forces the page-turn wait so the player sees the full page before the next
                    // one starts.
                    overflow = true;
                } else {
                    break;
                }
            }

            // Cancel returns immediately, skipping the final redraw and end-of-text wait.
            if (key == -6) return 0;

            if (overflow) {
                // Wait for a key press before turning the page
                int cursorTick = 0;
                int arrowTick  = arrowY;
                boolean toggle = false;
                // Redraws every frame while waiting so the board behind keeps animating.
                while (MainCanvas.instance.getKeyStates() == 0) {
                    cursorTick++;
                    // The arrow sits 3 pixels lower for about half of every 20-tick cycle.
                    if (cursorTick > 10) toggle = true;                   // bob arrow down
                    if (cursorTick > 20) { cursorTick = 0; toggle = false; } // bob arrow back up
                    arrowTick = toggle ? arrowY + 3 : arrowY;

                    BoardScreen.instance.renderFrame();
                    drawPage(face, startY, faceW, startIdx, i, cols);
                    // Draw animated continue arrow
                    MainCanvas.graphics.fillTriangle(arrowX, arrowTick, arrowX + 5, arrowTick + 5, arrowX + 10, arrowTick);
                    if (extraImg != null) {
                        MainCanvas.graphics.drawImage(extraImg, 0, MainCanvas.screenHeight - extraImg.getHeight(), 0);
                    }
                    MainCanvas.instance.flushGraphics();
                    GameUtil.sleep(30);
                }
                // The next page starts at the character that overflowed, so nothing is lost
                // between pages.
                startIdx = i; // advance to next page
            }
        }

        // Draw final complete page
        BoardScreen.instance.renderFrame();
        drawPage(face, startY, faceW, startIdx, text.length() - 1, cols);
        if (extraImg != null) {
            MainCanvas.graphics.drawImage(extraImg, 0, MainCanvas.screenHeight - extraImg.getHeight(), 0);
        }
        MainCanvas.instance.flushGraphics();

        // Wait for a key press
        if (returnOnEnd) {
            while (MainCanvas.instance.getKeyStates() == 0) {
                int fr = BoardScreen.instance.renderFrame();
                drawPage(face, startY, faceW, startIdx, text.length() - 1, cols);
                if (extraImg != null) {
                    MainCanvas.graphics.drawImage(extraImg, 0, MainCanvas.screenHeight - extraImg.getHeight(), 0);
                }
                MainCanvas.instance.flushGraphics();
                if (fr < 30) GameUtil.sleep(30 - fr);
            }
        }

        // Frees the portrait and page buffers loaded for this dialog.
        System.gc();
        return -1;
    }

    /**
     * Draws the box and up to 3 lines of characters starting at text[startIdx].
     * Stops at endIdx. Returns true if text overflows (more pages).
     */
    private boolean drawPage(Image face, int startY, int faceW, int startIdx, int endIdx, int cols) {
        int lines    = 0;
        int col      = 0;
        int charW    = GameUtil.charWidth();
        int lineH    = GameUtil.lineHeight();
        int boxW     = MainCanvas.screenWidth;
        int boxY     = 0;
        int MAX_LINES = 3;
        // The box grows to fit a portrait taller than the three text lines.
        int boxH     = face != null
                     ? Math.max(lineH * MAX_LINES + 8, face.getHeight() + 8)
                     : lineH * MAX_LINES + 8;

        boolean overflow = false;

        if (showBox) {
            UiPainter.drawPanelWhite(0, startY, boxW, boxH);
        }
        if (face != null) {
            MainCanvas.graphics.drawImage(face, 2, startY + (boxH - face.getHeight()) / 2, 0);
        }

        for (int i = startIdx; i <= endIdx; i++) {
            if (lines < MAX_LINES) {
                drawChar(i, 4 + faceW + col * charW, 4 + startY + lines * GameUtil.lineHeight());
                col++;
                if (lines == MAX_LINES - 1) {
                    // The last line wraps one column early, matching the cols * 3 - 1 page size
                    // used when skipping.
                    if (col >= cols - 1) { lines++; col = 0; }
                } else {
                    if (col >= cols) { lines++; col = 0; }
                }
            } else {
                // Characters past the third line are not drawn; they only mark that another page
                // is needed.
                overflow = true;
            }
        }
        return overflow;
    }

    /**
     * Draws one character with the correct highlight color.
     * Highlight zones: n, d and m values (green),
     *                  $ value (red-brown), extra colour ranges.
     */
    private void drawChar(int idx, int x, int y) {
        MainCanvas.graphics.setColor(68, 52, 50);

        // Check each highlight zone
        if (nameStart != -1 && idx >= nameStart && idx < nameStart + nameLength) {
            MainCanvas.graphics.setColor(5, 179, 90);
        }
        if (dStart != -1 && idx >= dStart && idx < dStart + dLength) {
            MainCanvas.graphics.setColor(5, 179, 90);
        }
        if (mStart != -1 && idx >= mStart && idx < mStart + mLength) {
            MainCanvas.graphics.setColor(5, 179, 90);
        }
        if (dollarStart != -1 && idx >= dollarStart && idx < dollarStart + dollarLength) {
            MainCanvas.graphics.setColor(116, 13, 0);
        }
        // Custom color ranges
        if (colorRanges != null) {
            for (int r = 0; r < colorRanges.length; r++) {
                // Custom ranges are half-open: start inclusive, end exclusive.
                if (idx >= colorRanges[r][1] && idx < colorRanges[r][2]) {
                    MainCanvas.graphics.setColor(colorRanges[r][0]);
                }
            }
        }

        MainCanvas.graphics.drawChar(text.charAt(idx), x, y, 0);
    }

    // -----------------------------------------------------------------------
    // YES/NO choice dialogs
    // -----------------------------------------------------------------------

    /** Shows formatted text with a YES/NO choice. */
    public final boolean askFormattedChoice(String refName, String mVal,
                                            String dollarVal, String fmtStr, String faceName) {
        resetHighlights();
        text = formatText(refName, null, mVal, dollarVal, fmtStr);
        this.faceName = faceName;
        return runChoiceLoop(text);
    }

    /** Shows plain text with a YES/NO choice. */
    public final boolean askChoice(String msg, String faceName) {
        resetHighlights();
        this.faceName = faceName;
        return runChoiceLoop(msg);
    }

    /**
     * Renders plain text then lets player select YES or NO.
     * LEFT=YES, RIGHT=NO, -5 confirms.
     */
    private boolean runChoiceLoop(String msg) {
        int startY = 0;
        switch (align) {
            case 1: startY = (MainCanvas.screenHeight - UiPainter.panelHeight(3)) / 2; break;
            case 2: startY = MainCanvas.screenHeight - UiPainter.panelHeight(3);       break;
        }

        text = msg;
        // Passing false draws the whole text and returns without waiting, so the choice box can
        // follow at once.
        typeText(false, null); // render text without waiting for keypress

        MainCanvas.instance.clearPendingKey();
        boolean yesSelected = true; // default cursor on YES

        while (true) {
            // The YES/NO box is placed one panel row below the three-line text box.
            UiPainter.drawYesNo(startY + UiPainter.panelHeight(4), yesSelected);
            MainCanvas.instance.flushGraphics();

            switch (MainCanvas.instance.getKeyStates()) {
                case -3:
                    yesSelected = true;
                    break;
                case -4:
                    yesSelected = false;
                    break;
                case -5:
                    return yesSelected;
            }

            GameUtil.sleep(30);
        }
    }

    /** Resets all name/number/money highlight indices to -1 (none). */
    private void resetHighlights() {
        nameStart   = -1;
        dStart      = -1;
        mStart      = -1;
        dollarStart = -1;
    }
}
