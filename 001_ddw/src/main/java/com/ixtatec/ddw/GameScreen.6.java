/*
 * A game canvas that keeps one screen's list, menu and text-entry state, a 5 by 5 board, music
 * playback and a few helpers for resources, record stores and streams. handleListInput polls key
 * state each tick, moves the selection or edits the text held in choices[1], and calls layoutList,
 * which recomputes the visible window and raises needsRedraw. The outcome of a list is left in
 * cue, which currentIndex turns into a chosen value. Music runs through selectItem, stopPlayer and
 * playMusic, with playerUpdate rewinding tracks marked to loop. The numbered boolean constructors
 * call one another in a chain, each setting a few fields once the deeper ones have run.
 */
package com.ixtatec.ddw;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import com.ixtatec.scores.BitmapFont;
import com.ixtatec.scores.DDW;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    volatile int gameState;
    private Object paintLock;
    public int canvasHeight;
    public int canvasWidth;
    private static int[][] bonusTable;
    private static String dataPath;
    private static int[] startValues;
    private static String[] cardNames;
    private static String[] characterNames;
    private static String[] hints;
    private static Image backgroundImage2;
    private static boolean timeDirty;
    public static int currentLevel;
    public static boolean paused;
    protected int scrollX2;
    protected int scrollY3;
    protected boolean initialized;
    private int[][] highScores;
    private char[] charBuffer;
    private int[] cursorIds;
    private BitmapFont titleFont;
    private long lastInputTime;
    private String[][] highScoreNames;
    private String[] defaultMenu;
    private String[][] itemTexts2;
    private int lineHeight;
    private boolean canSave;
    private boolean soundOn;
    private Image[] icons;
    private BitmapFont focusFont;
    /**
     * Three parallel rows of one byte per board cell; shuffleTable swaps all three rows together
     * so each cell's bytes stay in one column.
     */
    private byte[][] cardBoard;
    private boolean confirmOnFire;
    private String[] flatItems;
    private int[] keyCodes;
    private byte[] rawData;
    private boolean selectionPending;
    /**
     * Board cell in 0..24, read as a 5 by 5 grid in row-major order by moveCursorUp and
     * moveCursorDown.
     */
    private int cursorCell;
    private String caption2;
    private int previousCursorCell;
    private String currentText;
    private String[] keyLetters;
    private int menuWidth;
    private int mode2;
    private int mode3;
    private int areaWidth;
    private int topMargin;
    /**
     * Layout bits: bit 16 switches between vertical and horizontal movement and skips the list
     * layout, bits 4 and 8 turn on text entry, and bit 2 pins the selected line at the top of the
     * window.
     */
    private int flags;
    private int visibleCount;
    private int lineHeight2;
    private int highlightStart;
    private int firstLineY;
    private int scrollOffset;
    /**
     * List result read by currentIndex: -1 takes defaultIndex, -2 (set after a timeout) takes
     * prevIndex, and any other value picks an entry of cursorIds.
     */
    private int cue;
    private int highlightEnd;
    /**
     * Index into keyCodes of the last multi-tap key, or -1 when the next press must start a new
     * character instead of cycling the last one.
     */
    private int lastItem;
    private int charIndex;
    private int itemTotal;
    private int borderWidth;
    private int areaHeight;
    private int selectedItem2;
    private int layoutMode;
    private int selectedTextWidth;
    private int selectedIndex2;
    private int defaultIndex;
    public Player musicPlayer;
    public boolean shown;
    public Image backImage;
    public Image backImage2;
    public int keyCode;
    public int prevTrack;
    public int currentTrack;
    public long gameTime;
    public byte[][] dataBlobs;
    public String dialogText;
    /**
     * A value of -1 marks a track that playerUpdate restarts on end of media instead of closing.
     */
    public int[] loopCounts;
    public boolean debugOverlay;
    public String footnote;
    public String[] hintTable;
    public String[] keyNames;
    public String[] musicTypes;
    public boolean soundOn;
    public int cursorX;
    public int viewY;
    public int viewX;
    public int debugY;
    public int cursorY;
    boolean[] awards;
    int loadedSteps;
    int totalSteps;
    int mode;
    int prevIndex;
    int minTextLength;
    int phase;
    /**
     * Deadline compared with gameTime; -1 means no deadline is armed.
     */
    long lastMessageTime;
    String[] choices;
    long resetTimer;
    boolean busy;
    Image arrowImage;
    String[] messages;
    boolean timedOut;
    Image leftIconOn;
    Image bgImageAlt;
    boolean needsRedraw;
    Image bgImageDefault;
    int gridCols;
    int gridRows;
    int fadeTime;
    int cacheSize;
    int levelIndex2;
    int alphaLevel;

    public GameScreen(boolean z1, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8,
            boolean z9, boolean z10, boolean z11, boolean z12, boolean z13) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    /**
     * With bit 16 clear, cursorIds holds one value per group, so the cue is mapped to its group
     * first. With bit 16 set, it is indexed by the cue directly.
     */
    final int currentIndex() {
        if (cue != -1) {
            if (cue == -2) {
                return prevIndex;
            }
            if ((flags & 16) == 0) {
                return cursorIds[groupOf(cue)];
            }
            return cursorIds[cue];
        }
        return defaultIndex;
    }

    /**
     * Writes two ints in a fixed order, so any reader must read them back in the same order.
     */
    public final void writeScroll(DataOutputStream stream) {
        try {
            stream.writeInt(viewX);
            stream.writeInt(this.viewY);
        } catch (Throwable thrown) {
            // I/O failures are passed on unchecked
            throw rethrow(thrown);
        }
    }

    public final void writeView(DataOutputStream stream) {
        try {
            stream.writeInt(cursorX);
            stream.writeInt(cursorY);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Keys released while unpaused are recorded as key state 2 for the polling code.
     */
    public final void keyReleased(int keyCode) {
        if (paused) {
            // while paused only the 5 key resumes the game
            if (keyCode == KEY_NUM5) {
                paused = false;
                showNotify();
            }
        } else {
            setKeyState(keyCode, 2);
        }
    }

    /**
     * The store is deleted first so that each save starts from an empty store and the data goes in
     * as a new record. setRecord on record 1 runs only if that deletion failed and records are
     * left. Any failure, including one from closing, gives false.
     */
    private static boolean saveRecord(byte[] data, String recordStoreName) {
        try {
            try {
                RecordStore.deleteRecordStore(recordStoreName);
            } catch (Exception ignored) {
            }
            // The finally block closes the store even when adding or setting the record throws.
            RecordStore recordStore = RecordStore.openRecordStore(recordStoreName, true);
            try {
                if (recordStore.getNumRecords() == 0) {
                    recordStore.addRecord(data, 0, data.length);
                } else {
                    recordStore.setRecord(1, data, 0, data.length);
                }
            } finally {
                recordStore.closeRecordStore();
            }
            return true;
        } catch (Exception unused) {
            return false;
        }
    }

    /**
     * Returns 0 when the application property is missing or is not a valid integer.
     */
    public static int readDeployedFlag() {
        String prop = ((MIDlet) DDW.instance).getAppProperty("UNITYDEPLOYED");
        if (prop != null) {
            try {
                return Integer.parseInt(prop);
            } catch (Exception ignored) {
            }
        }
        return 0;
    }

    /**
     * Failures of the request are swallowed, so a rejected URL leaves the game running.
     */
    public static void openUrl(String url) {
        try {
            // the platform asks the MIDlet to exit before handling the request
            if (((MIDlet) DDW.instance).platformRequest(url)) {
                DDW.canvas.restartGame();
                DDW.instance.notifyDestroyed();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Collecting garbage between reading the bytes and decoding them frees memory for the decoded
     * image. A missing or undecodable resource gives null.
     */
    public static Image loadImage(String resourcePath) {
        try {
            byte[] imageBytes = readResourceBytes(resourcePath);
            System.gc();
            return Image.createImage(imageBytes, 0, imageBytes.length);
        } catch (Exception unused) {
            return null;
        }
    }

    /**
     * The path and media type are stored before the bytes are read, so a failed read returns false
     * but leaves those two slots already filled. An out-of-range entryId is also caught and gives
     * false.
     */
    public final boolean setEntry(String resourcePath, String mediaType, int entryId) {
        try {
            keyNames[entryId] = resourcePath;
            musicTypes[entryId] = mediaType;
            dataBlobs[entryId] = readResourceBytes(resourcePath);
            return true;
        } catch (Exception unused) {
            return false;
        }
    }

    public final void openMenu(String text, String[] items, int style) {
        addItem(text, items, style, null);
    }

    /**
     * Draws at the camera position minus the scroll base, so with cursorX 100 and viewX 40
     * the item is drawn at x 60. The y position also adds debugY.
     */
    public final void drawItem(Graphics graphics, boolean drawSelection, int itemIndex) {
        int x = cursorX - viewX;
        int y = cursorY + debugY - viewY;
        paintCursorAt(graphics, x, y, drawSelection, itemIndex);
    }

    public static final DataInputStream openResourceStream(String resourcePath) {
        return new DataInputStream(resourcePath.getClass().getResourceAsStream(resourcePath));
    }

    public GameScreen(boolean z1, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8,
            boolean z9, boolean z10, boolean z11, boolean z12, boolean z13, boolean z14, boolean z15, boolean z16) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false);
    }

    public GameScreen(boolean z1, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8,
            boolean z9, boolean z10, boolean z11, boolean z12, boolean z13, boolean z14, boolean z15, boolean z16,
            boolean z17, boolean z18, boolean z19, boolean z20, boolean z21, boolean z22, boolean z23, boolean z24,
            boolean z25, boolean z26, boolean z27, boolean z28, boolean z29, boolean z30, boolean z31) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false);
        initialized = false;
    }

    public GameScreen(boolean z1, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8,
            boolean z9, boolean z10, boolean z11, boolean z12, boolean z13, boolean z14, boolean z15, boolean z16,
            boolean z17, boolean z18, boolean z19, boolean z20, boolean z21) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false);
    }

    private void layoutList() {
        // With bit 16 set the layout below is skipped and only a redraw is requested.
        if ((this.flags & 16) == 0) {
            int textHeight = areaHeight - topMargin;
            int arrowHeight = arrowImage.getHeight();
            // Subtracting (a << 2) - a reserves three arrow heights. For example, areaHeight 200,
            // topMargin 20 and an arrow height of 10 leave 150, and a line height of 16 gives 9
            // visible lines.
            textHeight -= (arrowHeight << 2) - arrowHeight;
            visibleCount = textHeight / lineHeight2;
            if (visibleCount > itemTotal) {
                visibleCount = itemTotal;
            }
            // Adds the three arrow heights back, so textHeight is again areaHeight - topMargin
            // (180 in the example) for centring the lines.
            textHeight += arrowHeight << 2;
            textHeight -= arrowHeight;
            if ((this.flags & 2) != 0) {
                scrollOffset = selectedIndex2;
            } else {
                // Centres the selection in the window. Selected index 2 with 9 visible lines gives
                // -2, which the next check clamps to 0. With 20 items and index 19 it gives 15,
                // which is clamped to 11 so the last window stays full.
                scrollOffset = selectedIndex2 - (visibleCount >> 1);
            }
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
            if (scrollOffset > itemTotal - visibleCount) {
                scrollOffset = itemTotal - visibleCount;
            }
            // Centres the visible lines vertically. In the example, 20 + (180 - 144) / 2 puts the
            // first line at 38.
            firstLineY = topMargin + ((textHeight - (visibleCount * lineHeight2)) >> 1);
            int groupIndex = groupOf(selectedIndex2);
            highlightStart = -1;
            int i = firstLineY;
            int j = scrollOffset;
            // Finds the top and bottom y of the visible lines that share the selected line's
            // group. highlightEnd is the bottom of the last such line.
            while (true) {
                if (j >= scrollOffset + visibleCount) {
                    break;
                }
                if (groupIndex == groupOf(j) && highlightStart == -1) {
                    highlightStart = i;
                }
                i += lineHeight2;
                if (groupIndex == groupOf(j)) {
                    highlightEnd = i;
                }
                ++j;
            }
            // Only the exact values 4 and 8 refresh the texts and images. dialogText is set only
            // once the entered text reaches minTextLength, and handleListInput needs it to be
            // non-null before it confirms.
            if (this.flags == 4 || this.flags == 8) {
                if (choices[1].length() >= minTextLength) {
                    dialogText = messages[14];
                    backImage = bgImageDefault;
                } else {
                    dialogText = null;
                    backImage = null;
                }
                if (choices[1].length() > 0) {
                    footnote = messages[13];
                    backImage2 = leftIconOn;
                } else {
                    footnote = messages[11];
                    backImage2 = bgImageAlt;
                }
            }
            // Measures the selected line's width in the focus font for the drawing code.
            selectedTextWidth = focusFont.measure(flatItems[selectedIndex2].toCharArray(), 0,
                    flatItems[selectedIndex2].length());
        }
        needsRedraw = true;
    }

    public final void handleListInput() {
        // The fire-style confirm applies only when confirmOnFire is set. Key 5 counts only while
        // bit 4 is clear.
        boolean v8 = (confirmOnFire && (isCellActive(14) || (isCellActive(5) && (flags & 4) == 0)));
        // Confirming also needs dialogText to be non-null. The cursorIds check applies only in
        // horizontal mode.
        if ((isCellActive(21) || v8) && (((flags & 7) != 0) || ((flags & 16) != 0) && cursorIds[selectedIndex2] != 0) && dialogText != null) {
            setCue(selectedIndex2);
        }
        // Key 22 cancels here only outside text entry, and only when a footnote is shown. In text
        // entry it deletes instead.
        if (((flags & 12) == 0) && isCellActive(22) && footnote != null) {
            setCue(-1);
        }
        if ((isCellActive(16) || isCellActive(8)) && ((flags & 16) == 0)) {
            moveSelection(1);
        }
        if ((isCellActive(15) || isCellActive(2)) && ((flags & 16) == 0)) {
            moveSelection(-1);
        }
        if ((isCellActive(18) || isCellActive(6)) && ((flags & 16) != 0)) {
            moveSelection(1);
        }
        if ((isCellActive(17) || isCellActive(4)) && ((flags & 16) != 0)) {
            moveSelection(-1);
        }
        if ((flags & 12) != 0) {
            boolean isDirty = false;
            if (isCellActive(10)) {
                selectionPending = !selectionPending;
            }
            if (isCellActive(22)) {
                if (getInputLength() <= 0) {
                    setCue(-1);
                } else {
                    removeLastChar();
                }
                lastItem = -1;
                isDirty = true;
            }
            // multi-tap text entry: repeated presses of one key cycle through its letters
            for (int i = 0; i < keyCodes.length; i++) {
                if (isCellActive(keyCodes[i])) {
                    if (keyLetters[i].length() > 0) {
                        if (i != lastItem) {
                            charIndex = 0;
                            if (getInputLength() >= 8) {
                                removeLastChar();
                            }
                            appendChar(keyLetters[i].charAt(0));
                        } else {
                            charIndex = (charIndex + 1) % keyLetters[i].length();
                            removeLastChar();
                            appendChar(keyLetters[i].charAt(charIndex));
                        }
                        // A key with a single letter clears lastItem, so pressing it again appends
                        // another copy instead of cycling.
                        if (keyLetters[i].length() <= 1) {
                            lastItem = -1;
                        } else {
                            lastItem = i;
                        }
                    }
                    isDirty = true;
                }
            }
            if (isDirty) {
                flattenItemLines();
                layoutList();
                // After 1000 units of gameTime without input, the block below ends the multi-tap
                // run, so the same key then starts a new character.
                lastInputTime = gameTime + 1000;
            }
            if (gameTime > lastInputTime) {
                lastItem = -1;
                charIndex = 0;
                needsRedraw = true;
            }
        }
        // A timeout found on one call is reported as cue -2 on the next call, one tick later.
        if (timedOut) {
            setCue(-2);
            timedOut = false;
        }
        if (lastMessageTime > -1 && lastMessageTime < gameTime) {
            timedOut = true;
            lastMessageTime = -1L;
        }
    }

    public GameScreen(boolean z1, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8,
            boolean z9, boolean z10, boolean z11, boolean z12, boolean z13, boolean z14, boolean z15, boolean z16,
            boolean z17, boolean z18, boolean z19, boolean z20, boolean z21, boolean z22) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false);
        // Reads the canvas size after the delegated constructors have run.
        this.canvasWidth = getWidth();
        this.canvasHeight = getHeight();
    }

    protected GameScreen(boolean z1, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7,
            boolean z8, boolean z9, boolean z10, boolean z11, boolean z12, boolean z13, boolean z14, boolean z15,
            boolean z16, boolean z17, boolean z18) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false);
        this.soundOn = false;
        // -1 means no track is playing, the same state that stopPlayer leaves.
        this.prevTrack = -1;
        this.currentTrack = -1;
    }

    protected GameScreen(boolean z1, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7,
            boolean z8, boolean z9, boolean z10, boolean z11, boolean z12, boolean z13, boolean z14, boolean z15,
            boolean z16, boolean z17, boolean z18, boolean z19, boolean z20, boolean z21, boolean z22, boolean z23,
            boolean z24, boolean z25, boolean z26, boolean z27, boolean z28) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false);
        this.resetTimer = -1;
        this.gameState = 0;
    }

    protected GameScreen(boolean z1, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7,
            boolean z8, boolean z9, boolean z10, boolean z11, boolean z12, boolean z13, boolean z14, boolean z15,
            boolean z16, boolean z17, boolean z18, boolean z19, boolean z20, boolean z21, boolean z22, boolean z23,
            boolean z24, boolean z25) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false);
    }

    public GameScreen(boolean z1, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8,
            boolean z9) {
        this(false, false, false, false, false, false, false, false, false, false, false, false);
        this.debugOverlay = false;
    }

    public final void refreshSelection() {
        if (selectedItem2 != -1) {
            selectItem(selectedItem2, true);
        }
    }

    private void clearDirtyFlag() {
        // Only the value 1 is cleared; any other value in that cell is left as it is.
        if (cardBoard[1][previousCursorCell] == 1) {
            cardBoard[1][previousCursorCell] = 0;
        }
    }

    private void removeLastChar() {
        // Does nothing when the text is empty, so extra deletes are harmless.
        if (choices[1].length() > 0) {
            choices[1] = choices[1].substring(0, choices[1].length() - 1);
        }
    }

    public final void showNotify() {
        // keyReleased calls this after clearing paused, which is how a paused game resumes.
        if (!paused) {
            resumeGame();
        }
    }

    public final void setActive(boolean status) {
        soundOn = status;
        // Deactivating also stops and releases any playing music.
        if (!status) {
            stopPlayer();
        }
    }

    public final void selectItem(int trackIndex, boolean loop) {
        // stopPlayer runs before the new track starts, so only one Player is ever held.
        // selectedItem2 records the track for refreshSelection to restart later.
        fadeTime = -1;
        stopPlayer();
        selectedItem2 = trackIndex;
        if (loop) {
            try {
                // The loop mark is set only for a valid index; any exception from the check or the
                // array is ignored and playback still starts.
                if (isValidIndex(trackIndex)) {
                    loopCounts[trackIndex] = -1;
                }
            } catch (Exception e) {
            }
        }
        playMusic(trackIndex, 0);
    }

    public void playerUpdate(Player musicPlayer, String event, Object obj) {
        if (event == PlayerListener.END_OF_MEDIA) {
            // Looping tracks are rewound to time 0 and started again. Any other track has its
            // Player closed at end of media.
            if (loopCounts[currentTrack] == -1) {
                try {
                    musicPlayer.setMediaTime(0L);
                    musicPlayer.start();
                } catch (Exception ignored) {
                }
            } else {
                try {
                    musicPlayer.close();
                } catch (Exception e2) {
                }
            }
        }
    }

    public final void stopPlayer() {
        int curTrack = currentTrack;
        if (musicPlayer != null && curTrack == currentTrack) {
            currentTrack = -1;
            prevTrack = -1;
            try {
                musicPlayer.close();
            } catch (Exception e2) {
            } finally {
                // musicPlayer is cleared even if close throws, so a later call does not close it
                // again.
                musicPlayer = null;
            }
        }
    }

    private void shuffleTable() {
        // Seeding with gameTime makes the same gameTime always give the same arrangement.
        Random random = new Random(gameTime);
        for (int x = 0; x < 24; x++) {
            // Picks swapIndex from x to 24. For x 0 that is any cell, and for x 23 it is 23 or 24,
            // so each arrangement of the 25 cells is equally likely for a uniform random source.
            int swapIndex = Math.abs(random.nextInt()) % (25 - x) + x;
            byte tmp = cardBoard[0][x];
            cardBoard[0][x] = cardBoard[0][swapIndex];
            cardBoard[0][swapIndex] = tmp;
            tmp = cardBoard[1][x];
            cardBoard[1][x] = cardBoard[1][swapIndex];
            cardBoard[1][swapIndex] = tmp;
            tmp = cardBoard[2][x];
            cardBoard[2][x] = cardBoard[2][swapIndex];
            cardBoard[2][swapIndex] = tmp;
        }
    }

    public final void resetSettings() {
        for (int column = 0; column < 2; column++) {
            for (int row = 0; row < 7; row++) {
                // Refills both rows from the first 7 entries of bonusTable. The names cycle
                // through characterNames, so with 3 names rows 0 to 6 get names 0, 1, 2, 0, 1, 2,
                // 0. characterNames must not be empty, or the remainder throws.
                highScores[column][row] = bonusTable[column][row];
                highScoreNames[column][row] =
                        characterNames[row % characterNames.length];
            }
        }
    }

    public final void writeFlags(DataOutputStream stream) {
        try {
            // The array length is not written, so the reader must already know how many booleans
            // to read.
            for (int i = 0; i < awards.length; i++) {
                stream.writeBoolean(awards[i]);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private String[] wrapText(int textIndex) {
        // Worked example: areaWidth 176 and borderWidth 8 leave 168. Layout mode 3 takes 4 more,
        // and a 16-pixel icon leaves 148 for wrapping.
        int maxWidth = areaWidth - borderWidth;
        if (layoutMode == 3) {
            maxWidth -= 4;
        }
        if (icons[textIndex] != null) {
            maxWidth -= icons[textIndex].getWidth();
        }
        return wrapStrings(focusFont, choices[textIndex], itemTexts2[textIndex], maxWidth);
    }

    private static int countNonZero(byte[] data) {
        int count = 0;
        for (int i = 0; i < data.length; i++) {
            if (data[i] != 0) {
                count++;
            }
        }
        return count;
    }

    static Hashtable readTable(DataInputStream stream) {
        try {
            // Reads an int count, then that many pairs of a UTF key and a value from readBytes. A
            // negative count fails in the Hashtable constructor and is passed on unchecked like
            // any read error.
            int size = stream.readInt();
            Hashtable hashtable = new Hashtable(size);
            for (int i = 0; i != size; ++i) {
                hashtable.put(stream.readUTF(), readBytes(stream));
            }
            return hashtable;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Reads a count char at offset followed by that many chars, each taken as an int.
    public static int[] decodeIntArray(int offset, String data) {
        // Each char is taken as its 16-bit value. For example, chars 2, 7, 9 at offset 0 give {7,
        // 9}. offset is a local copy, so the caller's position does not move.
        int count = data.charAt(offset);
        int[] values = new int[count];
        offset++;
        for (int i = 0; i < count; i++) {
            values[i] = data.charAt(offset++);
        }
        return values;
    }

    private void moveCursorDown() {
        // Moving down from the bottom row wraps to the same column in the top row: cell 22 gives
        // 27, which is 25 or more, so the cursor becomes 22 % 5 = 2.
        if (cursorCell + 5 >= 25) {
            cursorCell %= 5;
        } else {
            cursorCell += 5;
        }
    }

    private void moveCursorUp() {
        if (cursorCell - 5 >= 0) {
            cursorCell -= 5;
        } else {
            // Moving up from the top row wraps to the bottom row: cell 2 gives 25 + (2 - 5) = 22.
            cursorCell = 25 + (cursorCell - 5);
        }
    }

    public GameScreen(boolean z1, boolean z2, boolean z3, boolean z4) {
        this(false, false, false);
        this.lineHeight = 10;
        this.scrollX2 = 0;
        this.scrollY3 = 0;
    }

    public GameScreen(boolean z1, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8,
            boolean z9, boolean z10) {
        this(false, false, false, false, false, false, false, false, false);
        // -1 makes refreshSelection a no-op until selectItem has chosen a track.
        this.selectedItem2 = -1;
        this.fadeTime = -1;
    }

    public GameScreen(boolean z1, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8,
            boolean z9, boolean z10, boolean z11, boolean z12, boolean z13, boolean z14, boolean z15) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false);
        this.cacheSize = 0;
        this.levelIndex2 = -1;
    }

    public GameScreen(boolean z1, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8,
            boolean z9, boolean z10, boolean z11, boolean z12, boolean z13, boolean z14, boolean z15, boolean z16,
            boolean z17, boolean z18, boolean z19, boolean z20, boolean z21, boolean z22, boolean z23) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false);
    }

    public GameScreen(boolean z1, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8,
            boolean z9, boolean z10, boolean z11, boolean z12, boolean z13, boolean z14, boolean z15, boolean z16,
            boolean z17, boolean z18, boolean z19, boolean z20, boolean z21, boolean z22, boolean z23, boolean z24,
            boolean z25, boolean z26) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false);
        this.backImage2 = null;
    }

    public GameScreen(boolean z1, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8,
            boolean z9, boolean z10, boolean z11, boolean z12, boolean z13, boolean z14, boolean z15, boolean z16,
            boolean z17, boolean z18, boolean z19, boolean z20, boolean z21, boolean z22, boolean z23, boolean z24) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false);
        this.alphaLevel = 255;
        this.messages = null;
        this.hintTable = null;
    }

    public GameScreen(boolean z1, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8,
            boolean z9, boolean z10, boolean z11, boolean z12, boolean z13, boolean z14, boolean z15, boolean z16,
            boolean z17, boolean z18, boolean z19, boolean z20, boolean z21, boolean z22, boolean z23, boolean z24,
            boolean z25, boolean z26, boolean z27, boolean z28, boolean z29, boolean z30, boolean z31, boolean z32,
            boolean z33, boolean z34) {
        this(false, false, false, false, false, false, false);
    }

    /**
     * Field assignments after this(...) run once every delegated constructor has finished, so the
     * values set here override any set deeper in the chain.
     */
    public GameScreen() {
        this(false, false, false, false, false);
        this.mode2 = 1;
        this.mode3 = 1;
        this.canSave = true;
        this.soundOn = false;
    }

    public GameScreen(boolean z1, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8) {
        this(false, false, false, false, false, false, false, false, false, false);
        this.loadedSteps = 1;
        this.totalSteps = 2;
        this.busy = true;
    }

    public final boolean isLeftHeld() {
        // Key indices 7 and 9 also appear in isDownHeld, so holding one of them counts as two
        // directions at once.
        return isKeyHeld(17) || isKeyHeld(1) || isKeyHeld(4) || isKeyHeld(7);
    }

    public final boolean isRightHeld() {
        return isKeyHeld(18) || isKeyHeld(3) || isKeyHeld(6) || isKeyHeld(9);
    }

    public final boolean isDownHeld() {
        return isKeyHeld(16) || isKeyHeld(7) || isKeyHeld(8) || isKeyHeld(9);
    }
}
