/*
 * Runs a MIDP game canvas that draws a tile map, side panels and captions, tracks key and cell
 * state, and serialises progress into two saved records. Key events are recorded into keyStates
 * under syncLock by setKeyState. isCellActive reads those bits back, and packState turns the
 * counters and tables into a 13-byte summary. Drawing goes through drawWorld, drawPanel,
 * drawSprites and drawBounds, all offset by viewX and viewY, and rebuildMap replaces
 * activeMap when those scroll values change. saveRecordA and saveRecordB write fields in a fixed
 * order, so any reader must consume them in that same order.
 */
package com.ixtatec.ddw;

import com.ixtatec.scores.BitmapFont;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    /**
     * Not read by any method below; key state is guarded by syncLock instead.
     */
    private Object paintLock;
    public int canvasHeight;
    public int canvasWidth;
    private static int[][] levelTable;
    private static int[] valueList;
    private static String[] characterNames;
    private static String[] hintTexts;
    private static String[] menuLabels;
    private static String[] promptTexts;
    private static String[] extraTexts;
    private static String timeText;
    public static int activeLevel;
    public static Image sharedImage;
    static Image ribbonRightImage;
    static Image photoImage;
    static Image ribbonCenterImage;
    static Image ribbonLeftImage;
    protected boolean hasPendingSave;
    protected boolean hasFocus;
    protected int tapCount;
    protected int itemsFound;
    private Image backgroundImage;
    private char[][] dialogLines;
    private int[][] highScores;
    private int[] cursorIds;
    private BitmapFont effectSprite;
    private String[][] highScoreNames;
    private String[] defaultMenu;
    private Image buttonImage;
    private boolean canSave;
    private Image backdrop;
    private boolean hasAdvanced;
    /**
     * Mode most recently applied by setMode2; it starts at 0, so the first call with any non-zero
     * mode always proceeds.
     */
    private int lastChoice;
    private boolean paused2;
    private boolean optionEnabled;
    private int resultCode;
    private boolean isGameOver;
    private int[] groupSizes;
    private String messageText;
    private int level;
    private String currentText;
    private String[] activeMenu;
    private int progressSteps;
    private int baseValue;
    private int savedState;
    private int bonusCount;
    private int visibleLines;
    private int stateValue;
    private int lifetimeScore;
    private int lifetimeRounds;
    private int dialogY;
    private int levelIndex;
    private int dialogScroll;
    public int photoMarginY;
    public BitmapFont[] layers;
    public BitmapFont activeMap;
    public BitmapFont[] buttons;
    public int photoHeight;
    public int photoWidth;
    public int photoMarginX;
    public int[] scoreTable;
    public BitmapFont defaultFont;
    public boolean musicPlaying;
    public boolean newLevel;
    public boolean loaded;
    public int bonusFound;
    public boolean soundOn;
    public boolean settingsLoaded;
    public boolean vibrationEnabled;
    public int pendingScore;
    public int viewY;
    public int lastRank;
    public int viewX;
    public int timeBonus;
    public int debugY;
    /**
     * Per-slot byte arrays; saveRecordA writes the first cacheSize of them, so the array must hold
     * at least cacheSize rows whenever a full save runs.
     */
    byte[][] savedItems;
    /**
     * Monitor that setKeyState holds while it writes keyStates.
     */
    Object syncLock;
    byte[] awardProgress;
    Hashtable flagsTable;
    /**
     * Parallel to bufferData, tileXs and objectRows and indexed the same way; false hides that tile in
     * drawSprites.
     */
    boolean[] objectVisible;
    byte[][] savedBonusItems;
    int[] savedBonusCounts;
    Hashtable dataTable;
    boolean pendingCenter;
    Image levelPreview;
    /**
     * Raised by 100 on each updateFrame call while isBelowLimit holds, so the 1500 to 1999 window
     * spans five calls.
     */
    int popupTimer;
    int popupFrame;
    /**
     * Counted up every second updateFrame call and reset to -1 on reaching 2.
     */
    int popupMode;
    int popupCard;
    int popupWidth;
    int popupHeight;
    int tutorialStep;
    int tutorialPage;
    char[][] popupLines;
    byte[][] savedFound;
    Hashtable cacheTable;
    BitmapFont captionFont;
    Hashtable imageTable;
    /**
     * Tile column and row for each entry of bufferData, stored as bytes, so positions are limited
     * to the byte range.
     */
    byte[] tileXs;
    byte[] objectRows;
    BitmapFont dialogFont;
    /**
     * One byte per placed sprite: 0 means empty, otherwise the value minus one is the listMenu
     * frame to draw.
     */
    byte[] bufferData;
    int[] completedFlags;
    Image backImage3;
    /**
     * Cell state bytes: bit 1 marks a set cell and bit 4 masks it.
     */
    byte[] previousKeys;
    /**
     * Key state bytes indexed by the bit numbers that setKeyState assigns; isCellActive also ORs
     * bit 2 into them.
     */
    byte[] keyStates;
    BitmapFont listMenu;
    Image arrowImage;
    String pendingText;
    boolean hasBonus2;
    boolean gameOver;
    Image rightIcon;
    boolean hasTimer;
    boolean hasHelp;
    boolean checksumOk;
    boolean hasTutorial;
    Image centerIcon;
    int recordY;
    int gridCols;
    int gridRows;
    int foundCount;
    int cacheSize;
    int chainCount;
    /**
     * Written by saveRecordA right after cacheSize; the placeholder record writes 0 in its place.
     */
    int stageNumber;
    int lifeMax;
    int alphaLevel;

    /**
     * Reports whether a cell is set and not masked, and also requires isEmpty. If bit 27
     * (0x8000000) is set, the lower bits index keyStates instead. Such a keyed lookup first tries
     * the same index as a plain cell; for example 0x8000000|14 checks previousKeys[14] first and only
     * then keyStates[14]. A keyed hit found in keyStates also ORs bit 2 into that byte, so the
     * read changes state. The index is not range-checked, and an out-of-range value throws.
     */
    public final boolean isCellActive(int cell) {
        byte[] flags;
        // bit 27 selects the key-state array instead of the cell array
        boolean keyed = (cell & 0x8000000) != 0;
        boolean set = false;
        // Clears only bit 27, so the remaining bits are used directly as the array index.
        int index = cell & 0xf7ffffff;
        if (keyed) {
            flags = keyStates;
        } else {
            flags = previousKeys;
        }
        // This recursive call gets an index with bit 27 cleared, so it recurses at most once and
        // reads previousKeys.
        if (keyed && isCellActive(index)) {
            set = true;
        } else {
            // Counts as set only when bit 1 is on and bit 4 is off; a value of 5 has both bits on
            // and fails.
            if ((flags[index] & 1) != 0 && (flags[index] & 4) == 0) {
                set = true;
            } else {
                set = false;
            }
            if (keyed && set) {
                keyStates[index] |= 2;
            }
        }
        // Even a set cell reports false while isEmpty returns false.
        return set && isEmpty();
    }

    /**
     * Builds 13 bytes, each 0 or 1, from thresholds on current progress. The slots are in a fixed
     * order: flags present, bonus, timer, bonusFound at least 1, 5 and 10, dataTable sizes of at
     * least 5 and 20, a fully non-zero entry, all done, game over, tutorial and help. Consumers
     * rely on this index order, so new flags belong at the end.
     */
    public final byte[] packState() {
        boolean anyFlags = totalEncodedSize(flagsTable) >= 1;
        boolean flagsBit = !anyFlags ? false : true;
        boolean bonusBit = !hasBonus2 ? false : true;
        boolean timerBit = !hasTimer ? false : true;
        boolean played1 = bonusFound >= 1;
        boolean played5 = bonusFound >= 5;
        boolean played10 = bonusFound >= 10;
        boolean entries5 = totalEncodedSize(dataTable) >= 5;
        boolean entries20 = totalEncodedSize(dataTable) >= 20;
        boolean fullEntry = false;
        // Stops at the first entry whose non-zero count equals its length; an empty entry has 0 of
        // 0 and also counts as full.
        for (Enumeration enumeration = dataTable.elements(); enumeration.hasMoreElements();) {
            byte entry[] = (byte[]) (byte[]) enumeration.nextElement();
            if (countNonZero(entry) == entry.length) {
                fullEntry = true;
                break;
            }
        }

        boolean fullBit = fullEntry;
        // Requires the game to be over and every dataTable entry to be counted as done; an empty
        // table over a finished game passes with 0 equals 0.
        boolean allDone = gameOver && totalEncodedSize(dataTable) == totalLength(dataTable);
        boolean overBit = gameOver;
        boolean tutorialBit = hasTutorial;
        boolean helpBit = hasHelp;
        byte state[] = new byte[13];
        state[0] = (byte)(flagsBit ? 1 : 0);
        state[1] = (byte)(bonusBit ? 1 : 0);
        state[2] = (byte)(timerBit ? 1 : 0);
        state[3] = (byte)(played1 ? 1 : 0);
        state[4] = (byte)(played5 ? 1 : 0);
        state[5] = (byte)(played10 ? 1 : 0);
        state[6] = (byte)(entries5 ? 1 : 0);
        state[7] = (byte)(entries20 ? 1 : 0);
        state[8] = (byte)(fullBit ? 1 : 0);
        state[9] = (byte)(allDone ? 1 : 0);
        state[10] = (byte)(overBit ? 1 : 0);
        state[11] = (byte)(tutorialBit ? 1 : 0);
        state[12] = (byte)(helpBit ? 1 : 0);
        return state;
    }

    /**
     * Replaces activeMap with a new map built from buttons, layers and scoreTable at size k by l,
     * then prefills its cell cache for the visible window. The start tile comes from the scroll
     * position divided by the tile size. For example, viewX 50 with 16-pixel tiles starts at
     * column 3. Call it again whenever the scroll values or the layer data change.
     */
    public final void rebuildMap(int i, int j, int k, int l) {
        // Dropping the old map before System.gc lets its memory be reclaimed before the new map is
        // allocated, so two maps never have to fit at once.
        activeMap = null;
        System.gc();
        debugY = j;
        activeMap = new BitmapFont(buttons, layers, scoreTable, k, l);
        int i1 = viewX / activeMap.width;
        int j1 = viewY / activeMap.tileHeight;
        activeMap.offset = i1;
        activeMap.scrollY = j1;
        // Caches every cell in the cols by rows window that begins at the start tile.
        for (int k1 = i1; k1 < activeMap.cols + i1; k1++) {
            for (int l1 = j1; l1 < activeMap.rows + j1; l1++) {
                activeMap.paintCell(k1, l1);
            }
        }
    }

    /**
     * Draws each non-empty, visible entry of bufferData at its tile position. The position is the
     * tile column times tile width minus viewX, and the tile row times tile height plus y
     * minus viewY. The stored value minus one picks the listMenu frame.
     */
    private final void drawSprites(Graphics g, int x, int y) {
        int l = bufferData.length;
        for (int n = 0; n < l; n++) {
            // A byte of 0 marks an empty slot; skipping it also keeps the frame index below from
            // becoming -1.
            if (bufferData[n] == 0 || !objectVisible[n]) {
                continue;
            }
            int sx = tileXs[n];
            int sy = objectRows[n];
            int drawX = sx * activeMap.width - viewX;
            int drawY = sy * activeMap.tileHeight + y - viewY;
            listMenu.drawGlyph(g, drawX, drawY, bufferData[n] - 1, 0);
        }
    }

    /**
     * Paints black margins wherever the map does not cover the view. With viewX -10, a
     * 10-pixel strip is filled on the left. With a 240-pixel view, a 200-pixel map and that
     * scroll, the map ends at 210, so a 30-pixel strip at x 210 is filled on the right. The top
     * and bottom are handled the same way using viewY and the map height, offset by y.
     */
    public final void drawBounds(Graphics g, int y, int v) {
        g.setColor(0);
        if (viewX < 0) {
            g.fillRect(0, y - viewY, -viewX, activeMap.height);
        }
        int virt = -viewX + activeMap.hashMask;
        int pad = getViewWidth() - virt;
        if (pad > 0) {
            g.fillRect(0 + getViewWidth() - pad, y - viewY, pad, activeMap.height);
        }
        if (viewY < 0) {
            g.fillRect(0, y, activeMap.spacing, -viewY);
        }
        int virtH = -viewY + activeMap.height;
        pad = getViewHeight() - virtH;
        if (pad > 0) {
            g.fillRect(0, y + getViewHeight() - pad, activeMap.spacing, pad);
        }
    }

    /**
     * Draws the scene around the screen centre. It draws the logo, then dialogFont text lines
     * dialogScroll to dialogScroll + visibleLines, then optional arrows left and right of centre, shifted
     * by photoMarginX and raised by twice photoMarginY, then the centre icon. Anchor 33 is
     * HCENTER|BOTTOM and 3 is HCENTER|VCENTER in the Graphics constants.
     */
    public final void drawWorld(Graphics g) {
        int x = canvasWidth >> 1;
        int y = canvasHeight >> 1;
        drawLogo(g, x, y);
        drawLines(g, dialogFont, dialogLines, dialogScroll, dialogScroll + visibleLines, x, dialogY, 1);
        if (hasPositive() && arrowImage != null) {
            g.drawImage(arrowImage, x - (photoWidth >> 1) + photoMarginX, y + (photoHeight >> 1) - (photoMarginY << 1), 33);
        }
        if (hasRoom() && rightIcon != null) {
            g.drawImage(rightIcon, x + (photoWidth >> 1) - photoMarginX, y + (photoHeight >> 1) - (photoMarginY << 1), 33);
        }
        if (centerIcon != null) {
            g.drawImage(centerIcon, x, y + (photoHeight >> 1), 3);
        }
    }

    /**
     * Maps a key code to a flag slot: digit keys '0' to '9' (codes 48 to 57) go to slots 0 to 9,
     * '*' to 10, '#' to 11, and the listed negative codes to 14 to 22. Any other code leaves bit
     * at -1 and is ignored.
     */
    private void setKeyState(int i, int v) {
        int bit = -1;
        if (i >= 48 && i <= 57) {
            bit = i - 48;
        } else {
            switch(i) {
                case -8: // '\uFFF8'
                    bit = 19;
                    break;

                case -5: // '\uFFFB'
                    bit = 14;
                    break;

                case -11: // '\uFFF5'
                    bit = 20;
                    break;

                case -6: // '\uFFFA'
                    bit = 21;
                    break;

                case -7: // '\uFFF9'
                    bit = 22;
                    break;

                case -4: // '\uFFFC'
                    bit = 18;
                    break;

                case -3: // '\uFFFD'
                    bit = 17;
                    break;

                case -2: // '\uFFFE'
                    bit = 16;
                    break;

                case -1: // '\uFFFF'
                    bit = 15;
                    break;

                case 42: // '*'
                    bit = 10;
                    break;

                case 35: // '#'
                    bit = 11;
                    break;
            }
        }
        synchronized(syncLock) {
            if (bit != -1) {
                // A value of 1 overwrites the slot and starts a fresh press. Other values are only
                // ORed into a slot that is already non-zero, so they never mark a key that was not
                // pressed first.
                if (v == 1) {
                    keyStates[bit] = (byte)v;
                } else if (keyStates[bit] != 0) {
                    keyStates[bit] |= v;
                }
            }
        }
    }

    /**
     * Switches to mode i and queues the sample ids that mode needs. Calling it with the current
     * mode does nothing. The previous mode's images are released unless that mode was 1. Leaving
     * modes 6, 7 or 8, or leaving 15 with no selection, also queues id 14. lastChoice is updated
     * last, so the switch on mode still sees the old value.
     */
    public final void setMode2(int i) {
        // Saved before anything changes so the second switch can act on the mode being left.
        int mode = lastChoice;

        if (i == lastChoice) {
            return;
        }

        if (lastChoice != 1) {
            releaseImages();
        }

        musicPlaying = true;
        // Sounds and the fade countdown are reset before the new ids are appended.
        resetFade();

        switch (i) {
            case 1: // '\001'
                appendSamples(new short[]{1, 27, 31, 7});
                break;
            case 2: // '\002'
                appendSamples(new short[]{2, 4, 5, 6, 8, 9});
                break;
            case 3: // '\003'
                appendSamples(new short[]{2});
                break;
            case 8: // '\b'
                appendSamples(new short[]{11, 13, 35, 23, 24, 25, 26});
                break;
            case 7: // '\007'
                appendSamples(new short[]{12, 13, 35, 20, 21, 22});
                break;
            case 6: // '\006'
                appendSamples(new short[]{10, 13, 35, 18, 16, 17, 15});
                break;
            case 13: // '\r'
                appendSamples(new short[]{2, 4, 5, 8, 9, 34});
                break;
            case 14: // '\016'
                appendSamples(new short[]{2, 4, 5, 8, 9, 32, 34});
                break;
            case 15: // '\017'
            case 16: // '\020'
                appendSamples(new short[]{2, 4, 5, 8, 9, 14});
                break;
            case 17: // '\021'
                appendSamples(new short[]{2, 4, 5, 8, 9, 36});
                break;
            case 9: // '\t'
                appendSamples(new short[]{28, 33});
                break;
            case 5: // '\005'
                appendSamples(new short[]{2, 8, 9, 5});
                break;
            case 4: // '\004'
                appendSamples(new short[]{2});
                break;
            case 11: // '\013'
                appendSamples(new short[]{30, 2});
                break;
            case 12: // '\f'
                appendSamples(new short[]{2, 3, 33});
                break;
            case 10: // '\n'
            default:
                break;
        }
        // Mode 15 appends 14 only when hasSelection is false; modes 16 and 17 add nothing here.
        switch (mode) {
            case 6: // '\006'
            case 7: // '\007'
            case 8: // '\b'
                appendSamples(new short[]{14});
                break;

            case 15: // '\017'
                if (!hasSelection()) {
                    appendSamples(new short[]{14});
                }
                break;
        }
        lastChoice = i;
    }

    public static String getTitle2() {
        updateTimeText();
        return timeText;
    }

    /**
     * Per-tick update; the argument is not read. While isBelowLimit holds, it marks screen areas
     * for redraw and adds 100 to popupTimer. Otherwise, when isTargetSet holds, it advances one
     * frame on every second call and steps popupMode through 0, 1, 2, then back to -1.
     */
    public final void updateFrame(int i) {
        if (isBelowLimit()) {
            // Only during ticks 1500 to 1999 is the whole box around the cap image and both arrows
            // invalidated, not just the arrows.
            if (1500 <= popupTimer && popupTimer < 2000 && !canContinue()) {
                int halfPad = (photoImage.getWidth() >> 1) + 1 + ribbonLeftImage.getWidth();
                int halfBar = (photoImage.getHeight() >> 1) + 1;
                int cx = getViewCenterX();
                int cy = getDropY();
                int invW = halfPad;
                int invH = halfBar;
                invalidateScreen(cx - invW, cy - invH, cx + invW, cy + invH);
            }
            if (!canContinue()) {
                int w0 = photoImage.getWidth();
                int w1 = popupLines == null ? 0 : defaultFont.measure(popupLines[0], 0, popupLines[0].length);
                // Uses the wider of the cap image and the first text line, matching the layout
                // that drawPanel computes.
                int w = w0 > w1 ? w0 : w1;
                int arrowW = ribbonLeftImage.getWidth();
                int barH = ribbonCenterImage.getHeight();
                int offset = (photoImage.getHeight() >> 1) + 1;
                int cx = getViewCenterX();
                int cy = getDropY();
                int half = (w >> 1) + arrowW;
                invalidateScreen(cx - half, cy + offset - barH, cx - half + arrowW, cy + offset);
                invalidateScreen(cx + (w >> 1), cy + offset - barH, cx + half, cy + offset);
            }
            popupTimer += 100;
        } else if (isTargetSet()) {
            // Frames advance only on even popupFrame values, which halves the animation rate.
            if ((popupFrame & 1) == 0) {
                advanceFrame();
                popupMode++;
            }
            popupFrame++;
            if (popupMode == 2) {
                popupMode = -1;
            }
        }
    }

    /**
     * Draws a caption bar centred on the screen: a left arrow, tiled bar segments and a right cap,
     * around a width w. That width is the larger of the cap image and the first text line. Over
     * the bar it draws the current captionFont frame, an optional slice of backImage3 and the text
     * lines.
     */
    public final void drawPanel(Graphics g) {
        int cx = getViewCenterX();
        int scx = cx;
        int cy = getDropY();
        int scy = cy;
        int w0 = 0;
        if (popupLines != null) {
            w0 = defaultFont.measure(popupLines[0], 0, popupLines[0].length);
        }
        drawLogo(g, cx, scy);
        int w = photoImage.getWidth() > w0 ? photoImage.getWidth() : w0;
        scx -= (w >> 1) + ribbonLeftImage.getWidth();
        scy += markerOffset();
        g.drawImage(ribbonLeftImage, scx, scy, 20);
        g.drawImage(ribbonRightImage, cx + (w >> 1), scy, 20);
        // One extra segment covers the remainder: w 50 with 16-pixel segments gives 3, and the 4
        // draws span 64 pixels.
        int segments = w / ribbonCenterImage.getWidth();
        for (int i = 0; i < segments + 1; i++) {
            g.drawImage(ribbonCenterImage, cx - (w >> 1) + i * ribbonCenterImage.getWidth(), scy, 20);
        }
        if (captionFont != null) {
            int offsetY = cy - (ribbonCenterImage.getHeight() >> 1);
            Graphics g2 = g;
            int f = popupCard;
            // The clip is saved here and restored below, so the frame clip does not affect later
            // drawing.
            int _x = g2.getClipX();
            int _y = g2.getClipY();
            int _w = g2.getClipWidth();
            int _h = g2.getClipHeight();
            int _x1 = cx - (captionFont.advance[f] >> 1);
            int _y2 = offsetY - (captionFont.glyphHeight[f] >> 1);
            int _w3 = captionFont.advance[f];
            int _h4 = captionFont.glyphHeight[f];
            // Frames with zero width or height are skipped entirely, which avoids an empty clip.
            if (_w3 >= 1 && _h4 >= 1) {
                g2.clipRect(_x1, _y2, _w3, _h4);
                int dx = _x1 - captionFont.originX[f];
                int _dy = _y2 - captionFont.originY[f];
                try {
                    int imgIdx = captionFont.cells[f];
                    Image img = captionFont.pages[imgIdx];
                    g2.drawImage(img, dx, _dy, 20);
                } catch (RuntimeException _rt) {
                }
                g2.setClip(_x, _y, _w, _h);
            }
        }
        if (backImage3 != null) {
            // Takes the popupCard-th slice popupWidth wide from a horizontal strip and centres it
            // popupHeight/2 above the bar's vertical middle.
            drawStrip(g, backImage3, popupWidth * popupCard, 0, cx - (popupWidth >> 1), cy - (ribbonCenterImage.getHeight() >> 1) - (popupHeight >> 1), popupWidth, popupHeight);
        }
        if (popupLines != null) {
            drawLines(g, defaultFont, popupLines, 0, popupLines.length, cx, cy + markerOffset(), 1);
        }
    }

    /**
     * Serialises the full game state into record "a" when loaded and canSave both hold. With
     * hasAdvanced, it saves the next row and column instead of the current ones. Otherwise it
     * writes a placeholder record with the same field order and two blank slots. Any exception
     * makes it return false, and the stream is always closed.
     */
    public final boolean saveRecordA(int i) {
        if (!loaded) {
            return false;
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            if (canSave) {
                if (hasAdvanced) {
                    out.writeInt(134);
                    int savedScore = savedState;
                    int savedRow = levelIndex;
                    // stepBack and stepForward change levelIndex and savedState only long enough to
                    // write them. The saved copies are restored right after, so live state is
                    // unchanged.
                    stepBack();
                    out.writeInt(levelIndex);
                    stepForward();
                    out.writeInt(savedState);
                    levelIndex = savedRow;
                    savedState = savedScore;
                    out.writeInt(level);
                    out.writeInt(lifetimeScore);
                    out.writeInt(lifetimeRounds);
                    out.writeInt(bonusFound);
                    writeScroll(out);
                    writeView(out);
                    writeFlags(out);
                    writeTimer(out);
                    out.writeBoolean(newLevel);
                    out.writeInt(cacheSize);
                    out.writeInt(stageNumber);
                    // Each per-slot array is written as its own run of cacheSize items, so a
                    // reader must read slot data array by array rather than slot by slot.
                    for (int n = 0; n < cacheSize; n++) {
                        writeBytes(out, savedItems[n]);
                    }
                    for (int n = 0; n < cacheSize; n++) {
                        writeBytes(out, savedBonusItems[n]);
                    }
                    for (int n = 0; n < cacheSize; n++) {
                        out.writeInt(completedFlags[n]);
                    }
                    for (int n = 0; n < cacheSize; n++) {
                        out.writeInt(savedBonusCounts[n]);
                    }
                    out.writeInt(chainCount);
                    out.writeInt(itemsFound);
                    out.writeInt(tapCount);
                    out.writeInt(lifeMax);
                    for (int n = 0; n < cacheSize; n++) {
                        writeBytes(out, savedFound[n]);
                    }
                    out.writeInt(timeBonus);
                    out.writeInt(lastRank);
                    writeBytes(out, bufferData);
                    out.writeInt(foundCount);
                    out.writeInt(gridCols);
                    out.writeInt(gridRows);
                    out.writeBoolean(pendingCenter);
                    out.writeInt(progressSteps);
                    out.writeBoolean(gameOver);
                    out.writeBoolean(hasBonus2);
                    out.writeBoolean(hasTimer);
                    out.writeInt(tutorialStep);
                    out.writeBoolean(hasTutorial);
                    out.writeInt(tutorialPage);
                    out.writeBoolean(hasHelp);
                    writeTable(out, flagsTable);
                    writeTable(out, dataTable);
                    writeTable(out, cacheTable);
                    out.writeBoolean(checksumOk);
                    writeTable(out, imageTable);
                    writeBytes(out, awardProgress);
                    out.writeInt(bonusFound);
                    saveProgress(out);
                } else {
                    out.writeInt(134);
                    out.writeInt(levelIndex);
                    out.writeInt(savedState);
                    out.writeInt(level);
                    out.writeInt(lifetimeScore);
                    out.writeInt(lifetimeRounds);
                    out.writeInt(bonusFound);
                    writeScroll(out);
                    writeView(out);
                    writeFlags(out);
                    writeTimer(out);
                    // The two blank slots match the 0 written for cacheSize just below, so a
                    // reader sees an empty but well-formed layout.
                    byte blankFrames[][] = new byte[2][];
                    byte blankStates[][] = new byte[2][];
                    for (int n = 0; n < 2; n++) {
                        blankFrames[n] = new byte[35];
                        blankStates[n] = new byte[5];
                    }

                    out.writeBoolean(newLevel);
                    out.writeInt(0);
                    out.writeInt(0);
                    for (int n = 0; n < 2; n++) {
                        writeBytes(out, blankFrames[n]);
                    }

                    for (int n = 0; n < 2; n++) {
                        writeBytes(out, blankStates[n]);
                    }

                    for (int n = 0; n < 2; n++) {
                        out.writeInt(0);
                    }

                    for (int n = 0; n < 2; n++) {
                        out.writeInt(1);
                    }

                    out.writeInt(1); //chainCount
                    out.writeInt(1); //itemsFound
                    out.writeInt(1); //tapCount
                    out.writeInt(1); //lifeMax
                    for (int n = 0; n < 2; n++) {
                        writeBytes(out, blankFrames[n]);
                    }

                    out.writeInt(1);  //timeBonus
                    out.writeInt(1);  //lastRank
                    writeBytes(out, new byte[19]);
                    out.writeInt(1);  //foundCount
                    out.writeInt(1);  //gridCols
                    out.writeInt(1);  //gridRows
                    out.writeBoolean(true);  //finished
                    out.writeInt(1);  //progressSteps
                    writeBytes(out, new byte[528]);
                    out.writeInt(1);
                    saveProgress(out);
                }
            }
            // If canSave is false, nothing was written and the method returns false.
            boolean saved = false;
            if (canSave) {
                out.flush();
                saved = saveRecord(buffer.toByteArray(), "a");
            }
            return saved;
        } catch (Exception ignored) {
        } finally {
            try {
                out.close();
            } catch (Exception ignoredClose) {
            }
        }
        return false;
    }

    /**
     * Writes record "b": header 20, two flags, then a name. When getOperatorCommunity is non-null, the name
     * is the player label with pendingScore and recordY; otherwise it is the default name. Then comes a
     * result string, which is empty when alphaLevel is 255, then two rows of index and text pairs.
     * The slot number is not read. Exceptions give false, and the stream is always closed.
     */
    public final boolean saveRecordB(int slotNo) {
        if (!settingsLoaded) {
            return false;
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            if (canSave) {
                out.writeInt(20);
                out.writeBoolean(soundOn);
                out.writeBoolean(vibrationEnabled);
                // The reader must check the same condition to know whether two ints follow the
                // name, because the layout depends on getOperatorCommunity.
                if (getOperatorCommunity() != null) {
                    out.writeUTF(getMessage());
                    out.writeInt(pendingScore);
                    out.writeInt(recordY);
                } else {
                    out.writeUTF(getDefaultName());
                }
                if (alphaLevel != 255) {
                    out.writeUTF(getModeName());
                } else {
                    out.writeUTF("");
                }
                // Writes two rows of index and text pairs, with the inner count taken from
                // highScores.length.
                for (int l = 0; l < 2; l++) {
                    for (int k = 0; k < highScores.length; k++) {
                        out.writeInt(highScores[l][k]);
                        out.writeUTF(highScoreNames[l][k]);
                    }

                }

            }
            boolean saved = false;
            if (canSave) {
                out.flush();
                saved = saveRecord(buffer.toByteArray(), "b");
            }
            return saved;
        } catch (Exception ignored) {
        } finally {
            try {
                out.close();
            } catch (Exception ignoredClose) {
            }
        }
        return false;
    }
}
