/*
 * Runs a MIDP game canvas that draws a tile map, side panels and captions, tracks key and cell
 * state, and serialises progress into two saved records. Key events are recorded into flagsArray
 * under syncLock by setKeyState. isCellActive reads those bits back, and packState turns the
 * counters and tables into a 13-byte summary. Drawing goes through drawWorld, drawPanel,
 * drawSprites and drawBounds, all offset by scrollBaseX and scrollBase, and rebuildMap replaces
 * activeMap when those scroll values change. saveRecordA and saveRecordB write fields in a fixed
 * order, so any reader must consume them in that same order.
 */
package com.ixtatec.ddw;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    public static final int[][] directions;
    public static final int[] keyCodes2;
    public static final int[] frameColors;
    public static final int[] accentColors;
    /**
     * Not read by any method below; key state is guarded by syncLock instead.
     */
    private Object lock;
    public int screenHeight;
    public int screenWidth;
    private static int[][] valueGrid;
    private static int[] valueList;
    private static String[] characterNames;
    private static String[] hintTexts;
    private static String[] menuLabels;
    private static String[] promptTexts;
    private static String[] extraTexts;
    private static String titleText;
    public static int activeLevel;
    public static Image sharedImage;
    static Image rightCapImage;
    static Image leftCapImage;
    static Image barImage;
    static Image arrowImage2;
    protected boolean hasPendingSave;
    protected boolean hasFocus;
    protected int scrollY2;
    protected int lastPointer;
    private Image backgroundImage;
    private char[][] glyphRows;
    private int[][] glyphIndices;
    private int[] cursorIds;
    private Sprite effectSprite;
    private String[][] itemTexts;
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
    private int bestScore;
    private int bonusCount;
    private int blinkTimer;
    private int stateValue;
    private int bonusLevel;
    private int cellEnergy;
    private int cameraX2;
    private int currentRow;
    private int scrollPos;
    public int sceneOffset;
    public Sprite[] layers;
    public Sprite activeMap;
    public Sprite[] buttons;
    public int levelIndex;
    public int frameCount;
    public int shakeOffset;
    public int[] scoreTable;
    public Sprite defaultFont;
    public boolean musicPlaying;
    public boolean isLoaded;
    public boolean canSaveData;
    public int animFrame;
    public boolean active;
    public boolean canSaveRecordB;
    public boolean bonusReady;
    public int offsetX;
    public int scrollBase;
    public int levelsCleared;
    public int scrollBaseX;
    public int finalScore;
    public int debugY;
    /**
     * Per-slot byte arrays; saveRecordA writes the first cacheSize of them, so the array must hold
     * at least cacheSize rows whenever a full save runs.
     */
    byte[][] frameData;
    /**
     * Monitor that setKeyState holds while it writes flagsArray.
     */
    Object syncLock;
    byte[] cachedData;
    Hashtable flagsTable;
    /**
     * Parallel to bufferData, tileXs and tileYs and indexed the same way; false hides that tile in
     * drawSprites.
     */
    boolean[] tileVisible;
    byte[][] itemStates;
    int[] itemTimers;
    Hashtable dataTable;
    boolean finished;
    Image overlayImage;
    /**
     * Raised by 100 on each updateFrame call while isBelowLimit holds, so the 1500 to 1999 window
     * spans five calls.
     */
    int tickCount;
    int frameTick;
    /**
     * Counted up every second updateFrame call and reset to -1 on reaching 2.
     */
    int flagMask;
    int frameIndex;
    int spriteW;
    int lastResult;
    int killCount;
    int lifeCount;
    char[][] textLines;
    byte[][] cachedPages;
    Hashtable cacheTable;
    Sprite captionFont;
    Hashtable imageTable;
    /**
     * Tile column and row for each entry of bufferData, stored as bytes, so positions are limited
     * to the byte range.
     */
    byte[] tileXs;
    byte[] tileYs;
    Sprite backMap;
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
    byte[] cellFlags;
    /**
     * Key state bytes indexed by the bit numbers that setKeyState assigns; isCellActive also ORs
     * bit 2 into them.
     */
    byte[] flagsArray;
    Sprite listMenu;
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
    int lastTime;
    int cacheSize;
    int chainCount;
    /**
     * Written by saveRecordA right after cacheSize; the placeholder record writes 0 in its place.
     */
    int cursorStep;
    int lifeMax;
    int alphaLevel;

    /**
     * Reports whether a cell is set and not masked, and also requires isOpen. If bit 27
     * (0x8000000) is set, the lower bits index flagsArray instead. Such a keyed lookup first tries
     * the same index as a plain cell; for example 0x8000000|14 checks cellFlags[14] first and only
     * then flagsArray[14]. A keyed hit found in flagsArray also ORs bit 2 into that byte, so the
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
            flags = flagsArray;
        } else {
            flags = cellFlags;
        }
        // This recursive call gets an index with bit 27 cleared, so it recurses at most once and
        // reads cellFlags.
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
                flagsArray[index] |= 2;
            }
        }
        // Even a set cell reports false while isOpen returns false.
        return set && isOpen();
    }

    /**
     * Builds 13 bytes, each 0 or 1, from thresholds on current progress. The slots are in a fixed
     * order: flags present, bonus, timer, animFrame at least 1, 5 and 10, dataTable sizes of at
     * least 5 and 20, a fully non-zero entry, all done, game over, tutorial and help. Consumers
     * rely on this index order, so new flags belong at the end.
     */
    public final byte[] packState() {
        boolean anyFlags = countEntries(flagsTable) >= 1;
        boolean flagsBit = !anyFlags ? false : true;
        boolean bonusBit = !hasBonus2 ? false : true;
        boolean timerBit = !hasTimer ? false : true;
        boolean played1 = animFrame >= 1;
        boolean played5 = animFrame >= 5;
        boolean played10 = animFrame >= 10;
        boolean entries5 = countEntries(dataTable) >= 5;
        boolean entries20 = countEntries(dataTable) >= 20;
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
        boolean allDone = gameOver && countEntries(dataTable) == countDone(dataTable);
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
     * position divided by the tile size. For example, scrollBaseX 50 with 16-pixel tiles starts at
     * column 3. Call it again whenever the scroll values or the layer data change.
     */
    public final void rebuildMap(int i, int j, int k, int l) {
        // Dropping the old map before System.gc lets its memory be reclaimed before the new map is
        // allocated, so two maps never have to fit at once.
        activeMap = null;
        System.gc();
        debugY = j;
        activeMap = new Sprite(buttons, layers, scoreTable, k, l);
        int i1 = scrollBaseX / activeMap.tileWidth;
        int j1 = scrollBase / activeMap.tileHeight;
        activeMap.startCol = i1;
        activeMap.startRow = j1;
        // Caches every cell in the cols by rows window that begins at the start tile.
        for (int k1 = i1; k1 < activeMap.cols + i1; k1++) {
            for (int l1 = j1; l1 < activeMap.rows + j1; l1++) {
                activeMap.cacheCell(k1, l1);
            }
        }
    }

    /**
     * Draws each non-empty, visible entry of bufferData at its tile position. The position is the
     * tile column times tile width minus scrollBaseX, and the tile row times tile height plus y
     * minus scrollBase. The stored value minus one picks the listMenu frame.
     */
    private final void drawSprites(Graphics g, int x, int y) {
        int l = bufferData.length;
        for (int n = 0; n < l; n++) {
            // A byte of 0 marks an empty slot; skipping it also keeps the frame index below from
            // becoming -1.
            if (bufferData[n] == 0 || !tileVisible[n]) {
                continue;
            }
            int sx = tileXs[n];
            int sy = tileYs[n];
            int drawX = sx * activeMap.tileWidth - scrollBaseX;
            int drawY = sy * activeMap.tileHeight + y - scrollBase;
            listMenu.drawFrame(g, drawX, drawY, bufferData[n] - 1, 0);
        }
    }

    /**
     * Paints black margins wherever the map does not cover the view. With scrollBaseX -10, a
     * 10-pixel strip is filled on the left. With a 240-pixel view, a 200-pixel map and that
     * scroll, the map ends at 210, so a 30-pixel strip at x 210 is filled on the right. The top
     * and bottom are handled the same way using scrollBase and pixelHeight, offset by y.
     */
    public final void drawBounds(Graphics g, int y, int v) {
        g.setColor(0);
        if (scrollBaseX < 0) {
            g.fillRect(0, y - scrollBase, -scrollBaseX, activeMap.pixelHeight);
        }
        int virt = -scrollBaseX + activeMap.pixelWidth;
        int pad = getViewWidth() - virt;
        if (pad > 0) {
            g.fillRect(0 + getViewWidth() - pad, y - scrollBase, pad, activeMap.pixelHeight);
        }
        if (scrollBase < 0) {
            g.fillRect(0, y, activeMap.drawWidth, -scrollBase);
        }
        int virtH = -scrollBase + activeMap.pixelHeight;
        pad = getViewHeight() - virtH;
        if (pad > 0) {
            g.fillRect(0, y + getViewHeight() - pad, activeMap.drawWidth, pad);
        }
    }

    /**
     * Draws the scene around the screen centre. It draws the logo, then backMap text lines
     * scrollPos to scrollPos + blinkTimer, then optional arrows left and right of centre, shifted
     * by shakeOffset and raised by twice sceneOffset, then the centre icon. Anchor 33 is
     * HCENTER|BOTTOM and 3 is HCENTER|VCENTER in the Graphics constants.
     */
    public final void drawWorld(Graphics g) {
        int x = screenWidth >> 1;
        int y = screenHeight >> 1;
        drawLogo(g, x, y);
        drawLines(g, backMap, glyphRows, scrollPos, scrollPos + blinkTimer, x, cameraX2, 1);
        if (hasPositive() && arrowImage != null) {
            g.drawImage(arrowImage, x - (frameCount >> 1) + shakeOffset, y + (levelIndex >> 1) - (sceneOffset << 1), 33);
        }
        if (hasRoom() && rightIcon != null) {
            g.drawImage(rightIcon, x + (frameCount >> 1) - shakeOffset, y + (levelIndex >> 1) - (sceneOffset << 1), 33);
        }
        if (centerIcon != null) {
            g.drawImage(centerIcon, x, y + (levelIndex >> 1), 3);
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
                    flagsArray[bit] = (byte)v;
                } else if (flagsArray[bit] != 0) {
                    flagsArray[bit] |= v;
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
        // Layers are cleared before the new ids are appended, so ids from the previous mode do not
        // carry over.
        clearLayers();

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
        initTitle();
        return titleText;
    }

    /**
     * Per-tick update; the argument is not read. While isBelowLimit holds, it marks screen areas
     * for redraw and adds 100 to tickCount. Otherwise, when isTargetSet holds, it advances one
     * frame on every second call and steps flagMask through 0, 1, 2, then back to -1.
     */
    public final void updateFrame(int i) {
        if (isBelowLimit()) {
            // Only during ticks 1500 to 1999 is the whole box around the cap image and both arrows
            // invalidated, not just the arrows.
            if (1500 <= tickCount && tickCount < 2000 && !canContinue()) {
                int halfPad = (leftCapImage.getWidth() >> 1) + 1 + arrowImage2.getWidth();
                int halfBar = (leftCapImage.getHeight() >> 1) + 1;
                int cx = getCenterX();
                int cy = getCenterY();
                int invW = halfPad;
                int invH = halfBar;
                invalidateRect(cx - invW, cy - invH, cx + invW, cy + invH);
            }
            if (!canContinue()) {
                int w0 = leftCapImage.getWidth();
                int w1 = textLines == null ? 0 : defaultFont.measureText(textLines[0], 0, textLines[0].length);
                // Uses the wider of the cap image and the first text line, matching the layout
                // that drawPanel computes.
                int w = w0 > w1 ? w0 : w1;
                int arrowW = arrowImage2.getWidth();
                int barH = barImage.getHeight();
                int offset = (leftCapImage.getHeight() >> 1) + 1;
                int cx = getCenterX();
                int cy = getCenterY();
                int half = (w >> 1) + arrowW;
                invalidateRect(cx - half, cy + offset - barH, cx - half + arrowW, cy + offset);
                invalidateRect(cx + (w >> 1), cy + offset - barH, cx + half, cy + offset);
            }
            tickCount += 100;
        } else if (isTargetSet()) {
            // Frames advance only on even frameTick values, which halves the animation rate.
            if ((frameTick & 1) == 0) {
                advanceFrame();
                flagMask++;
            }
            frameTick++;
            if (flagMask == 2) {
                flagMask = -1;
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
        int cx = getCenterX();
        int scx = cx;
        int cy = getCenterY();
        int scy = cy;
        int w0 = 0;
        if (textLines != null) {
            w0 = defaultFont.measureText(textLines[0], 0, textLines[0].length);
        }
        drawLogo(g, cx, scy);
        int w = leftCapImage.getWidth() > w0 ? leftCapImage.getWidth() : w0;
        scx -= (w >> 1) + arrowImage2.getWidth();
        scy += getCaptionOffset();
        g.drawImage(arrowImage2, scx, scy, 20);
        g.drawImage(rightCapImage, cx + (w >> 1), scy, 20);
        // One extra segment covers the remainder: w 50 with 16-pixel segments gives 3, and the 4
        // draws span 64 pixels.
        int segments = w / barImage.getWidth();
        for (int i = 0; i < segments + 1; i++) {
            g.drawImage(barImage, cx - (w >> 1) + i * barImage.getWidth(), scy, 20);
        }
        if (captionFont != null) {
            int offsetY = cy - (barImage.getHeight() >> 1);
            Graphics g2 = g;
            int f = frameIndex;
            // The clip is saved here and restored below, so the frame clip does not affect later
            // drawing.
            int _x = g2.getClipX();
            int _y = g2.getClipY();
            int _w = g2.getClipWidth();
            int _h = g2.getClipHeight();
            int _x1 = cx - (captionFont.frameWidths[f] >> 1);
            int _y2 = offsetY - (captionFont.frameHeights[f] >> 1);
            int _w3 = captionFont.frameWidths[f];
            int _h4 = captionFont.frameHeights[f];
            // Frames with zero width or height are skipped entirely, which avoids an empty clip.
            if (_w3 >= 1 && _h4 >= 1) {
                g2.clipRect(_x1, _y2, _w3, _h4);
                int dx = _x1 - captionFont.frameOffsetX[f];
                int _dy = _y2 - captionFont.frameOffsetY[f];
                try {
                    int imgIdx = captionFont.frameImageIndex[f];
                    Image img = captionFont.frameImages[imgIdx];
                    g2.drawImage(img, dx, _dy, 20);
                } catch (RuntimeException _rt) {
                }
                g2.setClip(_x, _y, _w, _h);
            }
        }
        if (backImage3 != null) {
            // Takes the frameIndex-th slice spriteW wide from a horizontal strip and centres it
            // lastResult/2 above the bar's vertical middle.
            drawImageSlice(g, backImage3, spriteW * frameIndex, 0, cx - (spriteW >> 1), cy - (barImage.getHeight() >> 1) - (lastResult >> 1), spriteW, lastResult);
        }
        if (textLines != null) {
            drawLines(g, defaultFont, textLines, 0, textLines.length, cx, cy + getCaptionOffset(), 1);
        }
    }

    /**
     * Serialises the full game state into record "a" when canSaveData and canSave both hold. With
     * hasAdvanced, it saves the next row and column instead of the current ones. Otherwise it
     * writes a placeholder record with the same field order and two blank slots. Any exception
     * makes it return false, and the stream is always closed.
     */
    public final boolean saveRecordA(int i) {
        if (!canSaveData) {
            return false;
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            if (canSave) {
                if (hasAdvanced) {
                    out.writeInt(134);
                    int savedScore = bestScore;
                    int savedRow = currentRow;
                    // nextRow and nextColumn change currentRow and bestScore only long enough to
                    // write them. The saved copies are restored right after, so live state is
                    // unchanged.
                    nextRow();
                    out.writeInt(currentRow);
                    nextColumn();
                    out.writeInt(bestScore);
                    currentRow = savedRow;
                    bestScore = savedScore;
                    out.writeInt(level);
                    out.writeInt(bonusLevel);
                    out.writeInt(cellEnergy);
                    out.writeInt(animFrame);
                    writeScroll(out);
                    writeView(out);
                    writeFlags(out);
                    writeTimer(out);
                    out.writeBoolean(isLoaded);
                    out.writeInt(cacheSize);
                    out.writeInt(cursorStep);
                    // Each per-slot array is written as its own run of cacheSize items, so a
                    // reader must read slot data array by array rather than slot by slot.
                    for (int n = 0; n < cacheSize; n++) {
                        writeBytes(out, frameData[n]);
                    }
                    for (int n = 0; n < cacheSize; n++) {
                        writeBytes(out, itemStates[n]);
                    }
                    for (int n = 0; n < cacheSize; n++) {
                        out.writeInt(completedFlags[n]);
                    }
                    for (int n = 0; n < cacheSize; n++) {
                        out.writeInt(itemTimers[n]);
                    }
                    out.writeInt(chainCount);
                    out.writeInt(lastPointer);
                    out.writeInt(scrollY2);
                    out.writeInt(lifeMax);
                    for (int n = 0; n < cacheSize; n++) {
                        writeBytes(out, cachedPages[n]);
                    }
                    out.writeInt(finalScore);
                    out.writeInt(levelsCleared);
                    writeBytes(out, bufferData);
                    out.writeInt(lastTime);
                    out.writeInt(gridCols);
                    out.writeInt(gridRows);
                    out.writeBoolean(finished);
                    out.writeInt(progressSteps);
                    out.writeBoolean(gameOver);
                    out.writeBoolean(hasBonus2);
                    out.writeBoolean(hasTimer);
                    out.writeInt(killCount);
                    out.writeBoolean(hasTutorial);
                    out.writeInt(lifeCount);
                    out.writeBoolean(hasHelp);
                    writeTable(out, flagsTable);
                    writeTable(out, dataTable);
                    writeTable(out, cacheTable);
                    out.writeBoolean(checksumOk);
                    writeTable(out, imageTable);
                    writeBytes(out, cachedData);
                    out.writeInt(animFrame);
                    saveState(out);
                } else {
                    out.writeInt(134);
                    out.writeInt(currentRow);
                    out.writeInt(bestScore);
                    out.writeInt(level);
                    out.writeInt(bonusLevel);
                    out.writeInt(cellEnergy);
                    out.writeInt(animFrame);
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

                    out.writeBoolean(isLoaded);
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
                    out.writeInt(1); //lastPointer
                    out.writeInt(1); //scrollY2
                    out.writeInt(1); //lifeMax
                    for (int n = 0; n < 2; n++) {
                        writeBytes(out, blankFrames[n]);
                    }

                    out.writeInt(1);  //finalScore
                    out.writeInt(1);  //levelsCleared
                    writeBytes(out, new byte[19]);
                    out.writeInt(1);  //lastTime
                    out.writeInt(1);  //gridCols
                    out.writeInt(1);  //gridRows
                    out.writeBoolean(true);  //finished
                    out.writeInt(1);  //progressSteps
                    writeBytes(out, new byte[528]);
                    out.writeInt(1);
                    saveState(out);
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
     * Writes record "b": header 20, two flags, then a name. When getAltText is non-null, the name
     * is the player label with offsetX and recordY; otherwise it is the default name. Then comes a
     * result string, which is empty when alphaLevel is 255, then two rows of index and text pairs.
     * The slot number is not read. Exceptions give false, and the stream is always closed.
     */
    public final boolean saveRecordB(int slotNo) {
        if (!canSaveRecordB) {
            return false;
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            if (canSave) {
                out.writeInt(20);
                out.writeBoolean(active);
                out.writeBoolean(bonusReady);
                // The reader must check the same condition to know whether two ints follow the
                // name, because the layout depends on getAltText.
                if (getAltText() != null) {
                    out.writeUTF(getPlayerLabel());
                    out.writeInt(offsetX);
                    out.writeInt(recordY);
                } else {
                    out.writeUTF(getDefaultName());
                }
                if (alphaLevel != 255) {
                    out.writeUTF(getResultText());
                } else {
                    out.writeUTF("");
                }
                // Writes two rows of index and text pairs, with the inner count taken from
                // glyphIndices.length.
                for (int l = 0; l < 2; l++) {
                    for (int k = 0; k < glyphIndices.length; k++) {
                        out.writeInt(glyphIndices[l][k]);
                        out.writeUTF(itemTexts[l][k]);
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
