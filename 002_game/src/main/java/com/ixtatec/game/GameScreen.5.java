/*
 * Runs a card game screen and the option lists and text shown around it. The board is three byte
 * rows of 25 entries each, read as a 5x5 grid: a seeded shuffle moves entries, and a cursor
 * (cursorCard) moves over the grid with wrap-around. Options are appended into parallel arrays
 * indexed by boxCount, and a cursor moves over them under the bits of flags. String tables load
 * lazily through splitLines and reload when the language changes. Several setters write into
 * per-slot arrays at dessertCount only when it is not -1. The constructors delegate along a chain
 * of overloads, and the no-argument one also starts a Ticker thread.
 */
package com.ixtatec.game;

import com.samsung.util.AudioClip;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements Runnable {
    /**
     * Declared volatile so a write made on one thread is seen by other threads without locking.
     */
    volatile boolean running;
    public static final int[][] levelTable;
    public static final int[] keyCodes;
    public static final boolean hasCursorImage;
    private Object syncObject;
    private static int[] frameDelays;
    private static int[][] boardLayouts;
    private static int[] bonusTimes;
    private static int[] bonusSpots;
    private static String[] labelsA;
    private static String[] labels;
    private static String[] labelsC;
    private static String[] hints;
    private static String[] dataFiles;
    private static String buildTitle;
    private static Image overlayImage;
    private static boolean isPaused;
    private static boolean isMuted;
    private static int levelNumber;
    private static int bonusPoints;
    public static int frameCounter;
    public static Image backgroundImage2;
    static Image barCenter;
    static Image barTile;
    protected boolean actionPending;
    protected boolean needsRedraw2;
    private Image activeImage;
    private Vector commandQueue;
    private StringBuffer inputBuffer;
    private char[][] textLines;
    private int[][] cellIds;
    private char[] charBuffer;
    private BitmapFont currentSkin;
    private Thread gameThread;
    private boolean busy;
    private AudioClip[] sounds;
    private int barHeight;
    private String[][] detailLines;
    private boolean active2;
    private int[] groupSizes;
    private boolean dataLoaded;
    private boolean isGameOver;
    private Image buffer;
    private int[] cellPositions;
    private Image bonusClockImage;
    private boolean[] checked;
    private Image[] frameImages;
    private byte[] dataBuffer;
    private char[][] buffers;
    private Image[] extraImages;
    private boolean hookedOnTarget;
    private BitmapFont altSkin;
    private boolean needsRedraw;
    /**
     * Three parallel rows of 25 bytes; shuffleCards moves the same column in all three rows, so
     * the entries for one card stay aligned.
     */
    private byte[][] boardState;
    private int focusIndex2;
    private String curSubtitle;
    private int[] groupIds;
    private int cursorRow;
    private BitmapFont backTileMap;
    private int locale;
    private byte[] buffer2;
    private int byteTotal;
    private int[] cellFlags;
    private BitmapFont arrowPainter;
    private int bouquetCount;
    private String currentTitle;
    private String[] activeLabels;
    private int elapsed2;
    private int currentLevel;
    private int tickCount;
    private int frameCounter2;
    private int animStep;
    private int cursorX2;
    private int colCount;
    private int ballX;
    private boolean ended;
    /**
     * Grid index from 0 to 24: row is cursorCard / 5 and column is cursorCard % 5.
     */
    private int cursorCard;
    private int barWidth;
    private boolean gameOver;
    private int dragOffset;
    private int alignment;
    private int animSpeed;
    private int deckSize;
    private int initialLevel;
    private int prevState;
    private int cursorPos;
    private int animationTarget;
    private int lastTick;
    private int actionCounter;
    private int bestScore;
    private int bonusCount2;
    private int packageCount;
    private int ribbonCount;
    private int cellWidth;
    private int blinkState;
    private int flowerType;
    private int boardSize;
    private int candleCount;
    private int bestStreak;
    private int lastSoundIndex;
    private int partyGuests;
    private int flashCount;
    /**
     * Bit 0x10 makes the option cursor wrap over boxCount; bit 2 lowers its upper clamp to
     * itemCount - lightLevel; bit 1 makes moves jump between groups.
     */
    private int flags;
    private int bottomY;
    private int lightLevel;
    private int cursorIndex;
    private int boxCount;
    private int cursor;
    private int left;
    private int mood;
    private int regionWidth;
    private int itemCount;
    private int regionY;
    public int focusIndex;
    public BitmapFont board;
    public Image buttonImage;
    public Image bannerImage;
    public int marginY;
    public int offsetX;
    public long deadline2;
    public Image arrowDownImage;
    public Image bottomImage;
    public Image bottomBarImage;
    public BitmapFont heroSprite;
    public String descriptionText;
    public String[] menuItems;
    public boolean drawn;
    public int nextScreen;
    public int cursorX;
    public int cursorY;
    public int chapterFrom;
    public int scrollY;
    public int clipHeight;
    int chosenIndex;
    Layout host;
    byte[][] cachedChunks;
    byte[] cachedBytes;
    Hashtable cacheMap;
    short[] commandStream;
    boolean[] savedFlags;
    Object bufferLock;
    Image[] iconList;
    Hashtable cardNames;
    byte[][] cardData;
    int gridWidth;
    int gridHeight;
    int elapsed;
    int blinkPhase;
    int centerY;
    /**
     * Offset subtracted from outside indexes before they are used in savedFlags, chosenIndex and
     * levelTable, so callers pass absolute numbers.
     */
    int baseIndex;
    char[][] hintLines2;
    Hashtable cacheEntries;
    Hashtable bonusTable;
    byte[] saveData;
    Image clockImage;
    Image buttonImage2;
    int[] buttonIds;
    int[] animationIndexes;
    byte[] buffer3;
    BitmapFont activeSkin;
    byte[] footerBytes;
    Image counterImage;
    String[] entries;
    String[] buttonLabels;
    Image posImage;
    String caption;
    boolean finished;
    boolean isChecked;
    String header;
    String[] messages;
    boolean isRepeating;
    String[] detailTexts;
    String footer;
    boolean isAutoSave;
    Image cakeImage;
    boolean hidden;
    boolean isHovered;
    boolean confirmed;
    boolean changed;
    boolean delayed;
    boolean visible;
    int queueHead;
    boolean animating;
    int angle;
    int bagSize;
    int combo;
    int countdown;
    int kills;
    /**
     * Slot index for the per-slot arrays, or -1 when no slot is chosen; the slot setters do
     * nothing while it is -1.
     */
    int chunkCount;
    int dimension;
    int dessertCount;
    int alphaLimit;

    public final int getCurrentCode() {
        // Picks the column two past the frame count in the current layout row; for example, frame
        // count 3 reads column 5. An index past the table gives 0.
        if (currentLevel < boardLayouts.length)
        {
            int abc = getFrameCount() + 2;
            return boardLayouts[currentLevel][abc];
        }
        else
        {
            return 0;
        }
    }

    public final boolean isAtEnd() {
        // True only when the current layout's first entry is a backslash character and that layout
        // is the last row of the table; -1 means no layout is chosen.
        if (currentLevel != -1 && boardLayouts[currentLevel][0] == '\\')
        {
            return (currentLevel == boardLayouts.length - 1 ? true : false);
        }
        else
        {
            return false;
        }
    }

    public static boolean isDemoMode() {
        // Reads an application property from the running MIDlet; only the exact value "Y" enables
        // demo mode, and a missing property gives false.
        String s = ((MIDlet) DDW.midlet).getAppProperty("UNITYDEMOMODE");
        return (s != null && s.equals ( "Y" ));
    }

    public final boolean isBannerShowing() {
        // The banner counts as showing only while counterImage is set and fewer than 2000 units of
        // elapsed have passed since showText reset it.
        if (this.counterImage != null && this.elapsed < 2000)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public final boolean hasMultipleEntries() {
        return (this.buttonLabels.length > 1);
    }

    public final boolean hasSelection() {
        // -1 marks that nothing is selected.
        return (this.blinkPhase != -1);
    }

    public final boolean isSelected() {
        return (currentLevel != -1);
    }

    public final boolean hasSaveData() {
        return (this.saveData != null);
    }

    public final boolean isSelected2() {
        // True when no command stream is loaded.
        return (this.commandStream == null);
    }

    private boolean isTimerRunning() {
        return (animSpeed > 0);
    }

    public final int getTopBarHeight() {
        // Gives zero when the image is absent, so layout sums still work without a top bar.
        if (this.cakeImage != null)
        {
            return this.cakeImage.getHeight();
        }
        else
        {
            return 0;
        }
    }

    public final int getBottomBarHeight() {
        if (this.buttonImage2 != null)
        {
            return this.buttonImage2.getHeight();
        }
        else
        {
            return 0;
        }
    }

    public final int getViewWidth() {
        // With no board loaded, a 128 by 80 view is assumed.
        return (this.board != null) ? this.board.width : 128;
    }

    public final int getViewHeight() {
        return (this.board != null) ? this.board.height : 80;
    }

    public final void loadSharedStrings() {
        // Loads only on first use; setLanguage clears the table and calls this again to reload it.
        if (messages == null)
        {
            messages = splitLines("/shared_");
        }
    }

    public final void loadMenuStrings() {
        if (menuItems == null)
        {
            menuItems = splitLines ( "/menu_");
        }
    }

    public GameScreen(boolean flag) {
        this(false, false);
        barHeight = -1;
        queueHead = 0;
    }

    public final void reopenSaved() {
        // -1 marks that no sound is remembered; refresh sets it back to -1, so nothing is replayed
        // afterwards.
        if (lastSoundIndex != -1)
        {
            setSound(lastSoundIndex, true);
        }
    }

    private void clearMark() {
        // Clears the mark in row 1 at column candleCount only if that mark is exactly 1; other
        // values stay as they are.
        if (boardState[1][candleCount] == 1)
        {
            boardState[1][candleCount] = 0;
        }
    }

    // Shuffles the 25 cards, keeping the three rows of each card together, with a seeded generator.
    private void shuffleCards() {
        // The same deadline2 seed always gives the same order. Each pass swaps position b with a
        // random position from b to 24, so b=0 picks from 25 places and b=23 from only 23 or 24.
        // The last place is left as it is because it has only one choice.
        Random random = new Random(deadline2);
        for (byte b = 0; b < 24; b = (byte) (b + 1))
        {
            int i = (Math.abs(random.nextInt()) % (25 - b)) + b;
            byte b1 = boardState[0][b];
            boardState[0][b] = boardState[0][i];
            boardState[0][i] = b1;
            b1 = boardState[1][b];
            boardState[1][b] = boardState[1][i];
            boardState[1][i] = b1;
            b1 = boardState[2][b];
            boardState[2][b] = boardState[2][i];
            boardState[2][i] = b1;
        }
    }

    public final void setViewport(int i, int j, int k, int l) {
        bestScore = i;
        partyGuests = j;
        ribbonCount = k;
        packageCount = l;
    }

    public final void showText(BitmapFont font, int k, String s) {
        elapsed = 0;
        activeSkin = font;
        centerY = k;
        // The font passed in is stored in activeSkin, while the wrap to 128 pixels is measured
        // with heroSprite; resetting elapsed restarts the banner timing.
        hintLines2 = wrapText(heroSprite, s.toCharArray(), 128, null);
    }

    public final void setClipRegion(Graphics graphics, int i, int j) {
        // Clips drawing to one board-sized rectangle whose corner is at the given point.
        graphics.setClip(i, j, board.width, board.height);
    }

    public final void addOption(String s, String as[], int value) {
        addOptionImage(s, as, value, null);
    }

    public GameScreen(boolean flag, boolean flag1, boolean flag2) {
        // Each constructor in this chain runs its delegate first, so the fields it assigns
        // afterwards replace whatever the delegate set; the boolean arguments only pick an
        // overload.
        this(false, false, false, false);
    }

    public GameScreen(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15) {
        this(false, false, false);
        descriptionText = null;
        chapterFrom = -1;
        kills = -1;
        nextScreen = 0;
    }

    public GameScreen(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10) {
        this(false, false, false, false, false, false, false);
        needsRedraw2 = false;
    }

    public GameScreen(boolean flag, boolean flag1, boolean flag2, boolean flag3) {
        this(false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public GameScreen(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12) {
        this(false, false, false, false, false, false);
        lastSoundIndex = -1;
        countdown = -1;
    }

    public GameScreen(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
        chunkCount = 0;
        dessertCount = -1;
    }

    public GameScreen(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, 
                false, false, false);
    }

    public GameScreen(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13) {
        this(false, false, false, false, false, false, false, false, false, false, false);
        cellWidth = 0;
        flashCount = 0;
        hookedOnTarget = false;
    }

    public GameScreen(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18, boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23, boolean flag24) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
        this.bannerImage = null;
    }

    protected GameScreen(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18, boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23, boolean flag24, boolean flag25, boolean flag26, boolean flag27, boolean flag28, boolean flag29, boolean flag30, boolean flag31) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public final void paintAt(Graphics graphics, boolean flag, int i) {
        // Converts board coordinates to screen coordinates: it subtracts the horizontal offset and
        // shifts the vertical position by scrollY minus clipHeight.
        drawCursor(graphics, cursorX - offsetX, cursorY + scrollY - clipHeight, flag, i);
    }

    public final void setScrollClip(int i, int j, int k, int l) {
        // Moves both corners into board space by the same offsets that paintAt applies.
        board.setBounds(i - offsetX, j - clipHeight, k - offsetX, l - clipHeight);
    }

    public final void setScrolledClip(int i, int j, int k, int l) {
        board.setBounds(i, j - scrollY, k, l - scrollY);
    }

    public final void paintScrolled(Graphics graphics) {
        board.paint(graphics, 0, scrollY, offsetX, clipHeight);
    }

    public final void paintMain(Graphics graphics) {
        setClipRegion(graphics, 0, scrollY);
    }

    public final void paintMainAt(Graphics graphics) {
        drawBorders(graphics, 0, scrollY, 0);
    }

    public final boolean isFlagged(int i) {
        // i is absolute; an i below baseIndex gives a negative index and throws.
        return savedFlags[i - baseIndex];
    }

    public final void selectIndex(int i) {
        // Stores the index relative to baseIndex and flags a redraw.
        chosenIndex = i - baseIndex;
        needsRedraw2 = true;
    }

    public final void keyReleased(int i) {
        moveTo(i, 2);
    }

    // The cards form a 5x5 grid; horizontal moves wrap within the row.
    private void moveHorizontal(int i) {
        // The extra 5 keeps the sum positive on left moves. For example, card 9 (row 1, column 4)
        // moved +1 gives 5 + 0 = 5, and card 5 moved -1 gives 5 + (5+4)%5 = 9, staying in row 1.
        cursorCard = (cursorCard / 5) * 5 + (5 + (i + cursorCard)) % 5;
    }

    private void moveDown() {
        // From the bottom row the cursor wraps to the top row in the same column: 22 becomes 2.
        if (cursorCard + 5 >= 25)
        {
            cursorCard %= 5;
        }
        else
        {
            cursorCard += 5;
        }
    }

    private void moveUp() {
        if (cursorCard - 5 >= 0)
        {
            cursorCard -= 5;
        }
        else
        {
            // From the top row the cursor wraps to the bottom row in the same column: 2 becomes 25
            // + (2-5) = 22.
            cursorCard = 25 + (cursorCard - 5);
        }
    }

    private int computeScrollOffset() {
        // Growth begins only after 1500 units of elapsed. After that the offset grows with the
        // square of the excess: at elapsed 2000 with a view height of 80, the excess is 500, so
        // 80*500*500/250000 = 80 is added to scrollY + 40.
        int bg_loop = (1500 < elapsed) ? (elapsed - 1500) : 0;
        return ((getViewHeight() * bg_loop * bg_loop / 250000) + (scrollY + (getViewHeight() >> 1)));
    }

    public static int getDeployedValue() {
        // A missing or non-numeric property gives 0.
        String s = ((MIDlet) DDW.midlet).getAppProperty("UNITYDEPLOYED");
        if (s != null)
        {
            try
            {
                return Integer.parseInt(s);
            }
            catch (Exception e)
            {
            }
        }
        return 0;
    }

    public static void openUrl(String url) {
        // Any failure of the platform request is swallowed, so callers get no signal that the URL
        // did not open.
        try {
            ((MIDlet) DDW.midlet).platformRequest(url);
        } catch (Exception exception) {
        }
    }

    public static Image loadImage(String path) {
        // A missing or unreadable image gives null instead of an exception, so setTheme can leave
        // image fields null.
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    public final boolean loadSound(String path, int index) {
        // Any of the three caught failures returns false; because the assignment never completes,
        // the slot keeps its earlier clip.
        try {
            this.sounds[index] = new AudioClip(1, path);
        } catch (IllegalArgumentException e) {
            return false;
        } catch (NullPointerException e) {
            return false;
        } catch (IOException e) {
            return false;
        }

        return true;
    }

    public static final BitmapFont getSkin(int skinType) {
        // Type 0 selects the outlined font and 1 the plain one; any other value gives null.
        switch (skinType) {
        case 0:
            return BitmapFont.load("/outlined");
        case 1:
            return BitmapFont.load("/plain");
        default:
            return null;
        }
    }

    public static final DataInputStream openResource(String path) {
        // The lookup goes through the Class of the path string, so a path beginning with '/' is
        // resolved from the root of the resources.
        InputStream inputStream = path.getClass().getResourceAsStream(path);
        return new DataInputStream(inputStream);
    }

    public final int getTitleOffset() {
        // Half the centre piece's height minus the tile's height; for example, a centre of 20 and
        // a tile of 6 give 10 - 6 = 4.
        int titleTileHeight = barTile.getHeight();
        int titleCenterHeight = barCenter.getHeight();
        return (titleCenterHeight >> 1) - titleTileHeight;
    }

    public final int getDetailCount() {
        return this.dimension - this.getCount();
    }

    public final int getRowOffset() {
        // Line height plus two pixels of spacing between rows.
        int height = this.heroSprite.lineHeight;
        return height + 2;
    }

    private int getInputLength() {
        // Slot 1 of detailTexts holds the text being edited; backspace changes that same slot.
        return this.detailTexts[1].length();
    }

    public final int getMaxCount() {
        // Caps the count at the buffer's length, so a count taken from boardSize cannot run past
        // buffer2.
        return Math.min(this.buffer2.length, this.boardSize);
    }

    // Bits 16-23 of the current value.
    public final int getRed() {
        // For example, a value of 0x12AB34 gives 0x12, which is 18.
        return this.getCurrentValue() >> 16 & 255;
    }

    private int getHalfWidth() {
        // With no board this gives 64, half of the default width of 128.
        return (0 + (this.getViewWidth() >> 1));
    }

    private final void clearMove() {
        int i = this.cursorCard % 5;
        this.cursorX2 = 0 + 0;
        int row = this.cursorCard / 5;
        this.cursorRow = 0 + 0;
    }

    public final void initBuffers() {
        // Both byte buffers get the same fixed size; bufferLock is a fresh object each call, so a
        // lock held on an earlier object no longer shuts out callers.
        this.footerBytes = new byte[23];
        this.buffer3 = new byte[23];
        this.bufferLock = new Object();
    }

    public final void initState() {
        this.finished = false;
        this.isChecked = false;
        this.isRepeating = false;
        this.isAutoSave = false;
        this.hidden = false;
        // New tables drop every entry cached before the call.
        this.cacheMap = new Hashtable();
        this.cardNames = new Hashtable();
        this.cacheEntries = new Hashtable();
        this.isHovered = false;
        this.bonusTable = new Hashtable();
        this.cachedBytes = null;
    }

    public final void hideNotify() {
        // The canvas system calls hideNotify when the screen leaves the display; it takes the same
        // path as pauseGame.
        resume();
    }

    public final void pauseGame() {
        resume();
    }

    public final void resumeGame() {
        releaseLock();
    }

    public final void showNotify() {
        // The canvas system calls showNotify when the screen returns to the display, and it takes
        // the same path as resumeGame.
        releaseLock();
    }

    public static void setLevel(int level) {
        // The static state is shared by every screen. The time text is rebuilt right after the
        // level changes, and the game is marked paused.
        levelNumber = level;
        updateTimeText();
        isPaused = true;
    }

    public static void setStage(int points) {
        bonusPoints = points;
        isPaused = true;
        isMuted = true;
        updateTimeText();
    }

    public final void addOptionImage(String s, String[] as, int value, Image image) {
        // Appends to the parallel arrays at boxCount; once cellPositions is full, further calls
        // are ignored without notice. New entries start checked.
        if (boxCount < cellPositions.length)
        {
            detailTexts[boxCount] = s;
            detailLines[boxCount] = as;
            cellPositions[boxCount] = value;
            frameImages[boxCount] = image;
            checked[boxCount] = true;
            boxCount++;
        }
    }

    public final void addOptionFlagged(String s, String as[], boolean flag, int value, Image image, Image image1) {
        // The extra image is placed at boxCount before the add moves past it. The checked value of
        // the entry just added is then replaced by flag.
        extraImages[boxCount] = image1;
        addOptionImage(s, as, value, image);
        checked[boxCount - 1] = flag;
        // gameOver becomes true once more than one option exists and is never reset here.
        gameOver = boxCount > 1 || gameOver;
    }

    private void setRegion(int left, int top, int width, int bottom) {
        this.left = left;
        regionY = top;
        regionWidth = width;
        bottomY = bottom;
    }

    public final void setCursorPos(int chapter, int killCount) {
        chapterFrom = chapter;
        kills = killCount;
    }

    protected final void setOrigin(int i, int j) {
        gridWidth = i;
        gridHeight = j;
    }

    public final void setSkins(BitmapFont arrowPainter, BitmapFont altSkin) {
        this.arrowPainter = arrowPainter;
        this.altSkin = altSkin;
    }

    public final void markDirty() {
        animating = true;
        isGameOver = true;
    }

    public final void refresh() {
        // Clearing lastSoundIndex means a later reopenSaved replays nothing.
        countdown = -1;
        lastSoundIndex = -1;
        stopSounds();
    }

    public final void startCountdown() {
        // Any playing sound is stopped first, so sound 2 starts on its own.
        countdown = 1600;
        stopSounds();
        playSound(2);
    }

    public final void dispatchEvents() {
        host.dispatch(this);
    }

    public final void resetBoardStep() {
        board.step = 0;
    }

    public final void clearSaveData() {
        saveData = null;
        angle = 0;
        bagSize = 0;
        combo = 0;
        visible = true;
    }

    public final void clearSelection() {
        // setMode writes this zero into buttonIds only when a slot is chosen. alignment and
        // flowerType use -1 to mean none.
        deckSize = 0;
        setMode(deckSize);
        busy = false;
        hookedOnTarget = false;
        activeImage = null;
        actionPending = false;
        active2 = true;
        lastTick = 0;
        elapsed2 = 0;
        frameCounter2 = 0;
        bonusCount2 = 0;
        bestStreak = 0;
        alignment = -1;
        flowerType = -1;
    }

    public GameScreen() {
        this(false);
        // Runs after the whole constructor chain has finished, then starts the Ticker on a thread
        // at the highest standard priority (10) if none is running yet.
        initialLevel = 1;
        prevState = 1;
        dataLoaded = true;
        isGameOver = false;
        if (gameThread == null)
        {
            Ticker ticker = new Ticker(this);
            gameThread = new Thread(ticker);
            gameThread.setPriority(10);
            gameThread.start();
        }
    }

    private void backspace() {
        // An empty text is left as it is.
        if (detailTexts[1].length() > 0)
        {
            detailTexts[1] = detailTexts[1].substring(0, detailTexts[1].length() - 1);
        }
    }

    public final void setData(byte[] bs) {
        // The byte array is stored only when a slot is chosen; otherwise the call does nothing.
        if (dessertCount != -1)
        {
            cachedChunks[dessertCount] = null;
            cachedChunks[dessertCount] = bs;
        }
    }

    public final void setExtraData(byte[] bs) {
        if (dessertCount != -1)
        {
            cardData[dessertCount] = null;
            cardData[dessertCount] = bs;
        }
    }

    public final void setCounter(int i) {
        if (dessertCount != -1)
        {
            animationIndexes[dessertCount] = i;
        }
    }

    public final void setMode(int i) {
        if (dessertCount != -1)
        {
            buttonIds[dessertCount] = i;
        }
    }

    public final void setHeader(String header) {
        // changed is set only when the value really differs, so setting the same text again leaves
        // it untouched.
        if (!equalStrings(this.header, header))
        {
            this.header = header;
            this.changed = true;
        }
    }

    public final void setCaption(String caption) {
        if (!equalStrings(this.caption, caption))
        {
            this.caption = caption;
            this.changed = true;
        }
    }

    public final void setFooter(String footer) {
        if (!equalStrings(this.footer, footer))
        {
            this.footer = footer;
            this.changed = true;
        }
    }

    private void setDelay(int cursor) {
        // Only the first call is recorded until delayed is cleared again; later calls are ignored.
        if (!delayed)
        {
            this.cursor = cursor;
            delayed = true;
        }
    }

    public final void setLanguage(int language) {
        // The field alphaLimit holds the language. Only tables already loaded are reloaded;
        // unloaded ones stay null and load lazily in the new language. The selection is applied
        // again when there is more than one entry.
        if (alphaLimit != language) {
            alphaLimit = language;
            if (messages != null)
            {
                messages = null;
                loadSharedStrings();
            }
            if (menuItems != null)
            {
                menuItems = null;
                loadMenuStrings();
            }
            if (hasMultipleEntries())
            {
                Layout.applySelection(DDW.midlet, getSelectedOption());
            }
        }
    }

    public final void setTheme(int theme) {
        mood = theme;
        // Each theme loads only the images it needs; images loaded by an earlier theme are not
        // cleared. The down arrow is loaded for every theme.
        switch (mood) {
        case 1:
            bottomBarImage = loadImage("/bottombar.png");
            break;

        case 13:
            bottomBarImage = loadImage("/bottombar.png");
            iconList = new Image[2];
            break;

        case 14:
            bottomBarImage = loadImage("/bottombar.png");
            bottomImage = loadImage("/bottombar.png");
            clockImage = loadImage("/bonusclock.png");
            posImage = loadImage("/menupossk.png");
            break;

        case 15:
            bonusClockImage = loadImage("/bonusclock.png");
            break;
        }
        arrowDownImage = loadImage("/arrowdown.png");
    }

    // Flag 0x10 wraps the cursor over the boxes; otherwise it is clamped to the items.
    private void setCursorIndex(int index) {
        cursorIndex = index;
        if ((flags & 0x10) == 0) {
            int dw;
            if ((flags & 2) == 0)
            {
                // For example, with 10 items the index is clamped to 0..9, or to 0..6 when flag 2
                // is set and lightLevel is 4.
                dw = itemCount - 1;
            }
            else
            {
                dw = itemCount - lightLevel;
            }
            if (cursorIndex < 0)
            {
                cursorIndex = 0;
            }
            if (cursorIndex > dw)
            {
                cursorIndex = dw;
            }
            layoutRows();
        }
        else
        {
            // For example, with 4 boxes an index of 5 becomes 1.
            cursorIndex %= boxCount;
            layoutRows();
        }
    }

    // Flag 1 moves the cursor to the next item of another group.
    private void moveCursor(int i) {
        // Steps by i with wrap-around over itemCount until it reaches an item in a different
        // group. If all items share one group, the loop comes back to the start and the cursor
        // does not move.
        if ((flags & 1) != 0) {
            int cy = cursorIndex;

            do
            {
                cy = (i + cy + itemCount) % itemCount;
                if (findGroup(cy) != findGroup(cursorIndex))
                {
                    setCursorIndex(cy);
                    return;
                }
            }
            while (cursorIndex != cy);
        }
        else if ((flags & 0x10) != 0)
        {
            // boxCount is added before the modulo so a step of -1 from 0 gives boxCount - 1 and
            // not a negative index.
            setCursorIndex((i + cursorIndex + boxCount) % boxCount);
        }
        else
        {
            setCursorIndex(cursorIndex + i);
        }
    }

    private int findGroup(int i) {
        int j = 0;
        for (int group = 0; group < boxCount; ++group) {
            // Adds up the group sizes in order. With sizes {3, 2}, index 4 passes 3 and lands
            // under 5, giving group 1; an index of 5 or more gives -1.
            j += this.groupSizes[group];
            if (i < j)
            {
                return group;
            }
        }
        return -1;
    }

    public final boolean hasEntry(int i, int j) {
        // Scans the row of levelTable chosen by i relative to baseIndex for the value j.
        for (int i2 = 0; i2 < levelTable[i - baseIndex].length; i2++)
        {
            if (j == levelTable[i - baseIndex][i2])
            {
                return true;
            }
        }
        return false;
    }

    private void buildMenu(int i, String s) {
        String as[] = this.entries;
        // Both the header value and each option value keep i in the low 16 bits, with the tag or
        // entry index above them; for example, entry 2 with i = 7 gives 0x20007.
        initView(menuItems[26], messages[14], s, 255 << 16 | i, 1, 1, true);
        for (int i2 = 0; i2 < as.length; i2++)
        {
            addOption(as[i2], null, i2 << 16 | i);
        }
        selectRow(-1);
    }
}
