package com.ixtatec.ddw;
import com.ixtatec.scores.BitmapFont;
import com.ixtatec.scores.ScoreWorker;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas
implements Runnable, PlayerListener
{
    volatile boolean running;
    volatile int gameState;
    public static final int[][] HUD_LAYOUT;
    public static final int[] BORDER_COLORS;
    public static final int[] FILL_COLORS;
    public static final int[] HIGHLIGHT_COLORS;
    public static final String[] CATEGORY_TITLES;
    public static final boolean BUTTON_STYLE_SHADOW;
    public static final boolean IS_ALT_LAYOUT;
    public static final int FRAME_PAD;
    public static final int HEADER_PAD;
    public static final int FOOTER_PAD;
    public static final int SIDE_PAD;
    public static final int TEXT_TOP_PAD;
    public static final int TEXT_BOTTOM_PAD;
    public static final int LINE_SEPARATION;
    private Object paintLock;
    public int focusIndex;
    public int scrollPos;
    private static int[][] bonusTable;
    private static boolean musicOn;
    private static Image sharedBackground;
    private static int[][] levelTable;
    private static int[] stageOrder;
    private static String scoreText;
    private static int[] startValues;
    private static String[] cardNames;
    private static int[] locationPrices;
    private static String[] creditNames;
    private static String[] hints;
    private static String[] itemMapPaths;
    private static String[] resourcePrefixes;
    private static String[] sceneDataPaths;
    private static String dataPath;
    private static Image pauseImage;
    private static boolean hasBonus;
    private static boolean soundEnabled;
    private static int flipFrames;
    private static int bonusTime;
    private static int bonusThreshold;
    private static int minBonus;
    public static int currentLevel;
    public static Image logoImage;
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
    private String[] descriptions;
    private boolean isLocked;
    private Image backgroundImage;
    private Vector keywordList;
    private StringBuffer textBuffer;
    private char[][] glyphRows;
    private int[][] glyphIndices;
    private char[] charBuffer;
    private int[] cursorIds;
    private BitmapFont font;
    private long lastInputTime;
    private Thread gameThread;
    private short[] scriptCodes;
    private String[][] itemTexts;
    private char[][] footerChars;
    private String[] defaultMenu;
    private Image buttonImage;
    private String[][] itemTexts2;
    private int lineHeight;
    private boolean needsRepaint;
    private boolean soundOn;
    private boolean canSave;
    private Image backdrop;
    private boolean hasAdvanced;
    private Image gridImage;
    private boolean[] tileVisible;
    private Image[] iconImages;
    private String[] menuLabels;
    private int frameIndex;
    private boolean inputBlocked;
    private byte[] configData;
    private int textOffset;
    private String[] pageLines;
    private Image[] digitImages;
    private Image frameImage;
    private char[][] wrappedLines;
    private byte[] saveData;
    private boolean dirty;
    private int selectedItem;
    private long deadlineMillis;
    private BitmapFont titleFont;
    private byte[][] savedBonusItems;
    private int visibleRows;
    private boolean loading;
    private int loadProgress;
    private String[] helpLines;
    private int[] savedBonusCounts;
    private BitmapFont smallFont;
    private byte[] recordData;
    private int recordIndex;
    private boolean recordLoaded;
    private int pageIndex;
    private String loadLabel;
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
    private int targetScore;
    private int levelScore;
    private int lastScore;
    private int bestScore;
    private int cursorX;
    private int cursorY;
    private int dragStartX;
    private int dragStartY;
    private int dragX;
    private int dragY;
    private int offsetX;
    private int offsetY;
    private int tileWidth;
    private int tileHeight;
    private int columns;
    private int rows;
    private int boardLeft;
    private int boardTop;
    private int boardWidth;
    private int boardHeight;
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
    private int popupWidth;
    private int popupHeight;
    private int popupTimer;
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
    private int nextState;
    private int prevState;
    private int stateTimer;
    private int frameCounter;
    private int fps;
    private int idleTimer;
    public int score;
    public BitmapFont[] layers;
    public Player musicPlayer;
    public BitmapFont activeMap;
    public BitmapFont[] buttons;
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
    public boolean canContinue;
    public BitmapFont defaultFont;
    public String dialogText;
    public Image arrowDownImage;
    public String statusText;
    public String footnote;
    public Image bottomBarImage;
    public BitmapFont hudFont;
    public int[] loopCounts;
    public BitmapFont menuFont;
    public boolean debugOverlay;
    public boolean active;
    public String promptText;
    public boolean isPaid;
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
    public int rowBonus;
    public int lifeMax;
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
    boolean[] awards;
    Image[] slotImages;
    ScoreWorker menu;
    byte[][] savedItems;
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
    boolean finished;
    Image backdropImage;
    int scrollX;
    int scrollY;
    int tickCount;
    int frameTick;
    int lastResult;
    int mode;
    int nextScene;
    int killCount;
    int lifeCount;
    int prevIndex;
    int buttonStyle;
    int levelIndex;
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
    Image panelImage;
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
    int speedLevel;
    int starCount;
    int unlockIndex;
    int waitTime;

    // Tables are decoded from packed strings by readIntArray(offset, data).
    static {
        int[] baseColors = {13024666, 13880753, 16052972};
        int[] altColors = {13880753, 13024666, 15197386};
        int[] lightColors = {13880753, 13024666, 16777191};
        TEXT_BOTTOM_PAD = 3;
        TEXT_TOP_PAD = 3;
        HUD_LAYOUT = new int[][]{{0},
                readIntArray(0,
                ""),
                readIntArray(0,
                ""),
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
        String[] categoryImages = {"/flowers.png", "/gifts.png", "/cakes.png"};
        CATEGORY_TITLES = new String[]{null, null, null};
        BUTTON_STYLE_SHADOW = true;
        paused = false;
        scoreText = "0";
        flipFrames = 4;
        levelTable = new int[][]{readIntArray(9,
                ""),
                {17, 45, 43, 210000, 2, 1},
                readIntArray(33,
                ""),
                readIntArray(24,
                ""),
                readIntArray(18,
                ""),
                {14, 0, 210000, 15},
                readIntArray(54,
                ""),
                {17, 45, 43, 180000, 2, 2},
                readIntArray(42,
                ""),
                readIntArray(57,
                ""),
                readIntArray(18,
                ""),
                {14, 1, 240000, 17},
                readIntArray(51,
                "")};
        cardNames = new String[]{"/locbridal.png", "/locflorist.png"};
        hints = new String[]{"/bridal.scn", "/flowershop.scn"};
        itemMapPaths = new String[]{"/bridalitems.map", "/flowershopitems.map"};
        resourcePrefixes = new String[]{"/bridal_", "/flowershop_"};
        locationPrices = readIntArray(12,
                "");
        stageOrder = readIntArray(15,
                "");
        sceneDataPaths = new String[]{"/bridal.sdf", "/flowershop.sdf"};
        String[] firstNames = {null, null};
        String[] secondNames = {null, null};
        String[] thirdNames = {null, null};
        readIntArray(21, "");
        String[] fourthNames = {null, null};
        readIntArray(21, "");
        int[] durations = {600000, 600000};
        creditNames = new String[]{"", "Alan", "Boris", "Carl", "", "Dana", "Erin", "Fiona", "Gail", "Hugo"};
        bonusTable = new int[][]{readIntArray(78,
                ""),
                {},
                {},
                {},
                {},
                {},
                {}};
        startValues = readIntArray(3,
                "");
        System.currentTimeMillis();
        musicOn = false;
        currentLevel = 1;
    }
}
