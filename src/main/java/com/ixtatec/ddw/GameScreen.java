package com.ixtatec.ddw;
import com.ixtatec.scores.BitmapFont;
import com.ixtatec.scores.DDW;
import com.ixtatec.scores.ScoreWorker;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas
implements Runnable, PlayerListener
{
/*
 * Runs a full-screen MIDP game canvas with a board of 25 cells holding twelve pairs of tiles and
 * one centre tile, along with grouped menus, wrapped text, soft-key labels and stored records.
 * Menu navigation goes through moveSelection and setSelection, which read flags, itemTotal and
 * visibleCount and share the groupSizes partition with groupOf. Board contents live in the rows of
 * cardBoard: resetBoard lays them out and fillBoard refills them. Scoring adds the per-move deltas to
 * running totals and marks collected items in per-level tables, and buildSummary turns the
 * collected items into at most two lines of text. The overloaded constructors ignore their
 * arguments and call one another in a chain; the protected 29-argument one calls GameCanvas, and
 * each outer link sets its own fields only after the inner call returns.
 */
	/**
	 * Volatile, so a false written on one thread, as stopGame does, is seen by any other thread
	 * that reads the flag.
	 */
    volatile boolean running;
/*
 * A game canvas that keeps one screen's list, menu and text-entry state, a 5 by 5 board, music
 * playback and a few helpers for resources, record stores and streams. handleListInput polls key
 * state each tick, moves the selection or edits the text held in choices[1], and calls layoutList,
 * which recomputes the visible window and raises needsRedraw. The outcome of a list is left in
 * cue, which currentIndex turns into a chosen value. Music runs through selectItem, stopPlayer and
 * playMusic, with playerUpdate rewinding tracks marked to loop. The numbered boolean constructors
 * call one another in a chain, each setting a few fields once the deeper ones have run.
 */
    volatile int gameState;
    public static final int[][] HUD_LAYOUT;
    public static final int[] BORDER_COLORS;
    public static final int[] FILL_COLORS;
    public static final int[] HIGHLIGHT_COLORS;
    public static final String[] CARD_SHEET_PATHS;
    public static final boolean BUTTON_STYLE_SHADOW;
    public static final boolean IS_ALT_LAYOUT;
    public static final int FRAME_PAD;
    public static final int HEADER_PAD;
    public static final int FOOTER_PAD;
    public static final int SIDE_PAD;
    public static final int TEXT_TOP_PAD;
    public static final int TEXT_BOTTOM_PAD;
    public static final int LINE_SEPARATION;
    /**
     * paint holds this monitor for all normal drawing, including the tableText overlay, so code
     * that synchronizes on it cannot run in the middle of a frame.
     */
    private Object paintLock;
    public int focusIndex;
    public int scrollPos;
    private static int[][] defaultScoreTimes;
    private static boolean musicOn;
    private static Image sharedBackground;
    /**
     * Script rows. Column 0 is the step kind (13, 14, 15, 92, 94, 95, 17 and others) and column 1
     * a text index. Later columns depend on the kind; for kind 13, columns 2 to 7 are firstItemId,
     * itemIdEnd, rowCount, firstBonusId, bonusIdCount and bonusPoolSize.
     */
    private static int[][] levelTable;
    /**
     * Maps a kind-14 row's column 1 to a hintTable index for the preview title in buildMenu case
     * 95; cardTitleIndices does the same for other kinds.
     */
    private static int[] objectTitleIndices;
    private static String scoreText;
    /**
     * Each entry is an index into hintTable; case 37 lists them all, and case 39 picks one through
     * selectedItem, which must be a valid index here.
     */
    private static int[] ratingLabelIndices;
    private static String[] stageIconPaths;
    private static int[] cardTitleIndices;
    private static String[] defaultScoreNames;
    /**
     * scenePaths, itemMapPaths, resourcePrefixes and sceneDataPaths are parallel arrays all indexed by a row's column
     * 1.
     */
    private static String[] scenePaths;
    private static String[] itemMapPaths;
    private static String[] resourcePrefixes;
    private static String[] sceneDataPaths;
    private static String dataPath;
    private static Image cardSheet;
    private static boolean hasBonus;
    private static boolean soundEnabled;
    /**
     * Number of frames a board scroll lasts in state 15. The cursor cell is swapped on the
     * half-way frame.
     */
    private static int flipFrames;
    private static int bonusTime;
    private static int bonusThreshold;
    private static int minBonus;
    /**
     * Static copy of gameState; layout 7 reserves an extra boldFont line when it equals 95.
     */
    public static int currentLevel;
    /**
     * Static; while true paint skips the lock and draws only the multilingual continue prompt.
     */
    public static boolean paused;
    static Image rightCapImage;
    static Image leftCapImage;
    static Image barImage;
    static Image arrowImage;
    protected boolean hasPendingSave;
    protected int pointerX;
    protected int pointerY;
    protected boolean hasFocus;
    protected int keyDelay;
    protected int repeatCount;
    private static String[] promptLines;
    /**
     * When true, every board cell whose state is not 3 is treated as state 2.
     */
    private boolean isLocked;
    private Image hintImage;
    private Vector keywordList;
    private StringBuffer textBuffer;
    private char[][] glyphRows;
    private int[][] glyphIndices;
    private char[] charBuffer;
    private int[] cursorIds;
    private BitmapFont font;
    private long lastInputTime;
    private Thread gameThread;
    /**
     * Loading script: each code is one loading step. Steps run from scriptIndex for up to 100 ms
     * per frame, and the array is set to null once every step has run.
     */
    private short[] scriptCodes;
    private String[][] itemTexts;
    private char[][] footerChars;
    private String[] defaultMenu;
    private Image buttonImage;
    /**
     * Extra lines for each selectable entry in layout 7; a rule is drawn just above the second
     * line.
     */
    private String[][] itemDetails;
    private int lineHeight;
    boolean needsRepaint;
    public boolean soundOn;
    private boolean canSave;
    private Image backdrop;
    private boolean audioProbeSilent;
    private Image gridImage;
    private boolean[] tileVisible;
    Image[] iconImages;
    private static String[] menuLabels;
    private int frameIndex;
    private boolean inputBlocked;
    private byte[] configData;
    private int textOffset;
    private String[] pageLines;
    private Image[] digitImages;
    public Image frameImage;
    private char[][] wrappedLines;
    private byte[] saveData;
    /**
     * drawMessage draws only while this is true and clears it after layouts 13 to 15; paint sets
     * it for codes 12 and 69 when the frame is rebuilt.
     */
    boolean dirty;
    public int selectedItem;
    /**
     * Absolute wall-clock time in milliseconds, set one second ahead by action 55 and ten seconds
     * ahead by action 65.
     */
    long deadlineMillis;
    private BitmapFont titleFont;
    byte[][] savedBonusItems;
    private boolean loading;
    private int loadProgress;
    private String[] helpLines;
    int[] savedBonusCounts;
    public BitmapFont smallFont;
    /**
     * One byte per placed sprite: 0 means empty, otherwise the value minus one is the listMenu
     * frame to draw.
     */
    byte[] bufferData;
    private int recordIndex;
    private boolean recordLoaded;
    public int pageIndex;
    String savedText;
    private int[] lineWidths;
    private int pageCount;
    private BitmapFont cursorSprite;
    private int cursorFrame;
    private BitmapFont iconSprite;
    private int messageTimer;
    private boolean messageVisible;
    private String messageText;
    private int menuTop;
    private String titleText;
    private int menuHeight;
    private String subtitleText;
    private int menuWidth;
    private boolean menuVisible;
    private int menuLeft;
    private String hintText;
    private int itemCount;
    private int firstVisibleItem;
    private String[] menuItems;
    private int selectedMenuItem;
    private int animX;
    private int animY;
    private int animStep;
    private int animDelay;
    private int countdown;
    private int elapsedSeconds;
    private int bonusPoints;
    private int penaltyPoints;
    private int comboCount;
    public int lifeMax;
    private int levelScore;
    public int lastScore;
    private int bestScore;
    public int cursorX;
    public int cursorY;
    private int dragStartX;
    private int dragStartY;
    public int dragX;
    public int dragY;
    private int offsetX;
    private int offsetY;
    private int tileWidth;
    private int tileHeight;
    private int columns;
    private int rows;
    private int boardLeft;
    private int boardTop;
    private int boardWidth;
    private int headerHeight;
    private int customerCount;
    private int servedCount;
    private int missedCount;
    private int orderTimer;
    private int orderIndex;
    private int patience;
    private int moneyEarned;
    private int moneyGoal;
    private int tipAmount;
    private int itemPrice;
    private int stockCount;
    private int restockTimer;
    private int spawnTimer;
    private int spawnDelay;
    private int queueLength;
    private int queueHead;
    private int queueTail;
    private int fadeLevel;
    private int fadeStep;
    private int blinkTimer;
    private int shakeTimer;
    private int popupX;
    private int popupY;
    int popupWidth;
    int popupHeight;
    /**
     * Raised by 100 on each updateFrame call while isBelowLimit holds, so the 1500 to 1999 window
     * spans five calls.
     */
    int popupTimer;
    private int popupType;
    private int listTop;
    private int listHeight;
    private int listScroll;
    private int listSelection;
    private int scrollBarY;
    private int scrollBarHeight;
    private int textX;
    private int textY;
    private int textWidth;
    private int textHeight;
    private int charIndex;
    private int charDelay;
    private int typingTimer;
    private int dialogStep;
    private int dialogIndex;
    private int dialogCount;
    private int transitionTimer;
    private int transitionType;
    private int prevState;
    private int stateTimer;
    /**
     * Counted up every second updateFrame call and reset to -1 on reaching 2.
     */
    int popupMode;
    private int fps;
    private int idleTimer;
    public int score;
    public BitmapFont[] layers;
    public Player musicPlayer;
    /**
     * Its offset sets the left and right inset of the layout 14 captions.
     */
    public BitmapFont activeMap;
    public BitmapFont[] buttons;
    /**
     * Frame index in cardSheet for each of the three bottom-bar slots.
     */
    public byte[] configBytes;
    public boolean saveEnabled;
    public int saveSlot;
    public Image topBarImage;
    public Image plateImage;
    public int cameraX;
    public int cameraY;
    public int accumX;
    public int accumY;
    public int velocityX;
    public int debugY;
    public int levelsCleared;
    public Image arrowUpImage;
    public int[] scoreTable;
    public long lastFrameTime;
    public byte[][] dataBlobs;
    public boolean canRotate;
    /**
     * Layout 7 fills this from leftSoftKeyDefault when the entry is enabled and it was null, and clears
     * it when the entry is disabled.
     */
    public String leftSoftKeyLabel;
    public Image arrowDownImage;
    public String message;
    public String nickname;
    public String rightSoftKeyLabel;
    /**
     * drawBoard and drawMessage read its height without a null check, so it must be loaded before
     * codes 13 to 15 are painted.
     */
    public Image bottomBarImage;
    public BitmapFont largeFont;
    /**
     * A value of -1 marks a track that playerUpdate restarts on end of media instead of closing.
     */
    public int[] loopCounts;
    public BitmapFont boldFont;
    public boolean debugOverlay;
    public String promptText;
    /**
     * On codes 13 to 15, drawWorld is painted over the play panel only when this is true.
     */
    public boolean dialogVisible;
    public String[] hintTable;
    public String[] keyNames;
    public String[] musicTypes;
    public boolean isMarked;
    public int animFrame;
    public boolean canSaveData;
    public int highScore;
    public boolean canSaveRecord;
    public boolean vibrationOn;
    public int scaleFactor;
    public int maxTicks;
    public boolean introShown;
    public int lastMistakes;
    public int rowCount;
    public int slotTotal;
    public int lastCount;
    public int tileOffset;
    public int cacheSize;
    public int scrollBase;
    public int scrollBaseX;
    public int finalScore;
    public int comboBonus;
    public int comboMax;
    public int bonusCount;
    public int debugX;
    public int levelTime;
    public int timeLimit;
    int spriteW;
    /**
     * Per-message flag cleared by handleDialogKey when a dialog is closed; it is indexed by
     * focusedKey without keyBase.
     */
    boolean[] awards;
    Image[] slotImages;
    ScoreWorker menu;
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
    String playerName;
    boolean[] itemUnlocked;
    Image[] itemImages;
    byte[][] levelData;
    int[] levelScores;
    Hashtable imageCache;
    String saveName;
    long startTime;
    public boolean finished;
    Image levelPreview;
    int scrollX;
    /**
     * Vertical offset of overlayImage in drawBoard; scrollX gives its horizontal offset.
     */
    int scrollY;
    public int tickCount;
    int frameTick;
    int lastResult;
    /**
     * Fill colour for screen codes 55, 56 and 65.
     */
    int mode;
    int nextScene;
    int killCount;
    int lifeCount;
    int prevIndex;
    int maxItems;
    /**
     * Index into levelTable. The value -1 stands for "before the first row" and is handled
     * specially when advancing.
     */
    public int levelIndex;
    int frameCount;
    int bufferCount;
    int flagMask;
    int focusedButton;
    String currentScene;
    char[][] textRows;
    byte[][] tileData;
    Hashtable soundCache;
    BitmapFont cursor;
    long pauseTime;
    Hashtable textCache;
    String[] optionLabels;
    static Image photoImage;
    byte[][] mapData;
    byte[] mapRow;
    byte[] soundData;
    long soundStart;
    boolean soundPlaying;
    BitmapFont effectSprite;
    byte[] prefsData;
    Image starImage;
    int[] itemPositions;
    String levelName;
    Image coinImage;
    String goalText;
    byte[] itemData;
    byte[] unlockData;
    Image clockImage;
    boolean sceneLoaded;
    Image heartImage;
    Image shelfImage;
    BitmapFont customerSprite;
    String customerName;
    String[] orderLines;
    Image bubbleImage;
    Image tableImage;
    Image counterImage;
    String rewardText;
    boolean rewardShown;
    String[] tipLines;
    Image tipImage;
    String[] storyLines;
    boolean storyShown;
    Image portraitImage;
    Image okImage;
    boolean confirmPending;
    Image cancelImage;
    boolean exitPending;
    boolean restartPending;
    Image menuImage;
    Image soundOnImage;
    boolean levelFailed;
    Image soundOffImage;
    boolean levelWon;
    boolean gameOver;
    Image gameOverImage;
    boolean newRecord;
    Image winImage;
    Image loseImage;
    Image recordImage;
    boolean helpShown;
    boolean creditsShown;
    int creditsScroll;
    int helpPage;
    int shopIndex;
    int shopScroll;
    int upgradeLevel;
    int upgradeCost;
    int dayNumber;
    int dayTimer;
    int customersToday;
    int earningsToday;
    int goalToday;
    int firstBonusId;
    int starCount;
    int unlockIndex;
    int waitTime;

    static {
        TEXT_BOTTOM_PAD = 3;
        TEXT_TOP_PAD = 3;
        HUD_LAYOUT = new int[][]{{0},
                {2, 3},
                {2, 3},
                {0}, {0}, {0}, {5}, {5}, {11}, {0}, {0}, {0}, {0}, {0}, {0}};
        IS_ALT_LAYOUT = true;
        SIDE_PAD = 5;
        int headerPad;
        if (!IS_ALT_LAYOUT) {
            headerPad = 0;
        } else {
            headerPad = 5;
        }
        HEADER_PAD = headerPad;
        BORDER_COLORS = new int[]{13024666};
        FILL_COLORS = new int[]{15197386};
        HIGHLIGHT_COLORS = new int[]{16777191};
        int lineSeparation;
        if (!IS_ALT_LAYOUT) {
            lineSeparation = 8;
        } else {
            lineSeparation = 5;
        }
        LINE_SEPARATION = lineSeparation;
        int footerPad;
        if (IS_ALT_LAYOUT) {
            footerPad = 5;
        } else {
            footerPad = 8;
        }
        FOOTER_PAD = footerPad;
        FRAME_PAD = 3;
        CARD_SHEET_PATHS = new String[]{"/flowers.png", "/gifts.png", "/cakes.png"};
        BUTTON_STYLE_SHADOW = true;
        paused = false;
        scoreText = "0";
        flipFrames = 4;
        levelTable = new int[][]{{94, 38},
                {17, 45, 43, 210000, 2, 1},
                {13, 0, 0, 8, 5, 8, 4, 4},
                {13, 1, 0, 8, 5, 8, 4, 4},
                {95, 39},
                {14, 0, 210000, 15},
                {15, 0, 38},
                {17, 45, 43, 180000, 2, 2},
                {13, 0, 0, 8, 6, 8, 4, 4},
                {13, 1, 0, 8, 6, 8, 4, 4},
                {95, 39},
                {14, 1, 240000, 17},
                {92, 37}};
        stageIconPaths = new String[]{"/locbridal.png", "/locflorist.png"};
        scenePaths = new String[]{"/bridal.scn", "/flowershop.scn"};
        itemMapPaths = new String[]{"/bridalitems.map", "/flowershopitems.map"};
        resourcePrefixes = new String[]{"/bridal_", "/flowershop_"};
        cardTitleIndices = new int[]{34, 35, 36};
        objectTitleIndices = new int[]{32, 33};
        sceneDataPaths = new String[]{"/bridal.sdf", "/flowershop.sdf"};
        defaultScoreNames = new String[]{"", "Alan", "Boris", "Carl", "", "Dana", "Erin", "Fiona", "Gail", "Hugo"};
        defaultScoreTimes = new int[][]{{210000, 180000, 150000, 120000, 90000, 60000, 30000},
                {210000, 180000, 150000, 120000, 90000, 60000, 30000},
                {},
                {},
                {},
                {},
                {}};
        ratingLabelIndices = new int[]{91, 92, 93, 94, 95};
        musicOn = false;
        currentLevel = 1;
    }
/*
 * Draws every screen of the game on a MIDP canvas. paint first checks the static paused flag and
 * then isEmpty(). It then switches on gameState, which it copies into currentLevel. The play screens
 * 13, 14 and 15 go through paintWithSidebar, paintMap or drawBoard, the menu-like codes go through
 * drawLayout, and codes 55, 56 and 65 show a centred card image. drawLayout and drawMessage draw
 * only while needsRedraw or dirty is set, and they clear that flag, so something must set it again
 * before a later repaint shows changes. All normal drawing runs while holding paintLock, and any
 * exception thrown inside it leads to stopGame.
 */

    /**
     * Selects the bar layout in drawMessage; only 13, 14 and 15 draw anything, and any other value
     * leaves dirty set.
     */
    private int levelCode;

    /**
     * Screen code switched on by paint; copied into the static currentLevel on every paint that
     * reaches the switch.
     */

    /**
     * Number of list rows drawn per page by drawLayout, counted from row scrollOffset.
     */
    private int visibleCount;

    /**
     * drawMessage layout 13 draws one upward arrow when this is 1 and a second one to its right
     * when it is 2 or more; zero or less draws none.
     */
    int hintsLeft;

    /**
     * When not 255, the loading activeMap shows messages[0] even if hasMultipleLanguages() is true.
     */
    int alphaLevel;

    /**
     * Numerator of the loading-bar fill fraction, with totalSteps as the denominator.
     */
    int loadedSteps;

    /**
     * A zero here makes the loading-bar division throw, which paint's catch turns into
     * stopGame.
     */
    int totalSteps;

    /**
     * Width of the text span the highlight band in drawLayout is sized around.
     */
    private int selectedTextWidth;

    /**
     * Together with borderWidth this centres list rows and scroll arrows at (areaWidth +
     * borderWidth - rowWidth) / 2.
     */
    private int areaWidth;

    /**
     * Index into icons, frameImages, choices, itemDetails and itemEnabled in layout 7, so every one
     * of those arrays needs an entry at this index.
     */
    private int selectedRow;

    /**
     * drawLayout clears this before drawing; codes 12 and 69 also repaint the play panel behind
     * the layout while it is set.
     */
    protected boolean needsRedraw;

    private int topMargin;

    private int firstLineY;

    private int borderWidth;

    /**
     * Bit 0x1 draws the highlight band, bit 0x10 turns the list off, and bits 0x4 or 0x8 allow the
     * caret under group-1 rows.
     */
    private int flags;

    /**
     * Absolute index of the first visible row; above zero the up arrow is drawn.
     */
    protected int scrollOffset;

    /**
     * The caret under group-1 rows is drawn only while this is -1.
     */
    private int lastItem;

    /**
     * Bottom edge used to place the down arrow, offset by arrowImage's height.
     */
    private int areaHeight;

    /**
     * Layout works from canvasWidth and canvasHeight; only the paused prompt uses getWidth and
     * getHeight.
     */
    public int canvasHeight;

    public int canvasWidth;

    private int drawMark;


    private int menuType;

    /**
     * iconImage and gemImage are drawn in layout 7 only while multipleItems is true.
     */
    Image iconImage;

    Image gemImage;

    /**
     * Counter text shown beside menuPossImage in layout 14.
     */
    String description;

    Image menuPossImage;

    public BitmapFont currentFont;

    Image leftIcon;

    private Image workIcon;

    Image rightIcon;

    /**
     * While true, the loading activeMap clears the screen first and is allowed to show its message.
     */
    boolean busy;

    int cursorSpeedX;

    private boolean paused2;

    /**
     * cardWidth and cardHeight give the size of one frame in the horizontal strip cardSheet;
     * frame n starts n * cardWidth pixels from its left edge.
     */

    private int cardHeight;

    /**
     * Which of the three bottom-bar slots in drawBoard shows its frame.
     */
    private int currentIndex;

    /**
     * Row 0 holds a frame index for each of 25 cells and row 1 holds each cell's state.
     */
    private byte[][] cardBoard;

    /**
     * Total row count; the down arrow appears while scrollOffset + visibleCount is below it.
     */
    private int itemTotal;

    /**
     * Width of each of the three bottom-bar slots, which are centred as one group.
     */
    public int cellWidth;

    /**
     * Up to three overlay lines drawn at the top left after every normal frame, each over a band
     * as wide as its text.
     */
    private char tableText[][];

    /**
     * Row labels indexed by absolute row number; groupOf maps each row to its icon.
     */
    private String flatItems[];

    String choices[];

    /**
     * Index 0 is the loading text and index 25 is the caption for codes 56 and 65.
     */
    String messages[];

    private String leftSoftKeyDefault;

    private boolean itemEnabled[];

    String caption;


    /**
     * highlightStart and highlightEnd are the top and bottom y of the highlight band.
     */
    private int highlightStart;

    private int highlightEnd;

    private Image icons[];

    private Image frameImages[];

    public Image leftSoftKeyImage;

    Image positiveKeyImage;

    /**
     * Tiled across the top by drawHeader; when null, drawHeader fills a band one smallFont line
     * tall instead.
     */
    Image headerImage;

    private Image bonusClockImage;

    /**
     * Drawn at the top left of the header; header text is pushed right so it starts past this
     * image.
     */
    Image headerLeftImage;

    static Image splashImage;

    /**
     * While true, loading step 32 reads fresh level parameters from levelTable and then clears it,
     * so those parameters are set once per level.
     */
    public boolean newLevel;

    private boolean multipleItems;

    private boolean saved;

    /**
     * Repaints the whole canvas: a loading bar, a screen chosen by gameState, or the paused prompt,
     * followed by the tableText overlay.
     */
    public final void paint(Graphics g) {
        if (!paused) {
            synchronized (paintLock) {
                try {
                    if (!isEmpty()) {
                        if (busy) {
                            g.setColor(0xFFFFE7);
                            g.fillRect(0, 0, canvasWidth, canvasHeight);
                        }
                        // Puts the bar 20 pixels above the bottom; with canvasHeight 208, v is 188
                        // and the outline runs from y 186 with height 13.
                        final int v = canvasHeight - 10 - 10;
                        g.setColor(0xD3CDB1);
                        g.drawRect(0, v - 2, canvasWidth - 1, 13);
                        g.setColor(0xC6BD9A);
                        // Fill width is (canvasWidth - 6) * loadedSteps / totalSteps + 2; for width 176,
                        // loadedSteps 3 and totalSteps 4 that is 510 / 4 = 127, plus 2, giving 129.
                        g.fillRect(2, v, (canvasWidth - 6) * loadedSteps / totalSteps + 2, 10);
                        if ((!hasMultipleLanguages() || alphaLevel != 255) && largeFont != null && busy)
                            largeFont.drawString(g, messages[0], canvasWidth / 2, v - 4, Graphics.HCENTER | Graphics.BOTTOM);
                    } else {
                        // Keeps the static currentLevel in step so drawLayout can test the screen
                        // code.
                        currentLevel = gameState;
                        switch (gameState) {
                            case 13:
                                paintWithSidebar(g);
                                if (dialogVisible)
                                    drawWorld(g);
                                break;

                            case 14:
                                paintMap(g);
                                if (dialogVisible)
                                    drawWorld(g);
                                break;

                            case 15:
                                drawBoard(g);
                                if (dialogVisible)
                                    drawWorld(g);
                                break;

                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 51:
                            case 52:
                            case 53:
                            case 17:
                            case 18:
                            case 23:
                            case 24:
                            case 36:
                            case 35:
                            case 26:
                            case 27:
                            case 29:
                            case 30:
                            case 32:
                            case 33:
                            case 37:
                            case 39:
                            case 40:
                            case 42:
                            case 43:
                            case 45:
                            case 46:
                            case 57:
                            case 58:
                            case 68:
                            case 70:
                            case 71:
                            case 72:
                            case 73:
                            case 74:
                            case 75:
                            case 76:
                            case 77:
                            case 91:
                            case 92:
                            case 94:
                            case 95:
                            case 96:
                            case 97:
                            case 100:
                            case 109:
                                drawLayout(g);
                                break;
                            case 12:
                            case 69:
                                // Rebuilds the play panel underneath the layout and sets dirty so
                                // its bottom bar is drawn again too.
                                if (needsRedraw) {
                                    invalidateView();
                                    dirty = true;
                                    switch (gameplayState()) {
                                        case 13:
                                            paintWithSidebar(g);
                                            break;

                                        case 14:
                                            paintMap(g);
                                            break;

                                        case 15:
                                            drawBoard(g);
                                            break;
                                    }
                                }
                                // Runs even when needsRedraw is false; drawLayout then returns
                                // without drawing.
                                drawLayout(g);
                                break;
                            case 55:
                            case 56:
                            case 65:
                                g.setColor(mode);
                                g.fillRect(0, 0, canvasWidth, canvasHeight);
                                if (splashImage != null)
                                    g.drawImage(splashImage, canvasWidth - splashImage.getWidth() >> 1, canvasHeight
                                                    - splashImage.getHeight() >> 1, Graphics.LEFT | Graphics.TOP);
                                // Code 55 shows only the card; 56 and 65 also add messages[25],
                                // wrapped to the canvas width.
                                if (gameState != 55) {
                                    String lines[] = null;
                                    int offsetY = 0;
                                    lines = wrapStrings(largeFont, messages[25], lines, canvasWidth);
                                    // Bottom-aligns the text block with a 2-pixel margin; three
                                    // lines of height 12 on a 208-pixel canvas start at 208 - 36 -
                                    // 2 = 170.
                                    offsetY = canvasHeight - largeFont.height * lines.length - 2;
                                    for (int i = 0; i < lines.length; i++) {
                                        largeFont.drawString(g, lines[i], canvasWidth >> 1, offsetY, Graphics.HCENTER | Graphics.TOP);
                                        offsetY += largeFont.height;
                                    }

                                }
                                break;
                        }
                    }
                }

                catch (Exception e) {
                    // Any failure during drawing, including a zero totalSteps, stops the game
                    // instead of reaching the caller.
                    stopGame();
                }

                if ((tableText[0] != null || tableText[2] != null) && currentFont != null) {
                    g.setClip(0, 0, canvasWidth, canvasHeight);
                    // Rows are spaced one pixel more than the font's line height; a null row keeps
                    // its slot empty.
                    for (int i = 0, y = 0, lineHeight = currentFont.height + 1; i < 3; i++, y += lineHeight)
                        if (tableText[i] != null) {
                            final int width = currentFont.measure(tableText[i], 0, tableText[i].length);
                            g.setColor(0xFF00FF);
                            g.fillRect(0, y, width, lineHeight);
                            g.setColor(0);
                            currentFont.drawChars(g, tableText[i], 0, tableText[i].length, 0, y, Graphics.LEFT | Graphics.TOP);
                        }
                }
                // Returning here keeps the paused prompt from being drawn over a normal frame.
                return;
            }
        }

        // paused: "press 5" prompt in several languages
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font oldFont = g.getFont();
        g.setFont(font);
        String prompts[] = new String[5];
        prompts[0] = "Press 5 to Continue";
        prompts[1] = "Appuie sur 5 pour continuer";
        prompts[2] = "Premi 5 per continuare";
        prompts[3] = "Dr\u00fccke 5 zum Fortfahren";
        prompts[4] = "Pulsa 5 para continuar";
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xFFFFFF);
        // With height 208 and a font 12 pixels high, the start is 208 / 60 = 3 plus 24, giving 27;
        // each line then moves down by 5 plus the default font height.
        int promptY = getHeight() / (g.getFont().getHeight() * prompts.length) + (g.getFont().getHeight() << 1);
        for (int i = 0; i < prompts.length; i++, promptY += 5 + Font.getDefaultFont().getHeight())
            g.drawString(prompts[i], (getWidth() >> 1) - (g.getFont().stringWidth(prompts[1]) >> 1), promptY,
                    Graphics.LEFT | Graphics.TOP);
        // Restores the caller's font so later drawing is not affected.
        g.setFont(oldFont);
    }

    /**
     * Draws the current layout and then the list, arrows and soft keys, but only once for each
     * time needsRedraw is set.
     */
    public final void drawLayout(Graphics g) {
        if (needsRedraw) {
            // Clearing the flag first means a second call does nothing until the flag is set
            // again.
            needsRedraw = false;
            switch (menuType) {
                case 1:
                    drawScreen(g, true);
                    drawHeader(g);
                    break;
                case 3:
                    drawBackground(g);
                    fillListArea(g, 0xEBEBDF);
                    break;

                case 4:
                    drawBackground(g);
                    drawHeader(g);
                    break;

                // Covers the canvas with 1-pixel lines every 2 pixels in both directions before
                // the frame is drawn.
                case 5:
                    g.setColor(0);
                    int y;
                    for (y = 0; y < canvasHeight; y += 2)
                        g.fillRect(0, y, canvasWidth, 1);

                    for (int x = 0; x < canvasWidth; x += 2)
                        g.fillRect(x, 0, 1, canvasHeight);

                    fillListArea(g, 0xFFFFE7);
                    break;
                case 6:
                    drawBackground(g);
                    break;

                case 10:
                case 8:
                case 9:
                    drawScreen(g, false);
                    drawHeader(g);
                    break;
                // Stacks the selected entry's icon, title and extra lines into one block and
                // centres it vertically between the header and the soft-key area.
                case 7:
                    drawScreen(g, false);
                    int totalHeight = 0;
                    drawHeader(g);
                    boolean hasIcon = false;
                    if (icons[selectedRow] == null)
                        totalHeight += getFooterHeight();
                    else {
                        hasIcon = true;
                        totalHeight += icons[selectedRow].getHeight();
                    }
                    if (choices[selectedRow] != null) {
                        totalHeight += boldFont.height;
                        // Reserves a second title line on screen 95, which moves the block up by
                        // half a line.
                        if (currentLevel == 95)
                            totalHeight += boldFont.height;
                    }
                    if (itemDetails[selectedRow] != null)
                        totalHeight += itemDetails[selectedRow].length * boldFont.height;
                    int footerHeight = 0;
                    if (headerImage == null)
                        footerHeight += smallFont.height;
                    else
                        footerHeight = headerImage.getHeight();
                    // Subtraction binds tighter than the shift; with height 208, header 20, footer
                    // 16 and block 100 this gives (72 >> 1) + 16 = 52.
                    int offsetY = (canvasHeight - getHeaderHeight() - footerHeight - totalHeight >> 1) +
                            footerHeight;
                    int middleX = canvasWidth >> 1;
                    int currentY;
                    if (hasIcon) {
                        icons[selectedRow].getWidth();
                        g.drawImage(icons[selectedRow], middleX, offsetY, Graphics.HCENTER | Graphics.TOP);
                        currentY = offsetY + icons[selectedRow].getHeight();
                    } else {
                        // With no icon the text starts half a footer height below the block top;
                        // another half is added later, so the whole gap is one footer height.
                        currentY = offsetY + (getFooterHeight() >> 1);
                    }
                    // With an icon present, the frame image is centred on that icon's top-right
                    // corner; otherwise it is centred at the text's starting point.
                    if (frameImages[selectedRow] != null) {
                        int iconX;
                        int iconY;
                        if (hasIcon) {
                            iconX = middleX + (icons[selectedRow].getWidth() >> 1);
                            iconY = currentY - icons[selectedRow].getHeight();
                        } else {
                            iconX = middleX;
                            iconY = currentY;
                        }
                        g.drawImage(frameImages[selectedRow], iconX, iconY,
                                Graphics.HCENTER | Graphics.VCENTER);
                    }
                    if (!hasIcon)
                        currentY += getFooterHeight() >> 1;
                    if (choices[selectedRow] != null) {
                        boldFont.drawChars(g, choices[selectedRow].toCharArray(), 0,
                                choices[selectedRow].length(), middleX, currentY,
                                Graphics.TOP | Graphics.HCENTER);
                        currentY += boldFont.height;
                    }
                    if (itemDetails[selectedRow] != null) {
                        for (int i2 = 0; i2 < itemDetails[selectedRow].length; i2++) {
                            // Draws a rule the width of the second line, one pixel below the
                            // current y, then leaves two more pixels before the text.
                            if (i2 == 1) {
                                char line[] = itemDetails[selectedRow][i2].toCharArray();
                                int lineWidth = boldFont.measure(line, 0, line.length);
                                g.setColor(0x4A463A);
                                currentY++;
                                g.drawLine(middleX - (lineWidth >> 1), currentY, middleX + (lineWidth >> 1), currentY);
                                currentY += 2;
                            }
                            if (itemDetails[selectedRow][i2] != null) {
                                boldFont.drawChars(g, itemDetails[selectedRow][i2].toCharArray(), 0,
                                        itemDetails[selectedRow][i2].length(), middleX, currentY,
                                        Graphics.TOP | Graphics.HCENTER);
                                currentY += boldFont.height;
                            }
                        }
                    }
                    if (multipleItems) {
                        if (iconImage != null)
                            g.drawImage(iconImage, canvasWidth - iconImage.getWidth() - 2, canvasHeight >> 1,
                                    Graphics.VCENTER | Graphics.RIGHT);
                        if (gemImage != null)
                            g.drawImage(gemImage, gemImage.getWidth() + 2, canvasHeight >> 1, Graphics.VCENTER | Graphics.LEFT);
                    }
                    // Shows the default back image and dialog text only for enabled entries, and
                    // never overwrites a leftSoftKeyLabel that is already set.
                    if (itemEnabled[selectedRow]) {
                        if (leftSoftKeyLabel == null) {
                            leftSoftKeyImage = positiveKeyImage;
                            leftSoftKeyLabel = leftSoftKeyDefault;
                        }
                    } else {
                        leftSoftKeyImage = null;
                        leftSoftKeyLabel = null;
                    }
                    break;
            }

            // The band is padded by canvasWidth / 15 on each side; for width 176 and selectedTextWidth
            // 100, padding is 11, x is 88 - 61 = 27 and width is 122.
            if ((flags & 1) != 0) {
                final int bandPadding = canvasWidth / 15;
                fillRectColor(g, (canvasWidth >> 1) - ((selectedTextWidth >> 1) + bandPadding), highlightStart - 1,
                        selectedTextWidth + (bandPadding << 1), (highlightEnd - highlightStart + 1) + 1, 0xEFAF5A);
            }

            // Draws one page of visibleCount rows starting at scrollOffset, each centred on its
            // combined icon and text width.
            if ((flags & 0x10) == 0) {
                int ly = firstLineY;
                for (int i1 = 0; i1 < visibleCount; i1++) {
                    // This local iconImage hides the field of the same name.
                    Image iconImage = icons[groupOf(i1 + scrollOffset)];
                    int sumX = iconImage != null ? iconImage.getWidth() : 0;
                    sumX += boldFont.measureString(flatItems[i1 + scrollOffset], flatItems[i1 + scrollOffset].length());
                    int lx = areaWidth + borderWidth - sumX >> 1;
                    // An icon is drawn only on the first row of its group, but every row of the
                    // group is centred as if it had one.
                    if (iconImage != null && (i1 + scrollOffset == 0 || groupOf(i1 + scrollOffset) !=
                            groupOf(i1 + scrollOffset - 1))) {
                        g.drawImage(iconImage, lx, ly, Graphics.TOP | Graphics.LEFT);
                        lx += iconImage.getWidth();
                    }
                    boldFont.drawString(g, flatItems[i1 + scrollOffset], lx, ly, Graphics.LEFT | Graphics.TOP);
                    ly += lineHeight;
                    // Draws a small black-and-white bar after group-1 text, one line below it,
                    // sized to the width of "W".
                    if (groupOf(i1 + scrollOffset) == 1 && (flags & 0xc) != 0 && lastItem == -1) {
                        int c = boldFont.measureString("W", 1);
                        g.setColor(0);
                        g.fillRect(lx + sumX, ly, c, 3);
                        g.setColor(0xffffff);
                        g.fillRect(lx + sumX + 1, ly + 1, c - 2, 1);
                    }
                }

                g.setColor(0);
                // Scroll arrows appear only when rows exist above or below the visible page.
                if (scrollOffset > 0)
                    g.drawImage(arrowImage, borderWidth + areaWidth >> 1, topMargin, Graphics.TOP | Graphics.HCENTER);
                if (scrollOffset + visibleCount < itemTotal)
                    g.drawImage(rightIcon, borderWidth + areaWidth >> 1, areaHeight - arrowImage.getHeight(),
                            Graphics.TOP | Graphics.HCENTER);
            }
            drawSoftKeys(g, getHeaderHeight());
        }
    }

    /**
     * Draws the bottom bar, and for layout 14 the top bar as well, over the play panel, once for
     * each time dirty is set.
     */
    public final void drawMessage(Graphics g) {
        if (dirty)
            switch (levelCode) {
                case 13:
                    drawBar(g, bottomBarImage, canvasHeight - bottomBarImage.getHeight(), bottomBarImage.getHeight());
                    if (caption != null) {
                        largeFont.drawString(g, caption, canvasWidth >> 1, canvasHeight - bottomBarImage.getHeight() +
                                (bottomBarImage.getHeight() >> 1) - (largeFont.height >> 1) + 1,
                                Graphics.TOP | Graphics.HCENTER);
                        if (hintsLeft > 0) {
                            int offsetX;
                            int offsetY;
                            int lengthX;
                            int lengthY;
                            // Arrow length is three quarters of the header height; with a header
                            // of 16 that is 12, so each head spans 3 pixels and a second arrow
                            // sits 9 pixels further right.
                            final int lineLength = getHeaderHeight() - (getHeaderHeight() >> 2);
                            offsetY = canvasHeight - lineLength;
                            lengthX = canvasWidth >> 1;
                            lengthX += lengthX >> 2;
                            lengthY = lineLength + (canvasHeight - getHeaderHeight());
                            offsetX = lineLength >> 2;
                            g.setColor(0);
                            g.drawLine(lengthX, offsetY, lengthX, lengthY);
                            g.drawLine(lengthX, offsetY, lengthX + offsetX, offsetY + offsetX);
                            g.drawLine(lengthX, offsetY, lengthX - offsetX, offsetY + offsetX);
                            if (hintsLeft > 1) {
                                lengthX += offsetX + (offsetX << 1);
                                g.drawLine(lengthX, offsetY, lengthX, lengthY);
                                g.drawLine(lengthX, offsetY, lengthX + offsetX, offsetY + offsetX);
                                g.drawLine(lengthX, offsetY, lengthX - offsetX, offsetY + offsetX);
                            }

                        }
                    }
                    drawSoftKeys(g, bottomBarImage.getHeight());
                    dirty = false;
                    break;
                case 14:
                    drawBar(g, bottomBarImage, canvasHeight - bottomBarImage.getHeight(), bottomBarImage.getHeight());
                    if (caption != null)
                        largeFont.drawString(g, caption, canvasWidth >> 1, canvasHeight - bottomBarImage.getHeight() +
                                        (bottomBarImage.getHeight() >> 1) - (largeFont.height >> 1) + 1,
                                Graphics.TOP | Graphics.HCENTER);
                    // Centres the top bar in the area above the bottom bar, since the shift
                    // applies to the whole difference.
                    drawBar(g, topBarImage, canvasHeight - bottomBarImage.getHeight() - topBarImage.getHeight() >> 1, topBarImage.getHeight());
                    if (description != null) {
                        final int y = canvasHeight - bottomBarImage.getHeight() >> 1;
                        int x = activeMap.offset;
                        if (menuPossImage != null) {
                            g.drawImage(menuPossImage, x, y, Graphics.VCENTER | Graphics.LEFT);
                            // Starts the caption one and a quarter icon widths to the right of the
                            // icon's left edge.
                            x += menuPossImage.getWidth() / 1 + menuPossImage.getWidth() / 4;
                            largeFont.drawString(g, description, x, y - (largeFont.height >> 1),
                                    Graphics.TOP | Graphics.LEFT);
                        } else
                            largeFont.drawString(g, description, x + 4, y - (largeFont.height >> 1), Graphics.LEFT
                                    | Graphics.TOP);
                    }
                    if (hint != null) {
                        final int y1 = canvasHeight - bottomBarImage.getHeight() >> 1;
                        int x1 = canvasWidth - activeMap.offset;
                        if (clockImage != null) {
                            largeFont.drawString(g, hint, x1, y1 - (largeFont.height >> 1), Graphics.TOP
                                    | Graphics.RIGHT);
                            // Moves left by the hint's width so the clock ends just before
                            // the text, with a gap of a quarter of its width.
                            x1 -= largeFont.measure(hint.toCharArray(), 0, hint.length());
                            g.drawImage(clockImage, x1 - clockImage.getWidth() / 4, y1, Graphics.VCENTER | Graphics.RIGHT);
                        } else
                            largeFont.drawString(g, hint, x1 - 4, y1 - (largeFont.height >> 1), Graphics.TOP
                                    | Graphics.RIGHT);
                    }
                    drawSoftKeys(g, bottomBarImage.getHeight());
                    dirty = false;
                    break;
                case 15:
                    drawBar(g, null, 0, bottomBarImage.getHeight());
                    if (bonusClockImage != null) {
                        // The clock's right edge meets the canvas centre and the text starts
                        // there, both centred vertically above the board top.
                        g.drawImage(bonusClockImage, (canvasWidth >> 1) - bonusClockImage.getWidth(), markerOffset()
                                - bonusClockImage.getHeight() >> 1, 0);
                        if (hint != null)
                            largeFont.drawString(g, hint, canvasWidth >> 1, markerOffset() - largeFont.height >> 1,
                                    Graphics.TOP | Graphics.LEFT);
                    }
                    drawSoftKeys(g, bottomBarImage.getHeight());
                    dirty = false;
                    break;
                // Any other levelCode draws nothing and leaves dirty set.
                default:
                    break;
            }
    }

    /**
     * Tiles headerImage outward from the centre so the pattern is symmetric, then draws the
     * centred description lines and the two corner images.
     */
    private void drawHeader(Graphics g) {
        if (headerImage != null) {
            int x = canvasWidth >> 1;
            int y = 0;
            for (int tileX = x; tileX < canvasWidth; tileX += headerImage.getWidth())
                g.drawImage(headerImage, tileX, 0, Graphics.LEFT | Graphics.TOP);

            // Keeps stepping left until one tile starts at or left of x = 0, so the left edge is
            // covered.
            while (x >= 0) {
                x -= headerImage.getWidth();
                g.drawImage(headerImage, x, 0, Graphics.LEFT | Graphics.TOP);
            }

            if (promptLines != null) {
                for (int i = 0; i < promptLines.length; i++) {
                    // Centres each line but clamps it to start one pixel past headerLeftImage.
                    int textX = canvasWidth - smallFont.measureString(promptLines[i], promptLines[i].length()) >> 1;
                    if (headerLeftImage != null && textX < headerLeftImage.getWidth() + 1)
                        textX = headerLeftImage.getWidth() + 1;
                    smallFont.drawString(g, promptLines[i], textX, y, Graphics.LEFT | Graphics.TOP);
                    y += smallFont.height;
                }

            }
            if (headerLeftImage != null)
                g.drawImage(headerLeftImage, 0, 0, Graphics.LEFT | Graphics.TOP);
            if (plateImage != null)
                g.drawImage(plateImage, canvasWidth, 0, Graphics.TOP | Graphics.RIGHT);
        } else {
            // Without a header image only the first description line sits on the filled band; any
            // further lines are drawn below it.
            int y = 0;
            g.setColor(0xEFC86E);
            g.fillRect(0, 0, canvasWidth, smallFont.height);
            if (promptLines != null) {
                for (int i = 0; i < promptLines.length; i++) {
                    int x = canvasWidth - smallFont.measureString(promptLines[i], promptLines[i].length()) >> 1;
                    smallFont.drawString(g, promptLines[i], x, y, Graphics.LEFT | Graphics.TOP);
                    y += smallFont.height;
                }

            }
        }
    }

    /**
     * Draws the board background, cells, logo, optional panel, bottom bar and the three slot
     * frames, then restores the full clip.
     */
    protected final void drawBoard(Graphics g) {
        g.setColor(0x7B4E6F);
        g.fillRect(0, markerOffset(), canvasWidth, canvasHeight - markerOffset() - bottomBarImage.getHeight());
        // Only cells in state 2 after the isLocked override get a frame drawn.
        for (int i = 0; i < 25; i++) {
            // Cell i is centred at column i % 5 and row i / 5 of the 5 by 5 board, which is centred
            // in the play area.
            int x = cellCenterX(i);
            int y = cellCenterY(i);
            byte cellState = cardBoard[1][i];
            if (isLocked && cellState != 3)
                cellState = 2;
            if (cellState == 2) {
                if (CARD_SHEET_PATHS != null && cardSheet != null) {
                    g.setClip(x + ((0 - cardWidth) >> 1), y + ((0 - cardHeight) >> 1), cardWidth, cardHeight);
                    if (cardBoard[0][i] != 12)
                        g.drawImage(cardSheet, x + ((0 - cardWidth) >> 1) - cardWidth * cardBoard[0][i], y + ((0 - cardHeight) >> 1), 0);
                    else
                        g.drawImage(cardSheet, x + ((0 - cardWidth) >> 1) - cardWidth * 3, y + ((0 - cardHeight) >> 1), 0);
                }
            }

        }

        // Resets the clip left over from drawing the cells before the logo is drawn.
        g.setClip(0, 0, canvasWidth, canvasHeight);
        if (BUTTON_STYLE_SHADOW && overlayImage != null)
            g.drawImage(overlayImage, cellCenterX(cursorCell) - (cardWidth >> 1) + scrollX, cellCenterY(cursorCell) - (cardHeight >> 1) + scrollY, 0);
        g.setClip(0, 0, canvasWidth, canvasHeight);
        if (canContinue())
            drawPanel(g);


        // Draws the bottom bar after the board so it covers the board's lower edge.
        drawMessage(g);

        for (int i = 0; i < 3; i++) {
            // Slots are centred as a group; for width 176 and cellWidth 40 they start at 28, 68
            // and 108.
            int slotX = (canvasWidth - cellWidth * 3 >> 1) + i * cellWidth;
            if (i == currentIndex && cardSheet != null) {
                // Clips to one frame-sized cell centred in the slot and shifts the strip left by
                // cardWidth * configBytes[i] so only that frame shows.
                g.setClip(slotX + ((cellWidth - cardWidth) >> 1), canvasHeight - bottomBarImage.getHeight() + ((bottomBarImage.getHeight() - cardHeight) >> 1), cardWidth, cardHeight);
                g.drawImage(cardSheet, slotX + ((cellWidth - cardWidth) >> 1) - cardWidth * configBytes[i], canvasHeight - bottomBarImage.getHeight() + ((bottomBarImage.getHeight() - cardHeight) >> 1), 0);
            }
        }

        // Restores the full clip so later drawing on this Graphics is not cut off by the last
        // slot.
        g.setClip(0, 0, canvasWidth, canvasHeight);
    }


    private static int[][] sharedGrid;
    private static int[] sharedValues;
    private static String sharedText;
    private static int[] sharedOffsets;
    private static int[] sharedLengths;
    private static String[] labelStrings;
    private static String[] messageStrings;
    /**
     * A Graphics anchor value; invalidateCursor handles only HCENTER|VCENTER, LEFT|BOTTOM and
     * LEFT|TOP and repaints nothing for any other value.
     */
    private static int overlayMode;
    public static int currentMode;
    public static Image overlayImage;
    public static boolean inputLocked;
    static Image arrowImageAlt;
    protected boolean dialogDismissed;
    /**
     * Key sequences that keyPressed compares against the typed buffer; the index of a full match
     * is stored in commandIndex.
     */
    private Vector commandList;
    /**
     * Null whenever no '#'-started sequence is being typed; keyPressed clears it on a match or on
     * any key outside digits, '*' and '#'.
     */
    private StringBuffer cheatInput;
    private char[][] dialogLines;
    private char[] scoreChars;
    private char[][] summaryLines;
    private String[] defaultLabels;
    private static String[] altLabels;
    /**
     * Item ids of the current state 13 round. The first itemsLeft entries are still to be found;
     * each found item is moved to the slot just past that prefix.
     */
    private byte[] items;
    private int animationFrame;
    private boolean cancelable;
    private BitmapFont headerFont;
    private byte[] dataBuffer;
    private int[] groupSizes;
    private BitmapFont regularFont;
    private boolean selectionPending;
    /**
     * Board cell in 0..24, read as a 5 by 5 grid in row-major order by moveCursorUp and
     * moveCursorDown.
     */
    private int cursorCell;
    private int viewMode;
    private String footerText;
    private int matchScore;
    private int pendingAction;
    private int itemsLeft;
    private int hintFrameWidth;
    private int hintX;
    private int timeFieldWidth;
    private int itemIdEnd;
    private int visibleLines;
    private int hintY;
    private int boxHeight;
    private int menuStyle;
    private int hintFrame;
    private int mismatches;
    private int boxX;
    private int dialogY;
    private int boxWidth;
    private int maxLineLength;
    private int dialogLineCount;
    private int groupCount;
    private int boxY;
    private int menuId;
    private int dialogScroll;
    public int velocityY;
    public Image rightSoftKeyImage;
    public int loadedLevel;
    public int updateCount;
    public int totalScore;
    public int viewY;
    public int viewX;
    public int subY;
    /**
     * Sub-pixel remainder of horizontal cursor motion; together with subY it keeps fractional
     * movement between frames.
     */
    public int subX;
    int photoInnerWidth;
    /**
     * The previous byte snapshot used by findChangedByte; it starts as all zeros the first time
     * that method runs.
     */
    byte[] lastSnapshot;
    /**
     * Per-object result of the dirty-rectangle test that paintMap runs; the object's tile stack is
     * drawn only when this is true.
     */
    boolean[] objectVisible;
    int photoInnerHeight;
    int focusedKey;
    /**
     * Deadline compared with lastFrameTime; -1 means no deadline is armed.
     */
    long lastMessageTime;
    byte[][] objectFrames;
    /**
     * Tile column and row for each entry of bufferData, stored as bytes, so positions are limited
     * to the byte range.
     */
    byte[] tileXs;
    byte[] objectRows;
    boolean fullRepaint;
    BitmapFont dialogFont;
    /**
     * Key state bytes indexed by the bit numbers that setKeyState assigns; isKeyPressed also ORs
     * bit 2 into them.
     */
    byte[] keyStates;
    Image menuArrowImage;
    String pendingText;
    Image menuHeaderImage;
    Image footerImage;
    boolean timedOut;
    Image softkeyImage;
    boolean cueSet;
    Image negativeKeyImage;
    int keyBase = 30;

    /**
     * Saves the caller's clip and limits drawing to the frame area. It then fills the nested
     * border and sidebar rectangles, draws the sidebar text, the layers, the marker frame, the
     * cursor, the overlay and any dialog, and restores the clip before finishing so that the
     * softkeys draw outside the frame.
     */
    protected final void paintWithSidebar(Graphics graphics) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(0, 0, canvasWidth, headerHeight);
        // Nested outer border, one color per inset step
        for (int inset = 0; inset < BORDER_COLORS.length; inset++) {
            graphics.setColor(BORDER_COLORS[inset]);
            graphics.fillRect(inset, inset, canvasWidth - (inset << 1), headerHeight - (inset << 1));
        }
        // Each sidebar ring starts 20 pixels in from the right edge, plus the border thickness,
        // and shrinks by one pixel per side at each step.
        for (int inset = 0; inset < FILL_COLORS.length; inset++) {
            graphics.setColor(FILL_COLORS[inset]);
            graphics.fillRect(canvasWidth - 20 + BORDER_COLORS.length + inset, BORDER_COLORS.length + inset,
                    timeFieldWidth + (FILL_COLORS.length - 1 << 1) - (inset << 1),
                    headerHeight - (BORDER_COLORS.length << 1) - (inset << 1));
        }
        // Anchor 17 is HCENTER|TOP, so x is the sidebar's center and y places the text's top half
        // a font height above the frame's middle.
        titleFont.drawChars(graphics, scoreChars, 0, scoreChars.length,
                canvasWidth - 20 + (BORDER_COLORS.length + (FILL_COLORS.length - 1) + (timeFieldWidth >> 1)),
                (headerHeight >> 1) - (titleFont.height >> 1), Graphics.HCENTER | Graphics.TOP);
        // Alignment 20 leaves the anchor at 0; x starts past the border, the sidebar width and
        // the frame rings, plus 2 pixels of padding.
        drawLines(graphics, headerFont, summaryLines, 0, 2,
                BORDER_COLORS.length + timeFieldWidth + (FILL_COLORS.length - 1 << 1) + HIGHLIGHT_COLORS.length + 2,
                BORDER_COLORS.length + (HIGHLIGHT_COLORS.length - 1) + 1, 20);
        clipToView(graphics);
        paintView(graphics);
        // The marker sheet is a horizontal strip of equal frames, so hintFrame selects its
        // source x as hintFrame * hintFrameWidth.
        if (hintImage != null) {
            drawStrip(graphics, hintImage, hintFrame * hintFrameWidth, 0, hintX - viewX,
                    hintY - viewY + debugY, hintFrameWidth, hintImage.getHeight());
        }
        // While the cursor is visible, its area is invalidated on every frame and the low bit of
        // popupMode, alternating 0 and 1, is passed so that the drawing changes from frame to
        // frame.
        if (isTargetSet()) {
            if (isTargetSet()) {
                invalidateCursor(this, cursorX, cursorY);
                drawItem(graphics, true, popupMode & 1);
            }
        } else {
            drawItem(graphics, false, 0);
        }
        paintBackground(graphics);
        if (isBelowLimit()) {
            drawPanel(graphics);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        resetViewOffset();
        drawMessage(graphics);
    }

    /**
     * Works in two passes. First it tests every object's tile against the map's dirty rectangles
     * and records the result in objectVisible. Then, after the layer, object and cursor painting
     * calls and drawMap, it draws the tile stack of each object marked visible, followed by the
     * object, cursor and overlay passes at zero offset.
     */
    public final void paintMap(Graphics graphics) {
        int objectCount = bufferData.length;
        // Mark objects whose tile overlaps one of the map's dirty rectangles
        for (int index = 0; index < objectCount; index++) {
            byte column = tileXs[index];
            byte row = objectRows[index];
            int tileWidth = this.activeMap.width;
            int tileHeight = this.activeMap.tileHeight;
            boolean[] objectVisible = this.objectVisible;
            BitmapFont map = this.activeMap;
            // Converts the tile to screen pixels; for example, column 3, tileWidth 16 and viewX
            // 20 give left 48, screenLeft 28 and screenRight 44.
            int left = column * tileWidth;
            int screenLeft = left - viewX;
            int right = left + tileWidth;
            int top = row * tileHeight;
            int screenTop = top - viewY;
            int bottom = top + tileHeight;
            int screenRight = right - viewX;
            int screenBottom = bottom - viewY;
            boolean visible;
            check: {
                // The tile must first lie at least partly inside the activeMap; only then is it
                // compared against each dirty rectangle, using strict overlap so that rectangles
                // which merely touch an edge do not count.
                if (screenRight >= 0 && screenLeft < map.spacing) {
                    if (screenBottom >= 0 && screenTop < map.areaHeight) {
                        for (int rect = 0; rect < map.clipCount; rect++) {
                            if (map.clipLeft[rect] < screenRight && map.clipRight[rect] > screenLeft
                                    && map.clipTop[rect] < screenBottom && map.clipBottom[rect] > screenTop) {
                                visible = true;
                                break check;
                            }
                        }
                        visible = false;
                    } else {
                        visible = false;
                    }
                } else {
                    visible = false;
                }
            }
            objectVisible[index] = visible;
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        clipToView(graphics);
        // Holding any direction sets fullRepaint, because the camera may scroll on that frame.
        if (isRightHeld() || isLeftHeld() || isDownHeld() || isUpHeld()) {
            fullRepaint = true;
        }
        paintView(graphics);
        drawSprites(graphics, 0, debugY);
        drawItem(graphics, false, 0);
        paintBackground(graphics);
        clipView(graphics, 0);
        BitmapFont[] buttons = this.buttons;
        int[] scoreTable = this.scoreTable;
        this.activeMap.paintMap(graphics, 0, 0, viewX, viewY);
        int frameCount = objectFrames.length;
        for (int index = 0; index < frameCount; index++) {
            if (this.objectVisible[index]) {
                byte column = tileXs[index];
                byte row = objectRows[index];
                byte[] frames = objectFrames[index];
                int x = column * this.activeMap.width - viewX;
                int y = row * this.activeMap.tileHeight - viewY;
                for (int layer = 0; layer < frames.length; layer++) {
                    // A frame byte of 0 means an empty layer; other values are read as unsigned
                    // and stored as frame + 1, so byte 1 draws frame 0 and byte -1 draws frame
                    // 254.
                    if (frames[layer] != 0) {
                        buttons[scoreTable[layer]].drawGlyph(graphics, x, y, (frames[layer] & 0xff) - 1, 0);
                    }
                }
            }
        }
        drawSprites(graphics, 0, 0);
        paintCursorAt(graphics, cursorX - viewX, cursorY - viewY, false, 0);
        drawBounds(graphics, 0, 0);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        resetViewOffset();
        drawMessage(graphics);
    }

    /**
     * Collects every tile id found in the layer-map rows rows[from] to rows[to - 1]. Then, in each
     * layer whose tile set is 0, it sets every cell holding one of those ids to 0, calls
     * activeMap.paintCell for that position, and invalidates that tile's pixel rectangle.
     */
    private void clearRows(byte[] rows, int from, int to) {
        // Collect every tile id found in the given rows of the layer map
        boolean[] tileInRows = new boolean[256];
        int columns = objectTiles.height;
        for (; from < to; from++) {
            byte row = rows[from];
            for (int column = 0; column < columns; column++) {
                // getCell results index a 256-entry table, so cell values must lie in 0..255.
                tileInRows[objectTiles.cellAt(column, row)] = true;
            }
        }
        // Id 0 is excluded, so empty cells are never cleared or invalidated even if the rows
        // contain them.
        tileInRows[0] = false;
        int[] scoreTable = this.scoreTable;
        for (int layer = 0; layer < scoreTable.length; layer++) {
            if (scoreTable[layer] == 0) {
                BitmapFont sprite = layers[layer];
                int width = sprite.height;
                int height = sprite.width;
                for (int y = 0; y != height; y++) {
                    for (int x = 0; x != width; x++) {
                        if (tileInRows[sprite.cellAt(x, y)]) {
                            if (x >= 0 && y >= 0 && x < sprite.height && y < sprite.width) {
                                sprite.cells[x + y * sprite.height] = 0;
                            }
                            int tileWidth = activeMap.width;
                            int tileHeight = activeMap.tileHeight;
                            activeMap.paintCell(x, y);
                            invalidateWorld(x * tileWidth, y * tileHeight, (x + 1) * tileWidth, (y + 1) * tileHeight);
                        }
                    }
                }
            }
        }
    }

    /**
     * Computes the menu's screen bounds from the menu type, flattens the item text into lines, and
     * chooses the starting selection from itemId before calling layoutList. It expects setupMenu
     * and the item arrays to be filled first.
     */
    public final void openMenu(int itemId) {
        int left;
        if (menuArrowImage != null) {
            // The side margin is two thirds of the arrow image width, or one twenty-fifth of the
            // screen width when there is no arrow, for example 9 pixels on a 240-pixel screen.
            left = (menuArrowImage.getWidth() << 1) / 3;
        } else {
            left = canvasWidth / 25;
        }
        int top = 0;
        int right = canvasWidth - left;
        int bottom = canvasHeight - getFooterHeight();
        // These bounds are provisional, with top 0; the second setListBounds call below replaces
        // them once the menu type has decided the top.
        setListBounds(left, 0, right, bottom);
        switch (menuType) {
            case 1:
            case 4:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                if (menuHeaderImage != null) {
                    top = 0 + menuHeaderImage.getHeight();
                }
                break;
            // Centers the menu content vertically. For example, lineHeight 10, 4 lines and a
            // border image 6 pixels high give contentHeight 52; with bottom 300, contentTop is
            // 124, top is 119 and contentBottom is 181.
            case 5:
                {
                    // Center the menu content vertically
                    int lineCount = 0;
                    for (int item = 0; item < groupCount; item++) {
                        lineCount += wrapText(item).length;
                    }
                    int contentHeight = lineHeight * lineCount + (arrowImage.getHeight() << 1);
                    int contentTop = 0 + (bottom - contentHeight >> 1);
                    top = contentTop - (lineHeight >> 1);
                    int contentBottom = contentTop + contentHeight + (lineHeight >> 1);
                    // If the padded content would run past the footer, it is pinned to the bottom
                    // and the top moves up by the same amount.
                    if (contentBottom > bottom) {
                        contentBottom = bottom;
                        top = bottom - contentHeight;
                    }
                    // The top is never allowed above 8 pixels, even if the content then overflows
                    // the bottom.
                    if (top < 8) {
                        bottom = contentBottom;
                        top = 8;
                        break;
                    }
                    bottom = contentBottom;
                    break;
                }
            default:
                break;
        }
        setListBounds(left, top, right, bottom);
        cueSet = false;
        flattenItemLines();
        // With flag 0x10, a matching item id opens the menu straight away and stores the id itself
        // in selectedRow, skipping the per-line search below.
        if ((flags & 0x10) != 0) {
            for (int item = 0; item < groupCount; item++) {
                if (itemId == cursorIds[item]) {
                    this.selectedRow = itemId;
                    selectionPending = true;
                    layoutList();
                    return;
                }
            }
        }
        // Otherwise the selection becomes the first flattened line whose item has this id; if none
        // matches, selectedRow keeps the value it already had.
        for (int line = 0; line < itemTotal; line++) {
            if (itemId == cursorIds[groupOf(line)]) {
                this.selectedRow = line;
                break;
            }
        }
        selectionPending = true;
        layoutList();
    }

    /**
     * Copies every item's lines into flatItems in item order and records each item's line count.
     * The array starts with 5 slots and grows by 5 whenever it fills, so 12 lines grow it from 5
     * to 10 to 15. groupCount must not exceed the length of groupSizes.
     */
    private void flattenItemLines() {
        itemTotal = 0;
        flatItems = new String[5];
        for (int item = 0; item < groupCount; item++) {
            String[] lines = wrapText(item);
            groupSizes[item] = lines.length;
            for (int line = 0; line < groupSizes[item]; line++) {
                if (itemTotal >= flatItems.length) {
                    String[] grown = new String[flatItems.length + 5];
                    for (int copy = 0; copy < itemTotal; copy++) {
                        grown[copy] = flatItems[copy];
                    }
                    flatItems = grown;
                }
                flatItems[itemTotal] = lines[line];
                itemTotal++;
            }
        }
    }

    /**
     * Resets all per-menu state and allocates item arrays with room for 16 items. It must run
     * before items are added and before openMenu, which reads lineHeight, keyLetters and menuType from
     * here.
     */
    public final void setupMenu(String prompt, String leftLabel, String rightLabel, int menuId, int flags, int menuType,
            boolean cancelable) {
        if (prompt != null) {
            // Wraps the prompt to 90 percent of the screen width; a null prompt leaves the
            // previous promptLines in place.
            promptLines = wrapStrings(regularFont, prompt, null, canvasWidth * 9 / 10);
        }
        this.leftSoftKeyDefault = leftLabel;
        leftSoftKeyImage = positiveKeyImage;
        rightSoftKeyImage = negativeKeyImage;
        leftSoftKeyLabel = leftLabel;
        this.rightSoftKeyLabel = rightLabel;
        groupCount = 0;
        choices = new String[16];
        itemDetails = new String[16][];
        cursorIds = new int[16];
        groupSizes = new int[16];
        icons = new Image[16];
        frameImages = new Image[16];
        itemEnabled = new boolean[16];
        multipleItems = false;
        this.flags = flags;
        selectedRow = 0;
        // -1 marks that no selection time has been recorded yet.
        lastMessageTime = -1;
        timedOut = false;
        lastInputTime = 0L;
        lastItem = -1;
        charIndex = 0;
        // Flag bit 4 selects altLabels instead of defaultLabels for this menu.
        if ((this.flags & 4) != 0) {
            keyLetters = altLabels;
        } else {
            keyLetters = defaultLabels;
        }
        this.menuId = menuId;
        this.menuType = menuType;
        switch (this.menuType) {
            case 3:
                setFonts(smallFont, largeFont);
                break;
            default:
                setFonts(smallFont, largeFont);
                break;
        }
        // Line spacing is read from boldFont after the font call above, so the menu's rows follow
        // that font's height.
        lineHeight = boldFont.height;
        this.cancelable = cancelable;
    }

    /**
     * Does nothing while focusedKey is -1. Otherwise it wraps the message text to photoInnerWidth,
     * resets scrolling, limits the visible lines and centers the dialog vertically before making
     * it visible.
     */
    public final void showMessage() {
        if (focusedKey != -1) {
            dialogScroll = 0;
            // keyBase offsets message numbers into the shared messages array.
            int index = focusedKey + keyBase;
            String text = messages[index];
            dialogLines = wrapChars(dialogFont, text.toString().toCharArray(), photoInnerWidth, null);
            this.dialogLineCount = dialogLines.length;
            // Visible lines are capped both by what fits and by the line count; for example,
            // photoInnerHeight 60 with a 12-pixel font gives 5, and a 3-line message shows 3.
            visibleLines = photoInnerHeight / dialogFont.height;
            int shownLines;
            if (this.dialogLineCount <= visibleLines) {
                shownLines = this.dialogLineCount;
            } else {
                shownLines = visibleLines;
            }
            visibleLines = shownLines;
            // The shift applies after both subtractions, so this centers the text block; for
            // example, (320 - 36 - 20) >> 1 gives 132.
            dialogY = canvasHeight - visibleLines * dialogFont.height - getHeaderHeight() >> 1;
            dialogVisible = true;
        }
    }

    /**
     * Moves the cursor with acceleration. Each axis keeps a velocity that changes by 1000 per call
     * up to ±7000, and velocity × 100 is added to a sub-pixel subX or subY before and after the
     * change; a reversal first zeroes the velocity. Holding right from rest with tileWidth 16,
     * where one pixel is 125000 units, adds 100000 on the first call and 100000 + 200000 on the
     * second, giving 3 pixels with 25000 carried over.
     */
    public final void updateCursor(int elapsed) {
        int oldX = this.cursorX;
        int oldY = this.cursorY;
        // Accelerate horizontally while a direction is held
        if (!isRightHeld()) {
            if (isLeftHeld()) {
                if (velocityX > 0) {
                    velocityX = 0;
                }
                subX += velocityX * 100;
                velocityX -= 1000;
                if (velocityX <= -7000) {
                    velocityX = -7000;
                }
            } else {
                velocityX = 0;
            }
        } else {
            if (velocityX < 0) {
                velocityX = 0;
            }
            subX += velocityX * 100;
            velocityX += 1000;
            if (velocityX >= 7000) {
                velocityX = 7000;
            }
        }
        subX += velocityX * 100;
        if (!isDownHeld()) {
            if (isUpHeld()) {
                if (velocityY > 0) {
                    velocityY = 0;
                }
                subY += velocityY * 100;
                velocityY -= 1000;
                if (velocityY <= -7000) {
                    velocityY = -7000;
                }
            } else {
                velocityY = 0;
            }
        } else {
            if (velocityY < 0) {
                velocityY = 0;
            }
            subY += velocityY * 100;
            velocityY += 1000;
            if (velocityY >= 7000) {
                velocityY = 7000;
            }
        }
        subY += velocityY * 100;
        int unitsPerPixel = 2000000 / activeMap.width;
        this.cursorX += subX / unitsPerPixel;
        // Java's % keeps the sign, so leftward and upward remainders stay negative and carry
        // correctly into the next call.
        subX %= unitsPerPixel;
        this.cursorY += subY / unitsPerPixel;
        subY %= unitsPerPixel;
        // Only a real pixel move invalidates the old cursor area; moveCursor then clamps the
        // position and moves the camera.
        if (oldX != this.cursorX || oldY != this.cursorY) {
            invalidateCursor(this, oldX, oldY);
        }
        moveCursor(this.cursorX, this.cursorY);
    }

    /**
     * Clamps the cursor inside the map minus the four margins, then moves the camera a quarter of
     * the way toward a target derived from the cursor, so repeated calls ease it into place.
     */
    private void moveCursor(int x, int y) {
        this.cursorX = x;
        this.cursorY = y;
        if (this.cursorX < boxX) {
            this.cursorX = boxX;
        }
        if (this.cursorY < boxY) {
            this.cursorY = boxY;
        }
        if (this.cursorX >= activeMap.hashMask - boxWidth) {
            this.cursorX = activeMap.hashMask - boxWidth - 1;
        }
        if (this.cursorY >= activeMap.height - boxHeight) {
            this.cursorY = activeMap.height - boxHeight - 1;
        }
        // Camera follows the cursor, easing a quarter of the distance per step
        int edgeX = getViewWidth() / 6;
        int edgeY = getViewHeight() / 6;
        // Maps the cursor linearly so that the map's left edge targets -edgeX and its right edge
        // targets map.width - viewWidth + edgeX. For example, with map width 480, activeMap width 240
        // and edgeX 40, cursor x 240 targets 240 * 320 / 480 - 40 = 120, and a camera at 0 steps
        // to 30.
        int targetX = this.cursorX * (activeMap.hashMask - getViewWidth() + (edgeX << 1)) / activeMap.hashMask - edgeX;
        int targetY = this.cursorY * (activeMap.height - getViewHeight() + (edgeY << 1)) / activeMap.height - edgeY;
        int stepX = (targetX - viewX) / 4;
        int stepY = (targetY - viewY) / 4;
        int newX = viewX + stepX;
        int newY = viewY + stepY;
        // When the map is narrower than the activeMap, the camera is fixed at minus half the difference
        // so the map is centered; activeMap 240 and map 200 give -20.
        if (activeMap.hashMask >= getViewWidth()) {
            if (newX < 0) {
                newX = 0;
            }
            if (newX >= activeMap.hashMask - getViewWidth()) {
                newX = activeMap.hashMask - getViewWidth();
            }
        } else {
            newX = -(getViewWidth() - activeMap.hashMask >> 1);
        }
        if (activeMap.height >= getViewHeight()) {
            if (newY < 0) {
                newY = 0;
            }
            if (newY >= activeMap.height - getViewHeight()) {
                newY = activeMap.height - getViewHeight();
            }
        } else {
            newY = -(getViewHeight() - activeMap.height >> 1);
        }
        setScroll(newX, newY);
    }

    /**
     * Marks the area around a cursor position for repaint; the caller passes the position the
     * cursor is leaving so its old image is erased.
     */
    public static void invalidateCursor(GameScreen screen, int x, int y) {
        if (BUTTON_STYLE_SHADOW) {
            if (overlayMode == (Graphics.HCENTER | Graphics.VCENTER)) {
                int width = overlayImage.getWidth();
                int height = overlayImage.getHeight();
                // A centered image gets a full image width and height on every side plus one
                // pixel.
                screen.invalidateWorld(x - width - 1, y - height - 1, x + width + 1, y + height + 1);
                return;
            }
            if (overlayMode == (Graphics.LEFT | Graphics.BOTTOM)) {
                int right = x + overlayImage.getWidth() + 1;
                screen.invalidateWorld(x - 1, y - overlayImage.getHeight() - 1, right, y + 1);
                return;
            }
            if (overlayMode == (Graphics.LEFT | Graphics.TOP)) {
                screen.invalidateWorld(x - 1, y - 1, x + overlayImage.getWidth() + 1, y + overlayImage.getHeight() + 1);
                return;
            }
        } else {
            int tileWidth = screen.activeMap.width;
            int halfWidth = tileWidth / TEXT_BOTTOM_PAD;
            int halfHeight = tileWidth / TEXT_TOP_PAD;
            // For example, tileWidth 15 with a divisor of 3 gives a half-width of 5, so x - 6 to x
            // + 7 is invalidated.
            screen.invalidateWorld(x - halfWidth - 1, y - halfHeight - 1, x + halfWidth + 2, y + halfHeight + 2);
        }
    }

    /**
     * Returns the index of the first byte that differs between the current snapshot and the last
     * one, or -1 if none differ, and stores a fresh snapshot only when a change was found. The
     * first call compares against zeros, so any nonzero byte is reported. Each snapshot must be at
     * least as long as the first one.
     */
    public final int findChangedByte() {
        byte[] current = packState();
        if (this.lastSnapshot == null) {
            this.lastSnapshot = new byte[current.length];
        }
        int index = 0;
        byte[] lastSnapshot = this.lastSnapshot;
        while (true) {
            if (index >= lastSnapshot.length) {
                index = -1;
                break;
            }
            if (lastSnapshot[index] != current[index]) {
                break;
            }
            index++;
        }
        if (index != -1) {
            this.lastSnapshot = packState();
        }
        return index;
    }

    public static String[] loadStrings(String prefix, String name) {
        // Reads resourcePrefix + name + ".utf8" as a short count followed by that many readUTF
        // strings.
        DataInputStream stream = openResourceStream(new StringBuffer().append(prefix).append(name).append(".utf8").toString());
        String[] strings;
        try {
            strings = new String[stream.readShort()];
            for (int index = 0; index < strings.length; index++) {
                strings[index] = stream.readUTF();
            }
        } catch (IOException readError) {
            try {
                stream.close();
                return null;
            } catch (Exception closeError) {
                return null;
            }
        } catch (Throwable error) {
            // For other failures the stream is closed and the failure rethrown; Errors escape,
            // while exceptions thrown there are caught by the inner handler and give null.
            try {
                stream.close();
                throw error;
            } catch (Exception closeError) {
                return null;
            }
        }
        try {
            stream.close();
            return strings;
        } catch (Exception closeError) {
        }
        return null;
    }

    /**
     * Reads a tile-layer resource. It skips one int, reads a count of tile-set names, each loaded
     * as "/" + name, then a count of layers with one tile-set index per layer, and then builds
     * each layer BitmapFont from the same stream in order. The stream is always closed, and any
     * failure is rethrown through rethrow.
     */
    public final void loadTileLayers(String path, boolean preload) {
        try {
            DataInputStream stream = openResourceStream(path);
            try {
                int tileSetIndex = 0;
                stream.readInt();
                int tileSetCount = stream.readInt();
                buttons = new BitmapFont[tileSetCount];
                for (; tileSetIndex < tileSetCount; tileSetIndex++) {
                    String tileSetName = stream.readUTF();
                    buttons[tileSetIndex] = BitmapFont.loadPages(new StringBuffer().append("/").append(tileSetName).toString());
                }
                int layerIndex = 0;
                int layerCount = stream.readInt();
                scoreTable = new int[layerCount];
                for (; layerIndex < layerCount; layerIndex++) {
                    scoreTable[layerIndex] = stream.readInt();
                }
                layers = new BitmapFont[layerCount];
                for (int layer = 0; layer < layerCount; layer++) {
                    layers[layer] = new BitmapFont(stream);
                }
            } finally {
                stream.close();
            }
        } catch (Throwable error) {
            throw BitmapFont.rethrow(error);
        }
    }

    /**
     * Ignores all keys while inputLocked is set. Otherwise it updates the typed key sequence and
     * passes the key to setKeyState.
     */
    public final void keyPressed(int keyCode) {
        if (!inputLocked) {
            // '#' starts a new code entry; typed keys are matched against the known codes
            if (keyCode == KEY_POUND) {
                cheatInput = new StringBuffer();
            }
            if (cheatInput != null) {
                // KEY_NUM0 to KEY_NUM9 are the digits and KEY_STAR is '*'. After each append, the whole
                // buffer is compared with the known sequences, so a match needs the exact full
                // string, including its leading '#'.
                if (cheatInput.length() < maxLineLength && keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 || keyCode == KEY_STAR || keyCode == KEY_POUND) {
                    cheatInput.append((char) keyCode);
                    int matchIndex = commandList.indexOf(cheatInput.toString());
                    if (matchIndex != -1) {
                        cheatInput = null;
                        commandIndex = matchIndex;
                    }
                } else {
                    cheatInput = null;
                }
            }
            setKeyState(keyCode, 1);
        }
    }

    /**
     * Action codes 2 and 15 scroll up and 8 and 16 scroll down, each by one line within range; 5
     * and 14 close the dialog. Closing indexes awards with focusedKey, so it must only
     * happen while a message is shown.
     */
    public final void handleDialogKey(int action) {
        switch (action) {
            case 2:
            case 15:
                if (canScrollUp() && dialogScroll > 0) {
                    dialogScroll--;
                    return;
                }
                break;
            case 5:
            case 14:
                dialogVisible = false;
                dialogDismissed = true;
                awards[focusedKey] = false;
                focusedKey = -1;
                invalidateView();
                fullRepaint = true;
                break;
            case 8:
            case 16:
                // The scroll limit is the line count minus the visible lines; for example, 8 lines
                // with 5 visible allow scroll positions 0 to 3.
                if (canScrollDown() && dialogScroll < dialogLineCount - visibleLines) {
                    dialogScroll++;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Writes 25 slots of three bytes each, one from each cardBoard row, then 3 configBytes
     * bytes, four ints, and the game mode, 98 bytes in all. Field 2 is always written as 0, and
     * field 1 values 2, 4 and 7 are written as 0 unless gameMode is 3.
     */
    public final void saveProgress(DataOutputStream stream) {
        try {
            for (int slot = 0; slot < 25; slot++) {
                int field = 0;
                while (field < 3) {
                    byte value = cardBoard[field][slot];
                    if (field == 1) {
                        switch (cardBoard[1][slot]) {
                            case 2:
                            case 4:
                            case 7:
                                if (matchState != 3) {
                                    value = 0;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    if (field == 2) {
                        value = 0;
                    }
                    field++;
                    stream.writeByte(value);
                }
            }
            for (int index = 0; index < 3; index++) {
                stream.writeByte(configBytes[index]);
            }
            stream.writeInt(totalScore);
            stream.writeInt(matchScore);
            stream.writeInt(mismatches);
            stream.writeInt(cursorCell);
            // Modes 1 and 2 are saved as 0; every other mode is written as is.
            if (matchState != 2 && matchState != 1) {
                stream.writeInt(matchState);
                return;
            }
            stream.writeInt(0);
        } catch (Throwable error) {
            throw BitmapFont.rethrow(error);
        }
    }

    /**
     * Drops the first cacheSize cached entries; cacheSize itself is left unchanged.
     */
    public final void clearCache() {
        for (int index = 0; index < cacheSize; index++) {
            savedFound[index] = null;
        }
    }

    /**
     * Lists item ids from firstItemId up to min(objectTiles.width, itemIdEnd) - 1. For example,
     * firstItemId 2, width 10 and itemIdEnd 8 give ids 2 to 7. A firstItemId beyond that limit makes
     * the size negative and the allocation throws. Ids are stored as bytes, so ids above 127
     * wrap to negative values.
     */
    public final void buildItemList() {
        items = new byte[Math.min(objectTiles.width, itemIdEnd) - firstItemId];
        for (int row = 0; row < items.length; row++) {
            items[row] = (byte) (row + firstItemId);
        }
        itemsLeft = items.length;
    }

    /**
     * Sets bit value 2 on every nonzero state among the first 23 entries, leaving zero states at
     * zero; keyStates needs at least 23 entries.
     */
    public final void markKeysSeen() {
        for (int index = 0; index < 23; index++) {
            if (keyStates[index] != 0) {
                keyStates[index] |= 2;
            }
        }
    }
    private static int[] valueList;
    private static String[] promptTexts;
    private static String[] extraTexts;
    private static String timeText;
    public static int activeLevel;
    public static Image sharedImage;
    static Image ribbonRightImage;
    static Image ribbonCenterImage;
    static Image ribbonLeftImage;
    protected int missCount;
    protected int itemsFound;
    /**
     * Indexed [table][entry]. State 59 treats index 6 as the lowest kept score and keeps the table
     * sorted in descending order, with highScoreNames swapped in step.
     */
    private int[][] highScores;
    private String[][] highScoreNames;
    /**
     * Mode most recently applied by setResourceMode; it starts at 0, so the first call with any non-zero
     * mode always proceeds.
     */
    private int resourceMode;
    private boolean optionEnabled;
    private int resultCode;
    private int level;
    private String[] activeMenu;
    private int progressSteps;
    private int baseValue;
    /**
     * Holds the current step's state code; advanceState both switches on it and overwrites it.
     */
    private int savedState;
    private int stateValue;
    private int lifetimeScore;
    private int lifetimeRounds;
    public int photoMarginY;
    public int photoHeight;
    public int photoWidth;
    public int photoMarginX;
    public boolean musicPlaying;
    public boolean loaded;
    /**
     * Running total of bonus items found. Counts of 1, 5, 10 and 25 select their own popup
     * messages.
     */
    public int bonusFound;
    public boolean settingsLoaded;
    public boolean vibrationEnabled;
    /**
     * A value above -1 is submitted in state 44 together with recordY, in preference to
     * lastScore and lastChapter.
     */
    public int pendingScore;
    public int lastRank;
    public int timeBonus;
    Hashtable dataTable;
    boolean pendingCenter;
    int popupFrame;
    int popupCard;
    int tutorialStep;
    int tutorialPage;
    char[][] popupLines;
    byte[][] savedFound;
    Hashtable cacheTable;
    BitmapFont captionFont;
    Hashtable imageTable;
    int[] completedFlags;
    Image popupSheet;
    /**
     * Cell state bytes: bit 1 marks a set cell and bit 4 masks it.
     */
    byte[] previousKeys;
    BitmapFont listMenu;
    boolean hasHitStreak;
    boolean hasTimer;
    boolean hasHelp;
    boolean checksumOk;
    boolean hasTutorial;
    Image centerIcon;
    int recordY;
    int gridCols;
    int gridRows;
    /**
     * Objects found in state 14. The mode ends once it equals objectFrames.length.
     */
    int foundCount;
    /**
     * Written by saveRecordA right after cacheSize; the placeholder record writes 0 in its place.
     */
    int stageNumber;
    /**
     * Reports whether a key slot is set and not masked, and also requires isEmpty. If bit 27
     * (0x8000000) is set, the lower bits index keyStates instead. Such a keyed lookup first tries
     * the same index as a plain slot; for example 0x8000000|14 checks previousKeys[14] first and only
     * then keyStates[14]. A keyed hit found in keyStates also ORs bit 2 into that byte, so the
     * read changes state. The index is not range-checked, and an out-of-range value throws.
     */
    public final boolean isKeyPressed(int slot) {
        byte[] states;
        // bit 27 selects the key-state array instead of previousKeys
        boolean keyed = (slot & 0x8000000) != 0;
        boolean set = false;
        // Clears only bit 27, so the remaining bits are used directly as the array index.
        int index = slot & 0xf7ffffff;
        if (keyed) {
            states = keyStates;
        } else {
            states = previousKeys;
        }
        // This recursive call gets an index with bit 27 cleared, so it recurses at most once and
        // reads previousKeys.
        if (keyed && isKeyPressed(index)) {
            set = true;
        } else {
            // Counts as set only when bit 1 is on and bit 4 is off; a value of 5 has both bits on
            // and fails.
            if ((states[index] & 1) != 0 && (states[index] & 4) == 0) {
                set = true;
            } else {
                set = false;
            }
            if (keyed && set) {
                keyStates[index] |= 2;
            }
        }
        // Even a set slot reports false while isEmpty returns false.
        return set && isEmpty();
    }

    /**
     * Builds 13 bytes, each 0 or 1, from thresholds on current progress. The slots are in a fixed
     * order: flags present, bonus, timer, bonusFound at least 1, 5 and 10, dataTable sizes of at
     * least 5 and 20, a fully non-zero entry, all done, game over, tutorial and help. Consumers
     * rely on this index order, so new flags belong at the end.
     */
    public final byte[] packState() {
        boolean anyFlags = totalNonZeroCount(flagsTable) >= 1;
        boolean played1 = bonusFound >= 1;
        boolean played5 = bonusFound >= 5;
        boolean played10 = bonusFound >= 10;
        boolean entries5 = totalNonZeroCount(dataTable) >= 5;
        boolean entries20 = totalNonZeroCount(dataTable) >= 20;
        boolean fullEntry = false;
        // Stops at the first entry whose non-zero count equals its length; an empty entry has 0 of
        // 0 and also counts as full.
        for (Enumeration enumeration = dataTable.elements(); enumeration.hasMoreElements();) {
            byte entry[] = (byte[]) enumeration.nextElement();
            if (countNonZero(entry) == entry.length) {
                fullEntry = true;
                break;
            }
        }

        // Requires the game to be over and every dataTable entry to be counted as done; an empty
        // table over a finished game passes with 0 equals 0.
        boolean allDone = gameOver && totalNonZeroCount(dataTable) == totalLength(dataTable);
        byte state[] = new byte[13];
        state[0] = (byte)(anyFlags ? 1 : 0);
        state[1] = (byte)(hasHitStreak ? 1 : 0);
        state[2] = (byte)(hasTimer ? 1 : 0);
        state[3] = (byte)(played1 ? 1 : 0);
        state[4] = (byte)(played5 ? 1 : 0);
        state[5] = (byte)(played10 ? 1 : 0);
        state[6] = (byte)(entries5 ? 1 : 0);
        state[7] = (byte)(entries20 ? 1 : 0);
        state[8] = (byte)(fullEntry ? 1 : 0);
        state[9] = (byte)(allDone ? 1 : 0);
        state[10] = (byte)(gameOver ? 1 : 0);
        state[11] = (byte)(hasTutorial ? 1 : 0);
        state[12] = (byte)(hasHelp ? 1 : 0);
        return state;
    }

    /**
     * Replaces activeMap with a new map built from buttons, layers and scoreTable at size viewWidth by viewHeight,
     * then prefills its cell cache for the visible window. The start tile comes from the scroll
     * position divided by the tile size. For example, viewX 50 with 16-pixel tiles starts at
     * column 3. Call it again whenever the scroll values or the layer data change.
     */
    public final void rebuildMap(int left, int top, int viewWidth, int viewHeight) {
        // Dropping the old map before System.gc lets its memory be reclaimed before the new map is
        // allocated, so two maps never have to fit at once.
        activeMap = null;
        System.gc();
        debugY = top;
        activeMap = new BitmapFont(buttons, layers, scoreTable, viewWidth, viewHeight);
        int startColumn = viewX / activeMap.width;
        int startRow = viewY / activeMap.tileHeight;
        activeMap.offset = startColumn;
        activeMap.scrollY = startRow;
        // Caches every cell in the cols by rows window that begins at the start tile.
        for (int column = startColumn; column < activeMap.cols + startColumn; column++) {
            for (int row = startRow; row < activeMap.rows + startRow; row++) {
                activeMap.paintCell(column, row);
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
     * Paints black margins wherever the map does not cover the activeMap. With viewX -10, a
     * 10-pixel strip is filled on the left. With a 240-pixel activeMap, a 200-pixel map and that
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
        if (canScrollUp() && arrowImage != null) {
            g.drawImage(arrowImage, x - (photoWidth >> 1) + photoMarginX, y + (photoHeight >> 1) - (photoMarginY << 1), Graphics.HCENTER | Graphics.BOTTOM);
        }
        if (canScrollDown() && rightIcon != null) {
            g.drawImage(rightIcon, x + (photoWidth >> 1) - photoMarginX, y + (photoHeight >> 1) - (photoMarginY << 1), Graphics.HCENTER | Graphics.BOTTOM);
        }
        if (centerIcon != null) {
            g.drawImage(centerIcon, x, y + (photoHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Maps a key code to a flag slot: digit keys '0' to '9' (KEY_NUM0 to KEY_NUM9) go to slots 0 to 9,
     * '*' to 10, '#' to 11, and the listed negative codes to 14 to 22. Any other code leaves bit
     * at -1 and is ignored.
     */
    private void setKeyState(int keyCode, int v) {
        int bit = -1;
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            bit = keyCode - KEY_NUM0;
        } else {
            switch(keyCode) {
                case -8:
                    bit = 19;
                    break;

                case -5:
                    bit = 14;
                    break;

                case -11:
                    bit = 20;
                    break;

                case -6:
                    bit = 21;
                    break;

                case -7:
                    bit = 22;
                    break;

                case -4:
                    bit = 18;
                    break;

                case -3:
                    bit = 17;
                    break;

                case -2:
                    bit = 16;
                    break;

                case -1:
                    bit = 15;
                    break;

                case KEY_STAR:
                    bit = 10;
                    break;

                case KEY_POUND:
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
     * Switches to mode newMode and queues the loading steps that mode needs. Calling it with the
     * current mode does nothing. The previous mode's images are released unless that mode was 1.
     * Leaving modes 6, 7 or 8, or leaving 15 with no selection, also queues step 14. resourceMode
     * is updated last, so the switch on previousMode still sees the old value.
     */
    public final void setResourceMode(int newMode) {
        // Saved before anything changes so the second switch can act on the mode being left.
        int previousMode = resourceMode;

        if (newMode == resourceMode) {
            return;
        }

        if (resourceMode != 1) {
            releaseImages();
        }

        musicPlaying = true;
        // Sounds and the fade countdown are reset before the new ids are appended.
        resetFade();

        switch (newMode) {
            case 1:
                appendScriptCodes(new short[]{1, 27, 31, 7});
                break;
            case 2:
                appendScriptCodes(new short[]{2, 4, 5, 6, 8, 9});
                break;
            case 3:
                appendScriptCodes(new short[]{2});
                break;
            case 8:
                appendScriptCodes(new short[]{11, 13, 35, 23, 24, 25, 26});
                break;
            case 7:
                appendScriptCodes(new short[]{12, 13, 35, 20, 21, 22});
                break;
            case 6:
                appendScriptCodes(new short[]{10, 13, 35, 18, 16, 17, 15});
                break;
            case 13:
                appendScriptCodes(new short[]{2, 4, 5, 8, 9, 34});
                break;
            case 14:
                appendScriptCodes(new short[]{2, 4, 5, 8, 9, 32, 34});
                break;
            case 15:
            case 16:
                appendScriptCodes(new short[]{2, 4, 5, 8, 9, 14});
                break;
            case 17:
                appendScriptCodes(new short[]{2, 4, 5, 8, 9, 36});
                break;
            case 9:
                appendScriptCodes(new short[]{28, 33});
                break;
            case 5:
                appendScriptCodes(new short[]{2, 8, 9, 5});
                break;
            case 4:
                appendScriptCodes(new short[]{2});
                break;
            case 11:
                appendScriptCodes(new short[]{30, 2});
                break;
            case 12:
                appendScriptCodes(new short[]{2, 3, 33});
                break;
            case 10:
            default:
                break;
        }
        // Mode 15 appends 14 only when hasSelection is false; modes 16 and 17 add nothing here.
        switch (previousMode) {
            case 6:
            case 7:
            case 8:
                appendScriptCodes(new short[]{14});
                break;

            case 15:
                if (!hasSelection()) {
                    appendScriptCodes(new short[]{14});
                }
                break;
        }
        resourceMode = newMode;
    }

    public static String getTimeText() {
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
                int w1 = popupLines == null ? 0 : smallFont.measure(popupLines[0], 0, popupLines[0].length);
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
     * the bar it draws the current captionFont frame, an optional slice of popupSheet and the text
     * lines.
     */
    public final void drawPanel(Graphics g) {
        int cx = getViewCenterX();
        int scx = cx;
        int cy = getDropY();
        int scy = cy;
        int w0 = 0;
        if (popupLines != null) {
            w0 = smallFont.measure(popupLines[0], 0, popupLines[0].length);
        }
        drawLogo(g, cx, scy);
        int w = photoImage.getWidth() > w0 ? photoImage.getWidth() : w0;
        scx -= (w >> 1) + ribbonLeftImage.getWidth();
        scy += markerOffset();
        g.drawImage(ribbonLeftImage, scx, scy, Graphics.LEFT | Graphics.TOP);
        g.drawImage(ribbonRightImage, cx + (w >> 1), scy, Graphics.LEFT | Graphics.TOP);
        // One extra segment covers the remainder: w 50 with 16-pixel segments gives 3, and the 4
        // draws span 64 pixels.
        int segments = w / ribbonCenterImage.getWidth();
        for (int i = 0; i < segments + 1; i++) {
            g.drawImage(ribbonCenterImage, cx - (w >> 1) + i * ribbonCenterImage.getWidth(), scy, Graphics.LEFT | Graphics.TOP);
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
                    g2.drawImage(img, dx, _dy, Graphics.LEFT | Graphics.TOP);
                } catch (RuntimeException _rt) {
                }
                g2.setClip(_x, _y, _w, _h);
            }
        }
        if (popupSheet != null) {
            // Takes the popupCard-th slice popupWidth wide from a horizontal strip and centres it
            // popupHeight/2 above the bar's vertical middle.
            drawStrip(g, popupSheet, popupWidth * popupCard, 0, cx - (popupWidth >> 1), cy - (ribbonCenterImage.getHeight() >> 1) - (popupHeight >> 1), popupWidth, popupHeight);
        }
        if (popupLines != null) {
            drawLines(g, smallFont, popupLines, 0, popupLines.length, cx, cy + markerOffset(), 1);
        }
    }

    /**
     * Serialises the full game state into record "a" when loaded and canSave both hold. With
     * audioProbeSilent, it saves the next row and column instead of the current ones. Otherwise it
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
                if (audioProbeSilent) {
                    out.writeInt(134);
                    int liveState = savedState;
                    int liveLevelIndex = levelIndex;
                    // stepBack and stepForward change levelIndex and savedState only long enough to
                    // write them. The saved copies are restored right after, so live state is
                    // unchanged.
                    stepBack();
                    out.writeInt(levelIndex);
                    stepForward();
                    out.writeInt(savedState);
                    levelIndex = liveLevelIndex;
                    savedState = liveState;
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
                    out.writeInt(hintsLeft);
                    out.writeInt(itemsFound);
                    out.writeInt(missCount);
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
                    out.writeBoolean(hasHitStreak);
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
                    // The two blank slots match the 2 written for cacheSize just below, so a
                    // reader sees two empty slots.
                    byte blankFrames[][] = new byte[2][];
                    byte blankStates[][] = new byte[2][];
                    for (int n = 0; n < 2; n++) {
                        blankFrames[n] = new byte[35];
                        blankStates[n] = new byte[5];
                    }

                    out.writeBoolean(newLevel);
                    out.writeInt(2);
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

                    out.writeInt(1); //hintsLeft
                    out.writeInt(1); //itemsFound
                    out.writeInt(1); //missCount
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
                    out.writeBoolean(true);  //pendingCenter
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
                    out.writeUTF(getOnlineUser());
                    out.writeInt(pendingScore);
                    out.writeInt(recordY);
                } else {
                    out.writeUTF(getDefaultName());
                }
                if (alphaLevel != 255) {
                    out.writeUTF(getLanguageCode());
                } else {
                    out.writeUTF("");
                }
                // Writes two tables of score and name pairs, each as long as its row of
                // highScores.
                for (int l = 0; l < 2; l++) {
                    for (int k = 0; k < highScores[l].length; k++) {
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
	private static String[] staticNames;
	private static String[] staticLabels;
	private static boolean useAltLimit;
	private static boolean staticFlag;
	private static int altLimit;
	public static int globalState;
	public static boolean globalFlag;
	protected boolean marked;
	protected boolean focusSet;
	protected int bonusDelta;
	private String[] textLines;
	private boolean boardLocked;
	private Image cachedImage;
	private char[][] wrappedText;
	private BitmapFont objectTiles;
	private int pendingIndex;
	private boolean completed;
	private int pendingOffset;
	private String[] itemNames;
    /**
     * Board cell of the second face-up card in state 15, or -1 while only one or no card is up.
     */
	private int secondCard;
	private int headerTextWidth;
	private boolean highlighted;
    /**
     * Counts taps in state 13 that hit something; a tap that hits nothing resets it to zero after
     * longestHitStreak keeps the longest run.
     */
	private int hitStreak;
	private String currentName;
    /**
     * Board cell of the first face-up card in state 15, or -1 when none is up.
     */
	private int firstCard;
	private int counter;
	private String title;
	private int offset;
	private boolean boardScrolling;
	public String onlineUser;
	private int scrollFrame;
	private String[] options;
    /**
     * Cell of card face 12 drawn into a pair through the joker rule, or -1. It plays the matched
     * animation together with the pair and is then cleared.
     */
	private int jokerCard;
    /**
     * Card board phase: 0 picking cards, 1 waiting one second before comparing, 2 waiting for
     * flip-back or match animations, 3 board finished and a final card can be picked, 4 showing
     * the end popup.
     */
	private int matchState;
	private int scrollStepX;
	private int scrollStepY;
	protected int timerValue;
	private int summaryCount;
	private int longestHitStreak;
    /**
     * Last miss tap position, together with lastMissX. Both are set to -1 after a hit, so the next
     * miss counts wherever it lands.
     */
	private int lastMissY;
	private int lastMissX;
    /**
     * List result read by currentIndex: -1 takes menuId, -2 (set after a timeout) takes
     * prevIndex, and any other value picks an entry of cursorIds.
     */
	private int cue;
	protected int elapsed;
	public boolean visible;
    /**
     * Incremented once per card that finishes the matched animation (state 8). The board ends at
     * 25, or at 24 while matchState is 0.
     */
	public int pairsMatched;
	public boolean enabled;
	int waitTicks;
	String inputText;
	int levelNumber;
	int totalBonus;
	boolean textChanged;
	String[] actionLabels;
	/**
	 * Text shown beside clockImage in layout 14, or beside bonusClockImage in layout 15.
	 */
	String hint;
	Image titleImage;
	int appState;
	int currentScreen;
	int scoreDelta;
	
	// Bit 0x10 of flags makes the selection wrap around the groups,
	// bit 2 keeps a full page visible at the end of the list.
	private void setSelection(int index)
	{
		// The lower clamp runs before the upper one, so the upper wins: with bit 2 set, itemTotal
		// 3 and visibleCount 5, maxIndex is -2 and the selection ends at -2.
		selectedRow = index;
		if ((flags & 0x10) == 0)
		{
			int maxIndex;
			if ((flags & 2) == 0)
			{
				maxIndex = itemTotal - 1;
			}
			else
			{
				maxIndex = itemTotal - visibleCount;
			}
			if (selectedRow < 0)
			{
				selectedRow = 0;
			}
			if (selectedRow > maxIndex)
			{
				selectedRow = maxIndex;
			}
		}
		else
		{
			// Java's % keeps the sign of a negative operand, so callers add groupCount first, as
			// moveSelection does, to keep the result in 0..groupCount-1.
			selectedRow %= groupCount;
		}
		layoutList();
	}
	
	private void moveSelection(int selectionChange)
	{
		// Bit 1 of flags moves the selection to the next item of another group
		if ((flags & 1) != 0)
		{
			int index = selectedRow;
			
			int start = selectedRow;
			while (true)
			{
				// Adding itemTotal before the modulo keeps a step of -1 from index 0 at
				// itemTotal-1 instead of -1.
				index = ((index + selectionChange) + itemTotal) % itemTotal;
				// The group test comes before the full-circle test, so the loop ends at the first
				// item of another group. With groupSizes {2,3}, a start of 0 and a step of +1,
				// index 1 is still group 0 and index 2 is group 1, so 2 is selected.
				if (groupOf(index) != groupOf(start))
				{
					break;
				}
				// Reaching the start again means every item shares one group, and the selection
				// stays unchanged.
				if (start == index)
				{
					return;
				}
			}
			
			setSelection(index);
			
			return;
		}
		if ((flags & 0x10) == 0)
		{
			setSelection(selectedRow + selectionChange);
		}
		else
		{
			setSelection((selectedRow + selectionChange + groupCount) % groupCount);
		}
	}
	
	// Moves the cursor within its row of five cells, wrapping around
	private void moveColumn(int columnChange)
	{
		// cursorCell/5*5 is the first cell of the row, and the added 5 keeps a left step non-negative.
		// With cursorCell 9 and +1 the result is 5+(15%5)=5, and with cursorCell 5 and -1 it is 5+(9%5)=9.
		cursorCell = (cursorCell / 5 * 5 + ((cursorCell + columnChange) + 5) % 5);
	}
	
	public final void addLine(String line)
	{
		this.commandList.addElement(line);
		// Keeps the length of the longest line added so far.
		this.maxLineLength = Math.max(line.length(), this.maxLineLength);
	}
	
	public final boolean isEnabled(int keyCode)
	{
		return this.awards[(keyCode - keyBase)];
	}
	
	public final void initTables()
	{
		this.gameOver = false;
		this.hasHitStreak = false;
		this.hasTimer = false;
		this.hasTutorial = false;
		this.hasHelp = false;
		this.flagsTable = new Hashtable();
		this.dataTable = new Hashtable();
		this.cacheTable = new Hashtable();
		this.checksumOk = false;
		this.imageTable = new Hashtable();
		this.awardProgress = null;
	}
	
	public final void initBuffers()
	{
		// Both buffers have the same 23-byte size, and syncLock is created with them.
		this.keyStates = new byte[23];
		this.previousKeys = new byte[23];
		this.syncLock = new Object();
	}
	
	public final void setFocus(int keyCode)
	{
		this.focusedKey = (keyCode - keyBase);
		this.focusSet = true;
	}
	
	public static void fillRectColor(Graphics g, int x, int y, int w, int h, int color)
	{
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}
	
	// The constructors differ only in their argument count; each forwards along the chain
	public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5)
	{
		// Argument values are never read; only the number of arguments picks the next link in the
		// chain.
		this(false);
		this.pendingIndex = -1;
		this.pendingOffset = 0;
	}
	
	public GameScreen(boolean flag1, boolean flag2)
	{
		// Fields set below this call override anything the inner constructors set for them.
		this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
				false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
				false, false);
		this.nickname = null;
		this.pendingScore = -1;
		this.recordY = -1;
		this.pageIndex = 0;
	}
	
	public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9,
			boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17,
			boolean flag18, boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23, boolean flag24, boolean flag25,
			boolean flag26, boolean flag27, boolean flag28, boolean flag29, boolean flag30, boolean flag31, boolean flag32)
	{
		this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
				false);
	}
	
	public GameScreen(boolean flag1)
	{
		this(false, false, false, false);
		this.inputText = "";
		this.savedText = "";
	}
	
	private void drawBackground(Graphics g)
	{
		// Fills only the canvasWidth by canvasHeight area, while drawScreen first clears the full
		// canvas size.
		g.setColor(6004911);
		g.fillRect(0, 0, canvasWidth, canvasHeight);
	}
	
	private void drawScreen(Graphics g, boolean animate)
	{
		g.setColor(16777188);
		g.fillRect(0, 0, getWidth(), getHeight());
		drawBackground(g);
		// Anchor 17 is HCENTER|TOP, which centres the title at the top edge. Anchor 36 is
		// LEFT|BOTTOM, which pins the corner image to the bottom-left.
		g.drawImage(titleImage, canvasWidth >> 1, 0, Graphics.HCENTER | Graphics.TOP);
		g.drawImage(bottomBarImage, 0, canvasHeight, Graphics.LEFT | Graphics.BOTTOM);
	}
	
	public static void drawLogo(Graphics g, int x, int y)
	{
		// Anchor 3 is HCENTER|VCENTER, so (x, y) is the centre of the logo.
		g.drawImage(photoImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
	}
	
	public final void setFonts(BitmapFont regularFont, BitmapFont boldFont)
	{
		this.regularFont = regularFont;
		this.boldFont = boldFont;
	}
	
	public final void setOffset(int xOffset, int yOffset)
	{
		this.pendingScore = xOffset;
		this.recordY = yOffset;
	}
	
	protected final void setLoadProgress(int loadedSteps, int totalSteps)
	{
		this.loadedSteps = loadedSteps;
		this.totalSteps = totalSteps;
	}
	
	protected GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8,
			boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16,
			boolean flag17, boolean flag18, boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23, boolean flag24,
			boolean flag25, boolean flag26, boolean flag27, boolean flag28, boolean flag29)
	{
		// GameCanvas(false) keeps key events delivered to the canvas, and full-screen mode removes
		// the system title and command area.
		super(false);
		setFullScreenMode(true);
	}
	
	public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7)
	{
		this(false, false, false, false, false, false);
	}
	
	public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6)
	{
		this(false, false, false, false, false, false, false, false);
	}
	
	public static int getLimit()
	{
		// The alternate limit applies only when it is enabled and differs from minBonus, and negative
		// values come back as 0. With useAltLimit true, altLimit -3 and minBonus 10, the result is 0.
		if ((useAltLimit) && (altLimit != minBonus))
		{
			if (altLimit > 0) {
				return altLimit;
			}
			return 0;
		}
		return minBonus;
	}
	
	// Builds the comma separated list of collected items that still fits in two lines;
	// returns true when some of the list did not fit
	public final boolean buildSummary()
	{
		// messages must already be loaded, for example by loadSharedIcons, because slot 27 is
		// read unconditionally.
		String separator = messages[27];
		StringBuffer buffer = new StringBuffer();
		boolean overflow = false;
		summaryCount = 0;
		for (int i = 0; i < itemsLeft; i++)
		{
			if (i != 0)
			{
				buffer.append(", ");
			}
			// Each byte in items is an index into itemNames.
			buffer.append(itemNames[items[i]]);
			String suffix;
			if (i != itemsLeft - 1)
			{
				suffix = separator;
			}
			else
			{
				suffix = "";
			}
			// Each candidate ends with the separator unless its item is last, so the wrap test
			// measures the text as it would be shown.
			char[][] wrapped = wrapChars(headerFont, (buffer.toString() + suffix).toCharArray(), headerTextWidth, null);
			if (wrapped.length <= 2)
			{
				summaryLines = wrapped;
				// summaryCount holds the index of the last item whose list still fitted, not a
				// count. It stays 0 both when there are no items and when only the first item
				// fits.
				summaryCount = i;
			}
			else
			{
				overflow = true;
			}
			scoreChars = Integer.toString(getScore()).toCharArray();
		}
		if (itemsLeft == 0)
		{
			// With no items, the summary is the wrapped empty text, and the score is still
			// refreshed.
			summaryLines = wrapChars(headerFont, "".toCharArray(), headerTextWidth, null);
			scoreChars = Integer.toString(getScore()).toCharArray();
		}
		return overflow;
	}
	
	public final String[] loadLocalizedStrings(String name)
	{
		return loadStrings(name, getLanguageCode());
	}
	
	public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9,
			boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17,
			boolean flag18, boolean flag19, boolean flag20)
	{
		this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
				false, false, false, false, false, false, false, false, false, false, false);
		this.enabled = false;
	}
	
	public final void setLabel(BitmapFont font, int color, String text)
	{
		// Zeroing popupTimer makes isBelowLimit, and canRotate when popupSheet is set, return
		// true again until the time reaches 2000.
		this.popupTimer = 0;
		this.captionFont = font;
		this.popupCard = color;
		// The text is wrapped with smallFont at full screen width; captionFont is only stored for
		// later drawing.
		this.popupLines = wrapChars(smallFont, text.toCharArray(), canvasWidth, null);
	}
	
	private void updateTiming()
	{
		int previousScrollX = this.scrollX;
		int previousScrollY = this.scrollY;
		// resetCounters zeroes the targets, so each step is (0 - old)/flipFrames. A scrollX of 40
		// with flipFrames 8 gives scrollStepX -5. Integer division truncates toward zero, and
		// flipFrames must not be 0.
		resetCounters();
		this.scrollStepX = ((this.scrollX - previousScrollX) / flipFrames);
		this.scrollStepY = ((this.scrollY - previousScrollY) / flipFrames);
		// The saved targets are put back, so the animation starts from the old position and moves
		// by the steps.
		this.scrollX = previousScrollX;
		this.scrollY = previousScrollY;
		this.scrollFrame = 0;
		this.boardScrolling = true;
	}
	
	private final void resetCounters()
	{
		this.scrollX = 0;
		this.scrollY = 0;
	}

	private int cellCenterX(int cell)
	{
		return (canvasWidth >> 1) + (cell % 5 - 2) * (cardWidth + 4);
	}

	private int cellCenterY(int cell)
	{
		return (markerOffset() + canvasHeight - bottomBarImage.getHeight() >> 1) + (cell / 5 - 2) * (cardHeight + 4);
	}
	
	public final void clearState()
	{
		this.itemsLeft = 0;
		this.completed = false;
		this.finished = false;
		this.cachedImage = null;
		this.marked = false;
		this.needsRedraw = true;
		this.dragX = 0;
		this.dragY = 0;
		this.elapsed = 0;
		this.hitStreak = 0;
		this.longestHitStreak = 0;
		// -1 marks that no miss position is recorded.
		this.lastMissX = -1;
		this.lastMissY = -1;
	}
	
	public final boolean isUpHeld()
	{
		return (isKeyHeld(15)) || (isKeyHeld(1)) || (isKeyHeld(2)) || (isKeyHeld(3));
	}
	
	public final boolean hasSelection()
	{
		return levelIndex != -1;
	}
	
	public final boolean isTargetSet()
	{
		return popupMode != -1;
	}
	
	public final boolean canContinue()
	{
		return (this.popupSheet != null) && (this.popupTimer < 2000);
	}
	
	public final boolean isBelowLimit()
	{
		return this.popupTimer < 2000;
	}
	
	public final boolean hasMultipleLanguages()
	{
		return this.languageCodes.length > 1;
	}
	
	public static boolean isDemoMode()
	{
		// Reads the application descriptor property through the MIDlet API; only the exact value
		// "Y" enables demo mode.
		String flag = DDW.instance.getAppProperty("UNITYDEMOMODE");
		if ((flag != null) && flag.equals("Y")) {
			return true;
		}
		return false;
	}
	
	private boolean canScrollDown()
	{
		// True while lines remain below the visible window; canScrollUp is the matching test for
		// lines above it.
		return this.dialogScroll + this.visibleLines < this.dialogLineCount;
	}
	
	public final boolean hasData()
	{
		return this.bufferData != null;
	}
	
	public final boolean isEmpty()
	{
		return this.scriptCodes == null;
	}
	
	private boolean canScrollUp()
	{
		return this.dialogScroll > 0;
	}
	
	public static boolean isNegative()
	{
		return minBonus < 0;
	}
	
	public final int getHeaderHeight()
	{
		return this.arrowImage != null ? this.arrowImage.getHeight() : 0;
	}
	
	public final int getFooterHeight()
	{
		return this.footerImage != null ? this.footerImage.getHeight() : 0;
	}
	
	public final boolean isValidIndex(int index)
	{
		// The short-circuit order checks that keyNames is non-null before its length is read or an
		// element is taken.
		return (index >= 0) && (this.keyNames != null) && (index < this.keyNames.length) && (this.keyNames[index] != null);
	}
	
	public final void setHint(String hint)
	{
		// textChanged is raised only when sameText reports a difference, so setting the same text
		// again leaves it as it is.
		if (!sameText(this.hint, hint))
		{
			this.hint = hint;
			this.textChanged = true;
		}
	}
	
	public final void setCaption(String caption)
	{
		if (!sameText(this.caption, caption))
		{
			this.caption = caption;
			this.textChanged = true;
		}
	}
	
	public final void setDescription(String description)
	{
		if (!sameText(this.description, description))
		{
			this.description = description;
			this.textChanged = true;
		}
	}
	
	private void setCue(int index)
	{
		// Only the first call while cueSet is false records an index; later calls are ignored
		// until cueSet is false again.
		if (!this.cueSet)
		{
			this.cue = index;
			this.cueSet = true;
		}
	}
	
	public final void loadMenuIcons()
	{
		if (this.hintTable == null) {
			// The localized table is loaded on the first call only; later calls keep the loaded
			// array.
			this.hintTable = loadLocalizedStrings("/menu_");
		}
	}
	
	public final void loadSharedIcons()
	{
		if (this.messages == null) {
			this.messages = loadLocalizedStrings("/shared_");
		}
	}
	
	public final void stopGame()
	{
		// Clearing running before resumeGame lets the thread that reads the volatile flag see the
		// stop request.
		this.running = false;
		resumeGame();
		saveRecordB(-1);
		// The timer is captured only in game mode 13, and this happens between the two saves.
		if (gameState == 13) {
			haltPlay();
		}
		stepBack();
		saveRecordA(-1);
	}
	
	final void updateScores()
	{
		// A hit run of three or more, current or longest, sets hasHitStreak; the flag is
		// never cleared here.
		if (Math.max(this.hitStreak, this.longestHitStreak) >= 3) {
			this.hasHitStreak = true;
		}
		this.totalScore += this.scoreDelta;
		this.totalBonus += this.bonusDelta;
		// The third argument passed is objectTiles.width. Every items byte from
		// itemsLeft up to getRoundSize() must index into the returned array, and its entry is
		// set to 1.
		byte[] array = getOrCreate(this.flagsTable, this.currentName, this.objectTiles.width);
		byte[] bArray = this.items;
		int i = this.itemsLeft;
		for (int end = getRoundSize(); i < end; i++) {
			array[bArray[i]] = 1;
		}
	}
	
	public final void drawSoftKeys(Graphics g, int labelHeight)
	{
		BitmapFont sf = this.largeFont;
		int fontHeight = sf.height;
		// Centres the font in the label band at the bottom of the screen; - binds tighter than >>.
		// With canvasHeight 320, labelHeight 20 and fontHeight 12, y is 320-4-12=304.
		int y = canvasHeight - (labelHeight - fontHeight >> 1) - fontHeight;
		if (this.leftSoftKeyLabel != null)
		{
			Image image = this.leftSoftKeyImage;
			if (image != null)
			{
				int m = image.getHeight();
				// Images use the same centring with their own height, with a 3-pixel margin.
				g.drawImage(image, 3, canvasHeight - (labelHeight - m >> 1) - m, Graphics.LEFT | Graphics.TOP);
			}
			else
			{
				sf.drawString(g, this.leftSoftKeyLabel, 2, y, Graphics.LEFT | Graphics.TOP);
			}
		}
		if (this.rightSoftKeyLabel != null)
		{
			Image image = this.rightSoftKeyImage;
			if (image != null)
			{
				int m = image.getHeight();
				g.drawImage(image, canvasWidth - 3, canvasHeight - (labelHeight - m >> 1) - m, Graphics.RIGHT | Graphics.TOP);
				// The early return skips the text branch once the image has been drawn.
				return;
			}
			sf.drawString(g, this.rightSoftKeyLabel, canvasWidth - 3 + 1, y, Graphics.RIGHT | Graphics.TOP);
		}
	}
	
	// Fills a horizontal band, tiling the image across the screen when one is given
	private void drawBar(Graphics g, Image image, int y, int height)
	{
		g.setColor(16777188);
		if (image == null)
		{
			g.fillRect(0, y, canvasWidth, height);
		}
		else
		{
			int width = image.getWidth();
			// Tiles start at x 0 and step by the image width, so the last tile may reach past the
			// right edge.
			for (int x = 0; x < canvasWidth; x += width)
			{
				g.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
			}
		}
	}
	
	// alignment: 0 left, 1 centred, 2 right
	public static void drawLines(Graphics g, BitmapFont font, char[][] text, int from, int to, int x, int y, int alignment)
	{
		// Alignment 1 maps to HCENTER|TOP and 2 to RIGHT|TOP; any other value leaves the anchor
		// at 0.
		int anchor = 0;
		if (alignment != 0)
		{
			switch (alignment)
			{
			case 1:
				anchor = Graphics.HCENTER | Graphics.TOP;
				break;
			case 2:
				anchor = Graphics.RIGHT | Graphics.TOP;
				break;
			default:
				break;
			}
		}
		// Only the upper bound is clamped to the array length, so from must already be a valid
		// start.
		if (to >= text.length)
		{
			to = text.length;
		}
		for (; from < to; from++)
		{
			char[] line = text[from];
			font.drawChars(g, line, 0, line.length, x, y, anchor);
			y += font.height;
		}
	}
	
	private int indexOfTile(byte[] tiles, int count, int code)
	{
		// A code of 0 never matches and gives -1 straight away.
		if (code != 0)
		{
			int frames = objectTiles.height;
			for (int i = 0; i < count; i++)
			{
				byte tile = tiles[i];
				for (int frame = 0; frame < frames; frame++)
				{
					// Every frame of every tile is compared, and the first tile with a matching
					// frame wins, so the result is a position in tiles rather than a tile value.
					if (objectTiles.cellAt(frame, tile) == code)
					{
						return i;
					}
				}
			}
		}
		return -1;
	}
	
	public final boolean isInGroup(int group, int value)
	{
		// The row of HUD_LAYOUT is chosen by group minus keyBase, the same offset that isEnabled
		// uses.
		for (int i = 0; i < HUD_LAYOUT[(group - keyBase)].length; i++) {
			if (value == HUD_LAYOUT[(group - keyBase)][i]) {
				return true;
			}
		}
		return false;
	}
	
	private int groupOf(int value)
	{
		int cumulative = 0;
		for (int group = 0; group < groupCount; group++)
		{
			cumulative += groupSizes[group];
			// Sizes are summed until the value falls below the running total. With groupSizes
			// {3,4}, a value of 5 passes 3 and is below 7, giving group 1; values of 7 or more
			// give -1.
			if (value < cumulative) {
				return group;
			}
		}
		return -1;
	}
	
	public final int getScore()
	{
		int total = 0;
		for (int i = 0; i < completedFlags.length; i++) {
			total += completedFlags[i];
		}
		// One point is taken off whenever completedFlags does not have exactly one entry, including when
		// it is empty. {2,3} gives 4, and an empty array gives -1, which is raised to 0.
		if (completedFlags.length != 1) {
			total--;
		}
		if (total < 0) {
			return 0;
		}
		return total;
	}
	
	// The board has 25 cells; tile 12 is kept in the centre cell
	private void fillBoard(int state)
	{
		shuffleTable();
		for (int i = 0; i < 25; i++)
		{
			// The shuffled tile in each cell gets the given state, and the cell holding tile 12
			// gets state 3.
			this.cardBoard[1][i] = ((byte)state);
			if (this.cardBoard[0][i] == 12)
			{
				this.cardBoard[1][i] = 3;
				if (i != 12)
				{
					// Tile 12 is swapped into the centre cell. This works whether cell 12 has been
					// visited yet or not: if it has not, the visit to cell 12 finds tile 12 there
					// and sets state 3 again.
					this.cardBoard[0][i] = this.cardBoard[0][12];
					this.cardBoard[1][i] = ((byte)state);
					this.cardBoard[0][12] = 12;
					this.cardBoard[1][12] = 3;
				}
			}
		}
	}
	
	private void resetBoard()
	{
		int i = 0;
		for (int tile = 0; tile < 12; tile++)
		{
			// Tile t goes into cells 2t and 2t+1, so tile 3 fills cells 6 and 7. Cells 0 to 23
			// hold twelve pairs, and cell 24 holds the lone tile 12 before shuffleTable runs.
			this.cardBoard[0][(i + 1)] = (this.cardBoard[0][i] = (byte)tile);
			this.cardBoard[1][(i + 1)] = (this.cardBoard[1][i] = 0);
			this.cardBoard[2][(i + 1)] = (this.cardBoard[2][i] = 0);
			i += 2;
		}
		this.cardBoard[0][24] = 12;
		this.cardBoard[1][24] = 0;
		this.cardBoard[2][24] = 0;
		shuffleTable();
		this.matchScore = 0;
		this.mismatches = 0;
		this.pairsMatched = 0;
		this.boardLocked = false;
		// The cursor starts on the centre cell, and after the counters are cleared that cell's
		// state is set to 1 below.
		this.cursorCell = 12;
		resetCounters();
		this.boardScrolling = false;
		this.jokerCard = -1;
		this.secondCard = -1;
		this.firstCard = -1;
		this.matchState = 0;
		this.cardBoard[1][this.cursorCell] = 1;
	}
	
	private void drawMenu(int menuId, String rightLabel)
	{
		String[] labels = this.actionLabels;
		// IDs pack the menu id in the low 16 bits and a slot in the high bits. << binds tighter
		// than |, so the header uses 255<<16|menuId and entry 2 of menu 5 gets 0x20005.
		setupMenu(hintTable[26], messages[14], rightLabel, 255 << 16 | menuId, 1, 1, true);
		for (int i = 0; i < labels.length; i++)
		{
			openMenu(labels[i], null, (i << 16) | menuId);
		}
		openMenu(-1);
	}
	
	public final String[] wrapStrings(BitmapFont font, String source, String[] ignoreSet, int wrapWidth)
	{
		char[][] ignoreChars = null;
		if (ignoreSet != null)
		{
			ignoreChars = new char[ignoreSet.length][];
			for (int i = 0; i < ignoreSet.length; i++) {
				ignoreChars[i] = ignoreSet[i].toCharArray();
			}
		}
		// ignoreChars is reused to hold the wrapped lines, which are then copied into strings one
		// per line.
		ignoreChars = wrapChars(font, source.toCharArray(), wrapWidth, ignoreChars);
		String[] resultStrings = new String[ignoreChars.length];
		for (int i = 0; i < ignoreChars.length; i++) {
			resultStrings[i] = new String(ignoreChars[i]);
		}
		return resultStrings;
	}
	
	public static byte[] loadRecord(String recordName)
	{
		byte[] data = null;
		try
		{
			// The store is opened without creating it, so a missing store throws, and the result
			// is null.
			RecordStore store = RecordStore.openRecordStore(recordName, false);
			try
			{
				data = store.getRecord(1);
			}
			finally
			{
				// The finally block closes the store even when reading record 1 fails. Any
				// exception from opening, reading or closing leaves the result null.
				store.closeRecordStore();
			}
		}
		catch (Exception ignored) {}
		return data;
	}
	
	public static final BitmapFont getFont(int id)
	{
		// Only ids 0 and 1 load a font; any other id returns null.
		switch (id)
		{
		default: 
			break;
		case 0: 
			return BitmapFont.loadFont("/outlined");
		case 1: 
			return BitmapFont.loadFont("/plain");
		}
		return null;
	}
	
	public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9,
			boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17,
			boolean flag18, boolean flag19)
	{
		this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
				false, false, false, false, false, false);
		this.commandIndex = -1;
		this.maxLineLength = 0;
		this.commandList = new Vector();
		this.paintLock = new Object();
		this.tableText = new char[3][];
		// The buffers and lock are created before the two initial lines are added and before
		// running is set to true.
		initBuffers();
		addLine("#7377");
		addLine("#2006");
		this.running = true;
	}
	
	public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9,
			boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17)
	{
		this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
				false, false, false, false, false, false, false);
	}
	
	public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9,
			boolean flag10, boolean flag11)
	{
		this(false, false, false, false, false, false, false, false, false, false, false, false, false);
	}
	
	public GameScreen(boolean flag1, boolean flag2, boolean flag3)
	{
		this(false, false);
		// Both tables have 2 rows of 7 entries, and they are created before resetSettings runs,
		// after the whole inner chain.
		this.highScores = new int[2][7];
		this.highScoreNames = new String[2][7];
		resetSettings();
	}
    private static Image backgroundImage2;
    private static boolean timeDirty;
    protected int highScoresBackState;
    protected static boolean initialized;
    private int[] keyCodes;
    private byte[] rawData;
    private String itemNamesPrefix;
    private int previousCursorCell;
    private String[] keyLetters;
    private int selectedTrack;
    public boolean shown;
    public int prevTrack;
    public int currentTrack;
    int phase;
    long resetTimer;
    Image leftIconOn;
    int fadeTime;
    /**
     * Slot index into savedItems and completedFlags; -1 means no slot.
     */
    int stageSlot;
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
        return menuId;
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
            throw BitmapFont.rethrow(thrown);
        }
    }

    public final void writeView(DataOutputStream stream) {
        try {
            stream.writeInt(cursorX);
            stream.writeInt(cursorY);
        } catch (Throwable thrown) {
            throw BitmapFont.rethrow(thrown);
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
        String prop = DDW.instance.getAppProperty("UNITYDEPLOYED");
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
            if (DDW.instance.platformRequest(url)) {
                DDW.canvas.stopGame();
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
            visibleCount = textHeight / lineHeight;
            if (visibleCount > itemTotal) {
                visibleCount = itemTotal;
            }
            // Adds the three arrow heights back, so textHeight is again areaHeight - topMargin
            // (180 in the example) for centring the lines.
            textHeight += arrowHeight << 2;
            textHeight -= arrowHeight;
            if ((this.flags & 2) != 0) {
                scrollOffset = selectedRow;
            } else {
                // Centres the selection in the window. Selected index 2 with 9 visible lines gives
                // -2, which the next check clamps to 0. With 20 items and index 19 it gives 15,
                // which is clamped to 11 so the last window stays full.
                scrollOffset = selectedRow - (visibleCount >> 1);
            }
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
            if (scrollOffset > itemTotal - visibleCount) {
                scrollOffset = itemTotal - visibleCount;
            }
            // Centres the visible lines vertically. In the example, 20 + (180 - 144) / 2 puts the
            // first line at 38.
            firstLineY = topMargin + ((textHeight - (visibleCount * lineHeight)) >> 1);
            int groupIndex = groupOf(selectedRow);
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
                i += lineHeight;
                if (groupIndex == groupOf(j)) {
                    highlightEnd = i;
                }
                ++j;
            }
            // Only the exact values 4 and 8 refresh the texts and images. leftSoftKeyLabel is set only
            // once the entered text reaches maxItems, and handleListInput needs it to be
            // non-null before it confirms.
            if (this.flags == 4 || this.flags == 8) {
                if (choices[1].length() >= maxItems) {
                    leftSoftKeyLabel = messages[14];
                    leftSoftKeyImage = positiveKeyImage;
                } else {
                    leftSoftKeyLabel = null;
                    leftSoftKeyImage = null;
                }
                if (choices[1].length() > 0) {
                    rightSoftKeyLabel = messages[13];
                    rightSoftKeyImage = leftIconOn;
                } else {
                    rightSoftKeyLabel = messages[11];
                    rightSoftKeyImage = negativeKeyImage;
                }
            }
            // Measures the selected line's width in the focus font for the drawing code.
            selectedTextWidth = boldFont.measure(flatItems[selectedRow].toCharArray(), 0,
                    flatItems[selectedRow].length());
        }
        needsRedraw = true;
    }

    public final void handleListInput() {
        // The fire-style confirm applies only when cancelable is set. Key 5 counts only while
        // bit 4 is clear.
        boolean confirmPressed = (cancelable && (isKeyPressed(14) || (isKeyPressed(5) && (flags & 4) == 0)));
        // Confirming also needs leftSoftKeyLabel to be non-null. The cursorIds check applies only in
        // horizontal mode.
        if ((isKeyPressed(21) || confirmPressed) && (((flags & 15) != 0) || ((flags & 16) != 0) && cursorIds[selectedRow] != 0) && leftSoftKeyLabel != null) {
            setCue(selectedRow);
        }
        // Key 22 cancels here only outside text entry, and only when a rightSoftKeyLabel is shown. In text
        // entry it deletes instead.
        if (((flags & 12) == 0) && isKeyPressed(22) && rightSoftKeyLabel != null) {
            setCue(-1);
        }
        if ((isKeyPressed(16) || isKeyPressed(8)) && ((flags & 16) == 0)) {
            moveSelection(1);
        }
        if ((isKeyPressed(15) || isKeyPressed(2)) && ((flags & 16) == 0)) {
            moveSelection(-1);
        }
        if ((isKeyPressed(18) || isKeyPressed(6)) && ((flags & 16) != 0)) {
            moveSelection(1);
        }
        if ((isKeyPressed(17) || isKeyPressed(4)) && ((flags & 16) != 0)) {
            moveSelection(-1);
        }
        if ((flags & 12) != 0) {
            boolean isDirty = false;
            if (isKeyPressed(10)) {
                selectionPending = !selectionPending;
            }
            if (isKeyPressed(22)) {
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
                if (isKeyPressed(keyCodes[i])) {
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
                // After 1000 units of lastFrameTime without input, the block below ends the multi-tap
                // run, so the same key then starts a new character.
                lastInputTime = lastFrameTime + 1000;
            }
            if (lastFrameTime > lastInputTime) {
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
        if (lastMessageTime > -1 && lastMessageTime < lastFrameTime) {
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
        if (selectedTrack != -1) {
            selectItem(selectedTrack, true);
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
        // selectedTrack records the track for refreshSelection to restart later.
        fadeTime = -1;
        stopPlayer();
        selectedTrack = trackIndex;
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
        // Seeding with lastFrameTime makes the same lastFrameTime always give the same arrangement.
        Random random = new Random(lastFrameTime);
        for (int x = 0; x < 24; x++) {
            // Picks swapIndex from x to 24. For x 0 that is any cell, and for x 23 it is 23 or 24,
            // so each arrangement of the 25 cells is equally likely for a uniform random source.
            int swapIndex = Math.abs(random.nextInt()) % (25 - x) + x;
            byte swap = cardBoard[0][x];
            cardBoard[0][x] = cardBoard[0][swapIndex];
            cardBoard[0][swapIndex] = swap;
            swap = cardBoard[1][x];
            cardBoard[1][x] = cardBoard[1][swapIndex];
            cardBoard[1][swapIndex] = swap;
            swap = cardBoard[2][x];
            cardBoard[2][x] = cardBoard[2][swapIndex];
            cardBoard[2][swapIndex] = swap;
        }
    }

    public final void resetSettings() {
        for (int column = 0; column < 2; column++) {
            for (int row = 0; row < 7; row++) {
                // Refills both rows from the first 7 entries of defaultScoreTimes. The names cycle
                // through defaultScoreNames, so with 3 names rows 0 to 6 get names 0, 1, 2, 0, 1, 2,
                // 0. defaultScoreNames must not be empty, or the remainder throws.
                highScores[column][row] = defaultScoreTimes[column][row];
                highScoreNames[column][row] =
                        defaultScoreNames[row % defaultScoreNames.length];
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
            throw BitmapFont.rethrow(thrown);
        }
    }

    private String[] wrapText(int textIndex) {
        // Worked example: areaWidth 176 and borderWidth 8 leave 168. Layout mode 3 takes 4 more,
        // and a 16-pixel icon leaves 148 for wrapping.
        int maxWidth = areaWidth - borderWidth;
        if (menuType == 3) {
            maxWidth -= 4;
        }
        if (icons[textIndex] != null) {
            maxWidth -= icons[textIndex].getWidth();
        }
        return wrapStrings(boldFont, choices[textIndex], itemDetails[textIndex], maxWidth);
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
            throw BitmapFont.rethrow(thrown);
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

    private int credits;

    public GameScreen(boolean z1, boolean z2, boolean z3, boolean z4) {
        this(false, false, false);
        this.credits = 10;
        this.chapter = 0;
        this.highScoresBackState = 0;
    }

    public GameScreen(boolean z1, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8,
            boolean z9, boolean z10) {
        this(false, false, false, false, false, false, false, false, false);
        // -1 makes refreshSelection a no-op until selectItem has chosen a track.
        this.selectedTrack = -1;
        this.fadeTime = -1;
    }

    public GameScreen(boolean z1, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8,
            boolean z9, boolean z10, boolean z11, boolean z12, boolean z13, boolean z14, boolean z15) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false);
        this.cacheSize = 0;
        this.stageSlot = -1;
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
        this.rightSoftKeyImage = null;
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
        this.gameState = 1;
        this.previousState = 1;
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
	private static int[] values;
	private static String[] names;
	private static String[] titles;
	private static String[] captions;
	private static Image overlayBuffer;
	protected int tick;
	private long lastTime;
	private Thread thread;
	private String[][] textTable;
	private Image bufferImage;
	private boolean needsLayout;
	private int depth;
	private int elapsedFrames;
	private int progress;
	private int highlight;
	private int[] offsets;
	private int recordCount;
	private int moveCount;
	private boolean landscape;
	private int queueSize;
	private int selectedSlot;
	private int accel;
	private int alpha;
	private int blinkState;
	public int yOffset;
	public int keyState;
	public int touchX;
	public int touchY;
	public int lastKey;
	public boolean showHelp;
	public int combo;
	boolean bufferEmpty;
	int pendingX;
	int pendingY;
	int volume;
	int selectedIndex;
	Hashtable cache;
	byte[] buffer;
	String[] languageCodes;
	Image scrollImage;
	int readPos;
	int writePos;
	int bufferPos;
	public final boolean isLastStep()
	{
		if (levelIndex != -1 && levelTable[levelIndex][0] == 92 && levelIndex == levelTable.length - 1)
		{
			return true;
		}
		return false;
	}

	public final void startNicknameRequest()
	{
		menu.queueNicknameRequest(this);
	}

	public final void showResult()
	{
		nextState = okState;
	}

	public final void hideNotify()
	{
		paused = true;
		pause();
	}

	public static void setTime(int time)
	{
		minBonus = time;
		updateTimeText();
		timeDirty = true;
	}

	public final void setSlotBonusCount(int value)
	{
		if (stageSlot != -1)
		{
			savedBonusCounts[stageSlot] = value;
		}
	}

	public final void setSlotItemsLeft(int value)
	{
		if (stageSlot != -1)
		{
			completedFlags[stageSlot] = value;
		}
	}

	public final void setSlotBonusItems(byte[] bonusItemIds)
	{
		if (stageSlot != -1)
		{
			savedBonusItems[stageSlot] = bonusItemIds;
		}
	}

	public final void setSlotItems(byte[] itemIds)
	{
		if (stageSlot != -1)
		{
			savedItems[stageSlot] = itemIds;
		}
	}

	public final void clipView(Graphics graphics, int y)
	{
		graphics.setClip(0, y, activeMap.spacing, activeMap.areaHeight);
	}

	public final void centerView()
	{
		int centerX = activeMap.hashMask >> 1;
		int centerY = activeMap.height >> 1;
		setScroll(centerX - (getViewWidth() >> 1), centerY - (getViewHeight() >> 1));
		velocityY = 0;
		velocityX = 0;
		moveCursor(centerX, centerY);
	}

	public final String getOnlineUser()
	{
		if (onlineUser == null)
		{
			onlineUser = "";
		}
		return onlineUser;
	}

	private String getNickname()
	{
		if (nickname == null)
		{
			nickname = "";
		}
		return nickname;
	}

	public final String getLanguageCode()
	{
		if (alphaLevel != 255)
		{
			return languageCodes[alphaLevel];
		}
		return languageCodes[0];
	}

	public final int headerHeight()
	{
		if (bottomBarImage == null)
		{
			return largeFont.height + 2;
		}
		return bottomBarImage.getHeight();
	}

	private int hintImageHeight()
	{
		if (hintImage != null)
		{
			return hintImage.getHeight();
		}
		return activeMap.height >> 2;
	}

	private int hintImageWidth()
	{
		if (hintImage == null)
		{
			return activeMap.hashMask;
		}
		return hintImage.getWidth();
	}

	public final int getViewWidth()
	{
		if (activeMap != null)
		{
			return activeMap.spacing;
		}
		return canvasWidth;
	}

	public final int getViewHeight()
	{
		if (activeMap == null)
		{
			return canvasHeight / 2;
		}
		return activeMap.areaHeight;
	}

	public final int stepBack()
	{
		if (savedState == 13)
		{
			levelIndex -= stageSlot + 1;
			savedState = 17;
		}
		if (savedState == 14 || savedState == 15)
		{
			levelIndex--;
			savedState = 95;
		}
		return savedState;
	}

	public final int stepForward()
	{
		if (savedState == 18)
		{
			savedState = 17;
		}
		if (savedState == 91)
		{
			int hasNext;
			if (levelIndex < levelTable.length - 1)
			{
				hasNext = 1;
			} else
			{
				hasNext = 0;
			}
			if (hasNext == 0)
			{
				savedState = 92;
			} else
			{
				savedState = 95;
			}
		}
		if (savedState == 96 || savedState == 97)
		{
			savedState = 92;
		}
		return savedState;
	}

	// Vertical position that accelerates once the fall time passes 1500.
	private int getDropY()
	{
		int over;
		if (1500 < popupTimer)
		{
			over = popupTimer - 1500;
		} else
		{
			over = 0;
		}
		return getViewHeight() * over * over / 250000 + (debugY + (getViewHeight() >> 1));
	}

	static int totalLength(Hashtable hashtable)
	{
		int total = 0;
		Enumeration enumeration = hashtable.elements();
		while (enumeration.hasMoreElements())
		{
			total += ((byte[]) enumeration.nextElement()).length;
		}
		return total;
	}

	static int totalNonZeroCount(Hashtable hashtable)
	{
		int total = 0;
		Enumeration enumeration = hashtable.elements();
		while (enumeration.hasMoreElements())
		{
			total += countNonZero((byte[]) enumeration.nextElement());
		}
		return total;
	}

	static void writeTable(DataOutputStream stream, Hashtable hashtable)
	{
		try
		{
			stream.writeInt(hashtable.size());
			Enumeration enumeration = hashtable.keys();
			while (enumeration.hasMoreElements())
			{
				Object key = enumeration.nextElement();
				stream.writeUTF((String) key);
				writeBytes(stream, (byte[]) hashtable.get(key));
			}
		} catch (Throwable thrown)
		{
			throw BitmapFont.rethrow(thrown);
		}
	}

	private static byte[] getOrCreate(Hashtable hashtable, Object key, int size)
	{
		if (hashtable.containsKey(key))
		{
			return (byte[]) hashtable.get(key);
		}
		byte[] bs = new byte[size];
		hashtable.put(key, bs);
		return bs;
	}

	private void appendChar(char c1)
	{
		if (!selectionPending && c1 >= 'A' && c1 <= 'Z')
		{
			c1 += 32;
		}
		StringBuffer sb = new StringBuffer();
		String[] texts = this.choices;
		texts[1] = sb.append(texts[1]).append(c1).toString();
	}

	// Formats milliseconds as m:ss, with a leading tens-of-minutes digit when needed.
	public static String formatTime(int millis)
	{
		StringBuffer sb = new StringBuffer();
		if (millis >= 600000)
		{
			sb.append(millis / 600000 % 10);
		}
		sb.append(millis / 60000 % 10);
		sb.append(':');
		sb.append(millis / 10000 % 6);
		sb.append(millis / 1000 % 10);
		return sb.toString();
	}

	public static byte[] readBytes(DataInput input)
	{
		try
		{
			int length = input.readInt();
			if (length != 0)
			{
				byte[] bs = new byte[length];
				input.readFully(bs);
				return bs;
			}
			return null;
		} catch (Throwable thrown)
		{
			throw BitmapFont.rethrow(thrown);
		}
	}

	public final void addItem(String text, String[] options, int id, Image icon)
	{
		if (groupCount < cursorIds.length)
		{
			choices[groupCount] = text;
			itemDetails[groupCount] = options;
			cursorIds[groupCount] = id;
			icons[groupCount] = icon;
			itemEnabled[groupCount] = true;
			groupCount++;
		}
	}

	public final void addItem(String text, String[] options, boolean enabled, int id, Image icon, Image selectedIcon)
	{
		frameImages[groupCount] = selectedIcon;
		addItem(text, options, id, icon);
		itemEnabled[groupCount - 1] = enabled;
		boolean multiple;
		if (groupCount > 1)
		{
			multiple = true;
		} else
		{
			multiple = multipleItems;
		}
		multipleItems = multiple;
	}

	public final void setScroll(int viewX, int viewY)
	{
		if (this.viewX != viewX || this.viewY != viewY)
		{
			this.viewX = viewX;
			this.viewY = viewY;
			if (activeMap != null)
			{
				activeMap.addClip(0, 0, getViewWidth(), getViewHeight());
			}
		}
	}

	public final void invalidateView()
	{
		if (activeMap != null)
		{
			activeMap.addClip(0, 0, getViewWidth(), getViewHeight());
		}
	}

	public final int getStageCount()
	{
		if (levelIndex < levelTable.length)
		{
			return levelTable[levelIndex].length - 4;
		}
		return 0;
	}

	public final int getHintAllowance()
	{
		if (levelIndex < levelTable.length)
		{
			int index = getStageCount() + 2;
			return levelTable[levelIndex][index];
		}
		return 0;
	}

	public final void resetViewOffset()
	{
		activeMap.offset = 0;
	}

	public final void resetBuffer()
	{
		buffer = null;
		bufferPos = 0;
		readPos = 0;
		writePos = 0;
		bufferEmpty = true;
	}

	public static int[] rect(int left, int top, int right, int bottom)
	{
		return new int[]{left, top, right, bottom};
	}

	public static int[] emptyBounds()
	{
		return new int[]{Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
	}

	public static int[] emptyArray()
	{
		return new int[]{};
	}

	public static void setOverlay(Image image, int mode)
	{
		overlayImage = image;
		overlayMode = mode;
	}

	public final String getStageName(int index)
	{
		int textIndex = levelTable[levelIndex][index + 1];
		return hintTable[textIndex];
	}

	public final String[] getSlotSummary(int index)
	{
		return new String[]{new StringBuffer().append(hintTable[51]).append(" ").append(Integer.toString(completedFlags[index])).toString(),
				new StringBuffer().append(hintTable[52]).append(" ").append(formatTime(getLimit())).toString(),
				new StringBuffer().append(hintTable[53]).append(" ").append(Integer.toString(getScore())).toString()};
	}

	public final void keyRepeated(int keyCode) {}

	public void pointerDragged(int x, int y) {}

	public final void invalidateScreen(int left, int top, int right, int bottom)
	{
		activeMap.addClip(left, top - debugY, right, bottom - debugY);
	}

	public final void invalidateWorld(int left, int top, int right, int bottom)
	{
		activeMap.addClip(left - viewX, top - viewY, right - viewX, bottom - viewY);
	}

	public final void paintView(Graphics graphics)
	{
		activeMap.paintMap(graphics, 0, debugY, viewX, viewY);
	}

	public final void clipToView(Graphics graphics)
	{
		clipView(graphics, debugY);
	}

	public final void paintBackground(Graphics graphics)
	{
		drawBounds(graphics, debugY, 0);
	}

	public GameScreen(boolean z1, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8, boolean z9,
			boolean z10, boolean z11, boolean z12)
	{
		this(false, false, false, false, false, false, false, false, false, false, false);
		keyCodes = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 0, 11};
		altLabels = new String[]{"1", "", "", "", "", "", "", "", "", "0", "_"};
		defaultLabels = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "0+", ""};
	}

	public static int pack(int high, int middle, int low)
	{
		return high << 24 | middle << 16 | low;
	}

	public static final void drawStrip(Graphics graphics, Image image, int srcX, int srcY, int x, int y, int width, int height)
	{
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		graphics.clipRect(x, y, width, height);
		graphics.drawImage(image, x - srcX, y, Graphics.LEFT | Graphics.TOP);
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public final void resetAll()
	{
		needsRepaint = true;
		needsLayout = true;
		resetFade();
	}

	public final void resetFade()
	{
		fadeTime = -1;
		selectedTrack = -1;
		stopPlayer();
	}

	public static void clearOverlay()
	{
		overlayImage = null;
		overlayBuffer = null;
		overlayMode = 0;
	}

	private static void updateTimeText()
	{
		timeText = formatTime(minBonus);
	}

	public static String getOperatorCommunity()
	{
		return DDW.instance.getAppProperty("OPERATORCOMMUNITY");
	}

	public static String getGameCatalogUrl()
	{
		return DDW.instance.getAppProperty("UNITYGAMECATALOGURL");
	}

	public final boolean isActivated()
	{
		return registered;
	}

	public void pointerReleased(int x, int y) {}

	public void pointerPressed(int x, int y) {}

	public final void sizeChanged(int width, int height) {}

	private void fillListArea(Graphics graphics, int color)
	{
		fillRectColor(graphics, borderWidth, topMargin, areaWidth - borderWidth, areaHeight - topMargin, color);
	}

	private void setListBounds(int borderWidth, int topMargin, int areaWidth, int areaHeight)
	{
		this.borderWidth = borderWidth;
		this.topMargin = topMargin;
		this.areaWidth = areaWidth;
		this.areaHeight = areaHeight;
	}

	public final void setBox(int boxX, int boxY, int boxWidth, int boxHeight)
	{
		this.boxX = boxX;
		this.boxY = boxY;
		this.boxWidth = boxWidth;
		this.boxHeight = boxHeight;
	}

	public final void startFade()
	{
		fadeTime = 1600;
		stopPlayer();
		playMusic(2, 0);
	}

	public GameScreen(boolean z1, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8, boolean z9,
			boolean z10, boolean z11, boolean z12, boolean z13, boolean z14, boolean z15, boolean z16, boolean z17,
			boolean z18, boolean z19, boolean z20, boolean z21, boolean z22, boolean z23, boolean z24, boolean z25,
			boolean z26, boolean z27, boolean z28, boolean z29, boolean z30, boolean z31, boolean z32, boolean z33,
			boolean z34, boolean z35)
	{
		this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
				false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
	}

	public GameScreen(boolean z1, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8, boolean z9,
			boolean z10, boolean z11, boolean z12, boolean z13, boolean z14)
	{
		this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
				false, false, false, false, false, false, false, false);
	}

	public GameScreen(boolean z1, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8, boolean z9,
			boolean z10, boolean z11, boolean z12, boolean z13, boolean z14, boolean z15, boolean z16, boolean z17,
			boolean z18, boolean z19, boolean z20, boolean z21, boolean z22, boolean z23, boolean z24, boolean z25,
			boolean z26, boolean z27, boolean z28, boolean z29, boolean z30)
	{
		this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
				false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
				false, false, false);
	}

	public GameScreen(boolean z1, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8, boolean z9,
			boolean z10, boolean z11, boolean z12, boolean z13, boolean z14, boolean z15, boolean z16, boolean z17,
			boolean z18, boolean z19, boolean z20, boolean z21, boolean z22, boolean z23, boolean z24, boolean z25,
			boolean z26, boolean z27)
	{
		this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
				false, false, false, false, false, false, false, false, false, false, false, false, false, false);
	}

	public GameScreen(boolean z1, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8, boolean z9,
			boolean z10, boolean z11, boolean z12, boolean z13, boolean z14, boolean z15, boolean z16, boolean z17,
			boolean z18, boolean z19, boolean z20, boolean z21, boolean z22, boolean z23, boolean z24, boolean z25,
			boolean z26, boolean z27, boolean z28, boolean z29, boolean z30, boolean z31, boolean z32, boolean z33)
	{
		this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
				false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
				false);
		animStep = 0;
		blinkTimer = 0;
		loaded = false;
	}

	public final int markerOffset()
	{
		int height = ribbonCenterImage.getHeight();
		return (photoImage.getHeight() >> 1) - height;
	}

	private int getViewCenterX()
	{
		return 0 + (getViewWidth() >> 1);
	}

	public final int getScoreLeft()
	{
		return lifeMax - getScore();
	}

	public final int getTitleHeight()
	{
		return smallFont.height + 2;
	}

	private int getInputLength()
	{
		return choices[1].length();
	}

	public final int getRoundSize()
	{
		return Math.min(items.length, rowCount);
	}

	public final int getChosenOption()
	{
		return currentIndex() >> 16 & 0xff;
	}

	public final void newGame()
	{
		levelIndex = -1;
		progress = 0;
		level = 0;
		savedState = levelTable[0][0];
		timeText = null;
		clearState();
		resetLevelProgress();
		timeBonus = 0;
		resetPieces();
		clearCache();
		elapsed = 0;
		resetBuffer();
		configBytes = null;
		if (cardBoard == null)
		{
			cardBoard = new byte[3][25];
			recordCount = 0;
		}
		if (configBytes == null)
		{
			configBytes = new byte[3];
			for (int i = 0; i < 3; i++)
			{
				configBytes[i] = -1;
			}
		}
		int i = 0;
		resetBoard();
		for (; i < awards.length; i++)
		{
			awards[i] = true;
		}
		focusedKey = -1;
		selectedSlot = -1;
		pendingX = 0;
		pendingY = 0;
		cache = new Hashtable();
		moveCount = 0;
		combo = 0;
	}
    private int bufferOffset;
    private String[] choiceNames;
    private int timeUpResult;
    private int elapsedTicks;
    private int pendingCode;
    private String itemScenePath;
    private boolean soundOn2;
    /**
     * bonusPoolSize, firstBonusId and bonusIdCount shape the bonus pool built in loading step 15:
     * ids from firstBonusId up to, but not including, firstBonusId + bonusIdCount are the ones
     * counted in bonusCount.
     */
    private int bonusIdCount;
    private int bonusPoolSize;
    private int firstItemId;
    private int menuCode;
    private int resultKind;
    public boolean deployedFlag;
    String objectScenePath;
    String recordKey;
    Image awardCheckImage;
    boolean muted;
    // Steps through the script in levelTable and returns the state to show next.
    public final int advanceState() {
        // First closes out the step that just ended. Kinds 13, 14 and 15 can return a follow-up
        // state here without loading a new row.
        switch (savedState) {
            case 13: {
                // A nonzero bonus with a nonzero score counts a cleared level and rewinds
                // levelIndex by stageSlot + 1. This undoes the forward skip that state 17
                // applies below; for example, row 10 with slot 2 becomes row 7.
                if (itemsLeft != 0 && getScore() != 0) {
                    updateScores();
                    lastRank++;
                    timeUpResult = 1;
                    levelIndex = levelIndex - stageSlot - 1;
                    savedState = 18;
                    return 18;
                }
                // updateScores runs here only when the branch above did not return, so it is never
                // called twice.
                updateScores();
                if (itemsLeft == 0 && getScore() != 0) {
                    levelIndex = levelIndex - stageSlot - 1;
                    resultKind = 1;
                    savedState = 18;
                    return 18;
                }
                if (getScore() != 0) {
                    break;
                }
                // Zero score: drop cached data and move the row forward by cacheSize -
                // stageSlot.
                clearCache();
                levelIndex += cacheSize - stageSlot;
                resultKind = 2;
                hasTimer = true;
                // Example: level 5000, limit 1234, hintsLeft 1, lastRank 0 gives 26234,
                // rounded down to 26000. A negative total becomes 0.
                this.level += getLimit() + hintsLeft * 20000 - lastRank * 60000;
                this.level = this.level >= 0 ? this.level / 1000 * 1000 : 0;
                lastScore = this.level;
                lastChapter = stageNumber;
                // Cleared only after it has been used as a penalty above.
                lastRank = 0;
                // The stored state (91) differs from the returned state (59).
                savedState = 91;
                return 59;
            }
            case 14: {
                ++levelIndex;
                this.resultKind = 3;
                byte[] pending = this.bufferData;
                if (pending != null) {
                    // A one-entry table keyed by recordKey, so the loop runs once. getOrCreate must
                    // return an array at least bytes.length long.
                    Hashtable hashtable = new Hashtable();
                    hashtable.put(recordKey, pending);
                    Hashtable tiles = this.dataTable;
                    Enumeration enumeration = hashtable.keys();
                    while (enumeration.hasMoreElements()) {
                        String key = (String) enumeration.nextElement();
                        byte[] bytes = (byte[]) hashtable.get(key);
                        byte[] marks = getOrCreate(tiles, key, bytes.length);
                        for (int i = 0; i < bytes.length; ++i) {
                            // Only nonzero bytes set a mark; zero bytes never clear one already
                            // set.
                            if (bytes[i] == 0) continue;
                            marks[i] = 1;
                        }
                    }
                }
                this.lifetimeScore = foundCount;
                this.lifetimeRounds = this.lifetimeRounds + bufferData.length;
                // Example: gridRows 3 and limit 450 give 3450. A negative limit adds nothing,
                // giving 3000.
                this.timeBonus = gridRows * 1000 + (this.getLimit() >= 0 ? this.getLimit() : 0);
                resetBuffer();
                this.savedState = 96;
                return 96;
            }
            case 15: {
                // Closing a kind-15 step ends the chapter: the next row's setup is due, the row
                // moves on and 97 is reported.
                resetLevelProgress();
                ++levelIndex;
                this.resultKind = 4;
                this.savedState = 97;
                return 97;
            }
        }
        // In demo mode, starting from -1 jumps straight to row 1, skipping row 0.
        if (levelIndex == -1 && isDemoMode()) {
            levelIndex = 1;
        } else {
            // Most states step one row. State 17 skips stageSlot + 1 rows (row 4 with slot 1
            // goes to 6). At -1 it falls through and steps to row 0.
            switch (savedState) {
                case 14: 
                case 15: 
                case 92: 
                case 94: 
                case 95: {
                    ++levelIndex;
                    break;
                }
                case 17: {
                    if (levelIndex != -1) {
                        levelIndex += stageSlot + 1;
                        break;
                    }
                    ++levelIndex;
                }
            }
        }
        // Mode flags are cleared before the next row is loaded, so no step inherits them.
        timeUpResult = 0;
        resultKind = 0;
        // Running past the last row ends the game. End flags are set from the kill and life
        // counters and from matching cache and image counts, then frames load and state 3 is
        // returned.
        if (levelIndex == levelTable.length) {
            gameOver = true;
            if (tutorialStep == 0) {
                hasTutorial = true;
            }
            if (tutorialPage == 0) {
                hasHelp = true;
            }
            if (totalNonZeroCount(cacheTable) == totalLength(imageTable)) {
                checksumOk = true;
            }
            newGame();
            return 3;
        }
        // The next row's kind becomes the new state. Kinds other than 13, 14 and 15 are returned
        // without further loading.
        savedState = levelTable[levelIndex][0];
        switch (savedState) {
            case 14: {
                int textIndex = levelTable[levelIndex][1];
                String title = scenePaths[textIndex];
                String key = sceneDataPaths[textIndex];
                objectScenePath = title;
                recordKey = key;
                // Each kind can move focus to a fixed code, but only when the row is in that group
                // and the code is enabled.
                if (this.isInGroup(36, levelIndex) && this.isEnabled(36)) {
                    this.setFocus(36);
                }
                // Without saved data the timer is captured, the round is set from column 2 and
                // progress is reset. With data, the prior values are kept.
                if (!hasData()) {
                    haltPlay();
                    setTime(levelTable[levelIndex][2]);
                    resetBuffer();
                    break;
                }
                break;
            }
            case 15: {
                int[] step = levelTable[levelIndex];
                this.selectedIndex = step[1];
                int code = step[2];
                currentIndex = selectedIndex;
                menuCode = code;
                // At matchState 3 focus also follows the row's menu code.
                if (matchState == 3) {
                    this.setFocus(menuCode);
                }
                if (this.isInGroup(38, levelIndex) && this.isEnabled(38)) {
                    this.setFocus(38);
                    break;
                }
                break;
            }
            case 13: {
                // Unpacks the row's eight columns into board layout fields in the column order
                // given for levelTable.
                int[] step = levelTable[levelIndex];
                int textIndex = step[1];
                this.itemScenePath = scenePaths[textIndex];
                currentName = itemMapPaths[textIndex];
                this.itemNamesPrefix = resourcePrefixes[textIndex];
                rowCount = step[4];
                firstItemId = step[2];
                itemIdEnd = step[3];
                bonusIdCount = step[6];
                firstBonusId = step[5];
                bonusPoolSize = step[7];
                if (this.isInGroup(31, levelIndex) && this.isEnabled(31)) {
                    this.setFocus(31);
                }
                // With no slot, or no frame data for it, state is cleared. Otherwise the slot's
                // stored items and bonus flag are restored.
                if (!(stageSlot != -1 && savedItems[stageSlot] != null)) {
                    clearState();
                    break;
                }
                items = stageSlot != -1 ? savedItems[stageSlot] : null;
                itemsLeft = stageSlot != -1 ? completedFlags[stageSlot] : 0;
                break;
            }
        }
        return savedState;
    }

    /**
     * Builds the screen for code n; a code with no case leaves the menu untouched. Many entry
     * codes match case labels here, for example case 6 lists 70 to 73 and 77.
     */
    public final void buildMenu(int n) {
        switch (n) {
            case 4: {
                setupMenu(hintTable[17], messages[14], messages[11], 3, 1, 1, true);
                // 1 << 16 | 4 is 65540, a flag in the high half with code 4 in the low half. The
                // label switches between messages 19 and 20 with soundOn.
                openMenu(messages[soundOn ? 19 : 20], null, 1 << 16 | 4);
                if (hasMultipleLanguages()) {
                    openMenu(hintTable[26], null, 5);
                }
                openMenu(-1);
                break;
            }
            case 5: {
                drawMenu(4, messages[11]);
                break;
            }
            case 6: {
                // The back target is nextScene, and the about entry (7) appears only when that
                // target is 3.
                setupMenu(messages[17], messages[14], messages[11], nextScene, 1, 1, true);
                openMenu(hintTable[0], null, 70);
                openMenu(hintTable[8], null, 71);
                openMenu(hintTable[2], null, 72);
                openMenu(hintTable[4], null, 73);
                openMenu(hintTable[137], null, 77);
                if (nextScene == 3) {
                    openMenu(hintTable[12], null, 7);
                }
                openMenu(0);
                break;
            }
            case 9: {
                int rank = 0;
                // Seven ranked rows come from table chapter - 1, so chapter must be at least 1.
                setupMenu(hintTable[25], null, messages[11], 100, 2, 8, true);
                while (rank < 7) {
                    // Each row reads "rank. name value" and is shortened by truncateWithSuffix to
                    // fit canvasWidth.
                    openMenu(truncateWithSuffix(this, this.largeFont, new StringBuffer().append("").append(rank + 1).append(". ").toString(), this.highScoreNames[this.chapter - 1][rank], new StringBuffer().append(" ").append(formatTime(this.highScores[this.chapter - 1][rank])).toString(), this.canvasWidth), null, 3);
                    ++rank;
                }
                openMenu(0);
                break;
            }
            case 3: {
                setupMenu(hintTable[27], messages[14], null, 8, 1, 1, true);
                // The leading entries depend on whether a selection exists and whether an
                // alternate title is present.
                if (hasSelection()) {
                    openMenu(hintTable[14], null, gameplayState());
                    openMenu(hintTable[15], null, 26);
                } else if (getOperatorCommunity() != null) {
                    openMenu(hintTable[15], null, 78);
                } else {
                    openMenu(hintTable[15], null, 68);
                }
                if (getOperatorCommunity() != null && !deployedFlag) {
                    openMenu(hintTable[86], null, 27);
                }
                openMenu(hintTable[137], null, 75);
                openMenu(hintTable[17], null, 4);
                if (getGameCatalogUrl() != null) {
                    openMenu(hintTable[22], null, 23);
                }
                if (isDemoMode() || getOperatorCommunity() == null) {
                    // Sets the back target that case 100 passes to setupMenu, so that list
                    // returns to this screen.
                    highScoresBackState = 3;
                    openMenu(hintTable[25], null, 100);
                }
                openMenu(messages[17], null, 6);
                openMenu(messages[12], null, 8);
                openMenu(0);
                break;
            }
            case 7: {
                setupMenu(hintTable[12], null, messages[11], 6, 2, 8, true);
                // Name, version and vendor come from the application descriptor through
                // MIDlet.getAppProperty.
                openMenu(hintTable[13], new String[]{DDW.instance.getAppProperty("MIDlet-Name"), DDW.instance.getAppProperty("MIDlet-Version"), DDW.instance.getAppProperty("MIDlet-Vendor")}, 6);
                openMenu(0);
                break;
            }
            case 8: {
                setupMenu(messages[12], messages[8], messages[9], 3, 2, 1, false);
                openMenu(hintTable[30], null, 20);
                openMenu(0);
                break;
            }
            case 12: {
                setupMenu(messages[5], messages[14], messages[11], gameplayState(), 1, 5, true);
                openMenu(messages[1], null, gameplayState());
                // The chain entry appears with its count only in section 13 and only when
                // hintsLeft is positive.
                if (gameplayState() == 13 && hintsLeft > 0) {
                    openMenu(new StringBuffer().append(messages[24]).append(" ").append(hintsLeft).toString(), null, 84);
                }
                if (gameplayState() != 13) {
                    if (gameplayState() == 14 || gameplayState() == 15) {
                        openMenu(messages[2], null, 95);
                    }
                } else {
                    openMenu(messages[2], null, 17);
                }
                openMenu(messages[soundOn ? 19 : 20], null, 1 << 16 | 0xc);
                openMenu(messages[17], null, 6);
                openMenu(messages[3], null, 69);
                openMenu(0);
                break;
            }
            case 17: {
                setupMenu(new StringBuffer().append(hintTable[41]).append(" ").append(stageNumber).toString(), messages[14], messages[11], 3, 16, 7, true);
                // Items are listed in reverse order when the first flag is clear, and in forward
                // order otherwise.
                if (completedFlags[0] == 0) {
                    for (int i = this.getStageCount() - 1; i >= 0; --i) {
                        boolean done = completedFlags[i] != 0;
                        String[] details = this.getSlotSummary(i);
                        // Done items get code i + 89 and no overlay. Unfinished ones get code 0
                        // and footerImage.
                        addItem(this.getStageName(i), details, done, done ? i + 89 : 0, stageIcons[i], done ? null : footerImage);
                    }
                } else {
                    for (int i = 0; i < this.getStageCount(); ++i) {
                        boolean done = completedFlags[i] != 0;
                        String[] details = this.getSlotSummary(i);
                        addItem(this.getStageName(i), details, done, done ? i + 89 : 0, stageIcons[i], done ? null : footerImage);
                    }
                }
                openMenu(0);
                break;
            }
            case 18: 
            case 91: {
                // Result screen: subtitle, a blank row, then the info lines, all with code 80.
                // Cases 96 and 97 build the same layout with code 98.
                setupMenu(this.getResultTitle(), messages[10], messages[11], 3, 2, 9, true);
                String[] lines = this.getInfoLines();
                openMenu(this.getSubtitle(), null, 80);
                openMenu("", null, 80);
                int line = 0;
                while (line < lines.length) {
                    openMenu(lines[line], null, 80);
                    ++line;
                }
                openMenu(0);
                break;
            }
            case 2: {
                setupMenu(hintTable[18], messages[8], messages[9], 28, 2, 1, true);
                int textIndex = soundOn ? 20 : 19;
                // The first pack argument depends on whether credits is zero.
                int position = credits == 0 ? pack(0, soundOn ? 1 : 0, 28) : pack(1, 0, 2);
                // Shows credits as a countdown, or "0" once it is negative.
                openMenu(hintTable[textIndex], new String[]{credits >= 0 ? new StringBuffer().append("").append(credits).toString() : "0"}, 1 << 16 | 0x1c);
                // Sets the next message time one second after the last frame.
                lastMessageTime = lastFrameTime + 1000;
                prevIndex = position;
                muted = false;
                openMenu(0);
                // Decrements after display, so a value of 3 shows "3" now and "2" on the next
                // build.
                --credits;
                break;
            }
            case 23: {
                setupMenu(hintTable[22], messages[8], messages[9], 3, 2, 1, false);
                openMenu(hintTable[21], null, 24);
                openMenu(0);
                break;
            }
            case 26: {
                setupMenu(hintTable[15], messages[8], messages[9], 3, 2, 1, false);
                openMenu(hintTable[24], null, 79);
                openMenu(0);
                break;
            }
            case 57: {
                drawMenu(63, null);
                break;
            }
            case 69: {
                setupMenu(messages[12], messages[8], messages[9], 12, 2, 5, false);
                openMenu(messages[4], null, 3);
                openMenu(0);
                break;
            }
            case 70: {
                setupMenu(hintTable[0], null, messages[11], 6, 2, 8, true);
                openMenu(hintTable[1], null, 6);
                openMenu(0);
                break;
            }
            case 71: {
                setupMenu(hintTable[8], null, messages[11], 6, 2, 8, true);
                openMenu(hintTable[10], null, 6);
                openMenu(0);
                break;
            }
            case 72: {
                setupMenu(hintTable[2], null, messages[11], 6, 2, 8, true);
                openMenu(hintTable[3], null, 6);
                openMenu(0);
                break;
            }
            case 73: {
                setupMenu(hintTable[4], null, messages[11], 6, 2, 8, true);
                openMenu(hintTable[5], null, 6);
                openMenu(0);
                break;
            }
            case 74: {
                setupMenu(hintTable[6], null, messages[11], 6, 2, 8, true);
                openMenu(hintTable[7], null, 6);
                openMenu(0);
                break;
            }
            case 77: {
                setupMenu(hintTable[137], null, messages[11], 6, 2, 8, true);
                openMenu(hintTable[136], null, 6);
                openMenu(0);
                break;
            }
            case 76: {
                int option = 0;
                int selected = getChosenOption();
                int detailIndex = -1;
                // Finds the position of getChosenOption() in getAwardNameIds() and maps it through the
                // inline table (position 0 to 103, 1 to 105). The option must be present and
                // within the table's 13 entries.
                while (option < getAwardNameIds().length) {
                    if (getAwardNameIds()[option] == selected) {
                        detailIndex = (new int[]{103, 105, 107, 117, 119, 121, 109, 111, 113, 131, 115, 127, 133})[option];
                        break;
                    }
                    ++option;
                }
                setupMenu(hintTable[selected], null, messages[11], 75, 2, 8, true);
                openMenu(hintTable[detailIndex], null, 75);
                openMenu(0);
                break;
            }
            case 109: {
                setupMenu(null, messages[10], null, 3, 2, 1, true);
                openMenu(hintTable[29], null, 62);
                openMenu(0);
                break;
            }
            case 68: {
                int entryCode = 1 << 16 | 0x4e;
                // The button style is 4 with an alternate title and 1 without.
                maxItems = getOperatorCommunity() != null ? 4 : 1;
                setupMenu(hintTable[23], messages[10], messages[13], 3, 4, 1, false);
                openMenu("", null, entryCode);
                openMenu("", null, entryCode);
                // Selects by the packed code 65614 rather than by a row index.
                openMenu(entryCode);
                break;
            }
            case 75: {
                setupMenu(hintTable[137], messages[14], messages[11], 3, 1, 8, true);
                int option = 0;
                while (option < getAwardNameIds().length) {
                    int optionId = getAwardNameIds()[option];
                    // option id in the high half, action 76 (0x4c) in the low half
                    addItem(hintTable[optionId], null, optionId << 16 | 0x4C, packState()[option] == 0 ? null : awardCheckImage);
                    ++option;
                }
                openMenu(0);
                break;
            }
            case 92: {
                // When isLastStep is true the right soft key is left out.
                if (!isLastStep()) {
                    setupMenu(hintTable[31], messages[10], messages[11], 3, 2, 10, true);
                } else {
                    setupMenu(hintTable[31], messages[10], null, 3, 2, 10, true);
                }
                int textIndex = levelTable[levelIndex][1];
                openMenu(hintTable[textIndex], null, 93);
                openMenu(0);
                break;
            }
            case 94: {
                setupMenu(hintTable[31], messages[10], messages[11], 3, 2, 10, true);
                int textIndex = levelTable[levelIndex][1];
                openMenu(hintTable[textIndex], null, 93);
                openMenu(0);
                break;
            }
            case 95: {
                // Previews row levelIndex + 1, so a kind-95 row must not be the last row.
                int textIndex = levelTable[levelIndex][1];
                setupMenu(hintTable[textIndex], messages[14], messages[11], 3, 16, 7, true);
                String[] details;
                if (levelTable[levelIndex + 1][0] == 14) {
                    // For a kind-14 next row, the first detail is column 3 minus foundCount (10 and
                    // 4 give 6). The second is column 2 without saved data, or getLimit() with it.
                    details = new String[]{new StringBuffer().append(hintTable[54]).append(" ").append(levelTable[levelIndex + 1][3] - foundCount).toString(), !hasData() ? new StringBuffer().append(hintTable[52]).append(" ").append(formatTime(levelTable[levelIndex + 1][2])).toString() : new StringBuffer().append(hintTable[52]).append(" ").append(formatTime(getLimit())).toString()};
                } else {
                    details = null;
                }
                // The title index goes through objectTitleIndices for kind 14 and through cardTitleIndices
                // otherwise.
                String title = levelTable[levelIndex + 1][0] != 14 ? hintTable[cardTitleIndices[levelTable[levelIndex + 1][1]]] : hintTable[objectTitleIndices[levelTable[levelIndex + 1][1]]];
                addItem(title, details, 99, this.levelPreview);
                openMenu(0);
                break;
            }
            case 96: 
            case 97: {
                setupMenu(this.getResultTitle(), messages[10], messages[11], 3, 2, 9, true);
                String[] lines = this.getInfoLines();
                openMenu(this.getSubtitle(), null, 98);
                int line = 0;
                openMenu("", null, 98);
                while (line < lines.length) {
                    openMenu(lines[line], null, 98);
                    ++line;
                }
                openMenu(0);
                break;
            }
            case 100: {
                // Two slot rows with codes 101 and 102; the back target is highScoresBackState.
                setupMenu(hintTable[25], messages[14], messages[11], highScoresBackState, 1, 8, true);
                int slot = 0;
                while (slot < 2) {
                    openMenu(new StringBuffer().append(hintTable[41]).append(" ").append(slot + 1).toString(), null, slot + 101);
                    ++slot;
                }
                openMenu(0);
            }
        }
    }
/*
 * A game canvas that also receives media player events: handleAction turns a numeric action code
 * into screen state, and getInfoLines builds text lines from the current counters. handleAction
 * either sets flags such as busy, nextScene and deadlineMillis, hands the code to buildMenu, or
 * fills a dialog through setupMenu and openMenu; it then handles tracks and dialog
 * closing only when the code changed and soundOn is true. Both methods index the shared
 * messages, hintTable and levelTable tables by fixed numbers, so those arrays must be filled and
 * long enough before either runs.
 */

    private int moves;
    public int returnAction;
    /**
     * The first switch always runs for the given action, while the final block runs only when
     * action differs from previous and soundOn is true, so repeating the same code skips the track
     * and dialog-closing steps.
     */
    private void handleAction(int previous, int action) {
        // Action 3 is handled twice: here it sets nextScene and, if music is flagged as playing,
        // calls selectItem(0, false) and clears musicPlaying so a second action 3 skips that call;
        // the switch below then also hands 3 to buildMenu.
        if (action == 3) {
            nextScene = 3;
            if (musicPlaying) {
                selectItem(0, false);
                musicPlaying = false;
            }
        }
        switch (action) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 17:
            case 18:
            case 23:
            case 26:
            case 53:
            case 57:
            case 68:
            case 70:
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
            case 76:
            case 77:
            case 91:
            case 92:
            case 94:
            case 95:
            case 96:
            case 97:
            case 100:
            case 109:
                // Every code in this group marks the screen busy before buildMenu; in this method
                // only action 55 clears busy again.
                busy = true;
                buildMenu(action);
                break;
            case 12:
            case 69:
                // Codes 12 and 69 set nextScene to 12 instead of busy; when the code is new and
                // soundOn is true, the final block also calls resetFade and returns.
                nextScene = 12;
                buildMenu(action);
                break;
            case 13:
            case 14:
            case 15:
                // The dialog text is cleared for 14 and 15, and for 13 unless canRotate is true
                // and dialogVisible is false; for example action 13 with canRotate true and dialogVisible
                // false shows messages[23].
                if (action == 13 && (!canRotate || dialogVisible) || action == 14 || action == 15) {
                    leftSoftKeyLabel = null;
                    leftSoftKeyImage = null;
                } else {
                    leftSoftKeyLabel = messages[23];
                    leftSoftKeyImage = null;
                }
                rightSoftKeyLabel = messages[15];
                rightSoftKeyImage = arrowDownImage;
                dirty = true;
                invalidateView();
                break;
            case 27:
            case 29:
            case 30:
            case 32:
            case 33:
            case 35:
            case 36:
            case 37:
            case 39:
            case 40:
            case 42:
            case 43:
            case 45:
            case 46:
            case 51:
            case 52:
            case 58:
                // Each case below opens one screen: setupMenu with a title and two labels from
                // the tables plus three numbers and a flag, then one or more openMenu calls
                // pairing a text with an action code, and openMenu(0) last; several of those
                // codes, such as 27, 37 and 91, are codes this method also dispatches.
                int entryAction;
                String[] ss;
                int slot;
                switch (action) {
                    case 27:
                        setupMenu(hintTable[86], messages[14], messages[11], 3, 1, 1, true);
                        // When bit value 2 of readDeployedFlag is set, an entry with action 100 is
                        // added and highScoresBackState set to 27, ahead of the entry with action 37 that is
                        // always added.
                        if ((readDeployedFlag() & 2) != 0) {
                            highScoresBackState = 27;
                            openMenu(hintTable[76], null, 100);
                        }
                        openMenu(hintTable[77], null, 37);
                        openMenu(0);
                        break;
                    case 29:
                        setupMenu(hintTable[84], messages[14], null, 3, 1, 8, true);
                        openMenu(hintTable[87], null, 32);
                        // Shift binds tighter than OR, so this is 61 | 65536 = 65597: action 61 in
                        // the low bits and 1 in the upper half.
                        openMenu(hintTable[85], null, 61 | 1 << 16);
                        openMenu(0);
                        break;
                    case 30:
                        setupMenu(hintTable[140], hintTable[14], null, 61, 2, 8, true);
                        openMenu(getNickname(), null, 61);
                        openMenu(0);
                        break;
                    case 32:
                        // Both entries, the label and inputText, carry the same action: 34 by
                        // default, 33 when getOperatorCommunity gives "SPR"; maxItems becomes 4 or 1 before
                        // setupMenu runs.
                        entryAction = 34;
                        if (getOperatorCommunity().equals("SPR")) {
                            entryAction = 33;
                        }
                        int slots;
                        if (getOperatorCommunity() != null) {
                            slots = 4;
                        } else {
                            slots = 1;
                        }
                        maxItems = slots;
                        setupMenu(hintTable[139], messages[14], messages[13], 29, 4, 8, false);
                        openMenu(hintTable[75], null, entryAction);
                        openMenu(inputText, null, entryAction);
                        openMenu(0);
                        break;
                    case 33:
                        setupMenu(hintTable[139], messages[14], messages[13], 32, 8, 1, true);
                        openMenu("", null, 34);
                        openMenu(savedText, null, 34);
                        openMenu(0);
                        break;
                    case 35:
                        setupMenu(hintTable[139], messages[10], null, 61, 2, 8, true);
                        openMenu(message, null, 61);
                        openMenu(0);
                        break;
                    case 36:
                        setupMenu(hintTable[139], messages[10], null, 29, 2, 8, true);
                        if (selectedItem == 0) {
                            openMenu(hintTable[88], null, 3);
                        } else {
                            openMenu(message, null, 29);
                        }
                        openMenu(0);
                        break;
                    case 37:
                        int[] ids = ratingLabelIndices;
                        setupMenu(hintTable[80], messages[14], messages[11], 27, 1, 8, true);
                        // Entries are added from the last id down to the first; since + binds
                        // tighter than <<, with three ids index 2 becomes (3 << 16) | 38 = 196646.
                        for (entryAction = ids.length - 1; entryAction >= 0; entryAction--) {
                            slot = ids[entryAction];
                            // upper 16 bits carry the 1-based item slot, lower bits the action
                            openMenu(hintTable[slot], null, (entryAction + 1 << 16) | 38);
                        }
                        openMenu(0);
                        break;
                    case 39:
                        ss = new String[1];
                        // The chosen item's text is passed as the one-element argument array, and
                        // the body text comes from hintTable[81] for "SPR", otherwise
                        // hintTable[89].
                        slot = ratingLabelIndices[selectedItem];
                        ss[0] = hintTable[slot];
                        setupMenu(hintTable[80], messages[11], messages[16], 27, 2, 8, true);
                        int textIndex;
                        if (!getOperatorCommunity().equals("SPR")) {
                            textIndex = 89;
                        } else {
                            textIndex = 81;
                        }
                        openMenu(hintTable[textIndex], ss, 37);
                        openMenu(0);
                        break;
                    case 40:
                        setupMenu(hintTable[80], messages[10], null, 27, 2, 8, true);
                        openMenu(hintTable[82], null, 27);
                        openMenu(0);
                        break;
                    case 42:
                        // selectedItem is turned into its decimal string, for example 7 becomes
                        // "7", and passed along with leftSoftKeyLabel.
                        ss = new String[]{new StringBuffer().append("").append(selectedItem).toString()};
                        setupMenu(hintTable[96], null, messages[11], 100, 2, 8, true);
                        openMenu(message, ss, 100);
                        openMenu(0);
                        break;
                    case 43:
                        setupMenu(hintTable[96], messages[10], null, 27, 2, 8, true);
                        openMenu(hintTable[79], null, 27);
                        openMenu(0);
                        break;
                    case 45:
                        setupMenu(hintTable[86], messages[10], null, 91, 2, 8, true);
                        openMenu(message, null, 91);
                        openMenu(0);
                        break;
                    case 46:
                        setupMenu(hintTable[86], messages[10], null, 91, 2, 8, true);
                        openMenu(hintTable[99], null, 91);
                        openMenu(0);
                        break;
                    case 51:
                        setupMenu(hintTable[86], messages[10], null, 61, 2, 8, true);
                        openMenu(hintTable[90], null, 61);
                        openMenu(0);
                        break;
                    case 52:
                        // Both setupMenu and the single entry use returnAction, so this screen
                        // leads to whatever code returnAction holds at call time.
                        setupMenu(hintTable[86], null, messages[18], returnAction, 2, 1, true);
                        openMenu(hintTable[73], null, returnAction);
                        openMenu(0);
                        break;
                    case 58:
                        setupMenu(hintTable[86], messages[8], messages[9], 91, 2, 8, false);
                        openMenu(hintTable[101], null, 44);
                        openMenu(0);
                        break;
                }
                break;
            case 55:
                // Action 55 clears busy and sets the deadline one second ahead; action 65 below
                // sets it ten seconds ahead and leaves busy unchanged.
                busy = false;
                deadlineMillis = System.currentTimeMillis() + 1000;
                break;
            case 56:
                refreshSelection();
                break;
            case 65:
                deadlineMillis = System.currentTimeMillis() + 10000;
                break;
        }
        // Only new actions reach this block, and only while soundOn is true.
        if (action != previous && soundOn) {
            boolean flag;
            switch (action) {
                case 12:
                case 69:
                    resetFade();
                    return;
                case 13:
                case 14:
                case 15:
                    selectItem(1, true);
                    break;
                case 92:
                    flag = false;
                    // Action 92 plays track 0 and returns only when the current levelTable row
                    // holds 92 in column 0 and 37 in column 1; in every other case the method ends
                    // without a track call.
                    if (levelTable[levelIndex][0] == 92) {
                        if (levelTable[levelIndex][1] == 37) {
                            flag = true;
                        }
                    }
                    if (flag) {
                        selectItem(0, true);
                        return;
                    }
                    break;
            }
        }
    }

    /**
     * Returns a new array of label-and-value lines, chosen first by timeUpResult and, for any other
     * mode, by resultKind; an resultKind outside 1 to 4 yields null. Only the timeUpResult 1 path
     * calls clearState and resetLevelProgress, so calling it in that mode changes state.
     */
    public final String[] getInfoLines() {
        switch (timeUpResult) {
            case 1: {
                int hasTarget = 0;
                // A result other than -1 from findChangedByte adds a trailing hintTable[138] line,
                // so the array holds 3 + offset entries: 2 without it, 3 with it.
                if (findChangedByte() == -1) {
                    hasTarget = 0;
                } else {
                    hasTarget = 1;
                }

                int offset = -1;
                if (hasTarget == 1) {
                    offset = 0;
                }
                String[] texts = new String[(3 + offset)];
                texts[0] = new StringBuffer().append(hintTable[66]).append(" ").append(getScoreLeft()).toString();
                texts[1] = new StringBuffer().append(hintTable[53]).append(" ").append(getScore()).toString();
                if (hasTarget != 0) {
                    texts[2] = hintTable[138];
                }

                // clearState and resetLevelProgress run only after both lines are built, so the moves and
                // score shown are the values from before those calls.
                clearState();
                resetLevelProgress();
                return texts;
            }
            default:
                switch (resultKind) {
                    case 1:
                        // Three lines: moves, the formatted getLimit value and bonusFound.
                        return new String[]{new StringBuffer().append(hintTable[66]).append(" ").append(getScoreLeft()).toString(), new StringBuffer().append(hintTable[52]).append(" ").append(formatTime(getLimit())).toString(), new StringBuffer().append(hintTable[64]).append(" ").append(bonusFound).toString()};
                    case 2: {
                        int hasTarget = 0;
                        if (findChangedByte() == -1) {
                            hasTarget = 0;
                        } else {
                            hasTarget = 1;
                        }

                        int offset = -1;
                        if (hasTarget == 1) {
                            offset = 0;
                        }
                        // Five lines, or six when findChangedByte finds a target; the chain line
                        // always ends in " X 20", for example hintsLeft 4 gives the label then "4
                        // X 20".
                        String[] texts = new String[(6 + offset)];
                        texts[0] = new StringBuffer().append(hintTable[66]).append(" ").append(getScoreLeft()).toString();
                        texts[1] = new StringBuffer().append(hintTable[52]).append(" ").append(formatTime(getLimit())).toString();
                        texts[2] = new StringBuffer().append(hintTable[65]).append(" ").append(hintsLeft).append(" X ").append(20).toString();
                        texts[3] = new StringBuffer().append(hintTable[72]).append(" ").append(formatTime(level)).toString();
                        texts[4] = new StringBuffer().append(hintTable[64]).append(" ").append(bonusFound).toString();
                        if (hasTarget != 0) {
                            texts[5] = hintTable[138];
                        }

                        return texts;
                    }
                    case 3: {
                        String[] texts;
                        // The array is sized by isLastStep: 2 lines when it is true, 3 when false,
                        // the third showing the formatted timeBonus.
                        if (!isLastStep()) {
                            texts = new String[3];
                        } else {
                            texts = new String[2];
                        }

                        texts[0] = new StringBuffer().append(hintTable[67]).append(" ").append(lifetimeScore).toString();
                        // Reads row levelIndex - 1, so levelIndex must be at least 1; for example
                        // column 3 holding 10 with lifetimeScore 4 shows 6.
                        texts[1] = new StringBuffer().append(hintTable[68]).append(" ").append(levelTable[levelIndex - 1][3] - lifetimeScore).toString();
                        if (!isLastStep()) {
                            texts[2] = new StringBuffer().append(hintTable[71]).append(" ").append(formatTime(timeBonus)).toString();
                        }

                        return texts;
                    }
                    case 4: {
                        String[] texts;
                        // Same sizing as the case above; the first line always shows the fixed
                        // number 12 and the second shows lastMistakes.
                        if (isLastStep()) {
                            texts = new String[2];
                        } else {
                            texts = new String[3];
                        }

                        texts[0] = new StringBuffer().append(hintTable[69]).append(" ").append(12).toString();
                        texts[1] = new StringBuffer().append(hintTable[70]).append(" ").append(lastMistakes).toString();
                        if (!isLastStep()) {
                            texts[2] = new StringBuffer().append(hintTable[71]).append(" ").append(formatTime(timeBonus)).toString();
                        }

                        return texts;
                    }
                }
        }

        // Reached only when timeUpResult is not 1 and resultKind is outside 1 to 4.
        return null;
    }
    /**
     * Read at the end of every frame under this object's monitor. Value 1 pauses audio, saves
     * state, becomes 2 and blocks in wait() until notified. Value 3 pauses audio and saves without
     * blocking, then returns to 0.
     */
    volatile int pauseRequest;
    protected boolean hintRequested;
    /**
     * Set to 1 through 7 by pass-through states 101 through 107. It names the leaderboard
     * requested in state 41 as "Chapter" followed by the number.
     */
    protected int chapter;
    private char[][] textBuffers;
    private int[] scratchValues;
    private Image hintArrowLeft;
    private String[][] menuTable;
    private boolean pendingDraw;
    private boolean pauseRequested;
    private Image hintArrowRight;
    private Image starsImage;
    private boolean hintActive;
    private int scriptIndex;
    private Image[] stageImages;
    /**
     * Slot 0 holds the frame-rate readout, slot 2 total memory and slot 1 free memory. A null slot
     * is hidden; any non-null slot is overwritten with fresh numbers by the frame pacer.
     */
    private boolean hintArrived;
    private long compareStartTime;
    private int bonusShown;
    private boolean urlOpened;
    /**
     * Cycles 0 to 99 in state 15. Cards in animation state 8 advance only on even ticks.
     */
    private int animTick;
    /**
     * Bonus item ids. The first bonusCount entries are still to be found, and found ones are moved
     * past that prefix, as with items.
     */
    private byte[] bonusItems;
    private boolean gameAbandoned;
    private int padding;
    private int hintsUsed;
    private String[] resourceNames;
    private int hintBaseX;
    private int hintBaseY;
    private int hintOffsetX;
    /**
     * Counts down by 100 per frame from 1500 during a hint glide and never drops below 1. The
     * ratio of its new to its old value scales the arrow's remaining distance.
     */
    private int hintTime;
    /**
     * Frames left before the next star frame. A reload value of 3 means one frame advance every
     * fourth tick, or 400 ms.
     */
    private int hintFrameDelay;
    /**
     * Milliseconds of play in state 13, advanced by 100 each frame. A miss tap resets it to 0 when
     * the gap since the previous miss exceeds 2200 ms, so it measures time between misses.
     */
    private int playTime;
    private int lastTapTime;
    private int previousState;
    private int hintTargetY;
    private int rotateCount;
    private int extraScore;
    private int hintTargetX;
    /**
     * Index into commandList of a command waiting to be applied, or -1. Indices 0 and 1 toggle
     * debug readouts instead of looking up a string.
     */
    private int commandIndex;
    private int cardWidth;
    /**
     * Misses made within 2200 ms of each other. From the third one on, each such miss takes 30
     * seconds off the time limit.
     */
    private int quickTaps;
    /**
     * True while online features are in use. It decides between the leaderboard fetch (41) and the
     * plain chapter screen (9) in states 101 to 107.
     */
    public boolean onlineActive;
    public int dragTime;
    public int lastChapter;
    public Image softkeyBar;
    public boolean showCursorPosition;
    /**
     * Targets of an online request: the success, fail, alternate and cancel states that the
     * request outcome leads to after the waiting state 52.
     */
    public int okState;
    public int onlineFailState;
    public int onlineAltState;
    public boolean registered;
    /**
     * When nonzero, it replaces the state's own choice for one frame and is then cleared.
     */
    public int nextState;
    public int dragSpeed;
    public int cardSpacing;
    public int viewTop;
    String loginName;
    Image[] stageIcons;
    String loginPassword;
    int backgroundColor;
    int lastKeyCode;
    /**
     * Sets up, then runs one pass per 100 ms frame until running is false. Each pass applies a
     * pending command, ages key states, updates under paintLock, repaints, serves pause requests
     * and sleeps away the rest of the frame. When the loop ends, the MIDlet is asked to destroy
     * itself.
     */
    public final void run() {
        // Setup runs before the first frame timestamp is taken, so its cost is not charged to the
        // first frame.
        initBuffers();
        lastFrameTime = System.currentTimeMillis();
        // fpsStart and frames count frames over each second for the frame-rate readout.
        long fpsStart = System.currentTimeMillis();
        int frames = 0;
        while (this.running) {
            // A pending command is applied once, before input aging and the update, and
            // commandIndex is set back to -1 afterwards so it never repeats.
            if (commandIndex != -1) {
                switch (commandIndex) {
                    case 0: {
                        // Shows or hides the frame-rate readout. The frame pacer replaces any
                        // non-null array with the current count once a second.
                        tableText[0] = tableText[0] == null ? "N/A".toCharArray() : null;
                        break;
                    }
                    case 1: {
                        // Both memory slots take the new value based on slot 2, so they always
                        // show and hide together.
                        tableText[1] = tableText[2] = tableText[2] == null ? "N/A".toCharArray() : null;
                        break;
                    }
                    default: {
                        // Every other index looks up its registered string. Each string below
                        // matches at most one block, and most blocks act only in certain states.
                        final String command = (String) commandList.elementAt(commandIndex);
                        // Ends the current mode at once, and only after loading has finished. In
                        // state 13, no items remain, so the next tick's end check leads to state
                        // 85. In state 14, every object is marked found, so foundCount equals
                        // objectFrames.length and state 86 follows. In state 15, the board jumps
                        // to the end popup.
                        if (command.equals("#3738") && isEmpty()) {
                            switch (gameState) {
                                case 13:
                                    itemsLeft = 0;
                                    setSlotItemsLeft(itemsLeft);
                                    break;
                                case 14:
                                    foundCount = objectFrames.length;
                                    for (int index = 0; index < bufferData.length; ++index) {
                                        bufferData[index] = 1;
                                    }
                                    break;
                                case 15:
                                    matchState = 4;
                                    animTick = 10;
                                    if (configBytes != null) configBytes[currentIndex] = 0;
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Sets the remaining play time to 5000 ms in either search mode. haltPlay
                        // runs first.
                        if (command.equals("#3739")) {
                            switch (gameState) {
                                case 13:
                                case 14:
                                    haltPlay();
                                    setTime(5000);
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Same as the block above, but with 300000 ms left.
                        if (command.equals("#7172")) {
                            switch (gameState) {
                                case 13:
                                case 14:
                                    haltPlay();
                                    setTime(300000);
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (command.equals("#6364")) {
                            timeDirty = !timeDirty;
                        }
                        // Forgets the online user name and writes the settings record at once.
                        if (command.equals("#3000")) {
                            onlineUser = "";
                            saveRecordB(-1);
                        }
                        // Deletes every record store of the application. A failure on one store is
                        // ignored so the others are still deleted; saving is then turned off and
                        // the game stops.
                        if (command.equals("#4444")) {
                            String[] recordStores = RecordStore.listRecordStores();

                            if (recordStores != null) {
                                for (int index = 0; index < recordStores.length; ++index) {
                                    try {
                                        RecordStore.deleteRecordStore(recordStores[index]);
                                    } catch (Exception e) {
                                    }
                                }
                            }

                            canSave = false;
                            stopGame();
                        }

                        // Shows or hides the cursor position, only in the two search modes.
                        if (command.equals("#7898") && (gameState == 13 || gameState == 14)) {
                            showCursorPosition = !showCursorPosition;
                        }

                        // Refills the item list to its full capacity and recomputes whether
                        // rotation is possible. needsRedraw makes the status line update later in
                        // the same frame.
                        if (command.equals("#9719") && gameState == 13) {
                            rowCount = items.length;
                            buildItemList();
                            canRotate = buildSummary();
                            needsRedraw = true;
                        }

                        // Restores the level's hint allowance and clears the count of hints taken.
                        if (command.equals("#4687") && gameState == 13) {
                            hintsLeft = getHintAllowance();
                            scoreDelta = 0;
                        }

                        if (command.equals("#4686") && gameState == 13) {
                            shuffleItems();
                            buildSummary();
                        }

                        // These two strings toggle vibration and sound in any state.
                        if (command.equals("#1111")) {
                            vibrationEnabled = !vibrationEnabled;
                        }
                        if (command.equals("#2222")) {
                            soundEnabled = !soundEnabled;
                        }
                        // Acts only on the card board. Setting the count to 23 means one more
                        // finished card reaches the 24 that ends the board while matchState is 0.
                        if (command.equals("#7879") && gameState == 15) {
                            isLocked = !isLocked;
                        }
                        if (command.equals("#7778") && gameState == 15) {
                            pairsMatched = 23;
                        }
                        break;
                    }
                }
                commandIndex = -1;
            }

            // Keep a copy of this frame's keys, then age the key states
            synchronized (syncLock) {
                // The 23 key slots are copied before aging, so previousKeys holds the states
                // exactly as they were when this frame began.
                System.arraycopy(keyStates, 0, previousKeys, 0, 23);

                for (int key = 0; key < 23; ++key) {
                    // States 3 and 7 are cleared to 0, 0 stays 0, and any other value gains bit 4.
                    // For example, 1 becomes 5 and 5 stays 5.
                    keyStates[key] = keyStates[key] == 7 || keyStates[key] == 3 ? (byte) 0 : keyStates[key] == 0 ? keyStates[key] : (byte) (keyStates[key] | 4);
                }
            }

            // Any exception thrown inside this block is caught at its end and stops the game.
            synchronized (paintLock) {
                try {
                    // Until isEmpty reports true, the frame runs loading script steps instead (the
                    // else branch below).
                    if (isEmpty()) {
                        // One frame length is taken off the countdown. refreshSelection fires only on
                        // the frame it first reaches zero or below, because the outer check then
                        // fails on later frames.
                        if (fadeTime > 0) {
                            fadeTime -= 100;
                            if (fadeTime <= 0) {
                                refreshSelection();
                            }
                        }
                        int next;
                        chooseNext: {
                            // A pause request moves only the three play states to pause menu 12.
                            // In any other state it is dropped, because the flag is cleared before
                            // the state is tested.
                            if (pauseRequested) {
                                pauseRequested = false;
                                switch (gameState) {
                                    case 13:
                                    case 14:
                                    case 15:
                                        next = 12;
                                        break chooseNext;
                                    default:
                                        break;
                                }
                            }
                            // A nonzero nextState is taken as next in place of the state's own
                            // logic. The else branch at the end clears it, so it acts for one
                            // frame only.
                            next = nextState;
                            if (next == 0) {
                                // Each case leaves next set; 0 means stay in the current state
                                // this frame.
                                byState: switch (gameState) {
                                    // One-time startup. It allocates per-stage arrays for two
                                    // stages and 15 awards, loads the language list, settings and
                                    // save, probes audio, loads fonts, prepares sound slots and
                                    // registers the command strings, then goes to 60.
                                    case 1: {
                                        completedFlags = new int[2];
                                        savedBonusCounts = new int[2];
                                        savedItems = new byte[2][];
                                        savedBonusItems = new byte[2][];
                                        stageIcons = new Image[2];
                                        newLevel = true;
                                        savedFound = new byte[2][];
                                        awards = new boolean[15];
                                        targetFps = 30;
                                        newGame();
                                        bonusFound = 0;
                                        initTables();
                                        // The strings come in name and code pairs: entry 2i is a
                                        // name and entry 2i+1 its code, so n strings give n/2
                                        // languages and an odd last string is dropped. Without the
                                        // resource, both arrays become the same one-element array,
                                        // so index 0 still exists.
                                        String[] langsData = loadStrings("/langs", "");
                                        if (langsData != null) {
                                            int halfLength = langsData.length / 2;
                                            int langIndex = 0;
                                            actionLabels = new String[halfLength];
                                            languageCodes = new String[halfLength];
                                            for (; langIndex < halfLength; langIndex++) {
                                                actionLabels[langIndex] = langsData[langIndex << 1];
                                                languageCodes[langIndex] = langsData[(langIndex << 1) + 1];
                                            }
                                        } else {
                                            actionLabels = languageCodes = new String[]{""};
                                        }
                                        if (!hasMultipleLanguages()) {
                                            ScoreWorker.initialize(DDW.instance);
                                        }
                                        // Sound starts off, and the stored setting may turn it on.
                                        setActive(false);
                                        // Settings record "b" starts with a version int. Only
                                        // version 20 is read; any other value leaves every setting
                                        // at its default.
                                        byte[] settingsData = loadRecord("b");
                                        if (settingsData != null) {
                                            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(settingsData));
                                            // Damaged settings fall back to defaults and are otherwise ignored
                                            try {
                                                try {
                                                    if (stream.readInt() == 20) {
                                                        setActive(stream.readBoolean());
                                                        vibrationEnabled = stream.readBoolean();
                                                        // With a carrier code, the record holds the online
                                                        // user and two ints for setOffset; without one,
                                                        // it holds the player name. Reader and writer must
                                                        // therefore agree on getOperatorCommunity() for the same
                                                        // record.
                                                        if (getOperatorCommunity() != null) {
                                                            onlineUser = stream.readUTF();
                                                            setOffset(stream.readInt(), stream.readInt());
                                                        } else {
                                                            playerName = stream.readUTF();
                                                        }
                                                        // The language is stored as its code. If no known
                                                        // code matches, the current language stays.
                                                        String lang = stream.readUTF();
                                                        for (int langIndex = 0; langIndex < languageCodes.length; langIndex++) {
                                                            if (languageCodes[langIndex].equals(lang)) {
                                                                setLanguage(langIndex);
                                                                break;
                                                            }
                                                        }
                                                        // Each entry is a score int followed by its name,
                                                        // table 0 first and then table 1.
                                                        for (int table = 0; table < 2; table++) {
                                                            for (int entry = 0; entry < highScores[table].length; entry++) {
                                                                highScores[table][entry] = stream.readInt();
                                                                highScoreNames[table][entry] = stream.readUTF();
                                                            }
                                                        }
                                                    }
                                                } catch (IOException e) {
                                                    // On a read error, defaults are restored and sound
                                                    // is turned off. The exception is rethrown only to
                                                    // leave the read; the outer empty catch swallows it,
                                                    // and finally closes the stream either way.
                                                    resetSettings();
                                                    setActive(false);
                                                    throw e;
                                                } catch (RuntimeException e) {
                                                    resetSettings();
                                                    setActive(false);
                                                    throw e;
                                                } finally {
                                                    stream.close();
                                                }
                                            } catch (Exception e) {
                                            }
                                        }
                                        // Set even when the record is missing or damaged, since
                                        // the defaults then stand.
                                        settingsLoaded = true;
                                        // Save record "a" must start with version 134. Its fields
                                        // are read in a fixed order, so the writer must use
                                        // exactly the same order and types.
                                        byte[] saveData = loadRecord("a");
                                        if (saveData != null) {
                                            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(saveData));
                                            // A damaged save resets the progress and is otherwise ignored
                                            try {
                                                try {
                                                    if (stream.readInt() == 134) {
                                                        levelIndex = stream.readInt();
                                                        savedState = stream.readInt();
                                                        level = stream.readInt();
                                                        lifetimeScore = stream.readInt();
                                                        lifetimeRounds = stream.readInt();
                                                        bonusFound = stream.readInt();
                                                        viewX = stream.readInt();
                                                        viewY = stream.readInt();
                                                        this.cursorX = stream.readInt();
                                                        this.cursorY = stream.readInt();
                                                        // Drag motion is not part of the save and always
                                                        // starts at zero after loading.
                                                        dragX = 0;
                                                        dragY = 0;
                                                        dragSpeed = 0;
                                                        dragTime = 0;
                                                        for (int index = 0; index < awards.length; index++) {
                                                            awards[index] = stream.readBoolean();
                                                        }
                                                        int stage = 0;
                                                        // timeDirty is always true after a save is loaded;
                                                        // updateTimeText runs after it is set.
                                                        minBonus = stream.readInt();
                                                        timeDirty = true;
                                                        updateTimeText();
                                                        newLevel = stream.readBoolean();
                                                        // cacheSize sets how many entries follow for each
                                                        // of the four per-stage arrays. A count above 2
                                                        // overruns the two-element arrays allocated in this
                                                        // state; the exception then goes to the catch below,
                                                        // which resets progress.
                                                        cacheSize = stream.readInt();
                                                        this.stageNumber = stream.readInt();
                                                        for (; stage < cacheSize; stage++) {
                                                            savedItems[stage] = readBytes(stream);
                                                        }
                                                        for (int index = 0; index < cacheSize; index++) {
                                                            savedBonusItems[index] = readBytes(stream);
                                                        }
                                                        for (int index = 0; index < cacheSize; index++) {
                                                            completedFlags[index] = stream.readInt();
                                                        }
                                                        for (int index = 0; index < cacheSize; index++) {
                                                            savedBonusCounts[index] = stream.readInt();
                                                        }
                                                        hintsLeft = stream.readInt();
                                                        itemsFound = stream.readInt();
                                                        int index = 0;
                                                        missCount = stream.readInt();
                                                        lifeMax = stream.readInt();
                                                        for (; index < cacheSize; index++) {
                                                            savedFound[index] = readBytes(stream);
                                                        }
                                                        timeBonus = stream.readInt();
                                                        lastRank = stream.readInt();
                                                        // bufferData is restored here; loading step 22
                                                        // keeps a non-null array instead of allocating a new
                                                        // one.
                                                        bufferData = readBytes(stream);
                                                        foundCount = stream.readInt();
                                                        gridCols = stream.readInt();
                                                        gridRows = stream.readInt();
                                                        // Scores are kept in small units and shown times
                                                        // 1000; a gridRows of 7 shows as 7000.
                                                        setHint(formatTime(gridRows * 1000));
                                                        pendingCenter = stream.readBoolean();
                                                        progressSteps = stream.readInt();
                                                        gameOver = stream.readBoolean();
                                                        hasHitStreak = stream.readBoolean();
                                                        hasTimer = stream.readBoolean();
                                                        tutorialStep = stream.readInt();
                                                        hasTutorial = stream.readBoolean();
                                                        tutorialPage = stream.readInt();
                                                        hasHelp = stream.readBoolean();
                                                        flagsTable = readTable(stream);
                                                        dataTable = readTable(stream);
                                                        cacheTable = readTable(stream);
                                                        checksumOk = stream.readBoolean();
                                                        imageTable = readTable(stream);
                                                        awardProgress = readBytes(stream);
                                                        bonusFound = stream.readInt();
                                                        // The board and card set bytes are created when
                                                        // absent, so the reads below always have somewhere
                                                        // to go.
                                                        if (cardBoard == null) {
                                                            cardBoard = new byte[3][25];
                                                        }
                                                        if (configBytes == null) {
                                                            configBytes = new byte[3];
                                                        }
                                                        // The board is stored cell by cell, three bytes per
                                                        // cell (face, animation state, frame): 75 bytes in
                                                        // all. The cell-outermost loop order must match the
                                                        // writer.
                                                        for (int cell = 0; cell < 25; cell++) {
                                                            for (int row = 0; row < 3; row++) {
                                                                cardBoard[row][cell] = stream.readByte();
                                                            }
                                                        }
                                                        for (int slot = 0; slot < 3; slot++) {
                                                            configBytes[slot] = stream.readByte();
                                                        }
                                                        pairsMatched = stream.readInt();
                                                        matchScore = stream.readInt();
                                                        mismatches = stream.readInt();
                                                        // Both cursor fields take the saved cell, so the
                                                        // first clearDirtyFlag after a load touches that
                                                        // same cell.
                                                        previousCursorCell = cursorCell = stream.readInt();
                                                        matchState = stream.readInt();
                                                    }
                                                } catch (IOException e) {
                                                    // A damaged save resets progress and bonusFound, and
                                                    // the exception only ends the read, as with the
                                                    // settings.
                                                    newGame();
                                                    bonusFound = 0;
                                                    initTables();
                                                    throw e;
                                                } catch (RuntimeException e) {
                                                    newGame();
                                                    bonusFound = 0;
                                                    initTables();
                                                    throw e;
                                                } finally {
                                                    stream.close();
                                                }
                                            } catch (Exception e) {
                                            }
                                        }
                                        // saveRecordB(-1) runs right after loading, writing back
                                        // either what was read or the defaults.
                                        loaded = true;
                                        saveRecordB(-1);
                                        // saveRecordA runs twice. The first, non-silent result
                                        // gives audioMissing, which later routes state 108 to 109
                                        // rather than 62. The second run is made with
                                        // audioProbeSilent set.
                                        audioProbeSilent = false;
                                        audioMissing = !saveRecordA(-1);
                                        audioProbeSilent = true;
                                        saveRecordA(-1);
                                        // An alphaLevel of 255 means none has been chosen yet.
                                        // Standalone builds then ask for one at state 62.
                                        boolean noLanguage = alphaLevel == 255;
                                        if (hasMultipleLanguages()) {
                                            this.askLanguage = noLanguage;
                                        }
                                        loadSharedIcons();
                                        // Font index 1 is the large font and 0 the small one; the
                                        // small font starts as currentFont.
                                        largeFont = getFont(1);
                                        smallFont = getFont(0);
                                        setFonts(smallFont, largeFont);
                                        currentFont = smallFont;
                                        // One entry per slot. -1 in currentTrack and prevTrack
                                        // means nothing is playing or queued.
                                        int slots = FRAME_PAD;
                                        musicPlayer = null;
                                        keyNames = new String[slots];
                                        musicTypes = new String[slots];
                                        dataBlobs = new byte[slots][];
                                        loopCounts = new int[slots];
                                        currentTrack = -1;
                                        prevTrack = -1;
                                        // These are the same strings compared at the top of the
                                        // loop.
                                        addLine("#6364");
                                        addLine("#3738");
                                        addLine("#3739");
                                        addLine("#7172");
                                        addLine("#3000");
                                        addLine("#4444");
                                        addLine("#7898");
                                        addLine("#9719");
                                        addLine("#4686");
                                        addLine("#4687");
                                        addLine("#1111");
                                        addLine("#2222");
                                        addLine("#7879");
                                        addLine("#7778");
                                        // Pass-through state 60 resolves to splash state 55 within
                                        // this same frame.
                                        setResourceMode(1);
                                        next = 60;
                                        break;
                                    }
                                    // Menu states. handleListInput runs every frame, and once the menu
                                    // is done, the low 16 bits of currentIndex become the next
                                    // state; for example, 0x10004 gives 4.
                                    case 2:
                                    case 3:
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7:
                                    case 8:
                                    case 9:
                                    case 12:
                                    case 17:
                                    case 18:
                                    case 23:
                                    case 26:
                                    case 53:
                                    case 57:
                                    case 68:
                                    case 69:
                                    case 70:
                                    case 71:
                                    case 72:
                                    case 73:
                                    case 74:
                                    case 75:
                                    case 76:
                                    case 77:
                                    case 91:
                                    case 92:
                                    case 94:
                                    case 95:
                                    case 96:
                                    case 97:
                                    case 100:
                                    case 109:
                                        handleListInput();
                                        next = cueSet ? (currentIndex() & 0xffff) : 0;
                                        break;
                                    // State 13. Key 22 skips everything and leads to pause menu 12
                                    // (the next = 12 after this block). An open overlay only
                                    // forwards keys. Otherwise the frame scrolls, moves the hint,
                                    // ticks the timer, checks for the end, then handles a hint
                                    // request, rotation or a tap.
                                    case 13:
                                        // The clock and playTime advance even while an overlay or
                                        // popup is showing.
                                        updateFrame(100);
                                        playTime += 100;
                                        if (!isKeyPressed(22)) {
                                            if (!dialogVisible) {
                                                // While a popup is shown, none of the rest runs,
                                                // including tickTimer, so the round's timer stands
                                                // still.
                                                if (!isBelowLimit()) {
                                                    // Holding a direction or the special input marks the
                                                    // screen dirty, so scrolling gets redrawn.
                                                    if (isDownHeld() || isRightHeld() || isLeftHeld() || isUpHeld()) {
                                                        dirty = true;
                                                    }
                                                    updateCursor(100);
                                                    if (hintActive) {
                                                        // The hint arrow glides towards its target, then its stars play
                                                        int previousTime = hintTime + 1;
                                                        hintTime = Math.max(1, hintTime - 100);
                                                        int remaining = hintTime;
                                                        int oldX = hintX;
                                                        int oldY = hintY;
                                                        if (!hintArrived) {
                                                            // Arrival needs exact equality. The arrow is then
                                                            // swapped for the stars, centred on the cell by
                                                            // hintOffsetX less half a cell width, and raised by
                                                            // half the stars' height.
                                                            if (hintX == hintTargetX && hintY == hintTargetY) {
                                                                hintY += hintImageHeight() >> 1;
                                                                hintImage = null;
                                                                // Each star frame is one map cell wide,
                                                                // activeMap.width pixels.
                                                                hintFrameWidth = activeMap.width;
                                                                hintFrameDelay = 3;
                                                                if (starsImage != null) {
                                                                    hintImage = starsImage;
                                                                    hintX += hintOffsetX - (hintFrameWidth >> 1);
                                                                    hintY -= starsImage.getHeight() >> 1;
                                                                }
                                                                // Both the new and the old rectangle are
                                                                // invalidated, so the arrow's old spot is redrawn as
                                                                // well.
                                                                invalidateWorld(hintX, hintY, hintX + hintImageWidth(), hintY + hintImageHeight());
                                                                invalidateWorld(oldX, oldY, oldX + hintImageWidth(), oldY + hintImageHeight());
                                                                hintArrived = true;
                                                            } else {
                                                                // The gap to the target shrinks by remaining /
                                                                // previousTime, truncated. For example, x 200
                                                                // towards 100 with 1400/1501 gives 100 + 93 = 193.
                                                                // Once hintTime sits at 1, each frame halves the gap
                                                                // (1/2) until truncation closes it.
                                                                hintX = hintTargetX + (hintX - hintTargetX) * remaining / previousTime;
                                                                hintY = hintTargetY + (hintY - hintTargetY) * remaining / previousTime;
                                                                if (oldX != hintX || oldY != hintY) {
                                                                    invalidateWorld(oldX, oldY, oldX + hintImageWidth(), oldY + hintImageHeight());
                                                                }
                                                            }
                                                        } else if (hintFrameDelay <= 0) {
                                                            // The star frame advances on every fourth frame
                                                            // (delay 3, 2, 1, 0) and wraps to 0 once its offset
                                                            // passes the stars image width.
                                                            hintFrameDelay = 3;
                                                            hintFrame++;
                                                            if (hintFrame * activeMap.width > starsImage.getWidth()) {
                                                                hintFrame = 0;
                                                            }
                                                            invalidateWorld(oldX, oldY, oldX + hintImageWidth(), oldY + hintImageHeight());
                                                        } else {
                                                            hintFrameDelay--;
                                                        }
                                                    }
                                                    // The end check comes before the hint code below, so
                                                    // the hint code only runs while itemsLeft is nonzero
                                                    // and its modulo by itemsLeft cannot divide by zero.
                                                    tickTimer(100);
                                                    if (itemsLeft == 0 || getLimit() == 0 || isNegative()) {
                                                        next = 85;
                                                        break;
                                                    }
                                                    // The list keys are handled every tick while the
                                                    // round runs.
                                                    handleListInput();
                                                    // A hint costs one from hintsLeft and counts in
                                                    // scoreDelta and hintsUsed. The Random is seeded
                                                    // with the frame time, so the pick depends on the
                                                    // moment of the request.
                                                    if (hintRequested) {
                                                        hintsLeft--;
                                                        scoreDelta++;
                                                        hintsUsed++;
                                                        invalidateWorld(hintX, hintY, hintX + hintImageWidth(), hintY + hintImageHeight());
                                                        Random random = new Random(lastFrameTime);
                                                        // The shift clears the sign bit, so the modulo is
                                                        // never negative. The pick is always one of the
                                                        // items not yet found.
                                                        byte item = items[(random.nextInt() >>> 1) % itemsLeft];
                                                        int tile = objectTiles.cellAt(0, item);
                                                        int[] hidden = this.scoreTable;
                                                        // Visible layers (scoreTable 0) are scanned row by
                                                        // row, and the first cell showing the item's tile
                                                        // becomes the target. If none matches, the target
                                                        // keeps its previous value.
                                                        findTarget: for (int layer = 0; layer < hidden.length; layer++) {
                                                            if (hidden[layer] == 0) {
                                                                BitmapFont layerMap = layers[layer];
                                                                int columns = layerMap.height;
                                                                int rows = layerMap.width;
                                                                for (int row = 0; row != rows; row++) {
                                                                    for (int col = 0; col != columns; col++) {
                                                                        if (layerMap.cellAt(col, row) == tile) {
                                                                            int[] rect = activeMap.cellBounds(col, row, layer);
                                                                            // + binds tighter than >>, so this is the mid-point
                                                                            // of left and right. A rect of 40, 60, 80, 100 gives
                                                                            // a target of 60, 80.
                                                                            hintTargetX = rect[0] + rect[2] >> 1;
                                                                            hintTargetY = rect[1] + rect[3] >> 1;
                                                                            break findTarget;
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        hintFrame = 0;
                                                        hintArrived = false;
                                                        int offsetX;
                                                        int offsetY;
                                                        // A target at or beyond half of activeMap.hashMask
                                                        // gets the left arrow, starting 4 pixels in and
                                                        // aimed one arrow width left of the target.
                                                        // Otherwise the right arrow starts at nine tenths of
                                                        // the screen width.
                                                        if (hintTargetX >= activeMap.hashMask >> 1) {
                                                            hintImage = hintArrowLeft;
                                                            hintBaseX = 4;
                                                            offsetX = hintImageWidth();
                                                            offsetY = hintImageHeight() + 10;
                                                            hintTargetX -= hintImageWidth();
                                                            hintOffsetX = hintImageWidth();
                                                        } else {
                                                            hintImage = hintArrowRight;
                                                            hintBaseX = canvasWidth - canvasWidth / 10;
                                                            offsetX = -hintImageWidth();
                                                            offsetY = hintImageHeight() + 10;
                                                            hintOffsetX = 0;
                                                        }
                                                        hintFrameWidth = hintImageWidth();
                                                        hintTargetY -= hintImageHeight() >> 1;
                                                        // The start point is the arrow base shifted by the
                                                        // activeMap position and the arrow size, so the glide
                                                        // begins inside the visible area.
                                                        hintBaseY = viewTop + 5;
                                                        hintX = hintBaseX + viewX + offsetX;
                                                        hintY = hintBaseY + viewY - viewTop + offsetY;
                                                        // A glide starts at 1500 ms of scaled distance, and
                                                        // the flags reset the arrival state for the new
                                                        // hint.
                                                        hintTime = 1500;
                                                        hintRequested = false;
                                                        hintActive = true;
                                                        dirty = true;
                                                    }
                                                    // Each pass moves the first entry to the end of the
                                                    // unfound prefix. With items A, B, C and itemsLeft
                                                    // 3, one pass gives B, C, A, and rotateCount + 1
                                                    // passes are made per press.
                                                    if (canRotate && isKeyPressed(21)) {
                                                        for (int turn = 0; turn <= rotateCount; turn++) {
                                                            int following;
                                                            for (int index = 0; index < itemsLeft - 1; index = following) {
                                                                byte item = items[index];
                                                                following = index + 1;
                                                                items[index] = items[following];
                                                                items[following] = item;
                                                            }
                                                        }
                                                        // A change in rotatability sets needsRedraw, so the
                                                        // status line changes at the end of this frame.
                                                        boolean rotatable = buildSummary();
                                                        if (canRotate != rotatable) {
                                                            needsRedraw = true;
                                                            canRotate = rotatable;
                                                        }
                                                    } else if (isKeyPressed(14) || isKeyPressed(5)) {
                                                        hintActive = false;
                                                        invalidateWorld(hintX, hintY, hintX + hintImageWidth(), hintY + hintImageHeight());
                                                        hintImage = null;
                                                        hintArrived = false;
                                                        BitmapFont map = this.activeMap;
                                                        int tapX = this.cursorX;
                                                        int tapY = this.cursorY;
                                                        int cellWidth = this.activeMap.width;
                                                        // The area ends at the cursor and reaches back by
                                                        // the cell size divided by the tap divisors.
                                                        int[] area = rect(tapX - cellWidth / TEXT_BOTTOM_PAD, tapY - cellWidth / TEXT_TOP_PAD, tapX, tapY);
                                                        // The cell range covered by the area. With 16-pixel
                                                        // cells and x from 20 to 36, columns 1 and 2 are
                                                        // tested; the -1 keeps an edge at exactly 32 from
                                                        // adding column 2.
                                                        int firstCol = area[0] / map.width;
                                                        int lastCol = (area[2] - 1) / map.width;
                                                        int firstRow = area[1] / map.tileHeight;
                                                        int lastRow = (area[3] - 1) / map.tileHeight;
                                                        int layer = 0;
                                                        int[] hidden = this.scoreTable;
                                                        int hit;
                                                        // The first overlapping cell whose tile is an
                                                        // unfound item or bonus ends the search with hit 1;
                                                        // running out of layers gives hit 0.
                                                        searchHit: while (true) {
                                                            if (layer >= hidden.length) {
                                                                hit = 0;
                                                                break;
                                                            }
                                                            if (hidden[layer] == 0) {
                                                                BitmapFont layerMap = layers[layer];
                                                                for (int row = firstRow; row <= lastRow; row++) {
                                                                    for (int col = firstCol; col <= lastCol; col++) {
                                                                        int tile = layerMap.cellAt(col, row);
                                                                        // Unfound items are checked first, and bonus items
                                                                        // only when the tile is not an item.
                                                                        int itemIndex = indexOfTile(items, itemsLeft, tile);
                                                                        int bonusIndex = -1;
                                                                        if (itemIndex == -1) {
                                                                            bonusIndex = indexOfTile(bonusItems, bonusCount, tile);
                                                                        }
                                                                        if (itemIndex != -1 || bonusIndex != -1) {
                                                                            int[] cell = this.activeMap.cellBounds(col, row, layer);
                                                                            int overlaps;
                                                                            // Overlap is strict: touching edges do not count, so
                                                                            // an area ending at x 40 misses a cell starting at
                                                                            // 40.
                                                                            if (area[0] < cell[2]) {
                                                                                if (area[2] > cell[0]) {
                                                                                    if (area[1] < cell[3]) {
                                                                                        if (area[3] <= cell[1]) {
                                                                                            overlaps = 0;
                                                                                        } else {
                                                                                            overlaps = 1;
                                                                                        }
                                                                                    } else {
                                                                                        overlaps = 0;
                                                                                    }
                                                                                } else {
                                                                                    overlaps = 0;
                                                                                }
                                                                            } else {
                                                                                overlaps = 0;
                                                                            }
                                                                            if (overlaps != 0) {
                                                                                if (itemIndex == -1) {
                                                                                    bonusCount--;
                                                                                    setSlotBonusCount(bonusCount);
                                                                                    bonusFound++;
                                                                                    String message;
                                                                                    // The 1st, 5th, 10th and 25th bonus get their own
                                                                                    // messages; every other count shows messages[45]
                                                                                    // followed by the count.
                                                                                    switch (bonusFound) {
                                                                                        case 1:
                                                                                            message = messages[46];
                                                                                            break;
                                                                                        case 5:
                                                                                            message = messages[47];
                                                                                            break;
                                                                                        case 10:
                                                                                            message = messages[48];
                                                                                            break;
                                                                                        case 25:
                                                                                            message = messages[49];
                                                                                            break;
                                                                                        default:
                                                                                            message = new StringBuffer().append(messages[45])
                                                                                                    .append(" ").append(bonusFound).toString();
                                                                                            break;
                                                                                    }
                                                                                    setLabel(buttons[0], objectTiles.cellAt(0, bonusItems[bonusIndex]) - 1, message);
                                                                                    // The found entry moves to the first slot past the
                                                                                    // new count. With a, b, c, d, count 4 and b found at
                                                                                    // index 1, the count becomes 3, the copy gives a, c,
                                                                                    // d, d, and b goes to index 3: a, c, d, b.
                                                                                    if (bonusIndex != bonusCount) {
                                                                                        byte found = bonusItems[bonusIndex];
                                                                                        System.arraycopy(bonusItems, bonusIndex + 1, bonusItems, bonusIndex,
                                                                                                bonusCount - bonusIndex);
                                                                                        bonusItems[bonusCount] = found;
                                                                                    }
                                                                                    clearRows(bonusItems, bonusCount, bonusCount + 1);
                                                                                    setSlotBonusItems(bonusItems);
                                                                                } else {
                                                                                    itemsLeft--;
                                                                                    setSlotItemsLeft(itemsLeft);
                                                                                    itemsFound++;
                                                                                    setLabel(buttons[0], objectTiles.cellAt(0, items[itemIndex]) - 1,
                                                                                            itemNames[items[itemIndex]]);
                                                                                    // Same move as for bonus items: the found item ends
                                                                                    // up just past the itemsLeft prefix.
                                                                                    if (itemIndex != itemsLeft) {
                                                                                        byte found = items[itemIndex];
                                                                                        System.arraycopy(items, itemIndex + 1, items, itemIndex,
                                                                                                itemsLeft - itemIndex);
                                                                                        items[itemsLeft] = found;
                                                                                    }
                                                                                    clearRows(items, itemsLeft, itemsLeft + 1);
                                                                                    setSlotItems(items);
                                                                                }
                                                                                boolean rotatable = buildSummary();
                                                                                if (canRotate != rotatable) {
                                                                                    needsRedraw = true;
                                                                                    canRotate = rotatable;
                                                                                }
                                                                                hit = 1;
                                                                                break searchHit;
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                            layer++;
                                                        }
                                                        // A miss counts in missCount only when the cursor has
                                                        // moved since the last miss, so repeated taps on one
                                                        // spot count once.
                                                        if (hit == 0) {
                                                            int missX = this.cursorX;
                                                            int missY = this.cursorY;
                                                            if (lastMissX != missX || lastMissY != missY) {
                                                                missCount++;
                                                                lastMissX = missX;
                                                                lastMissY = missY;
                                                                // Misses more than 2200 ms apart start a new run.
                                                                // For example, misses at playTime 5000, then 1000
                                                                // (after the reset to 0), then 2500: the gaps are
                                                                // 5000, 1000 and 1500, so quickTaps goes 1, 2, 3 and
                                                                // the third miss costs time.
                                                                if (playTime - lastTapTime > 2200) {
                                                                    if (isEnabled(33) && itemsFound >= 1 && missCount >= 1) {
                                                                        setFocus(33);
                                                                        showMessage();
                                                                    } else if (isEnabled(44) && itemsFound >= 1 && missCount >= 2) {
                                                                        setFocus(44);
                                                                        showMessage();
                                                                    }
                                                                    quickTaps = 1;
                                                                    playTime = 0;
                                                                    lastTapTime = 0;
                                                                } else {
                                                                    quickTaps++;
                                                                    lastTapTime = playTime;
                                                                    // Tapping around quickly costs time
                                                                    if (quickTaps >= 3) {
                                                                        // Each quick miss from the third on takes 30000 ms
                                                                        // off the time limit, not just the third.
                                                                        setTimeLimit(getLimit() - 30000);
                                                                        if (isEnabled(30)) {
                                                                            setFocus(30);
                                                                            showMessage();
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                            // The hit run ends here; longestHitStreak keeps its
                                                            // longest length, and the popup fields are cleared
                                                            // before the tap effect is spawned.
                                                            longestHitStreak = Math.max(hitStreak, longestHitStreak);
                                                            hitStreak = 0;
                                                            popupMode = 0;
                                                            popupFrame = 0;
                                                            captionFont = null;
                                                            popupCard = 0;
                                                            popupLines = null;
                                                            invalidateCursor(this, this.cursorX, this.cursorY);
                                                        } else {
                                                            // A hit forgets the last miss position and the
                                                            // quick-miss run, and lengthens the hit run.
                                                            lastMissX = -1;
                                                            lastMissY = -1;
                                                            quickTaps = 0;
                                                            hitStreak++;
                                                            startFade();
                                                        }
                                                    }
                                                }
                                            } else {
                                                // Only keys 0 to 20 reach the overlay; keys 21 and
                                                // 22 are not forwarded.
                                                handleListInput();
                                                for (int key = 0; key < 21; key++) {
                                                    if (isKeyPressed(key)) {
                                                        handleDialogKey(key);
                                                    }
                                                }
                                            }
                                            // The status line shows messages[23] only while
                                            // rotation is possible and no overlay is open;
                                            // otherwise it is cleared.
                                            if (needsRedraw) {
                                                if (canRotate && !dialogVisible) {
                                                    leftSoftKeyImage = null;
                                                    leftSoftKeyLabel = messages[23];
                                                } else {
                                                    leftSoftKeyImage = null;
                                                    leftSoftKeyLabel = null;
                                                }
                                                dirty = true;
                                                needsRedraw = false;
                                            }
                                            next = 0;
                                            break;
                                        }
                                        // Reached only when key 22 was pressed this frame.
                                        next = 12;
                                        break;
                                    // State 14. Key 22 leads to pause menu 12. The mode ends at
                                    // state 86 when time is up or every object is found; each
                                    // check comes before the input is read.
                                    case 14:
                                        if (!isKeyPressed(22)) {
                                            if (!dialogVisible) {
                                                updateCursor(100);
                                                tickTimer(100);
                                                if (isNegative()) {
                                                    next = 86;
                                                    break;
                                                }
                                                handleListInput();
                                                if (foundCount == objectFrames.length) {
                                                    next = 86;
                                                    break;
                                                }
                                                // Unfound objects are tested in index order, and the
                                                // first whose cell contains the cursor is marked
                                                // found.
                                                if (isKeyPressed(14) || isKeyPressed(5)) {
                                                    int index = 0;
                                                    int total = bufferData.length;
                                                    int hit;
                                                    while (true) {
                                                        if (index >= total) {
                                                            hit = 0;
                                                            break;
                                                        }
                                                        if (bufferData[index] == 0) {
                                                            byte col = tileXs[index];
                                                            byte row = objectRows[index];
                                                            int cellWidth = activeMap.width;
                                                            int cellHeight = activeMap.tileHeight;
                                                            int left = col * cellWidth;
                                                            int top = row * cellHeight;
                                                            // The cell is half-open. With 32-pixel cells, an
                                                            // object at column 2, row 1 covers x 64 to 95 and y
                                                            // 32 to 63.
                                                            if (cursorX >= left && cursorY >= top && cursorX < left + cellWidth
                                                                    && cursorY < top + cellHeight) {
                                                                bufferData[index] = 1;
                                                                foundCount++;
                                                                if (foundCount == 1 && isEnabled(42)) {
                                                                    setFocus(42);
                                                                    showMessage();
                                                                }
                                                                // The counter shows found and total, for example
                                                                // "3/12".
                                                                setDescription(new StringBuffer().append("").append(foundCount).append("/")
                                                                        .append(total).toString());
                                                                invalidateWorld(left, top, left + cellWidth, top + cellHeight);
                                                                hit = 1;
                                                                break;
                                                            }
                                                        }
                                                        index++;
                                                    }
                                                    // A tap that finds nothing resets the streak to
                                                    // zero.
                                                    if (hit == 0) {
                                                        int streakEmpty;
                                                        if (gridCols == 0) {
                                                            streakEmpty = 1;
                                                        } else {
                                                            streakEmpty = 0;
                                                        }
                                                        if (streakEmpty == 0) {
                                                            gridCols = 0;
                                                        }
                                                    } else {
                                                        // Each find scores one more than the previous find
                                                        // in the streak. Three finds in a row add 1, 2 and
                                                        // 3, so 6, shown as 6000. startFade is then called.
                                                        gridRows += ++gridCols;
                                                        setHint(formatTime(gridRows * 1000));
                                                        startFade();
                                                    }
                                                }
                                            } else {
                                                int key = 0;
                                                handleListInput();
                                                for (; key < 21; key++) {
                                                    if (isKeyPressed(key)) {
                                                        handleDialogKey(key);
                                                    }
                                                }
                                            }
                                            next = 0;
                                            break;
                                        }
                                        next = 12;
                                        break;
                                    // State 15, the card board. Key 22 leads to pause menu 12.
                                    // matchState 4 skips straight to the end-popup block, and
                                    // matchState 1 ignores input while the comparison timer runs,
                                    // though animations keep playing.
                                    case 15:
                                        if (!isKeyPressed(22)) {
                                            animTick = (animTick + 1) % 100;
                                            if (matchState != 4) {
                                                if (matchState != 1) {
                                                    if (!dialogVisible) {
                                                        // Keys 18/6, 17/4, 15/2 and 16/8 move right, left,
                                                        // up and down; 1, 3, 7 and 9 move diagonally. Every
                                                        // move clears the old marker, records the old cell
                                                        // and marks the new one.
                                                        if (isKeyPressed(18) || isKeyPressed(6)) {
                                                            clearDirtyFlag();
                                                            previousCursorCell = cursorCell;
                                                            moveColumn(1);
                                                            updateTiming();
                                                        } else if (isKeyPressed(17) || isKeyPressed(4)) {
                                                            clearDirtyFlag();
                                                            previousCursorCell = cursorCell;
                                                            moveColumn(-1);
                                                            updateTiming();
                                                        } else if (isKeyPressed(15) || isKeyPressed(2)) {
                                                            clearDirtyFlag();
                                                            previousCursorCell = cursorCell;
                                                            moveCursorUp();
                                                            updateTiming();
                                                        } else if (isKeyPressed(16) || isKeyPressed(8)) {
                                                            clearDirtyFlag();
                                                            previousCursorCell = cursorCell;
                                                            moveCursorDown();
                                                            updateTiming();
                                                        } else if (isKeyPressed(1)) {
                                                            clearDirtyFlag();
                                                            previousCursorCell = cursorCell;
                                                            moveColumn(-1);
                                                            moveCursorUp();
                                                            updateTiming();
                                                        } else if (isKeyPressed(3)) {
                                                            clearDirtyFlag();
                                                            previousCursorCell = cursorCell;
                                                            moveColumn(1);
                                                            moveCursorUp();
                                                            updateTiming();
                                                        } else if (isKeyPressed(7)) {
                                                            clearDirtyFlag();
                                                            previousCursorCell = cursorCell;
                                                            moveColumn(-1);
                                                            moveCursorDown();
                                                            updateTiming();
                                                        } else if (isKeyPressed(9)) {
                                                            clearDirtyFlag();
                                                            previousCursorCell = cursorCell;
                                                            moveColumn(1);
                                                            moveCursorDown();
                                                            updateTiming();
                                                        } else if (isKeyPressed(14) || isKeyPressed(5)) {
                                                            // A pick in matchState 0 needs the board at rest, a
                                                            // highlighted face-down card (state 1) and no second
                                                            // card pending. The card starts flipping (state 4)
                                                            // from frame 0.
                                                            switch (matchState) {
                                                                case 0:
                                                                    if (!boardScrolling && cardBoard[1][cursorCell] == 1 && secondCard == -1) {
                                                                        cardBoard[1][cursorCell] = 4;
                                                                        cardBoard[2][cursorCell] = 0;
                                                                        if (firstCard != -1) {
                                                                            secondCard = cursorCell;
                                                                            // Card 12 is the joker: it also turns a card matching the other one
                                                                            if (cardBoard[0][secondCard] != 12 && cardBoard[0][firstCard] != 12) {
                                                                                break;
                                                                            }
                                                                            // The first other cell holding either picked face is
                                                                            // flipped too and takes the joker's place in the
                                                                            // pair. For example, with face 5 first and the joker
                                                                            // second, a cell with face 5 becomes secondCard and
                                                                            // the joker goes to jokerCard.
                                                                            int cell = 0;
                                                                            while (true) {
                                                                                if (cell >= 25) {
                                                                                    break;
                                                                                }
                                                                                if (cell != firstCard && cell != secondCard
                                                                                        && (cardBoard[0][secondCard] == cardBoard[0][cell]
                                                                                        || cardBoard[0][firstCard] == cardBoard[0][cell])) {
                                                                                    if (cardBoard[0][secondCard] != 12) {
                                                                                        jokerCard = firstCard;
                                                                                        firstCard = cell;
                                                                                    } else {
                                                                                        jokerCard = secondCard;
                                                                                        secondCard = cell;
                                                                                    }
                                                                                    cardBoard[1][cell] = 4;
                                                                                    cardBoard[2][cell] = 0;
                                                                                    break;
                                                                                }
                                                                                cell++;
                                                                            }
                                                                            break;
                                                                        }
                                                                        // With no first card yet, this pick becomes the
                                                                        // first card.
                                                                        firstCard = cursorCell;
                                                                    }
                                                                    break;
                                                                case 3:
                                                                    // In matchState 3, any cell but 12 can be picked.
                                                                    // Its face is stored in configBytes for the current
                                                                    // card set, and the end popup shows that card with
                                                                    // message 50 + currentIndex wrapped to the screen
                                                                    // width.
                                                                    if (cursorCell != 12) {
                                                                        configBytes[currentIndex] = cardBoard[0][cursorCell];
                                                                        dirty = true;
                                                                        matchState = 4;
                                                                        Image sheet = cardSheet;
                                                                        int frameWidth = this.cardWidth;
                                                                        byte card = cardBoard[0][cursorCell];
                                                                        int messageIndex = 50 + currentIndex;
                                                                        String text = messages[messageIndex];
                                                                        popupTimer = 0;
                                                                        popupCard = card;
                                                                        popupSheet = sheet;
                                                                        popupWidth = frameWidth;
                                                                        popupHeight = sheet.getHeight();
                                                                        popupLines = wrapChars(smallFont, text.toCharArray(), this.canvasWidth, null);
                                                                        animTick = 1;
                                                                        fillBoard(0);
                                                                    }
                                                                    // Leaves the state switch at once, so this frame
                                                                    // skips the animation updates below.
                                                                    next = 0;
                                                                    break byState;
                                                                default:
                                                                    break;
                                                            }
                                                        }
                                                    } else {
                                                        for (int key = 0; key < 21; key++) {
                                                            if (isKeyPressed(key)) {
                                                                handleDialogKey(key);
                                                            }
                                                        }
                                                    }
                                                }
                                                // Row 1 holds each card's animation, row 2 its frame
                                                for (int cell = 0; cell < 25; cell++) {
                                                    // A flipping card (state 4) takes four frames to
                                                    // face up (state 2). When a second card is pending,
                                                    // the comparison timer then starts.
                                                    if (cardBoard[1][cell] == 4) {
                                                        cardBoard[2][cell]++;
                                                        if (cardBoard[2][cell] >= 4) {
                                                            cardBoard[2][cell] = 0;
                                                            cardBoard[1][cell] = 2;
                                                            if (secondCard != -1) {
                                                                matchState = 1;
                                                                compareStartTime = System.currentTimeMillis();
                                                            }
                                                        }
                                                    }
                                                    // A card turning back (state 7) counts down to -4
                                                    // and then lies face down (0). It lies highlighted
                                                    // (1) if the cursor is on it, and picking reopens.
                                                    if (cardBoard[1][cell] == 7) {
                                                        cardBoard[2][cell]--;
                                                        if (cardBoard[2][cell] <= -4) {
                                                            cardBoard[2][cell] = 0;
                                                            cardBoard[1][cell] = 0;
                                                            if (cell == cursorCell) {
                                                                cardBoard[1][cell] = 1;
                                                            }
                                                            matchState = 0;
                                                        }
                                                    }
                                                    // A matched card (state 8) advances every other tick
                                                    // to frame 6, then settles in state 3 and counts in
                                                    // pairsMatched. At 25 the board is finished, and
                                                    // progress is saved after every such card.
                                                    if (cardBoard[1][cell] == 8 && animTick % 2 == 0) {
                                                        cardBoard[2][cell]++;
                                                        if (cardBoard[2][cell] >= 6) {
                                                            cardBoard[2][cell] = 0;
                                                            cardBoard[1][cell] = 3;
                                                            pairsMatched++;
                                                            matchState = 0;
                                                            if (pairsMatched == 25) {
                                                                matchState = 3;
                                                                fillBoard(2);
                                                                setFocus(menuCode);
                                                            }
                                                            showMessage();
                                                        }
                                                    }
                                                }
                                                // The scroll steps move the board each frame.
                                                // Half-way through (frame 3 of 6, or at once when
                                                // flipFrames is 1, since 1 >> 1 is 0), the cursor
                                                // marker moves and a face-down card under it is
                                                // highlighted.
                                                if (boardScrolling) {
                                                    scrollFrame++;
                                                    scrollX += scrollStepX;
                                                    scrollY += scrollStepY;
                                                    if (scrollFrame == flipFrames >> 1 || flipFrames == 1) {
                                                        clearDirtyFlag();
                                                        if (cardBoard[1][cursorCell] == 0) {
                                                            cardBoard[1][cursorCell] = 1;
                                                        }
                                                    }
                                                    if (scrollFrame >= flipFrames) {
                                                        boardScrolling = false;
                                                        resetCounters();
                                                    }
                                                }
                                                // In matchState 0, a count of 24 also finishes the
                                                // board.
                                                switch (matchState) {
                                                    case 0:
                                                        if (pairsMatched == 24) {
                                                            matchState = 3;
                                                            fillBoard(2);
                                                            setFocus(menuCode);
                                                            showMessage();
                                                        }
                                                        break;
                                                    case 1:
                                                        // After one second, equal faces start the matched
                                                        // animation for both cards and any joker, for 10
                                                        // points. Unequal faces turn both back and cost one
                                                        // point, never going below 0. Either way both
                                                        // selections are cleared and matchState waits at 2.
                                                        if (System.currentTimeMillis() - compareStartTime > 1000) {
                                                            if (cardBoard[0][firstCard] == cardBoard[0][secondCard]) {
                                                                cardBoard[1][secondCard] = 8;
                                                                cardBoard[1][firstCard] = 8;
                                                                matchScore += 10;
                                                                if (jokerCard != -1) {
                                                                    cardBoard[1][jokerCard] = 8;
                                                                    cardBoard[2][jokerCard] = 0;
                                                                    jokerCard = -1;
                                                                }
                                                                if (isEnabled(43)) {
                                                                    setFocus(43);
                                                                }
                                                                matchState = 2;
                                                            } else {
                                                                mismatches++;
                                                                matchState = 2;
                                                                cardBoard[1][secondCard] = 7;
                                                                cardBoard[1][firstCard] = 7;
                                                                matchScore--;
                                                                if (matchScore < 0) {
                                                                    matchScore = 0;
                                                                }
                                                            }
                                                            // The display shows the score times 1000, so 3
                                                            // points show as 3000.
                                                            setHint(formatTime(matchScore * 1000));
                                                            cardBoard[2][secondCard] = 0;
                                                            cardBoard[2][firstCard] = 0;
                                                            secondCard = -1;
                                                            firstCard = -1;
                                                        }
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                next = 0;
                                                break;
                                            }
                                            // End popup phase. Once the popup is dismissed, the
                                            // score times 1000 becomes timeBonus, the mistakes are
                                            // recorded and the mode leaves through 87.
                                            updateFrame(100);
                                            dirty = true;
                                            if (!isBelowLimit()) {
                                                timeBonus = matchScore * 1000;
                                                lastMistakes = mismatches;
                                                endMatchGame();
                                                next = 87;
                                                break;
                                            }
                                            next = 0;
                                            break;
                                        }
                                        next = 12;
                                        break;
                                    // Any state the switch does not name falls to default and
                                    // reaches this state, which stops the music and the game.
                                    case 20:
                                        next = 0;
                                        stopPlayer();
                                        stopGame();
                                        break;
                                    // Opens the store link, then returns to menu state 3.
                                    case 24:
                                        openUrl(getGameCatalogUrl());
                                        next = 3;
                                        break;
                                    // More menu states, handled like the group above.
                                    case 27:
                                    case 29:
                                    case 30:
                                    case 32:
                                    case 33:
                                    case 35:
                                    case 36:
                                    case 37:
                                    case 39:
                                    case 40:
                                    case 42:
                                    case 43:
                                    case 45:
                                    case 46:
                                    case 51:
                                    case 52:
                                    case 58:
                                        handleListInput();
                                        next = cueSet ? (currentIndex() & 0xffff) : 0;
                                        break;
                                    // Online requests store where success, failure and cancel
                                    // lead, start the request through menu, and wait in state 52.
                                    case 34:
                                        {
                                            next = 52;
                                            String name = this.loginName;
                                            String password = this.loginPassword;
                                            okState = 35;
                                            onlineFailState = 36;
                                            returnAction = 36;
                                            menu.queueRegisterUser(name, password, this);
                                            break;
                                        }
                                    case 38:
                                        {
                                            int selection = getChosenOption();
                                            okState = 39;
                                            onlineFailState = 40;
                                            returnAction = 37;
                                            menu.queueRateGame(selection, null, this);
                                            next = 52;
                                            break;
                                        }
                                    case 41:
                                        {
                                            next = 52;
                                            okState = 42;
                                            onlineFailState = 43;
                                            returnAction = 100;
                                            String board = new StringBuffer().append("Chapter").append(chapter).toString();
                                            menu.queueGetHighScore(board, 0, this);
                                            break;
                                        }
                                    case 44:
                                        {
                                            int score;
                                            int scoreChapter;
                                            // A pending score wins over the last finished one.
                                            if (this.pendingScore > -1) {
                                                score = this.pendingScore;
                                                scoreChapter = this.recordY;
                                            } else {
                                                score = lastScore;
                                                scoreChapter = lastChapter;
                                            }
                                            okState = 45;
                                            onlineFailState = 46;
                                            returnAction = 46;
                                            menu.queueAddHighScore(score, new StringBuffer().append("Chapter").append(scoreChapter).toString(),
                                                    this);
                                            next = 52;
                                            break;
                                        }
                                    case 47:
                                        {
                                            // The link joins two application properties; when
                                            // either is missing, openUrl gets null.
                                            final String lobbyUri = DDW.instance.getAppProperty("PCS-Game-Lobby-URI");
                                            final String gamePath = DDW.instance.getAppProperty("PCS-Game-DDW");
                                            final String url = lobbyUri == null || gamePath == null ? null : new StringBuffer().append(lobbyUri).append(gamePath).toString();
                                            openUrl(url);
                                            next = 27;
                                            break;
                                        }
                                    // The first splash holds until deadlineMillis, then resolves
                                    // through 108.
                                    case 55:
                                        if (System.currentTimeMillis() >= deadlineMillis) {
                                            next = 108;
                                            break;
                                        }
                                        next = 0;
                                        break;
                                    case 56:
                                        next = 64;
                                        break;
                                    // Without a carrier code, the score replaces the lowest entry
                                    // (index 6) only when it is strictly higher, and is then
                                    // bubbled up. For example, 650 into 900, 800, 700, 600, 500,
                                    // 400, 300 replaces 300 and rises to index 3.
                                    case 59:
                                        if (getOperatorCommunity() == null) {
                                            int table = this.stageNumber - 1;
                                            String name = getDefaultName();
                                            int score = lastScore;
                                            int qualifies;
                                            if (score <= highScores[table][6]) {
                                                qualifies = 0;
                                            } else {
                                                qualifies = 1;
                                            }
                                            if (qualifies != 0) {
                                                highScoreNames[table][6] = name;
                                                highScores[table][6] = score;
                                                int sorted;
                                                do {
                                                    int following = 0;
                                                    sorted = 1;
                                                    while (true) {
                                                        int entry = following;
                                                        if (entry >= 6) {
                                                            break;
                                                        }
                                                        following = entry + 1;
                                                        if (highScores[table][entry] < highScores[table][following]) {
                                                            int swapScore = highScores[table][entry];
                                                            highScores[table][entry] = highScores[table][following];
                                                            highScores[table][following] = swapScore;
                                                            sorted = 0;
                                                            String swapName = highScoreNames[table][entry];
                                                            highScoreNames[table][entry] = highScoreNames[table][following];
                                                            highScoreNames[table][following] = swapName;
                                                        }
                                                    }
                                                } while (sorted == 0);
                                            }
                                        } else if (!onlineActive && (readDeployedFlag() & 1) != 0) {
                                            // With online features (bit 1 of readDeployedFlag) not
                                            // yet in use, two carrier codes go straight to score
                                            // submission at 44, and all others go to 58.
                                            if (!getOperatorCommunity().equals("SPR") && !getOperatorCommunity().equals("NXT")) {
                                                next = 58;
                                                break;
                                            }
                                            next = 44;
                                            break;
                                        }
                                        next = 91;
                                        break;
                                    // The second splash holds until its time runs out or key 5 or
                                    // 14 is pressed, then goes to 78 when activated, or to menu 3.
                                    case 65:
                                        if (System.currentTimeMillis() < deadlineMillis && !isKeyPressed(5) && !isKeyPressed(14)) {
                                            next = 0;
                                            break;
                                        }
                                        if (isActivated()) {
                                            next = 78;
                                            break;
                                        }
                                        next = 3;
                                        break;
                                    default:
                                        next = 20;
                                        break;
                                }
                            } else {
                                nextState = 0;
                            }
                        }
                        if (next != 0) {
                            // Pass-through states resolve until the next state stays the same
                            int state;
                            // Pass-through states keep replacing next until a state maps to
                            // itself. For example, 108 with audio present and no language prompt
                            // goes 108, 62, 63, 2, and stops at 2.
                            do {
                                state = next;
                                switch (state) {
                                    // Online startup: without an account name, a login prompt is
                                    // shown and its outcome states are stored; with one, the flow
                                    // goes on to 30. Activated games just turn online use on and
                                    // continue at 61.
                                    case 28:
                                        if (!isActivated()) {
                                            if (readDeployedFlag() > 0 && getOperatorCommunity() != null) {
                                                if (menu == null) {
                                                    menu = new ScoreWorker();
                                                }
                                                onlineActive = true;
                                                if (getOnlineUser().equals("")) {
                                                    okState = 30;
                                                    onlineFailState = 29;
                                                    next = 52;
                                                    onlineAltState = 51;
                                                    returnAction = 56;
                                                    startNicknameRequest();
                                                    break;
                                                }
                                                next = 30;
                                                break;
                                            }
                                        } else {
                                            onlineActive = true;
                                        }
                                        next = 61;
                                        break;
                                    case 60:
                                        next = 55;
                                        break;
                                    case 61:
                                        next = 64;
                                        break;
                                    case 62:
                                        if (hasMultipleLanguages()) {
                                            boolean chooseLanguage;
                                            if (hasMultipleLanguages()) {
                                                chooseLanguage = this.askLanguage;
                                            } else {
                                                chooseLanguage = false;
                                            }
                                            if (chooseLanguage) {
                                                next = 57;
                                                break;
                                            }
                                        }
                                        next = 63;
                                        break;
                                    case 63:
                                        next = 2;
                                        break;
                                    case 64:
                                        next = 65;
                                        break;
                                    // Resumes the saved state when a level is in progress;
                                    // otherwise the next menu state is chosen.
                                    case 78:
                                        bonusFound = 0;
                                        initTables();
                                        next = levelIndex != -1 ? savedState : advanceState();
                                        break;
                                    case 79:
                                        newGame();
                                        // After a reset, carrier builds resume at 78, and others
                                        // first ask for a player name at 68.
                                        next = getOperatorCommunity() != null ? 78 : 68;
                                        break;
                                    case 89:
                                    case 90:
                                        // 89 and 90 pick stage 0 or 1, then fall through to the
                                        // shared next-menu choice.
                                        stageSlot = state - 89;
                                    case 80:
                                    case 81:
                                    case 82:
                                    case 83:
                                    case 85:
                                    case 86:
                                    case 87:
                                    case 93:
                                    case 98:
                                    case 99:
                                        next = advanceState();
                                        break;
                                    case 84:
                                        // A hint request is honoured only while hints remain; play
                                        // resumes in the current gameplay state either way.
                                        hintRequested = hintsLeft > 0;
                                        next = gameplayState();
                                        break;
                                    case 88:
                                        next = 4;
                                        break;
                                    case 101:
                                    case 102:
                                    case 103:
                                    case 104:
                                    case 105:
                                    case 106:
                                    case 107:
                                        // States 101 to 107 select chapters 1 to 7.
                                        chapter = state - 101 + 1;
                                        next = getOperatorCommunity() == null || onlineActive ? 9 : 41;
                                        break;
                                    case 108:
                                        // Missing audio leads to 109 first; otherwise start-up
                                        // continues through 62.
                                        next = audioMissing ? 109 : 62;
                                        break;
                                    default:
                                        // Any state not listed maps to itself and ends the
                                        // resolution.
                                        next = state;
                                        break;
                                }
                            } while (state != next);
                            int oldState = this.gameState;
                            if (oldState != next) {
                                // Status and softkey texts and icons are cleared only when the
                                // state really changes.
                                leftSoftKeyLabel = null;
                                leftSoftKeyImage = null;
                                rightSoftKeyLabel = null;
                                rightSoftKeyImage = null;
                            }
                            // Exit actions for the state being left, mostly reading the menu
                            // choice just made.
                            switch (oldState) {
                                case 2:
                                    if (next != oldState) {
                                        // Menu index 1 turns sound on; any other choice turns it
                                        // off. The setting is saved.
                                        if (getChosenOption() != 1) {
                                            setActive(false);
                                        } else {
                                            setActive(true);
                                        }
                                        saveRecordB(-1);
                                    }
                                    break;
                                case 4:
                                    if (getChosenOption() == 1) {
                                        if (soundOn) {
                                            setActive(false);
                                            stopPlayer();
                                        } else {
                                            setActive(true);
                                            selectItem(0, false);
                                        }
                                        saveRecordB(-1);
                                    }
                                    break;
                                case 5:
                                case 57:
                                    {
                                        int selection = getChosenOption();
                                        if (selection != 255) {
                                            setLanguage(selection);
                                            saveRecordB(-1);
                                        }
                                        break;
                                    }
                                case 12:
                                    // Index 1 toggles sound and stays in the menu flow. Otherwise,
                                    // leaving for 17 halts and abandons the game, and leaving for
                                    // 95 only abandons it.
                                    if (getChosenOption() == 1) {
                                        setActive(!soundOn);
                                        if (soundOn) {
                                            selectItem(2, false);
                                        }
                                        saveRecordB(-1);
                                        break;
                                    }
                                    if (next == 17) {
                                        haltPlay();
                                        abandonGame();
                                        break;
                                    }
                                    if (next == 95) {
                                        abandonGame();
                                    }
                                    break;
                                case 13:
                                    // Runs only when the resolved state is 13 again, for example
                                    // when nextState is 13.
                                    if (oldState == next) {
                                        redrawLevel();
                                    }
                                    break;
                                case 29:
                                case 30:
                                    onlineActive = getChosenOption() == 1;
                                    break;
                                case 32:
                                    this.loginName = choices[1];
                                    break;
                                case 33:
                                    this.loginPassword = choices[1];
                                    break;
                                case 52:
                                    // A finished request in the waiting state has its menu
                                    // cancelled and replaced with a fresh one.
                                    if (cueSet) {
                                        menu.stop();
                                        menu = new ScoreWorker();
                                    }
                                    break;
                                case 68:
                                    if (getChosenOption() == 1) {
                                        playerName = choices[1];
                                    }
                                    saveRecordB(-1);
                                    break;
                                case 69:
                                    if (next == 3) {
                                        haltPlay();
                                        abandonGame();
                                    }
                                    break;
                                case 92:
                                    // Leaving 92 clears the session and unloads the level unless
                                    // the level is kept.
                                    if (!isLevelKept()) {
                                        clearSession();
                                        saveProgressRecord();
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // Entry actions: set the screen mode for the state being entered.
                            switch (next) {
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                case 8:
                                case 9:
                                case 23:
                                case 26:
                                case 27:
                                case 29:
                                case 30:
                                case 32:
                                case 33:
                                case 35:
                                case 36:
                                case 37:
                                case 39:
                                case 40:
                                case 42:
                                case 43:
                                case 45:
                                case 46:
                                case 51:
                                case 52:
                                case 53:
                                case 57:
                                case 58:
                                case 70:
                                case 71:
                                case 72:
                                case 73:
                                case 74:
                                case 75:
                                case 76:
                                case 77:
                                case 100:
                                case 109:
                                    setResourceMode(2);
                                    break;
                                case 13:
                                case 14:
                                case 15:
                                    // The three play states stop music and then fall through, so
                                    // they choose a screen mode by gameplayState() just as the
                                    // pause states 12 and 69 do.
                                    stopPlayer();
                                case 12:
                                case 69:
                                    switch (gameplayState()) {
                                        case 13:
                                            setResourceMode(6);
                                            break;
                                        case 14:
                                            setResourceMode(7);
                                            break;
                                        case 15:
                                            setResourceMode(8);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 17:
                                    // State 17 shows mode 13 for a level in progress and mode 14
                                    // when a new level is due.
                                    if (!newLevel) {
                                        setResourceMode(13);
                                        break;
                                    }
                                    setResourceMode(14);
                                    break;
                                case 18:
                                case 91:
                                case 96:
                                case 97:
                                    setResourceMode(2);
                                    break;
                                case 55:
                                    setResourceMode(9);
                                    break;
                                case 65:
                                    setResourceMode(11);
                                    break;
                                case 92:
                                    setResourceMode(15);
                                    break;
                                case 94:
                                    setResourceMode(16);
                                    break;
                                case 95:
                                    setResourceMode(17);
                                    break;
                                default:
                                    break;
                            }
                            // handleAction runs only once loading has finished. Otherwise it
                            // runs from the loading branch with the same pair once isEmpty reports
                            // true.
                            previousState = this.gameState;
                            this.gameState = next;
                            if (isEmpty()) {
                                handleAction(previousState, this.gameState);
                            }
                        }
                    } else {
                        // Run loading steps for at most 100 ms per frame
                        long stepStart = System.currentTimeMillis();
                        // At least one step runs per frame, even when a step takes longer than 100
                        // ms. Once every step has run, the next loading frame sets scriptCodes to
                        // null.
                        if (scriptIndex != scriptCodes.length) {
                            do {
                                if (scriptIndex >= scriptCodes.length) {
                                    break;
                                }
                                loadStep: switch (scriptCodes[scriptIndex]) {
                                    case 1:
                                        loadSharedIcons();
                                        break;
                                    case 2:
                                        loadMenuIcons();
                                        break;
                                    case 4:
                                        titleImage = loadImage("/menucard.png");
                                        break;
                                    case 5:
                                        menuArrowImage = loadImage("/mainmenulogoribbon.png");
                                        logoRibbonAlt = loadImage("/mainmenulogoribbon.png");
                                        break;
                                    // The bottom bar image is built once at screen width by
                                    // tiling. The last tile is drawn right-aligned so a width that
                                    // is not a multiple of the tile is still covered; for example,
                                    // width 240 with 50-pixel tiles draws at 0 to 200 and again at
                                    // 190.
                                    case 7:
                                        if (bottomBarImage == null) {
                                            bottomBarTile = loadImage("/bottombar.png");
                                            Image tile = bottomBarTile;
                                            bottomBarImage = Image.createImage(canvasWidth, tile.getHeight());
                                            Graphics graphics = bottomBarImage.getGraphics();
                                            for (int x = 0; x < bottomBarImage.getWidth(); x += tile.getWidth()) {
                                                graphics.drawImage(tile, x, 0, Graphics.LEFT | Graphics.TOP);
                                            }
                                            graphics.drawImage(tile, bottomBarImage.getWidth() - tile.getWidth(), 0, Graphics.LEFT | Graphics.TOP);
                                        }
                                        break;
                                    case 8:
                                        menuHeaderImage = loadImage("/mainmenulogoribbon.png");
                                        break;
                                    case 10:
                                        loadLevelGraphics(13);
                                        break;
                                    case 11:
                                        loadLevelGraphics(15);
                                        break;
                                    case 12:
                                        loadLevelGraphics(14);
                                        break;
                                    case 13:
                                        photoImage = loadImage("/photo.png");
                                        ribbonCenterImage = loadImage("/ribboncenter.png");
                                        ribbonLeftImage = loadImage("/ribbonleft.png");
                                        ribbonRightImage = loadImage("/ribbonright.png");
                                        popupTimer = 2000;
                                        centerIcon = loadImage("/actionbt.png");
                                        popupMode = -1;
                                        popupFrame = 0;
                                        break;
                                    case 14:
                                        saveRecordB(-1);
                                        saveRecordA(-1);
                                        break;
                                    // Loads the item tiles and names, then sets up the bonus pool.
                                    // A saved pool for the selected stage is reused; otherwise a
                                    // fresh one is built from ids starting at firstBonusId.
                                    case 15:
                                        {
                                            DataInputStream stream = openResourceStream(currentName);
                                            try {
                                                objectTiles = new BitmapFont(stream);
                                            } finally {
                                                stream.close();
                                            }
                                            itemNames = loadLocalizedStrings(itemNamesPrefix);
                                            bonusItems = stageSlot != -1 ? savedBonusItems[stageSlot] : null;
                                            bonusCount = stageSlot != -1 ? savedBonusCounts[stageSlot] : 0;
                                            if (bonusItems == null) {
                                                bonusItems = new byte[bonusPoolSize];
                                                for (int index = 0; index < bonusItems.length; index++) {
                                                    bonusItems[index] = (byte) (index + firstBonusId);
                                                }
                                                // Tile ids from objectTiles.width - bonusPoolSize upward
                                                // that fall outside the counted bonus range
                                                // overwrite the pool from slot bonusIdCount on.
                                                // bonusCount then drops by one for each entry
                                                // outside that range, so it ends up counting only
                                                // the in-range entries.
                                                int tileId = objectTiles.width - bonusPoolSize;
                                                int slot = this.bonusIdCount;
                                                for (int index = 0; index < bonusItems.length; index++) {
                                                    if (tileId < firstBonusId || tileId >= firstBonusId + this.bonusIdCount) {
                                                        bonusItems[slot] = (byte) tileId;
                                                        slot++;
                                                    }
                                                    tileId++;
                                                }
                                                bonusCount = bonusItems.length;
                                                for (int index = 0; index < bonusPoolSize; index++) {
                                                    if (bonusItems[index] < firstBonusId || bonusItems[index] >= firstBonusId + this.bonusIdCount) {
                                                        bonusCount--;
                                                        clearRows(bonusItems, index, index + 1);
                                                    }
                                                }
                                                setSlotBonusItems(bonusItems);
                                                setSlotBonusCount(bonusCount);
                                            } else {
                                                clearRows(bonusItems, bonusCount, bonusItems.length);
                                            }
                                            // A fresh round fills and shuffles the items and sets
                                            // itemsLeft to the round size. A resumed round only
                                            // shuffles the entries from itemsLeft up to the round
                                            // size.
                                            if (itemsLeft == 0) {
                                                buildItemList();
                                                shuffleItems();
                                                itemsLeft = getRoundSize();
                                                setSlotItemsLeft(itemsLeft);
                                            } else {
                                                clearRows(items, itemsLeft, getRoundSize());
                                                setSlotBonusItems(bonusItems);
                                            }
                                            setSlotItems(items);
                                            canRotate = buildSummary();
                                            // Award 35 is unlocked when award 31 is not available,
                                            // rotation is possible and award 35 is still
                                            // available. Progress is saved after the setup.
                                            if (!isEnabled(31) && canRotate && isEnabled(35)) {
                                                setFocus(35);
                                            }
                                            showMessage();
                                            break;
                                        }
                                    // The main map's viewport sits below the header and above the
                                    // softkey bar. With a 320-pixel screen, a 30-pixel bar and a
                                    // 40-pixel header, it starts at y 40 and is 250 high.
                                    case 16:
                                        {
                                            int barHeight = softkeyBar.getHeight();
                                            loadTileLayers(itemScenePath, false);
                                            rebuildMap(0, headerHeight, canvasWidth, canvasHeight - barHeight - headerHeight);
                                            setBox(LINE_SEPARATION, FOOTER_PAD, SIDE_PAD, HEADER_PAD);
                                            if (pendingDraw) {
                                                centerView();
                                                pendingDraw = false;
                                            }
                                            break;
                                        }
                                    case 17:
                                        setOverlay(loadImage("/cursor.png"), Graphics.HCENTER | Graphics.VCENTER);
                                        overlayBuffer = loadImage(null);
                                        hintArrowRight = loadImage("/hintarrowright.png");
                                        this.hintArrowLeft = loadImage("/hintarrowleft.png");
                                        starsImage = loadImage("/stars.png");
                                        break;
                                    // The header height is twice the font's row count, plus two
                                    // per border colour, two per separator gap and 2. With 12
                                    // rows, 2 borders and 3 separators, that is 24 + 4 + 4 + 2 =
                                    // 34.
                                    case 18:
                                        headerFont = largeFont;
                                        headerHeight = (headerFont.height << 1) + (BORDER_COLORS.length << 1) + (HIGHLIGHT_COLORS.length - 1 << 1) + 2;
                                        titleFont = largeFont;
                                        // The time field is three times the width of scoreText's
                                        // first character.
                                        timeFieldWidth = 3 * titleFont.measure(scoreText.toCharArray(), 0, 1);
                                        // The header text gets what the borders, time field and
                                        // colour boxes leave, less 24. Width 240, 2 borders, a
                                        // 30-pixel time field and 3 boxes give 240 - 4 - 30 - 4 -
                                        // 3 - 2 - 24 = 173.
                                        headerTextWidth = canvasWidth - (BORDER_COLORS.length << 1) - timeFieldWidth - (FILL_COLORS.length - 1 << 1) - FILL_COLORS.length
                                                - (FILL_COLORS.length - 1) - 4 - 20;
                                        break;
                                    case 20:
                                        listMenu = new BitmapFont(loadImage("/check.png"));
                                        break;
                                    case 21:
                                        {
                                            loadTileLayers(objectScenePath, false);
                                            int barHeight = softkeyBar.getHeight();
                                            // The find activeMap takes the lower half of the space
                                            // between the top bar and the softkey bar. With 320 -
                                            // 40 - 30 = 250, it is 125 high and starts at y 165.
                                            int viewHeight = canvasHeight - topBarImage.getHeight() - barHeight >> 1;
                                            rebuildMap(0, canvasHeight - barHeight - viewHeight, canvasWidth, viewHeight);
                                            setBox(0, activeMap.tileHeight >> 1, activeMap.width / 3, 0);
                                            if (pendingCenter) {
                                                centerView();
                                                pendingCenter = false;
                                            }
                                            setOverlay(loadImage("/marker.png"), Graphics.LEFT | Graphics.BOTTOM);
                                            break;
                                        }
                                    case 22:
                                        {
                                            // The objects resource holds a skipped int, the shape
                                            // size and the object count, then for each object a
                                            // column byte, a row byte and its shape bytes.
                                            DataInputStream stream = openResourceStream(recordKey);
                                            try {
                                                stream.readInt();
                                                int shapeSize = stream.readInt();
                                                int objectTotal = stream.readInt();
                                                tileXs = new byte[objectTotal];
                                                objectRows = new byte[objectTotal];
                                                objectFrames = new byte[objectTotal][];
                                                // A found-flags array restored from the save is
                                                // kept, so found objects stay found.
                                                if (bufferData == null) {
                                                    bufferData = new byte[objectTotal];
                                                }
                                                int index = 0;
                                                objectVisible = new boolean[objectTotal];
                                                for (; index < objectTotal; index++) {
                                                    tileXs[index] = stream.readByte();
                                                    objectRows[index] = stream.readByte();
                                                    objectFrames[index] = new byte[shapeSize];
                                                    stream.readFully(objectFrames[index]);
                                                }
                                                setDescription(new StringBuffer().append("").append(foundCount).append("/").append(objectTotal)
                                                        .toString());
                                                setHint(formatTime(gridRows * 1000));
                                            } finally {
                                                stream.close();
                                            }
                                            showMessage();
                                            break;
                                        }
                                    case 23:
                                        setOverlay(loadImage("/cursor.png"), Graphics.HCENTER | Graphics.VCENTER);
                                        overlayBuffer = loadImage(null);
                                        break;
                                    case 24:
                                        if (CARD_SHEET_PATHS != null) {
                                            int slot = 0;
                                            while (slot < 3) {
                                                if (configBytes[slot] == -1) {
                                                    slot++;
                                                    continue;
                                                }
                                                cardSheet = loadImage(CARD_SHEET_PATHS[slot]);
                                                cardHeight = cardSheet.getHeight();
                                                this.cardWidth = cardSheet.getWidth() / 12;
                                                if (this.cardSpacing == 0) {
                                                    this.cardSpacing = this.cardWidth + (this.cardWidth >> 1);
                                                }
                                                slot++;
                                            }
                                            // The sheet holds 12 card frames side by side, so a
                                            // card is a twelfth of its width. Spacing, when still
                                            // 0, defaults to one and a half card widths; a
                                            // 360-pixel sheet gives 30 and 45.
                                            cardSheet = loadImage(CARD_SHEET_PATHS[currentIndex]);
                                            cardHeight = cardSheet.getHeight();
                                            this.cardWidth = cardSheet.getWidth() / 12;
                                            if (this.cardSpacing == 0) {
                                                this.cardSpacing = this.cardWidth + (this.cardWidth >> 1);
                                            }
                                        }
                                        setHint(formatTime(matchScore * 1000));
                                        break;
                                    case 25:
                                        showMessage();
                                        break;
                                    case 27:
                                        // Each of the three sound slots is loaded only once; later
                                        // runs of this step skip slots already filled.
                                        if (!isValidIndex(0)) {
                                            setEntry("/menus.mid", "audio/midi", 0);
                                        }
                                        if (!isValidIndex(1)) {
                                            setEntry("/ingame.mid", "audio/midi", 1);
                                        }
                                        if (!isValidIndex(2)) {
                                            setEntry("/collect.mid", "audio/midi", 2);
                                        }
                                        break;
                                    case 28:
                                        splashImage = loadImage("/iplay.png");
                                        // 16777215 is 0xFFFFFF, white, behind the splash image.
                                        backgroundColor = 16777215;
                                        break;
                                    case 30:
                                        splashImage = loadImage("/splash.png");
                                        backgroundColor = 16777215;
                                        break;
                                    case 31:
                                        awardCheckImage = loadImage("/awardcheck.png");
                                        arrowImage = loadImage("/arrowup.png");
                                        rightIcon = loadImage("/arrowdown.png");
                                        break;
                                    case 32:
                                        // Runs once per level. The level row gives the time
                                        // (column count + 1) and the stage number (column count +
                                        // 3); stage rows give the targets from column 4.
                                        // Out-of-range levels get zeros.
                                        if (newLevel) {
                                            int stages = getStageCount();
                                            int time;
                                            if (levelIndex < levelTable.length) {
                                                int column = getStageCount() + 1;
                                                time = levelTable[levelIndex][column];
                                            } else {
                                                time = 0;
                                            }
                                            int targetCount = getStageCount();
                                            int[] targets = new int[targetCount];
                                            if (levelIndex < levelTable.length) {
                                                for (int index = 0; index < targetCount; index++) {
                                                    targets[index] = levelTable[levelIndex + index + 1][4];
                                                }
                                            }
                                            int extraCount = getStageCount();
                                            int[] extras = new int[extraCount];
                                            if (levelIndex < levelTable.length) {
                                                for (int index = 0; index < extraCount; index++) {
                                                    extras[index] = levelTable[levelIndex + index + 1][6];
                                                }
                                            }
                                            int hintAllowance = getHintAllowance();
                                            int positionCount = getStageCount();
                                            int[][] positions = new int[positionCount][2];
                                            if (levelIndex < levelTable.length) {
                                                for (int index = 0; index < positionCount; index++) {
                                                    positions[index][0] = levelTable[levelIndex + index + 1][2];
                                                    positions[index][1] = levelTable[levelIndex + index + 1][3];
                                                }
                                            }
                                            int stage;
                                            if (levelIndex < levelTable.length) {
                                                stage = levelTable[levelIndex][getStageCount() + 3];
                                            } else {
                                                stage = 0;
                                            }
                                            cacheSize = stages;
                                            stageSlot = -1;
                                            levelTime = time;
                                            setTime(levelTime);
                                            // The time limit is the level time plus the bonus
                                            // carried over from the card board, and the starting
                                            // time is recorded for later comparison.
                                            setTimeLimit(levelTime + timeBonus);
                                            completedFlags = targets;
                                            lifeMax = getLimit();
                                            hintsLeft = hintAllowance;
                                            scoreDelta = 0;
                                            newLevel = false;
                                            this.stageNumber = stage;
                                        }
                                        break;
                                    case 33:
                                        if (positiveKeyImage == null) {
                                            positiveKeyImage = loadImage("/menupossk.png");
                                        }
                                        if (leftIconOn == null) {
                                            leftIconOn = loadImage("/backarrow.png");
                                        }
                                        if (negativeKeyImage == null) {
                                            negativeKeyImage = loadImage("/menunegsk.png");
                                        }
                                        break;
                                    case 34:
                                        {
                                            // Stage icon paths come from column 1 of each stage
                                            // row through stageIconPaths; a null path leaves that icon
                                            // unloaded.
                                            int count = getStageCount();
                                            String[] paths = new String[count];
                                            if (levelIndex < levelTable.length) {
                                                for (int index = 0; index < count; index++) {
                                                    paths[index] = stageIconPaths[levelTable[levelIndex + 1 + index][1]];
                                                }
                                            }
                                            for (int index = 0; index < cacheSize; index++) {
                                                if (paths[index] != null) {
                                                    stageIcons[index] = loadImage(paths[index]);
                                                }
                                            }
                                            loadImage(null);
                                            footerImage = loadImage("/check.png");
                                            gemImage = loadImage("/arrowleft.png");
                                            iconImage = loadImage("/arrowright.png");
                                            break;
                                        }
                                    case 35:
                                        // Photo margins are an eighth of the width and a
                                        // thirty-second of the height. A 160 by 128 photo gives 20
                                        // and 4, an inner width of 140 and an inner height of 124
                                        // less the caption height.
                                        photoHeight = photoImage.getHeight();
                                        photoWidth = photoImage.getWidth();
                                        dialogFont = largeFont;
                                        photoMarginX = photoWidth >> 3;
                                        photoMarginY = photoHeight >> 5;
                                        photoInnerWidth = photoWidth - photoMarginX;
                                        photoInnerHeight = photoHeight - photoMarginY - getHeaderHeight();
                                        dialogVisible = false;
                                        break;
                                    case 36:
                                        {
                                            // A preview is loaded only when the next row's type
                                            // column is 14; otherwise loadImage gets null.
                                            String path = levelTable[levelIndex + 1][0] == 14 ? stageIconPaths[levelTable[levelIndex + 1][1]] : null;
                                            levelPreview = loadImage(path);
                                            loadImage(null);
                                            break;
                                        }
                                    default:
                                        break;
                                }
                                // Progress is reported as steps done out of the script length, for
                                // example 3 of 12.
                                scriptIndex++;
                                setLoadProgress(scriptIndex, scriptCodes.length);
                            } while (System.currentTimeMillis() - stepStart < 100);
                        } else {
                            scriptCodes = null;
                        }
                        // Once the last step makes isEmpty true, the delayed notification for the
                        // most recent state change is delivered.
                        if (isEmpty()) {
                            handleAction(previousState, gameState);
                        }
                    }
                } catch (Exception e) {
                    // Any exception in the update or loading step stops the game, which ends the
                    // loop.
                    stopGame();
                }
            }
            // serviceRepaints blocks until the pending paint has run, so each frame is drawn
            // before pause handling and timing.
            repaint();
            serviceRepaints();
            frameCount++;
            synchronized (this) {
                frames++;
                // wait() releases this object's monitor while blocked; another thread must notify
                // on the same object to resume the loop.
                if (pauseRequest == 1) {
                    markKeysSeen();
                    pauseRequest = 2;
                    saveState();
                    try {
                        wait();
                    } catch (Exception e) {}
                    startTime = -1;
                } else if (pauseRequest == 3) {
                    markKeysSeen();
                    saveState();
                    startTime = -1;
                    pauseRequest = 0;
                }
            }
            // Hold the frame rate at one update per 100 ms
            while (true) {
                long now = System.currentTimeMillis();
                int delay = (int) (100 - (now - lastFrameTime));
                if (delay <= 0) {
                    lastFrameTime = now;
                    char[][] texts = this.tableText;
                    // The frame-rate readout is refreshed once per second from the count kept at
                    // the frame end, and only while it is shown.
                    if (now - fpsStart > 1000) {
                        if (texts[0] != null) {
                            texts[0] = Integer.toString(frames).toCharArray();
                        }
                        frames = 0;
                        fpsStart = now;
                    }
                    // Memory readouts are refreshed every frame while slot 2 is shown, with total
                    // memory in slot 2 and free memory in slot 1.
                    if (texts[2] != null) {
                        texts[2] = Integer.toString((int) Runtime.getRuntime().totalMemory()).toCharArray();
                        texts[1] = Integer.toString((int) Runtime.getRuntime().freeMemory()).toCharArray();
                    }
                    break;
                }
                try {
                    Thread.sleep(delay);
                } catch (Exception e) {}
            }
        }
        if (DDW.instance != null) {
            DDW.instance.notifyDestroyed();
        }
    }

    boolean audioMissing;

    boolean askLanguage;

    int targetFps;

    Image logoRibbonAlt;

    Image bottomBarTile;

    public final int gameplayState() {
        return savedState;
    }

    public static int[] getAwardNameIds() {
        return new int[]{102, 104, 106, 116, 118, 120, 108, 110, 112, 130, 114, 126, 132};
    }

    public final String getDefaultName() {
        if (playerName == null) {
            playerName = "";
        }
        return playerName;
    }

    public final void abandonGame() {
        stepBack();
    }

    public final void endMatchGame() {
        resetBoard();
    }

    public final boolean isLevelKept() {
        return !isDemoMode();
    }

    public final void clearSession() {
        newGame();
    }

    public final void saveProgressRecord() {
        saveRecordA(-1);
    }

    public final void redrawLevel() {
        invalidateView();
        dirty = true;
    }

    private void shuffleItems() {
        Random random = new Random(System.currentTimeMillis());
        for (int index = 0; index < items.length - 1; index++) {
            int swapIndex = Math.abs(random.nextInt()) % (items.length - index) + index;
            byte item = items[index];
            items[index] = items[swapIndex];
            items[swapIndex] = item;
        }
    }

    public final void advanceFrame() {
        invalidateCursor(this, cursorX, cursorY);
    }

    public final void saveState() {
        saveRecordB(-1);
        saveRecordA(-1);
    }

    public static byte[] readResourceBytes(String resourcePath) throws IOException {
        DataInputStream stream = openResourceStream(resourcePath);
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int count;
            while ((count = stream.read(chunk)) != -1) {
                buffer.write(chunk, 0, count);
            }
            return buffer.toByteArray();
        } finally {
            stream.close();
        }
    }

    public final void playMusic(int trackIndex, int startTime) {
        if (soundOn && dataBlobs[trackIndex] != null) {
            try {
                musicPlayer = Manager.createPlayer(new ByteArrayInputStream(dataBlobs[trackIndex]), musicTypes[trackIndex]);
                musicPlayer.addPlayerListener(this);
                currentTrack = trackIndex;
                musicPlayer.start();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Substitutes "$n" markers with args[n] (one digit, 0-9), then splits the result into lines no
     * wider than maxWidth as measured by font.measure. Characters go into a buffer, the last
     * space on the line is remembered, and at each word end the whole buffered line is measured:
     * if it fits the space becomes the new break point, otherwise the line is cut there or at a
     * break mark. Empty text gives one empty line.
     */
    public static char[][] wrapChars(BitmapFont font, char[] text, int maxWidth, char[][] args) {
        char[] expandedText;
        StringBuffer buffer;
        // Replaces "$n" markers with args[n]; "$$" stands for a single '$'
        if (args != null && args.length > 0 && text.length > 0) {
            // Start of the part of text not yet copied into buffer.
            int startIdx = 0;
            buffer = new StringBuffer();
            int textLen = text.length;
            // True directly after a '$', so the next character decides what the marker is.
            boolean inside = false;

            for (int j = 0; j < textLen; j++) {
                char currentChar = text[j];
                
                if (currentChar == '$') {
                    if (inside) {
                        // Second '$' of "$$": the copied run includes the first '$' and skips the
                        // second, so "a$$b" becomes "a$b".
                        int charCount = j - startIdx;
                        if (charCount != 0) {
                            buffer.append(text, startIdx, charCount);
                        }
                        startIdx = j + 1;
                    }
                    inside = !inside;
                } else if (inside && currentChar >= '0' && currentChar <= '9') {
                    // Excludes the '$' before the digit: for "Hi $0!" with args[0] "Bob", j is 4,
                    // so "Hi " is copied, then "Bob", and the "!" is copied after the loop, giving
                    // "Hi Bob!".
                    int l = j - 1 - startIdx;
                    if (l != 0) {
                        buffer.append(text, startIdx, l);
                    }
                    buffer.append(args[currentChar - 48]);
                    startIdx = j + 1;
                    inside = false;
                } else {
                    inside = false;
                }
            }

            // startIdx is set to at least 1 by every replacement, so 0 means nothing was
            // substituted and the original array is used without copying.
            if (startIdx != 0) {
                int remainingChars = textLen - startIdx;
                if (remainingChars != 0) {
                    buffer.append(text, startIdx, remainingChars);
                }
                expandedText = new char[buffer.length()];
                buffer.getChars(0, buffer.length(), expandedText, 0);
            } else {
                expandedText = text;
            }
        } else {
            expandedText = text;
        }

        int textLen = expandedText.length;
        Vector lines = new Vector();
        if (textLen == 0) {
            lines.addElement(expandedText);
        } else {
            // Index in expandedText of the last space on the current line; 0 means no break point is
            // recorded.
            int lastSpaceIdx = 0;
            buffer = new StringBuffer();
            int lineStartIdx = 0;
            // Position of that same space inside buffer, used to cut the line there.
            int lastSpaceBufferIdx = 0;

            for (int idx = 0; idx < textLen; idx++) {
                char wordChar = expandedText[idx];
                boolean commitLine = false;

                // Line breaks, soft hyphens and break marks are not drawn
                if (wordChar != '\n' 
                        && wordChar != '\u0082' 
                        && wordChar != '\u200b' 
                        && wordChar != '\u00ad') {
                    buffer.append(wordChar);
                }

                // At a word end, check whether the line still fits into maxWidth
                if (wordChar == ' ' || idx == textLen - 1 || wordChar == '\n') {
                    int wordLen = buffer.length();
                    // A trailing space is left out of the measured width.
                    if (wordChar == ' ') {
                        wordLen--;
                    }

                    char[] wordArr = new char[wordLen];
                    if (wordLen != 0) {
                        buffer.getChars(0, wordLen, wordArr, 0);
                    }

                    // wordArr holds the whole buffered line, not just the last word.
                    if (font.measure(wordArr, 0, wordLen) > maxWidth) {
                        // Too wide: break the line
                        if (lastSpaceIdx != 0) {
                            idx = lastSpaceIdx;
                            buffer.delete(lastSpaceBufferIdx, buffer.length());
                        } else {
                            // No space on this line, so one word is too wide and the code looks
                            // for a break mark inside it.
                            boolean breakSuccess = false;
                            int charCountBeforeSpecial = 0;

                            // Search for potential break points
                            for (int k = 0; k < idx - lineStartIdx - lastSpaceIdx; k++) {
                                if (expandedText[idx - k] == '\u0082' 
                                        || expandedText[idx - k] == '\u200b' 
                                        || expandedText[idx - k] == '\u00ad') {
                                    // A soft hyphen breaks only if the text before it plus a '-'
                                    // fits, and the '-' is added to the line.
                                    if (expandedText[idx - k] == '\u00ad') {
                                        char[] hyphenArr = new char[] { '-' };
                                        if (maxWidth - font.measure(hyphenArr, 0, hyphenArr.length) 
                                                >= font.measure(wordArr, 0, buffer.length() - charCountBeforeSpecial)) {
                                            // idx moves to the mark so that the next line starts
                                            // right after it.
                                            idx = idx - k;
                                            buffer.delete(buffer.length() - charCountBeforeSpecial, buffer.length());
                                            buffer.append('-');
                                            breakSuccess = true;
                                            break;
                                        }
                                    } else if (font.measure(wordArr, 0, buffer.length() - charCountBeforeSpecial) <= maxWidth) {
                                        idx = idx - k;
                                        breakSuccess = true;
                                        buffer.delete(buffer.length() - charCountBeforeSpecial, buffer.length());
                                        break;
                                    }
                                } else {
                                    charCountBeforeSpecial++;
                                }
                            }

                            // No usable mark: the line keeps k-1 characters, where k is the
                            // shortest prefix wider than maxWidth, and idx moves back so the cut
                            // characters are read again.
                            if (!breakSuccess) {
                                // Searching for forcible break points
                                int k = lastSpaceIdx;
                                while (k < buffer.length() - lastSpaceBufferIdx - 1) {
                                    if (font.measure(wordArr, 0, k) > maxWidth) {
                                        buffer.delete(k - 1, idx - lineStartIdx + 1);
                                        idx = lineStartIdx + (k - 1) - 1;
                                    }
                                    k++;
                                }
                            }
                        }
                        commitLine = true;
                    } else if (idx != textLen - 1 && wordChar != '\n') {
                        lastSpaceIdx = idx;
                        lastSpaceBufferIdx = buffer.length() - 1;
                    } else {
                        commitLine = true;
                    }
                }

                if (commitLine) {
                    int lineLen = buffer.length();
                    char[] lineArr = new char[lineLen];
                    if (lineLen != 0) {
                        buffer.getChars(0, lineLen, lineArr, 0);
                    }

                    // Resets the per-line state; lineStartIdx follows idx, which may have been
                    // moved back by a break.
                    lastSpaceIdx = 0;
                    buffer = new StringBuffer();
                    lines.addElement(lineArr);
                    lineStartIdx = idx + 1;
                    lastSpaceBufferIdx = 0;
                }
            }
        }

        // Build result array
        int lineCount = lines.size();
        char[][] resultLines = new char[lineCount][];
        for (int i = 0; i < lineCount; i++) {
            resultLines[i] = (char[]) lines.elementAt(i);
        }
        return resultLines;
    }

    /**
     * Builds prefix + middle + suffix and, while the result wraps to more than one line at maxWidth,
     * retries with shorter prefixes of middle followed by "...". For a 7-character middle it tries
     * lengths 7, 6, ..., 2. If even length 2 needs two lines, it returns prefix + suffix without middle.
     */
    public static String truncateWithSuffix(GameScreen screen, BitmapFont font, String prefix, String middle, String suffix, int maxWidth) {
        String candidate;
        int measureCount;
        int targetLen = middle.length();
        do {
            candidate = new StringBuffer().append(prefix).append(middle.substring(0, targetLen)).toString();
            if (targetLen < middle.length()) {
                candidate = new StringBuffer().append(candidate).append("...").toString();
            }
            candidate = new StringBuffer().append(candidate).append(suffix).toString();
            targetLen--;
            measureCount = wrapChars(font, candidate.toCharArray(), maxWidth, null).length;
        } while (targetLen > 1 && measureCount > 1);

        if (measureCount > 1) {
            return new StringBuffer().append(prefix).append(suffix).toString();
        }
        return candidate;
    }

    /**
     * Marks a new level due, empties every saved-items slot, sets every stage target to -1, sets
     * stageSlot to -1 and zeroes the progress counters.
     */
    public final void resetLevelProgress() {
        newLevel = true;
        for (int i = 0; i < savedItems.length; i++) {
            savedItems[i] = null;
        }
        for (int i = 0; i < completedFlags.length; i++) {
            completedFlags[i] = -1;
        }
        stageSlot = -1;
        marked = false;
        hintsLeft = 0;
        scoreDelta = 0;
        bonusDelta = 0;
        stageNumber = 0;
    }

    /**
     * Safe to call before levelData exists.
     */
    public final void resetPieces() {
        if (levelData != null) {
            for (int i = 0; i < levelData.length; i++) {
                levelData[i] = null;
            }
        }
    }

    /**
     * Keeps the unread tail of scriptCodes from scriptIndex and appends codes after it. A 10-entry
     * script with scriptIndex 6 plus 3 new entries becomes 7 entries, and reading restarts at 0.
     * With no script yet, codes itself is stored without a copy.
     */
    private void appendScriptCodes(short[] codes) {
        if (scriptCodes != null) {
            int unreadCount = scriptCodes.length - scriptIndex;
            short[] oldCodes = scriptCodes;
            scriptCodes = new short[codes.length + unreadCount];
            System.arraycopy(oldCodes, scriptIndex, scriptCodes, 0, unreadCount);
            System.arraycopy(codes, 0, scriptCodes, unreadCount, codes.length);
        } else {
            scriptCodes = codes;
        }
        setLoadProgress(0, scriptCodes.length);
        scriptIndex = 0;
    }

    /**
     * Drops references to images, fonts, text and caches so they can be collected, calling
     * freeMemory between batches and System.gc at the end. The static ribbon images are cleared as
     * well, which affects every instance. resourceMode -1, popupTimer 2000 and scriptIndex 0 are the
     * values left behind.
     */
    private static void freeMemory() {
        System.gc();
    }

    public final void releaseImages() {
        splashImage = titleImage = menuArrowImage = logoRibbonAlt = menuHeaderImage = null;
        if (stageIcons != null)
            for (int i = 0; i < stageIcons.length; i++)
                stageIcons[i] = null;
        headerLeftImage = shelfImage = softkeyBar = arrowDownImage =
                                  topBarImage = clockImage = menuPossImage = null;
        hint = description = caption = null;
        if (iconImages != null)
            for (int i = 0; i < iconImages.length; i++)
                iconImages[i] = null;
        photoImage = ribbonCenterImage = ribbonLeftImage = ribbonRightImage = popupSheet = null;
        captionFont = null;
        popupLines = null;
        popupTimer = 2000;
        dialogFont = null;
        headerFont = objectTiles = null;
        itemNames = null;
        freeMemory();
        hintImage = hintArrowRight = hintArrowLeft = null;
        tileXs = objectRows = null;
        objectFrames = null;
        listMenu = null;
        freeMemory();
        levelPreview = null;
        freeMemory();
        buttons = null;
        layers = null;
        activeMap = null;
        scoreTable = null;
        hintTable = null;
        resourceMode = -1;
        scriptCodes = null;
        scriptIndex = 0;
        System.gc();
    }

    // While a target value is pending, steps toward it by 1500; otherwise counts down by the elapsed time.
    public static void tickTimer(int timePassed) {
        if (timeDirty) {
            if (useAltLimit) {
                // Steps of 1500 move up or down toward the target. Example: 3000 toward 6000 goes
                // 4500, then 6000; the next call sees no gap, rebuilds the text and clears
                // useAltLimit.
                if (minBonus <= altLimit) {
                    if (minBonus < altLimit) {
                        minBonus += 1500;
                        if (minBonus < altLimit) {
                            updateTimeText();
                            return;
                        }
                    }
                } else {
                    minBonus -= 1500;
                    if (minBonus > altLimit) {
                        updateTimeText();
                        return;
                    }
                }
                updateTimeText();
                useAltLimit = false;
                return;
            }
            // Normal countdown: from 5200 with timePassed = 300 the value becomes 4900, and since 5 differs
            // from 4 the text is rebuilt.
            int previousSeconds = minBonus / 1000;
            minBonus -= timePassed;
            if (previousSeconds != minBonus / 1000) {
                updateTimeText();
            }
        }
    }

    /**
     * A pending step is saved as its target clamped at 0, so a reload starts where the step would
     * have ended.
     */
    public static void writeTimer(DataOutputStream dataOutputStream) {
        try {
            if (useAltLimit) {
                dataOutputStream.writeInt(altLimit > 0 ? altLimit : 0);
                return;
            }
            dataOutputStream.writeInt(minBonus);
        } catch (Throwable th) {
            throw BitmapFont.rethrow(th);
        }
    }

    /**
     * Ends a pending step by jumping straight to the target clamped at 0. The display text is not
     * rebuilt here.
     */
    public static void haltPlay() {
        if (useAltLimit) {
            minBonus = altLimit > 0 ? altLimit : 0;
            useAltLimit = false;
        }
    }

    /**
     * Writes an int length and then the bytes. Both null and an empty array are written as length
     * 0, and readBytes turns that into null, so an empty array comes back as null.
     */
    public static void writeBytes(DataOutputStream output, byte[] data) {
        try {
            if (data == null) {
                output.writeInt(0);
                return;
            }
            output.writeInt(data.length);
            output.write(data);
        } catch (Throwable thrown) {
            throw BitmapFont.rethrow(thrown);
        }
    }

    /**
     * True for the same reference, including two nulls; a null left with a non-null right gives
     * false.
     */
    private static boolean sameText(String left, String right) {
        return left == right || (left != null && left.equals(right));
    }

    /**
     * A state of exactly 7 counts as not held even though its bits are set; any other state
     * with bit 4 or bit 1 set counts as held. Examples: 5 gives true, 1 gives true, 2 gives
     * false, 7 gives false. An index past keyStates throws.
     */
    public final boolean isKeyHeld(int index) {
        if (this.keyStates[index] != 7 && ((this.keyStates[index] & 4) != 0 || (this.keyStates[index] & 1) != 0)) {
            return true;
        }
        return false;
    }

    public final void paintCursorAt(Graphics graphics, int drawX, int drawY, boolean animated, int frameIndex) {
        if (BUTTON_STYLE_SHADOW) {
            int tileWidth = this.activeMap.width;
            // Both shifts come from the tile width, not the height.
            int shiftX = tileWidth / TEXT_BOTTOM_PAD;
            int shiftY = tileWidth / TEXT_TOP_PAD;
            if (overlayMode == (Graphics.HCENTER | Graphics.VCENTER)) {
                int top = drawY - shiftY;
                int left = drawX - shiftX;
                // With an overlay buffer, frame frameIndex is drawn clipped; without one, an animated
                // call with frameIndex other than 0 draws nothing. Every other case draws
                // overlayImage whole.
                if (animated && (overlayBuffer != null || frameIndex != 0 || !animated)) {
                    if (animated && overlayBuffer != null) {
                        int clipX = graphics.getClipX();
                        int clipY = graphics.getClipY();
                        int clipWidth = graphics.getClipWidth();
                        int clipHeight = graphics.getClipHeight();
                        int height = overlayImage.getHeight();
                        int clipTop;
                        if (top < clipY) {
                            clipTop = clipY;
                        } else {
                            clipTop = top;
                        }
                        // Only the bottom is trimmed to the saved clip; for example top 150 and
                        // height 16 against a clip ending at 160 gives a height of 10.
                        if (top + height > clipY + clipHeight) {
                            height -= top + height - (clipY + clipHeight);
                        }
                        graphics.setClip(left, clipTop, overlayImage.getWidth(), height);
                        graphics.drawImage(overlayBuffer, left - frameIndex * overlayImage.getWidth(), top, Graphics.LEFT | Graphics.TOP);
                        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    }
                } else {
                    graphics.drawImage(overlayImage, left, top, Graphics.LEFT | Graphics.TOP);
                }
            } else if (overlayMode == (Graphics.LEFT | Graphics.BOTTOM)) {
                // Here overlayMode doubles as the anchor.
                graphics.drawImage(overlayImage, drawX, drawY, overlayMode);
            }
        } else if (frameIndex == 0) {
            // Without a cursor image only frameIndex 0 draws: a square half a tile wide, for example 8
            // pixels for a 16-pixel tile, drawn twice one pixel apart in two colours.
            int quarter = this.activeMap.width >> 2;
            // Mode LEFT|TOP uses the draw point as the top-left corner; every other mode uses it
            // as the bottom-right corner.
            if (overlayMode != (Graphics.LEFT | Graphics.TOP)) {
                int size = quarter << 1;
                graphics.setColor(0);
                int top = drawY - size;
                int left = drawX - size;
                graphics.drawRect(left + 1, top + 1, size, size);
                graphics.setColor(16777215);
                graphics.drawRect(left, top, size, size);
            } else {
                graphics.setColor(0);
                int size = quarter << 1;
                graphics.drawRect(drawX + 1, drawY + 1, size, size);
                graphics.setColor(16777215);
                graphics.drawRect(drawX, drawY, size, size);
            }
        }
        if (this.showCursorPosition) {
            // Debug builds print the cursor's map coordinates in a filled box at debugY.
            String str = "" + this.cursorX + "," + this.cursorY;
            graphics.setColor(16711935);
            graphics.fillRect(0, this.debugY, this.largeFont.measureString(str, str.length()) + 10, this.largeFont.height);
            this.largeFont.drawString(graphics, str, 0, this.debugY, Graphics.LEFT | Graphics.TOP);
        }
    }

    public final synchronized void resumeGame() {
        if (this.pauseRequest != 1) {
            if (this.pauseRequest != 3) {
                this.pauseRequest = 0;
                this.notifyAll();
                return;
            }
        }
        this.pauseRequest = 3;
    }

    public static void setTimeLimit(int points) {
        altLimit = points;
        timeDirty = true;
        useAltLimit = true;
        updateTimeText();
    }

    public final void setLanguage(int language) {
        // The field alphaLevel holds the language. Only tables already loaded are reloaded;
        // unloaded ones stay null and load lazily in the new language. The selection is applied
        // again when there is more than one entry.
        if (alphaLevel != language) {
            alphaLevel = language;
            if (messages != null)
            {
                messages = null;
                loadSharedIcons();
            }
            if (hintTable != null)
            {
                hintTable = null;
                loadMenuIcons();
            }
            if (hasMultipleLanguages())
            {
                ScoreWorker.configure(DDW.instance, getLanguageCode());
            }
        }
    }

    public final void loadLevelGraphics(int theme) {
        levelCode = theme;
        // Each theme loads only the images it needs; images loaded by an earlier theme are not
        // cleared. The down arrow is loaded for every theme.
        switch (levelCode) {
        case 1:
            softkeyBar = loadImage("/bottombar.png");
            break;

        case 13:
            softkeyBar = loadImage("/bottombar.png");
            iconImages = new Image[2];
            break;

        case 14:
            softkeyBar = loadImage("/bottombar.png");
            topBarImage = loadImage("/bottombar.png");
            clockImage = loadImage("/bonusclock.png");
            menuPossImage = loadImage("/menupossk.png");
            break;

        case 15:
            bonusClockImage = loadImage("/bonusclock.png");
            break;
        }
        arrowDownImage = loadImage("/arrowdown.png");
    }

    public final String getResultTitle() {
        switch (timeUpResult) {
        case 1:
            return this.hintTable[55];
        }
        switch (resultKind) {
        case 1:
            return this.hintTable[57];
        case 2:
        case 4:
            return this.hintTable[59];
        case 3:
            return this.hintTable[60];
        default:
            return null;
        }
    }

    public final String getSubtitle() {
        switch (timeUpResult) {
        case 1:
            return this.hintTable[56];
        }
        switch (resultKind) {
        case 1:
            return this.hintTable[58];
        case 2:
            return this.hintTable[61];
        case 3:
            return this.hintTable[62];
        case 4:
            return this.hintTable[63];
        default:
            return null;
        }
    }

    public final synchronized void pause() {
        if (this.startTime == -1) {
            this.startTime = System.currentTimeMillis();
        }
        this.stopPlayer();
        if (this.running) {
            if (this.pauseRequest != 2) {
                this.pauseRequest = 1;
            }
        }
    }

    public final synchronized void onStart() {
        if (this.gameThread == null && this.running) {
            this.pauseRequest = 0;
            this.gameThread = new Thread(this);
            this.gameThread.start();
        } else {
            this.resumeGame();
        }
    }
}
