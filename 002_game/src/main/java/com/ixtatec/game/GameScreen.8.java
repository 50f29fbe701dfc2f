/*
 * Runs the game's worker thread, one frame of roughly 100 ms per pass. Each frame first applies at
 * most one pending cheat index, then snapshots and ages the 23 shared key bytes under bufferLock.
 * Under lock it then does one of two things: while isSelected2() is true it drives an integer
 * state machine held in initialLevel, covering boot and save loading, menus, online service
 * requests and three play modes (finding items on a tiled board, tapping hidden cells, and
 * matching cards on a 25-cell grid); otherwise it works through the commandStream loading queue
 * for up to 100 ms. A state change first follows pass-through states until one maps to itself,
 * then runs exit actions for the old state and scene setup for the new one, and finally reports
 * the pair to handleCommand. After each frame the thread repaints, honours the pauseState
 * handshake by waiting on this object, and sleeps out the rest of the frame; once running turns
 * false the loop ends and the MIDlet is destroyed.
 */
package com.ixtatec.game;

import com.samsung.util.AudioClip;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * 游戏核心画布类
 * 继承自GameCanvas，负责游戏主循环(run)、渲染及状态管理。
 */
public final class GameScreen extends GameCanvas implements Runnable
{
    /**
     * Checked once per frame as the loop condition of run. It is volatile so that a write from
     * another thread is seen here; the frame in progress still finishes before the loop exits and
     * notifyDestroyed is called.
     */
    volatile boolean running;
    /**
     * Pause handshake read under synchronized(this) after every frame. A value of 1 makes the game
     * thread mark status flags, store 2 and wait() on this object until notified. A value of 3
     * does the same bookkeeping without waiting and sets it back to 0. Any other value leaves the
     * frame alone.
     */
    volatile int pauseState;
    public static final int[][] gridTable;
    /**
     * Only the lengths of colors, keyCodes and bottomBorderColors are used in this method, as
     * spacing terms in the layout arithmetic of loading step 18.
     */
    public static final int[] colors;
    public static final int[] keyCodes;
    public static final int[] bottomBorderColors;
    /**
     * Resource paths for card sheets, indexed by tickCount in loading step 24. When the array is
     * null that step loads no sheet and only refreshes the score text.
     */
    public static final String[] imagePaths;
    public static final boolean optionalFeature;
    /**
     * Sizes the sounds, soundVolumes and soundLoops arrays at boot. Every slot starts with a null
     * clip, volume 5 and loop count 1; loading step 27 then fills slots 0 to 2 only where hasSound
     * reports them empty.
     */
    public static final int soundCount;
    /**
     * Together with tileDivY, divides the board tile width to set how far a tap reaches left of
     * and above the cursor. With a 16-pixel tile and a divisor of 2, the tap rectangle starts 8
     * pixels left of cursorX. Both divisors divide the tile width, not the height.
     */
    public static final int tileDivX;
    public static final int gridOffsetY;
    public static final int gridOffsetX;
    /**
     * cellWidth2, cellHeight2, gridOffsetX and gridOffsetY are passed to setViewport in exactly
     * that order in loading step 16; the declaration order here is different, so keep that call's
     * argument order in mind when changing any of them.
     */
    public static final int cellWidth2;
    public static final int tileDivY;
    public static final int cellHeight2;
    /**
     * Monitor held across the whole state-machine or loading step of a frame. Any code that
     * synchronizes on the same object therefore sees either the state before a frame's update or
     * the state after it, never a transition half done.
     */
    private Object lock;
    private static int[] scoreTable;
    /**
     * Resource path table indexed by the value in column 1 of a levelTable row (steps 34 and 36).
     */
    private static String[] labelsList2;
    private static int[][] boardLayouts;
    private static boolean isLoaded;
    private static Image backgroundImage;
    /**
     * Level data. Row currentLevel holds level-wide values at columns getFrameCount()+1 and
     * getFrameCount()+3. The next getFrameCount() rows each describe one slot (columns 1, 2, 3, 4
     * and 6 are read). Every read is guarded by currentLevel < levelTable.length, except in step
     * 36.
     */
    private static int[][] levelTable;
    private static String sampleText;
    private static int[] bonusTimes;
    private static int[] bonusSpots;
    private static String[] appTitles;
    private static String[] labels;
    private static String[] hints;
    private static String[] menuTitles;
    private static String[] helpTexts;
    private static Image overlayImage;
    /**
     * Set to true whenever a saved game is restored, just before refreshOptions(); otherwise
     * changed only by the #6364 cheat.
     */
    private static boolean isPaused;
    /**
     * Number of frames a cursor slide lasts in the card game. On the halfway frame (slideFrames >>
     * 1), or on the only frame when it equals 1, the highlight is moved to the new cell.
     */
    private static int slideFrames;
    private static int savedSetting;
    public static int globalCounter;
    static Image barCenter;
    static Image barTile;
    static Image barCap;
    static Image barCapRight;
    /**
     * Armed by pass-through state 84 when edCount is positive. State 13 consumes it on its next
     * frame: it spends one hint, launches the hint arrow and clears the flag, so each arming
     * yields exactly one hint.
     */
    protected boolean hintReady;
    protected int chapter;
    /**
     * Set whenever hasBonus may have changed. At the end of a state-13 frame it picks the status
     * message (texts[23] or nothing), requests a repaint, and is cleared.
     */
    protected boolean needsRedraw2;
    /**
     * itemsFound and wrongTaps are saved with progress and gate awards 33 and 44: both need at
     * least one item found, and at least one or two counted misses respectively.
     */
    protected int itemsFound;
    protected int wrongTaps;
    /**
     * Image currently drawn for the hint: one of the two arrow images while flying, the star sheet
     * after landing, and null when no hint is shown.
     */
    private Image activeImage;
    /**
     * Cheat strings looked up by the pending index in hintCount; indices 0 and 1 are handled
     * before any lookup, so entries there are never read by run.
     */
    private Vector commandQueue;
    private StringBuffer inputBuffer;
    private char[][] textLines;
    /**
     * Scores indexed [table][row]. The table is dataLen - 1 and rows 0 to 6 are kept in descending
     * order; row 6 is the slot a new local score is written into before re-sorting.
     */
    private int[][] highScores;
    private char[] charBuffer;
    /**
     * Tile set parsed from the curTitle resource in loading step 15. getTile(0, id) maps an item
     * or bonus id to the board tile value that the layer searches compare against.
     */
    private Sprite currentSkin;
    /**
     * True while a hint arrow is in flight or shown landed. Any tap with key 14 or 5 clears it and
     * repaints the old area.
     */
    private boolean hintActive;
    private String[][] highScoreNames;
    /**
     * One AudioClip slot per soundCount. All are null after boot until loading step 27 asks
     * loadSound to fill slots 0, 1 and 2.
     */
    private AudioClip[] sounds;
    /**
     * Holds the image loaded from /hintarrowleft.png, used as the arrow when the hint target lies
     * in the right half of the board.
     */
    private Image background;
    private int tickValue;
    private Thread gameThread;
    private boolean dirty2;
    /**
     * Popup captions indexed by item id. showPopup receives hintTexts[item] when a listed item is
     * found.
     */
    private String[] hintTexts;
    private boolean dataLoaded;
    /**
     * One-shot request checked before requestedState. In states 13, 14 and 15 it forces state 12;
     * in any other state it is cleared and has no effect.
     */
    private boolean pauseRequested;
    private boolean silentCheck;
    /**
     * Holds the image loaded from /hintarrowright.png, used as the arrow when the hint target lies
     * in the left half of the board.
     */
    private Image buffer;
    /**
     * Star sheet from /stars.png. After the hint lands, starFrame steps across it in
     * tileWidth-wide frames.
     */
    private Image doorImage;
    /**
     * State that pass-through state 78 resumes when a saved level exists (currentLevel != -1). It
     * is restored from the progress record.
     */
    private int savedState;
    /**
     * Bonus tile ids. The first cardCount entries are still hidden; found ones are moved past that
     * count, so the array always holds every id exactly once.
     */
    private byte[] cardOrder;
    private boolean autoPlay;
    /**
     * Debug text slots: 0 is the frame rate, 1 free memory, 2 total memory. A null slot is never
     * refreshed by the sleep loop, which makes null the off state.
     */
    private char[][] buffers;
    private String curTitle;
    /**
     * False while the hint arrow is still moving toward its target; true once it has arrived and
     * switched to the star animation.
     */
    private boolean hintLanded;
    /**
     * Card game points: +10 per matched pair, -1 per mismatch with a floor of 0. They are
     * displayed and stored as costValue multiplied by 1000.
     */
    private int dialogIndex;
    private boolean started;
    /**
     * Time at which the second card of a pair finished turning face up; the pair is compared once
     * more than 1000 ms have passed since then.
     */
    private long revealTime;
    /**
     * Card grid: row 0 holds each of the 25 cells' card values, row 1 a state code and row 2 an
     * animation counter. The progress record stores it cell by cell, three bytes per cell.
     */
    private byte[][] cells;
    private String curText;
    private Sprite drawer;
    private int extraCount;
    private String curSubtitle;
    private int slideY;
    /**
     * True during a cursor slide; each frame adds slideStepX and slideStepY to the slide position
     * until slideFrames frames have passed and finishSlide() runs.
     */
    private boolean sliding;
    private int[] soundLoops;
    private Sprite backTileMap;
    private int savedLevelValue;
    /**
     * Items still to find occupy buffer2[0..deckSize); found ids are moved to the tail, so
     * deckSize reaching 0 means every item was found and the level ends.
     */
    private byte[] buffer2;
    private int savedIndex;
    private int savedProgress;
    private int[] soundVolumes;
    private int pendingKey;
    private Sprite labelFont;
    private int memoryPhase;
    private String playerName;
    private boolean soundOn;
    /**
     * The rotate key turns the first deckSize items left by shuffleCount + 1 places.
     */
    private int shuffleCount;
    private String[] menuLabels;
    private String[] optionLabels;
    /**
     * Counts 0 to 99 and wraps, incrementing every card-game frame. Matched-card animations
     * advance only on even values, which makes them half as fast as the flip animations.
     */
    private int memoryTick;
    /**
     * Play-mode clock in ms, incremented by 100 per state-13 frame. The miss logic resets it to 0
     * after a slow miss, so it measures time since the last slow miss rather than since the level
     * began.
     */
    private int playTime;
    private int lastTick;
    private int currentLevel;
    /**
     * Index shared by rawData, imagePaths and the caption texts[50 + tickCount] in the card game.
     */
    private int tickCount;
    /**
     * Number of quick consecutive misses. A miss within 2200 ms of the previous one increments it,
     * and from the third such miss on each one costs 30000 stage points.
     */
    private int tapStreak;
    private int slideFrame;
    private int slideX;
    private int scrollX;
    private int hintX;
    /**
     * Time left on the hint flight. It starts at 1500 and drops by 100 per frame, but is clamped
     * at 1, so the final approach keeps halving the gap instead of jumping.
     */
    private int hintTimer;
    /**
     * Countdown between star animation steps: with a reset value of 3 the frame advances on every
     * fourth frame.
     */
    private int starDelay;
    private int cardCount;
    private int cellCursor;
    private int barWidth;
    private int padding;
    private int savedMode;
    private int lastTapX;
    private int deckSize;
    /**
     * Current state of the machine. Each frame's update switch dispatches on it, and it is
     * replaced only at the end of a transition, after the exit and entry actions have run.
     */
    private int initialLevel;
    private int previousState;
    /**
     * thirdCell holds the cell of a value-12 card when it stands in for half of a pair, or -1 when
     * none does. If the pair matches, that cell is marked matched as well.
     */
    private int thirdCell;
    private int mistakes;
    private int secondCell;
    /**
     * playTime value at the last quick miss, used to measure the 2200 ms window.
     */
    private int lastTapTime;
    private int fontHeight;
    private int memoryAward;
    private int hintStartX;
    private int hintStartY;
    private int starOffset;
    /**
     * Together with bonusValue, defines the bonus tile range [bonus, bonus + bonusValue). Only ids
     * in that range count toward cardCount when a fresh bonus order is built.
     */
    private int bonus;
    private int hintTargetX;
    private int hintsUsed;
    private int comboCount;
    private int currentStreak;
    private int hintTargetY;
    private int firstCell;
    private int boardHeight;
    private int hintWidth;
    private int blinkState;
    private int slideStepY;
    private int boardWidth;
    private int bonusValue;
    private int lastTapY;
    private int boardSize;
    private int slideStepX;
    private int lastCursor;
    private int bestStreak;
    private int cardLimit;
    private int hintY;
    private int starFrame;
    /**
     * Index of a pending cheat, or -1 when none is pending. Since it is a single field, only the
     * last index stored before a frame begins is applied.
     */
    private int hintCount;
    private int candleTimer;
    /**
     * Number of matched card cells. The card game completes when it reaches 25 inside the
     * animation loop, or when it reaches 24 while in phase 0.
     */
    public int focusIndex;
    public Sprite[] layers;
    public Sprite[] hudSprites;
    public Sprite board;
    /**
     * One byte per tickCount recording the card value picked at the end of the card game; loading
     * step 24 checks entries for -1.
     */
    public byte[] rawData;
    public Image messageImage;
    public int score;
    public Image titleImage;
    public int scoreChapter;
    public int cellHeight;
    public int panelWidth;
    public int marginX;
    public int marginY;
    public int viewX;
    public Sprite cartSprite;
    public Sprite activeFont;
    /**
     * Start of the current frame period. The sleep loop waits until 100 ms have passed since it,
     * then moves it to the current time; it also seeds the Random used to pick hint items.
     */
    public long deadline2;
    public Image bottomImage;
    public boolean hasBonus;
    public Image bottomBarImage;
    public Sprite largeFont;
    public String nameLabel;
    public boolean debugEnabled;
    /**
     * One entry per board layer; layers with a nonzero entry are skipped by both the hint search
     * and the tap search.
     */
    public int[] cardLocked;
    public String messageTitle;
    public boolean isLocked;
    public String[] menuEntries;
    public int bonusFound;
    public String message;
    /**
     * While true, play states route key presses to menuKey instead of gameplay and suppress the
     * found-bonus message.
     */
    public boolean delayed;
    public boolean skipService;
    public boolean initialized;
    public boolean keyGiven;
    public int scrollOffset;
    /**
     * successState, failureState, cancelState and backState are set just before each asynchronous
     * service call, which then leaves the machine in wait state 52 with this object passed as the
     * callback.
     */
    public int successState;
    public int failureState;
    public boolean settingsLoaded;
    public int cancelState;
    public int requestedState;
    public int levelBonus;
    public int levelTaps;
    public int cursorX;
    public int levelHits;
    public int cursorY;
    public int levelMisses;
    /**
     * A value of -1 or below means no pending score, in which case score and scoreChapter are
     * submitted instead.
     */
    public int pendingScore;
    public int resultMistakes;
    public int totalScore;
    public int cardWidth;
    public int topBarHeight;
    public int costValue;
    public int viewY;
    int layoutWidth;
    ServiceClient service;
    byte[][] savedItems;
    byte[] savedBytes;
    Hashtable awardTable;
    String userName;
    short[] commandStream;
    long startTime;
    boolean[] awards;
    /**
     * Guards footerBytes while it is copied into buffer3 and aged each frame.
     */
    Object bufferLock;
    boolean[] visibleFlags;
    Image[] cardImages;
    Hashtable progressTable;
    String password;
    /**
     * Time until which splash states 55 and 65 hold, unless a key ends state 65 early.
     */
    long splashUntil;
    byte[][] cardData;
    int elapsed;
    int frameTick;
    int blinkPhase;
    int ribbonValue;
    int ribbonCardWidth;
    Image frameImage2;
    int ribbonCardHeight;
    int tintColor;
    int storedLevel;
    int storedChapter;
    int rightEdge;
    int bottomEdge;
    int targetRate;
    char[][] ribbonLines;
    byte[][] savedFound;
    Hashtable unlockTable;
    byte[][] bufferedChunks;
    Hashtable statsTable;
    byte[] cellX;
    byte[] cellY;
    byte[] saveData;
    String dialogTitle;
    Image checkImage;
    int comboBonus;

    //<editor-fold desc="Game Thread">
    /**
     * 游戏主循环逻辑
     * 包含作弊码处理、状态机更新、资源分步加载及帧率控制
     */
    public final void run()
    {
        // Runs on the game thread before the first frame, so every buffer it prepares exists
        // before any state code touches it.
        initBuffers();

        // fpsStart and frames count frames over each one-second window for the optional frame-rate
        // display.
        deadline2 = Clock.now();
        long fpsStart = Clock.now();
        int frames = 0;
        for(;running;)
        {
            // 作弊码：0 切换帧率显示，1 切换内存显示，其余为命令表中的索引
            if(hintCount != -1)
            {
                // Cases 0 and 1 toggle the debug display; any other index is looked up as a cheat
                // string.
                switch(hintCount)
                {
                    case 0:
                        // The sleep loop refreshes buffers[0] only while it is non-null, so
                        // setting it to null turns the counter off, and the N/A text shows until
                        // the next one-second update.
                        buffers[0] = (buffers[0] == null) ? ("N/A").toCharArray() : null;
                        break;

                    case 1:
                        // Both memory slots are set together, keyed on buffers[2], because the
                        // sleep loop checks only slot 2 before rewriting slots 1 and 2.
                        buffers[2] = buffers[1] = (buffers[2] == null) ? ("N/A").toCharArray() : null;
                        break;

                    default:
                        // Each cheat string is tested with its own if rather than else-if; every
                        // test compares against the same string, so at most one branch matches.
                        String type = (String)commandQueue.elementAt(hintCount);
                        // Acts only while the state machine is running. In each play state it sets
                        // up the condition that that state's next frame checks as finished.
                        if(type.equals("#3738") && isSelected2())
                        {
                            switch(initialLevel)
                            {
                                case 13:
                                    // A deckSize of 0 makes the next state-13 frame take its end
                                    // check and go to state 85.
                                    deckSize = 0;
                                    setMode(deckSize);
                                    break;

                                case 14:
                                    // Sets chunkIndex to the cell count and marks every cell
                                    // found, so the next state-14 frame sees chunkIndex ==
                                    // bufferedChunks.length and goes to 86.
                                    chunkIndex = bufferedChunks.length;
                                    for(int ik = 0; ik < saveData.length; ik++)
                                        saveData[ik] = 1;
                                    break;

                                case 15:
                                    // Phase 4 is the ending phase of the card game. Writing 0 as
                                    // the picked card fills the rawData entry that a real pick
                                    // would set in phase 3.
                                    memoryPhase = 4;
                                    memoryTick = 10;
                                    if(rawData != null)
                                        rawData[tickCount] = 0;
                                    break;

                                default:
                                    break;
                            }
                        }
                        // Only in states 13 and 14: the time is frozen and the level value set to
                        // 5000. #7172 below does the same with 300000.
                        if(type.equals("#3739"))
                        {
                            switch(initialLevel) {
                                case 13:
                                case 14:
                                    freezeTime();
                                    setLevel(5000);
                                    break;
                                default:
                                    break;
                            }
                        }

                        if(type.equals("#7172"))
                        {
                            switch(initialLevel) {
                                case 13:
                                case 14:
                                    freezeTime();
                                    setLevel(300000);
                                    break;
                                default:
                                    break;
                            }
                        }

                        // No other line of run reads isPaused; the flag is only flipped here and
                        // set true on loading progress.
                        if(type.equals("#6364"))
                            isPaused = !isPaused;
                        if(type.equals("#3000"))
                        {
                            // Clears nameLabel, then makes the same isValidIndex(-1) call that
                            // follows every settings change in the exit actions below.
                            nameLabel = "";
                            isValidIndex(-1);
                        }
                        if(type.equals("#4444"))
                        {
                            // Deletes every record store the device lists. Each deletion has its
                            // own try, so one failure doesn't stop the rest; the game is then
                            // stopped with dataLoaded false.
                            String saveSlots[] = RecordStore.listRecordStores();
                            if(saveSlots != null)
                            {
                                for(int ij = 0; ij < saveSlots.length; ij++)
                                    try
                                    {
                                        RecordStore.deleteRecordStore(saveSlots[ij]);
                                    }
                                    catch(Exception ignored) { }

                            }
                            dataLoaded = false;
                            stopGame();
                        }
                        // Debug flag toggled only in states 13 and 14.
                        if(type.equals("#7898") && (initialLevel == 13 || initialLevel == 14))
                            debugEnabled = !debugEnabled;

                        // Only in state 13: boardSize is set to the full buffer2 length, the
                        // visible indexes are rebuilt and hasBonus recomputed, and needsRedraw2
                        // refreshes the message at the end of this frame.
                        if(type.equals("#9719") && initialLevel == 13){
                            boardSize = buffer2.length;
                            initVisibleIndexes();
                            hasBonus = layoutText();
                            needsRedraw2 = true;
                        }
                        // Resets the counters that each hint use changes: edCount back to
                        // getCurrentCode() and lacePieces to 0.
                        if(type.equals("#4687") && initialLevel == 13) {
                            edCount = getCurrentCode();
                            lacePieces = 0;
                        }
                        if(type.equals("#4686") && initialLevel == 13) {
                            // The board cells are reset and the text laid out again; unlike #9719,
                            // the returned bonus flag is not stored here.
                            resetAllCells();
                            layoutText();
                        }
                        if(type.equals("#1111"))
                            isLocked = !isLocked;

                        if(type.equals("#2222"))
                        {
                            isLoaded = !isLoaded;
                        }

                        // Card-game only. With focusIndex at 23, the next matched pair adds one
                        // per cell, which brings it to 25 and triggers completion.
                        if(type.equals("#7879") && initialLevel == 15) {
                            autoPlay = !autoPlay;
                        }

                        if(type.equals("#7778") && initialLevel == 15) {
                            focusIndex = 23;
                        }

                }
                // Cleared after handling so that each cheat is applied on exactly one frame.
                hintCount = -1;
            }
            synchronized(bufferLock)
            {
                // The first 23 bytes are snapshotted into buffer3 for this frame, then aged in
                // place: 7 and 3 become 0, and any other nonzero value gains bit 4 (1 becomes 5, 2
                // becomes 6, 5 stays 5).
                System.arraycopy(footerBytes, 0, buffer3, 0, 23);
                for(int l = 0; l < 23; l++)
                    if(footerBytes[l] == 7 || footerBytes[l] == 3)
                        footerBytes[l] = 0;
                    else if(footerBytes[l] != 0)
                        footerBytes[l] |= 4;

            }

            synchronized(lock)
            {
                try
                {
                    // While isSelected2() is false the frame only advances the loading queue; no
                    // state logic or timers run until it turns true.
                    if(isSelected2())
                    {
                        // Drops by 100 per frame; onTimeout fires once, on the frame it crosses
                        // zero. Starting at 250 it goes to 150, then 50, then -50 and fires on the
                        // third frame; values already at or below 0 are left alone.
                        if(countdown > 0)
                        {
                            countdown -= 100;
                            if(countdown <= 0)
                                onTimeout();
                        }
                        int nextState;
                        pickState:
                        {
                            // A pause request wins over requestedState for this frame;
                            // requestedState stays set and is taken up on a later frame.
                            if(pauseRequested)
                            {
                                pauseRequested = false;
                                switch(initialLevel)
                                {
                                    case 13:
                                    case 14:
                                    case 15:
                                        nextState = 12;
                                        break pickState;
                                    default:
                                        break;
                                }
                            }
                            // A nonzero requestedState is used as the next state directly. The
                            // update switch is skipped and the field cleared in the else branch
                            // further down.
                            nextState = requestedState;
                            if(nextState == 0)
                            {
                                update:
                                switch(initialLevel)
                                {
                                    // Boot state: allocates the two-slot save arrays, resets the
                                    // game, loads languages, settings and progress, prepares fonts
                                    // and sounds, registers the cheats, and then leaves through
                                    // 60, which resolves to splash state 55.
                                    case 1:
                                    {
                                        buttonIds = new int[2];
                                        slotBonusLeft = new int[2];
                                        savedItems = new byte[2][];
                                        cardData = new byte[2][];
                                        cardImages = new Image[2];
                                        keyGiven = true;
                                        savedFound = new byte[2][];
                                        awards = new boolean[15];
                                        targetRate = 30;
                                        resetGame();
                                        bonusFound = 0;
                                        clearAwards();
                                        // The /langs list alternates display name and code, so the
                                        // counts are halved; with an odd length the last entry is
                                        // ignored. With no list, both arrays share a single empty
                                        // entry, so index 0 is always present.
                                        String[] pairs = loadStrings("/langs", "");
                                        if(pairs != null)
                                        {
                                            int count = pairs.length / 2;
                                            languageNames = new String[count];
                                            languageCodes = new String[count];
                                            for(int li = 0; li < count; li++)
                                            {
                                                languageNames[li] = pairs[li << 1];
                                                languageCodes[li] = pairs[(li << 1) + 1];
                                            }
                                        }
                                        else
                                        {
                                            languageNames = languageCodes = new String[]{""};
                                        }
                                        // The service client is initialized only when hasService()
                                        // reports none.
                                        if(!hasService())
                                            ServiceClient.initialize(DDW.midlet);
                                        setSoundOn(false);

                                        // 读取设置与高分记录
                                        byte[] settings = loadRecord("b");
                                        // Settings record "b". Fields must be read in the order
                                        // they were written, and the leading int must be 20; any
                                        // other value leaves every default in place without
                                        // raising an error.
                                        if(settings != null)
                                        {
                                            DataInputStream in = new DataInputStream(new ByteArrayInputStream(settings));
                                            try
                                            {
                                                if(in.readInt() == 20)
                                                {
                                                    setSoundOn(in.readBoolean());
                                                    isLocked = in.readBoolean();
                                                    // The layout depends on getOperator(): with an
                                                    // operator the record holds nameLabel and a cursor
                                                    // offset pair, without one it holds playerName.
                                                    // Writing and reading must make the same choice.
                                                    if(getOperator() != null)
                                                    {
                                                        nameLabel = in.readUTF();
                                                        setCursorOffset(in.readInt(), in.readInt());
                                                    }
                                                    else
                                                    {
                                                        playerName = in.readUTF();
                                                    }
                                                    // The stored language code is matched against
                                                    // languageCodes; an unknown code leaves the current
                                                    // language unchanged.
                                                    String code = in.readUTF();
                                                    for(int li = 0; li < languageCodes.length; li++)
                                                    {
                                                        if(languageCodes[li].equals(code))
                                                        {
                                                            setLanguage(li);
                                                            break;
                                                        }
                                                    }
                                                    // Reads score and name pairs for two tables, row by
                                                    // row.
                                                    for(int table = 0; table < 2; table++)
                                                    {
                                                        for(int row = 0; row < highScores.length; row++)
                                                        {
                                                            highScores[table][row] = in.readInt();
                                                            highScoreNames[table][row] = in.readUTF();
                                                        }
                                                    }
                                                }
                                            }
                                            catch(Exception e)
                                            {
                                                // A failed read resets the scores and turns sound
                                                // off. Fields assigned before the failure, such as
                                                // isLocked or the name, keep the values already
                                                // read.
                                                resetHighScores();
                                                setSoundOn(false);
                                            }
                                            finally
                                            {
                                                try
                                                {
                                                    in.close();
                                                }
                                                catch(Exception ignored) { }
                                            }
                                        }
                                        settingsLoaded = true;

                                        // 读取游戏进度
                                        byte[] progress = loadRecord("a");
                                        if(progress != null)
                                        {
                                            DataInputStream in = new DataInputStream(new ByteArrayInputStream(progress));
                                            try
                                            {
                                                if(in.readInt() == 134)
                                                {
                                                    currentLevel = in.readInt();
                                                    savedState = in.readInt();
                                                    savedMode = in.readInt();
                                                    savedLevelValue = in.readInt();
                                                    savedProgress = in.readInt();
                                                    bonusFound = in.readInt();
                                                    viewX = in.readInt();
                                                    viewY = in.readInt();
                                                    cursorX = in.readInt();
                                                    cursorY = in.readInt();
                                                    // The per-level counters are not stored, so a
                                                    // restored level always starts them at 0.
                                                    levelBonus = 0;
                                                    levelHits = 0;
                                                    levelMisses = 0;
                                                    levelTaps = 0;
                                                    for(int k = 0; k < awards.length; k++)
                                                        awards[k] = in.readBoolean();
                                                    savedSetting = in.readInt();
                                                    isPaused = true;
                                                    refreshOptions();
                                                    keyGiven = in.readBoolean();
                                                    // chunkCount sets how many entries each per-slot
                                                    // array reads. Those arrays were allocated with two
                                                    // slots at boot, so a count above 2 throws and the
                                                    // catch below resets the game.
                                                    chunkCount = in.readInt();
                                                    dataLen = in.readInt();
                                                    for(int k = 0; k < chunkCount; k++)
                                                        savedItems[k] = readBytes(in);
                                                    for(int k = 0; k < chunkCount; k++)
                                                        cardData[k] = readBytes(in);
                                                    for(int k = 0; k < chunkCount; k++)
                                                        buttonIds[k] = in.readInt();
                                                    for(int k = 0; k < chunkCount; k++)
                                                        slotBonusLeft[k] = in.readInt();
                                                    edCount = in.readInt();
                                                    itemsFound = in.readInt();
                                                    wrongTaps = in.readInt();
                                                    dimension = in.readInt();
                                                    for(int k = 0; k < chunkCount; k++)
                                                        savedFound[k] = readBytes(in);
                                                    costValue = in.readInt();
                                                    totalScore = in.readInt();
                                                    saveData = readBytes(in);
                                                    chunkIndex = in.readInt();
                                                    comboBonus = in.readInt();
                                                    _levelValue = in.readInt();
                                                    // The level value is displayed multiplied by 1000,
                                                    // as it is after each state-14 hit.
                                                    setFlagged(formatScore(_levelValue * 1000));
                                                    visible = in.readBoolean();
                                                    extraCount = in.readInt();
                                                    helpShown = in.readBoolean();
                                                    hintShown = in.readBoolean();
                                                    tipShown = in.readBoolean();
                                                    storedLevel = in.readInt();
                                                    introShown = in.readBoolean();
                                                    storedChapter = in.readInt();
                                                    bonusShown = in.readBoolean();
                                                    // The four tables are read with readTable and
                                                    // replace whatever the fields held before.
                                                    awardTable = readTable(in);
                                                    progressTable = readTable(in);
                                                    unlockTable = readTable(in);
                                                    memoryShown = in.readBoolean();
                                                    statsTable = readTable(in);
                                                    savedBytes = readBytes(in);
                                                    // bonusFound is read a second time near the end of
                                                    // the record; this later value is the one that
                                                    // remains.
                                                    bonusFound = in.readInt();
                                                    if(cells == null)
                                                        cells = new byte[3][25];
                                                    if(rawData == null)
                                                        rawData = new byte[3];
                                                    // Stored cell by cell: for each of the 25 cells come
                                                    // its value, state and counter bytes. Reading row by
                                                    // row would scramble the grid.
                                                    for(int cell = 0; cell < 25; cell++)
                                                        for(int row = 0; row < 3; row++)
                                                            cells[row][cell] = in.readByte();
                                                    for(int k = 0; k < 3; k++)
                                                        rawData[k] = in.readByte();
                                                    focusIndex = in.readInt();
                                                    dialogIndex = in.readInt();
                                                    mistakes = in.readInt();
                                                    // lastCursor starts equal to cellCursor, so the
                                                    // first slide begins from the saved cell.
                                                    lastCursor = cellCursor = in.readInt();
                                                    memoryPhase = in.readInt();
                                                }
                                            }
                                            catch(Exception e)
                                            {
                                                // Any failure while reading progress discards it:
                                                // the game is reset and the bonus count and awards
                                                // cleared, even if part of the record was already
                                                // applied.
                                                resetGame();
                                                bonusFound = 0;
                                                clearAwards();
                                            }
                                            finally
                                            {
                                                try
                                                {
                                                    in.close();
                                                }
                                                catch(Exception ignored) { }
                                            }
                                        }
                                        initialized = true;
                                        isValidIndex(-1);
                                        silentCheck = false;
                                        // isBlocked(-1) runs twice, first with silentCheck false
                                        // (its negated result becomes needsSetup, which state 108
                                        // reads) and then with silentCheck true, whose result is
                                        // discarded.
                                        needsSetup = !isBlocked(-1);
                                        silentCheck = true;
                                        isBlocked(-1);
                                        // A selected provider of 255 means none. providerSet is
                                        // written only when hasService() is true; state 62 reads
                                        // it to choose between 57 and 63.
                                        boolean noProvider = selectedProvider == 255;
                                        if(hasService())
                                            providerSet = noProvider;
                                        loadSharedStrings();
                                        // Font 1 becomes cartSprite and font 0 largeFont.
                                        // largeFont is active by default and is the one used to
                                        // wrap the card-game caption.
                                        cartSprite = loadFont(1);
                                        largeFont = loadFont(0);
                                        setFonts(largeFont, cartSprite);
                                        activeFont = largeFont;
                                        int total = soundCount;
                                        sounds = new AudioClip[total];
                                        soundVolumes = new int[total];
                                        soundLoops = new int[total];
                                        // Slots start empty with volume 5 and loop count 1;
                                        // loading step 27 fills the clips later.
                                        for(int si = 0; si < total; si++)
                                        {
                                            sounds[si] = null;
                                            soundVolumes[si] = 5;
                                            soundLoops[si] = 1;
                                        }
                                        // Registers the cheat strings that the dispatch at the top
                                        // of the loop compares against.
                                        addCheat("#6364");
                                        addCheat("#3738");
                                        addCheat("#3739");
                                        addCheat("#7172");
                                        addCheat("#3000");
                                        addCheat("#4444");
                                        addCheat("#7898");
                                        addCheat("#9719");
                                        addCheat("#4686");
                                        addCheat("#4687");
                                        addCheat("#1111");
                                        addCheat("#2222");
                                        addCheat("#7879");
                                        addCheat("#7778");
                                        // 60 is a pass-through state that resolves to 55, where
                                        // the splash waits until splashUntil.
                                        setScene(1);
                                        nextState = 60;
                                        break;
                                    }

                                    // Menu states share one update. When the menu has a pending
                                    // state, only its low 16 bits are used: a popped value of
                                    // 0x10041 becomes 0x41. Otherwise the state is kept.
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
                                        updateMenu();
                                        if(hasPendingState)
                                        {
                                            nextState = popState() & 0xffff;
                                            break;
                                        }
                                        nextState = 0;
                                        break;

                                    // Item-finding mode. Each frame adds 100 ms, then either runs
                                    // gameplay, forwards keys to menus while delayed, or on key 22
                                    // goes to state 12.
                                    case 13:
                                        updateTimer(100);
                                        playTime += 100;
                                        if(!isPressed(22))
                                        {
                                            if(!delayed)
                                            {
                                                if(!isRibbonShowing())
                                                {
                                                    // The || chain stops at the first update that
                                                    // returns true, so on such a frame the later updates
                                                    // are skipped until the next frame.
                                                    if(updateRibbon() || updateStars() || updateEffects() || updatePopups())
                                                        needsRepaint = true;
                                                    tickAnimations(100);
                                                    // 提示箭头飞向目标物品
                                                    if(hintActive)
                                                    {
                                                        // The hint arrow closes a fraction of its gap each
                                                        // frame: new = target + gap × remaining / duration.
                                                        // The first frame keeps 1400/1501 of the gap. Once
                                                        // hintTimer is clamped at 1, the fraction is 1/2, so
                                                        // a gap of 40 goes 20, 10, 5, 2, 1, 0 and the arrow
                                                        // arrives exactly, because integer division
                                                        // truncates toward zero.
                                                        int duration = hintTimer + 1;
                                                        hintTimer = Math.max(1, hintTimer - 100);
                                                        int remaining = hintTimer;
                                                        int oldX = hintX;
                                                        int oldY = hintY;
                                                        if(!hintLanded)
                                                        {
                                                            // On arrival the arrow turns into the star animation
                                                            // sized to one tile; both the new and the old
                                                            // rectangles are repainted so that no arrow pixels
                                                            // remain.
                                                            if(hintX == hintTargetX && hintY == hintTargetY)
                                                            {
                                                                hintY += hintImageHeight() >> 1;
                                                                activeImage = null;
                                                                hintWidth = board.tileWidth;
                                                                starDelay = 3;
                                                                if(doorImage != null)
                                                                {
                                                                    activeImage = doorImage;
                                                                    hintX += starOffset - (hintWidth >> 1);
                                                                    hintY -= doorImage.getHeight() >> 1;
                                                                }
                                                                repaintArea(hintX, hintY, hintX + hintImageWidth(), hintY + hintImageHeight());
                                                                repaintArea(oldX, oldY, oldX + hintImageWidth(), oldY + hintImageHeight());
                                                                hintLanded = true;
                                                            }
                                                            else
                                                            {
                                                                Math.abs(((int)Clock.now() & 0x7ff) - 1024);
                                                                hintX = hintTargetX + (hintX - hintTargetX) * remaining / duration;
                                                                hintY = hintTargetY + (hintY - hintTargetY) * remaining / duration;
                                                                if(oldX != hintX || oldY != hintY)
                                                                    repaintArea(oldX, oldY, oldX + hintImageWidth(), oldY + hintImageHeight());
                                                            }
                                                        }
                                                        else if(starDelay <= 0)
                                                        {
                                                            // Advances the star frame on every fourth frame and
                                                            // wraps once the next frame would start past the
                                                            // image width: with 16-pixel tiles and a 64-pixel
                                                            // sheet it cycles through frames 0 to 4.
                                                            starDelay = 3;
                                                            starFrame++;
                                                            if(starFrame * board.tileWidth > doorImage.getWidth())
                                                                starFrame = 0;
                                                            repaintArea(oldX, oldY, oldX + hintImageWidth(), oldY + hintImageHeight());
                                                        }
                                                        else
                                                        {
                                                            starDelay--;
                                                        }
                                                    }
                                                    tickClock(100);
                                                    // The level ends when no items remain, the time is
                                                    // up or isFinished() says so; 85 is a pass-through
                                                    // state that resolves through nextLevelState().
                                                    if(deckSize == 0 || timeLeft() == 0 || isFinished())
                                                    {
                                                        nextState = 85;
                                                        break;
                                                    }
                                                    handleKeys(readKeys());
                                                    // Spends one hint, then picks a random remaining
                                                    // item and aims the arrow at the first unlocked tile
                                                    // holding it.
                                                    if(hintReady)
                                                    {
                                                        edCount--;
                                                        lacePieces++;
                                                        hintsUsed++;
                                                        repaintArea(hintX, hintY, hintX + hintImageWidth(), hintY + hintImageHeight());
                                                        // (nextInt() >>> 1) clears the sign bit, so the
                                                        // modulo always gives an index in [0, deckSize).
                                                        // Seeding with deadline2 makes the pick depend on
                                                        // the frame time.
                                                        Random random = new Random(deadline2);
                                                        byte item = buffer2[(random.nextInt() >>> 1) % deckSize];
                                                        int wanted = currentSkin.getTile(0, item);
                                                        int[] locked = cardLocked;
                                                        // Layers are scanned in index order and rows before
                                                        // columns; the first matching tile wins, and the
                                                        // labeled break leaves all three loops at once.
                                                        findTarget:
                                                        for(int layer = 0; layer < locked.length; layer++)
                                                        {
                                                            if(locked[layer] == 0)
                                                            {
                                                                Sprite map = layers[layer];
                                                                int cols = map.cols;
                                                                int rows = map.rows;
                                                                for(int row = 0; row != rows; row++)
                                                                {
                                                                    for(int col = 0; col != cols; col++)
                                                                    {
                                                                        if(map.getTile(col, row) == wanted)
                                                                        {
                                                                            int[] rect = board.getTileRect(col, row, layer);
                                                                            // getTileRect returns left, top, right, bottom, and
                                                                            // + binds tighter than >>, so this is the midpoint:
                                                                            // a tile spanning x from 32 to 48 gives 40.
                                                                            hintTargetX = rect[0] + rect[2] >> 1;
                                                                            hintTargetY = rect[1] + rect[3] >> 1;
                                                                            break findTarget;
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        starFrame = 0;
                                                        if(doorImage != null)
                                                            doorImage.getWidth();
                                                        hintLanded = false;
                                                        int offsetX;
                                                        int offsetY;
                                                        // Targets in the right half use the left-pointing
                                                        // image entering from x = 4, and the target is
                                                        // shifted left by one arrow width. Targets in the
                                                        // left half use the right-pointing image entering
                                                        // from x = 116.
                                                        if(hintTargetX >= board.width >> 1)
                                                        {
                                                            activeImage = background;
                                                            hintStartX = 4;
                                                            offsetX = hintImageWidth();
                                                            offsetY = hintImageHeight() + 10;
                                                            hintTargetX -= hintImageWidth();
                                                            starOffset = hintImageWidth();
                                                        }
                                                        else
                                                        {
                                                            activeImage = buffer;
                                                            hintStartX = 116;
                                                            offsetX = -hintImageWidth();
                                                            offsetY = hintImageHeight() + 10;
                                                            starOffset = 0;
                                                        }
                                                        hintWidth = hintImageWidth();
                                                        hintTargetY -= hintImageHeight() >> 1;
                                                        // The start y simplifies to viewY + 15 + arrow
                                                        // height, since topBarHeight cancels out: with a
                                                        // 12-pixel arrow and viewY 0 the arrow starts at y =
                                                        // 27.
                                                        hintStartY = topBarHeight + 5;
                                                        hintX = hintStartX + viewX + offsetX;
                                                        hintY = hintStartY + viewY - topBarHeight + offsetY;
                                                        hintTimer = 1500;
                                                        hintReady = false;
                                                        hintActive = true;
                                                        needsRepaint = true;
                                                    }
                                                    // Each pass bubbles the first item to index
                                                    // deckSize-1, a one-place left rotation;
                                                    // shuffleCount + 1 passes are made. With [a, b, c]
                                                    // and shuffleCount 0 the list becomes [b, c, a].
                                                    if(hasBonus && isPressed(21))
                                                    {
                                                        // 轮换待找物品顺序
                                                        for(int round = 0; round <= shuffleCount; round++)
                                                        {
                                                            for(int k = 0; k < deckSize - 1; k++)
                                                            {
                                                                byte swap = buffer2[k];
                                                                buffer2[k] = buffer2[k + 1];
                                                                buffer2[k + 1] = swap;
                                                            }
                                                        }
                                                        // The bonus message is requested again only when the
                                                        // rotation changes the layout's bonus result.
                                                        boolean bonusNow = layoutText();
                                                        if(hasBonus != bonusNow)
                                                        {
                                                            needsRedraw2 = true;
                                                            hasBonus = bonusNow;
                                                        }
                                                    }
                                                    else if(isPressed(14) || isPressed(5))
                                                    {
                                                        // Any tap cancels the hint first, whether or not it
                                                        // finds something.
                                                        hintActive = false;
                                                        repaintArea(hintX, hintY, hintX + hintImageWidth(), hintY + hintImageHeight());
                                                        activeImage = null;
                                                        hintLanded = false;
                                                        Sprite tiles = board;
                                                        int tapX = cursorX;
                                                        int tapY = cursorY;
                                                        int tileW = board.tileWidth;
                                                        // The tap covers a rectangle ending at the cursor
                                                        // and reaching tileWidth / tileDivX to the left and
                                                        // tileWidth / tileDivY above it.
                                                        int[] area = Sprite.makeRect(tapX - tileW / tileDivX, tapY - tileW / tileDivY, tapX, tapY);
                                                        // Tile range covered by the tap rectangle. The right
                                                        // and bottom edges are exclusive, hence the - 1:
                                                        // with 16-pixel tiles and x from 10 to 20, columns 0
                                                        // and 1 are checked.
                                                        int colFrom = area[0] / tiles.tileWidth;
                                                        int colTo = (area[2] - 1) / tiles.tileWidth;
                                                        int rowFrom = area[1] / tiles.tileHeight;
                                                        int rowTo = (area[3] - 1) / tiles.tileHeight;
                                                        int[] locked = cardLocked;
                                                        boolean hit = false;
                                                        search:
                                                        for(int layer = 0; layer < locked.length; layer++)
                                                        {
                                                            // Locked layers can't be hit; the first layer with a
                                                            // hit ends the whole search.
                                                            if(locked[layer] != 0)
                                                                continue;
                                                            Sprite map = layers[layer];
                                                            for(int row = rowFrom; row <= rowTo; row++)
                                                            {
                                                                for(int col = colFrom; col <= colTo; col++)
                                                                {
                                                                    int tile = map.getTile(col, row);
                                                                    // Listed items are checked before bonus ids, and
                                                                    // only the still-hidden prefix of each array is
                                                                    // searched, so tiles already found are ignored.
                                                                    int itemIndex = indexOf(buffer2, deckSize, tile);
                                                                    int bonusIndex = -1;
                                                                    if(itemIndex == -1)
                                                                        bonusIndex = indexOf(cardOrder, cardCount, tile);
                                                                    if(itemIndex != -1 || bonusIndex != -1)
                                                                    {
                                                                        int[] rect = board.getTileRect(col, row, layer);
                                                                        // Standard rectangle overlap test using exclusive
                                                                        // right and bottom edges; touching edges don't count
                                                                        // as a hit.
                                                                        if(area[0] < rect[2] && area[2] > rect[0] && area[1] < rect[3] && area[3] > rect[1])
                                                                        {
                                                                            if(itemIndex == -1)
                                                                            {
                                                                                // Bonus hit: decrements the hidden count, counts the
                                                                                // find, and shows a popup with the tile image (tile
                                                                                // - 1).
                                                                                cardCount--;
                                                                                setCounter(cardCount);
                                                                                bonusFound++;
                                                                                String popup;
                                                                                // Milestone finds 1, 5, 10 and 25 have their own
                                                                                // texts. Any other count uses texts[45] followed by
                                                                                // the count, so the third find reads texts[45] + "
                                                                                // 3".
                                                                                switch(bonusFound)
                                                                                {
                                                                                    case 1:
                                                                                        popup = texts[46];
                                                                                        break;
                                                                                    case 5:
                                                                                        popup = texts[47];
                                                                                        break;
                                                                                    case 10:
                                                                                        popup = texts[48];
                                                                                        break;
                                                                                    case 25:
                                                                                        popup = texts[49];
                                                                                        break;
                                                                                    default:
                                                                                        popup = new StringBuffer().append(texts[45]).append(" ").append(bonusFound).toString();
                                                                                        break;
                                                                                }
                                                                                showPopup(hudSprites[0], currentSkin.getTile(0, cardOrder[bonusIndex]) - 1, popup);
                                                                                // Moves the found id to index cardCount, just past
                                                                                // the hidden prefix, shifting the ids after it one
                                                                                // place left, so the array stays a permutation.
                                                                                if(bonusIndex != cardCount)
                                                                                {
                                                                                    byte taken = cardOrder[bonusIndex];
                                                                                    System.arraycopy(cardOrder, bonusIndex + 1, cardOrder, bonusIndex, cardCount - bonusIndex);
                                                                                    cardOrder[cardCount] = taken;
                                                                                }
                                                                                markDirtyTiles(cardOrder, cardCount, cardCount + 1);
                                                                                setData(cardOrder);
                                                                            }
                                                                            else
                                                                            {
                                                                                // Item hit. deckSize drops first, then the found id
                                                                                // moves to the new end: [a, b, c, d] with b found
                                                                                // becomes [a, c, d, b] with deckSize 3.
                                                                                deckSize--;
                                                                                setMode(deckSize);
                                                                                itemsFound++;
                                                                                showPopup(hudSprites[0], currentSkin.getTile(0, buffer2[itemIndex]) - 1, hintTexts[buffer2[itemIndex]]);
                                                                                if(itemIndex != deckSize)
                                                                                {
                                                                                    byte taken = buffer2[itemIndex];
                                                                                    System.arraycopy(buffer2, itemIndex + 1, buffer2, itemIndex, deckSize - itemIndex);
                                                                                    buffer2[deckSize] = taken;
                                                                                }
                                                                                markDirtyTiles(buffer2, deckSize, deckSize + 1);
                                                                                setItems(buffer2);
                                                                            }
                                                                            boolean bonusNow = layoutText();
                                                                            if(hasBonus != bonusNow)
                                                                            {
                                                                                needsRedraw2 = true;
                                                                                hasBonus = bonusNow;
                                                                            }
                                                                            hit = true;
                                                                            break search;
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        // A tap that hits nothing ends the current streak
                                                        // and clears the ribbon, even when it isn't counted
                                                        // as a new miss.
                                                        if(!hit)
                                                        {
                                                            int missX = cursorX;
                                                            int missY = cursorY;
                                                            // Tapping the same spot again doesn't count as
                                                            // another miss; lastTapX and lastTapY are reset to
                                                            // -1 after a hit, so a later miss there counts
                                                            // again.
                                                            if(lastTapX != missX || lastTapY != missY)
                                                            {
                                                                wrongTaps++;
                                                                lastTapX = missX;
                                                                lastTapY = missY;
                                                                // A slow miss (more than 2200 ms since the last
                                                                // quick one) may grant award 33 or 44, restarts the
                                                                // streak at 1 and resets both clocks to 0.
                                                                if(playTime - lastTapTime > 2200)
                                                                {
                                                                    if(canAward(33) && itemsFound >= 1 && wrongTaps >= 1)
                                                                    {
                                                                        grantAward(33);
                                                                        updatePageText();
                                                                    }
                                                                    else if(canAward(44) && itemsFound >= 1 && wrongTaps >= 2)
                                                                    {
                                                                        grantAward(44);
                                                                        updatePageText();
                                                                    }
                                                                    tapStreak = 1;
                                                                    playTime = 0;
                                                                    lastTapTime = 0;
                                                                }
                                                                else
                                                                {
                                                                    // 连续快速误点扣分
                                                                    tapStreak++;
                                                                    // The third quick miss in a row, and every one after
                                                                    // it, takes 30000 off the stage value and may grant
                                                                    // award 30.
                                                                    lastTapTime = playTime;
                                                                    if(tapStreak >= 3)
                                                                    {
                                                                        setStage(getStage() - 30000);
                                                                        if(canAward(30))
                                                                        {
                                                                            grantAward(30);
                                                                            updatePageText();
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                            // Keeps the longest streak before resetting the
                                                            // current one.
                                                            bestStreak = Math.max(currentStreak, bestStreak);
                                                            currentStreak = 0;
                                                            blinkPhase = 0;
                                                            frameTick = 0;
                                                            ribbonText = null;
                                                            ribbonValue = 0;
                                                            ribbonLines = null;
                                                            markMiss(this, cursorX, cursorY);
                                                        }
                                                        else
                                                        {
                                                            // A hit resets the miss tracking and extends the
                                                            // streak of consecutive hits.
                                                            lastTapX = -1;
                                                            lastTapY = -1;
                                                            tapStreak = 0;
                                                            currentStreak++;
                                                            playFoundEffect();
                                                        }
                                                    }
                                                    else
                                                    {
                                                        // Called only for its side effect; the result is
                                                        // discarded.
                                                        isPressed(21);
                                                    }
                                                }
                                            }
                                            else
                                            {
                                                // While delayed, keys 0 to 20 go to menuKey and
                                                // gameplay doesn't advance.
                                                handleKeys(readKeys());
                                                for(int key = 0; key < 21; key++)
                                                    if(isPressed(key))
                                                        menuKey(key);
                                                isPressed(21);
                                            }
                                            // Chooses the status message once per change:
                                            // texts[23] when a bonus exists and input isn't
                                            // delayed, otherwise nothing.
                                            if(needsRedraw2)
                                            {
                                                if(hasBonus && !delayed)
                                                {
                                                    messageImage = null;
                                                    message = texts[23];
                                                }
                                                else
                                                {
                                                    messageImage = null;
                                                    message = null;
                                                }
                                                needsRepaint = true;
                                                needsRedraw2 = false;
                                            }
                                            nextState = 0;
                                            break;
                                        }
                                        nextState = 12;
                                        break;

                                    // Cell-tapping mode. The level ends with 86 when isFinished()
                                    // holds or every cell is found; key 22 goes to state 12.
                                    case 14:
                                        if(!isPressed(22))
                                        {
                                            if(!delayed)
                                            {
                                                tickAnimations(100);
                                                tickClock(100);
                                                if(isFinished())
                                                {
                                                    nextState = 86;
                                                    break;
                                                }
                                                handleKeys(readKeys());
                                                if(chunkIndex == bufferedChunks.length)
                                                {
                                                    nextState = 86;
                                                    break;
                                                }
                                                if(isPressed(14) || isPressed(5))
                                                {
                                                    int length = saveData.length;
                                                    boolean hit = false;
                                                    for(int k = 0; k < length; k++)
                                                    {
                                                        // Only cells not yet found (saveData 0) are tested,
                                                        // and the first one containing the cursor is taken.
                                                        if(saveData[k] == 0)
                                                        {
                                                            int tileW = board.tileWidth;
                                                            int left = cellX[k] * tileW;
                                                            int tileH = board.tileHeight;
                                                            int top = cellY[k] * tileH;
                                                            // Cell k covers tiles at cellX[k] and cellY[k],
                                                            // right and bottom edges exclusive: with 16-pixel
                                                            // tiles, cell (3, 2) spans x 48 to 63 and y 32 to
                                                            // 47.
                                                            if(cursorX >= left && cursorY >= top && cursorX < left + tileW && cursorY < top + tileH)
                                                            {
                                                                saveData[k] = 1;
                                                                chunkIndex++;
                                                                if(chunkIndex == 1 && canAward(42))
                                                                {
                                                                    grantAward(42);
                                                                    updatePageText();
                                                                }
                                                                // Footer shows found/total, for example "3/20".
                                                                setFooter((new StringBuffer()).append("").append(chunkIndex).append("/").append(length).toString());
                                                                repaintArea(left, top, left + tileW, top + tileH);
                                                                hit = true;
                                                                break;
                                                            }
                                                        }
                                                    }
                                                    // Consecutive hits add a growing bonus and a miss
                                                    // resets it: three hits in a row add 1, 2 and 3,
                                                    // which is 6 to the level value, shown as 6000.
                                                    if(!hit)
                                                    {
                                                        comboBonus = 0;
                                                    }
                                                    else
                                                    {
                                                        _levelValue += ++comboBonus;
                                                        setFlagged(formatScore(_levelValue * 1000));
                                                        playFoundEffect();
                                                    }
                                                }
                                                else
                                                {
                                                    isPressed(21);
                                                }
                                            }
                                            else
                                            {
                                                handleKeys(readKeys());
                                                for(int key = 0; key < 21; key++)
                                                    if(isPressed(key))
                                                        menuKey(key);
                                                isPressed(21);
                                            }
                                            nextState = 0;
                                            break;
                                        }
                                        nextState = 12;
                                        break;

                                    // Card-matching mode on 25 cells. memoryPhase 0 accepts input,
                                    // 1 waits to compare an open pair, 2 waits for the cards to
                                    // turn, 3 asks for a final pick, and 4 ends the game.
                                    case 15:
                                        if(!isPressed(22))
                                        {
                                            memoryTick = (memoryTick + 1) % 100;
                                            // Phase 4 skips straight to the end handling below.
                                            if(memoryPhase != 4)
                                            {
                                                // Phase 1 ignores keys while a pair is being
                                                // compared, but the animations below keep running.
                                                if(memoryPhase != 1)
                                                {
                                                    if(!delayed)
                                                    {
                                                        // Each direction has two key indices. The corner
                                                        // keys 1, 3, 7 and 9 move along both axes in one
                                                        // slide.
                                                        if(isPressed(18) || isPressed(6))
                                                        {
                                                            clearCursor();
                                                            lastCursor = cellCursor;
                                                            moveHorizontal(1);
                                                            startSlide();
                                                        }
                                                        else if(isPressed(17) || isPressed(4))
                                                        {
                                                            clearCursor();
                                                            lastCursor = cellCursor;
                                                            moveHorizontal(-1);
                                                            startSlide();
                                                        }
                                                        else if(isPressed(15) || isPressed(2))
                                                        {
                                                            clearCursor();
                                                            lastCursor = cellCursor;
                                                            moveUp();
                                                            startSlide();
                                                        }
                                                        else if(isPressed(16) || isPressed(8))
                                                        {
                                                            clearCursor();
                                                            lastCursor = cellCursor;
                                                            moveDown();
                                                            startSlide();
                                                        }
                                                        else if(isPressed(1))
                                                        {
                                                            clearCursor();
                                                            lastCursor = cellCursor;
                                                            moveHorizontal(-1);
                                                            moveUp();
                                                            startSlide();
                                                        }
                                                        else if(isPressed(3))
                                                        {
                                                            clearCursor();
                                                            lastCursor = cellCursor;
                                                            moveHorizontal(1);
                                                            moveUp();
                                                            startSlide();
                                                        }
                                                        else if(isPressed(7))
                                                        {
                                                            clearCursor();
                                                            lastCursor = cellCursor;
                                                            moveHorizontal(-1);
                                                            moveDown();
                                                            startSlide();
                                                        }
                                                        else if(isPressed(9))
                                                        {
                                                            clearCursor();
                                                            lastCursor = cellCursor;
                                                            moveHorizontal(1);
                                                            moveDown();
                                                            startSlide();
                                                        }
                                                        else if(isPressed(14) || isPressed(5))
                                                        {
                                                            // Select key; its effect depends on the phase.
                                                            switch(memoryPhase)
                                                            {
                                                                case 0:
                                                                    // 翻开卡片，两张翻开后进入比对
                                                                    if(!sliding && cells[1][cellCursor] == 1 && secondCell == -1)
                                                                    {
                                                                        cells[1][cellCursor] = 4;
                                                                        cells[2][cellCursor] = 0;
                                                                        if(firstCell != -1)
                                                                        {
                                                                            secondCell = cellCursor;
                                                                            // A value-12 card stands in for the other card's
                                                                            // partner. The first other cell holding either
                                                                            // card's value is turned too and takes the 12's
                                                                            // place in the pair, while the 12 goes to thirdCell
                                                                            // and is marked matched only if the pair matches.
                                                                            if(cells[0][secondCell] == 12 || cells[0][firstCell] == 12)
                                                                            {
                                                                                for(int k = 0; k < 25; k++)
                                                                                {
                                                                                    if(k != firstCell && k != secondCell
                                                                                            && (cells[0][secondCell] == cells[0][k] || cells[0][firstCell] == cells[0][k]))
                                                                                    {
                                                                                        if(cells[0][secondCell] != 12)
                                                                                        {
                                                                                            thirdCell = firstCell;
                                                                                            firstCell = k;
                                                                                        }
                                                                                        else
                                                                                        {
                                                                                            thirdCell = secondCell;
                                                                                            secondCell = k;
                                                                                        }
                                                                                        cells[1][k] = 4;
                                                                                        cells[2][k] = 0;
                                                                                        break;
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                        else
                                                                        {
                                                                            firstCell = cellCursor;
                                                                        }
                                                                    }
                                                                    break;

                                                                case 3:
                                                                    // Final pick in phase 3. Cell index 12 is ignored;
                                                                    // any other cell records its value in rawData, shows
                                                                    // the caption for tickCount in a ribbon 128 pixels
                                                                    // wide, and moves to phase 4.
                                                                    if(cellCursor != 12)
                                                                    {
                                                                        rawData[tickCount] = cells[0][cellCursor];
                                                                        needsRepaint = true;
                                                                        memoryPhase = 4;
                                                                        Image sheet = backgroundImage;
                                                                        int sheetWidth = blinkState;
                                                                        byte picked = cells[0][cellCursor];
                                                                        String caption = texts[50 + tickCount];
                                                                        elapsed = 0;
                                                                        ribbonValue = picked;
                                                                        ribbonImage = sheet;
                                                                        ribbonCardWidth = sheetWidth;
                                                                        ribbonCardHeight = sheet.getHeight();
                                                                        ribbonLines = wrapText(largeFont, caption.toCharArray(), 128, null);
                                                                        memoryTick = 1;
                                                                        showBanner(0);
                                                                    }
                                                                    nextState = 0;
                                                                    // Leaves the whole update switch with nextState 0,
                                                                    // so the animation step below is skipped on this
                                                                    // frame.
                                                                    break update;

                                                                default:
                                                                    break;
                                                            }
                                                        }
                                                        else
                                                        {
                                                            isPressed(21);
                                                        }
                                                    }
                                                    else
                                                    {
                                                        for(int key = 0; key < 21; key++)
                                                            if(isPressed(key))
                                                                menuKey(key);
                                                        isPressed(21);
                                                    }
                                                }
                                                // 推进卡片的翻转动画
                                                for(int k = 0; k < 25; k++)
                                                {
                                                    // State codes: 4 turns up over four frames and then
                                                    // becomes 2 (face up); if it completes a pair, the
                                                    // phase moves to 1 and the time is recorded.
                                                    if(cells[1][k] == 4)
                                                    {
                                                        cells[2][k]++;
                                                        if(cells[2][k] >= 4)
                                                        {
                                                            cells[2][k] = 0;
                                                            cells[1][k] = 2;
                                                            if(secondCell != -1)
                                                            {
                                                                memoryPhase = 1;
                                                                revealTime = Clock.now();
                                                            }
                                                        }
                                                    }
                                                    // State 7 turns back down over four frames, its
                                                    // counter falling to -4, then becomes 0, or 1 if the
                                                    // cursor sits on that cell, and input resumes.
                                                    if(cells[1][k] == 7)
                                                    {
                                                        cells[2][k]--;
                                                        if(cells[2][k] <= -4)
                                                        {
                                                            cells[2][k] = 0;
                                                            cells[1][k] = 0;
                                                            if(k == cellCursor)
                                                                cells[1][k] = 1;
                                                            memoryPhase = 0;
                                                        }
                                                    }
                                                    // State 8 (matched) advances on even memoryTick
                                                    // values only; after six steps it becomes 3
                                                    // (removed) and increments focusIndex, with
                                                    // completion at 25.
                                                    if(cells[1][k] == 8 && memoryTick % 2 == 0)
                                                    {
                                                        cells[2][k]++;
                                                        if(cells[2][k] >= 6)
                                                        {
                                                            cells[2][k] = 0;
                                                            cells[1][k] = 3;
                                                            focusIndex++;
                                                            memoryPhase = 0;
                                                            if(focusIndex == 25)
                                                            {
                                                                memoryPhase = 3;
                                                                showBanner(2);
                                                                grantAward(memoryAward);
                                                            }
                                                            updatePageText();
                                                        }
                                                    }
                                                }
                                                // The highlight moves at the midpoint of a slide;
                                                // finishSlide() runs once the slide's frame count is
                                                // reached.
                                                if(sliding)
                                                {
                                                    slideFrame++;
                                                    slideX += slideStepX;
                                                    slideY += slideStepY;
                                                    if(slideFrame == slideFrames >> 1 || slideFrames == 1)
                                                    {
                                                        clearCursor();
                                                        if(cells[1][cellCursor] == 0)
                                                            cells[1][cellCursor] = 1;
                                                    }
                                                    if(slideFrame >= slideFrames)
                                                    {
                                                        sliding = false;
                                                        finishSlide();
                                                    }
                                                }
                                                switch(memoryPhase)
                                                {
                                                    case 0:
                                                        // A count of 24 also completes the game while in
                                                        // phase 0.
                                                        if(focusIndex == 24)
                                                        {
                                                            memoryPhase = 3;
                                                            showBanner(2);
                                                            grantAward(memoryAward);
                                                            updatePageText();
                                                        }
                                                        break;

                                                    case 1:
                                                        // 翻开一秒后比对两张卡片
                                                        if(Clock.now() - revealTime > 1000)
                                                        {
                                                            // Compares the values of the two cells. A match sets
                                                            // both to state 8 for +10 points and may grant award
                                                            // 43; a mismatch sets both to state 7 for -1 point,
                                                            // not going below 0.
                                                            if(cells[0][firstCell] == cells[0][secondCell])
                                                            {
                                                                cells[1][secondCell] = 8;
                                                                cells[1][firstCell] = 8;
                                                                dialogIndex += 10;
                                                                if(thirdCell != -1)
                                                                {
                                                                    cells[1][thirdCell] = 8;
                                                                    cells[2][thirdCell] = 0;
                                                                    thirdCell = -1;
                                                                }
                                                                if(canAward(43))
                                                                    grantAward(43);
                                                                memoryPhase = 2;
                                                            }
                                                            else
                                                            {
                                                                mistakes++;
                                                                memoryPhase = 2;
                                                                cells[1][secondCell] = 7;
                                                                cells[1][firstCell] = 7;
                                                                dialogIndex--;
                                                                if(dialogIndex < 0)
                                                                    dialogIndex = 0;
                                                            }
                                                            // Score shown as dialogIndex × 1000: two matches
                                                            // then three mismatches give 17, shown as 17000. The
                                                            // pair slots are cleared for the next pair.
                                                            setFlagged(formatScore(dialogIndex * 1000));
                                                            cells[2][secondCell] = 0;
                                                            cells[2][firstCell] = 0;
                                                            secondCell = -1;
                                                            firstCell = -1;
                                                        }
                                                        break;

                                                    default:
                                                        break;
                                                }
                                                nextState = 0;
                                                break;
                                            }
                                            // Phase 4: once the ribbon has closed, the score and
                                            // mistakes are stored as results and the state moves
                                            // to 87.
                                            updateTimer(100);
                                            needsRepaint = true;
                                            if(!isRibbonShowing())
                                            {
                                                costValue = dialogIndex * 1000;
                                                resultMistakes = mistakes;
                                                endMemoryGame();
                                                nextState = 87;
                                                break;
                                            }
                                            nextState = 0;
                                            break;
                                        }
                                        nextState = 12;
                                        break;

                                    // Shutdown state; it is also the target for any state the
                                    // update switch doesn't know.
                                    case 20:
                                        stopSounds();
                                        stopGame();
                                        nextState = 0;
                                        break;

                                    // Opens the link and returns to state 3.
                                    case 24:
                                        openLink(getLinkUrl());
                                        nextState = 3;
                                        break;

                                    // Same menu update as the first menu group; these states are
                                    // the ones the service calls return to.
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
                                        updateMenu();
                                        if(hasPendingState)
                                        {
                                            nextState = popState() & 0xffff;
                                            break;
                                        }
                                        nextState = 0;
                                        break;

                                    // Starts an asynchronous sign-in and waits in state 52. The
                                    // outcome selects 35 or 36, and backing out selects 36.
                                    case 34:
                                    {
                                        String user = userName;
                                        String pass = password;
                                        successState = 35;
                                        failureState = 36;
                                        nextState = 52;
                                        backState = 36;
                                        service.signIn(user, pass, this);
                                        break;
                                    }

                                    case 38:
                                    {
                                        nextState = 52;
                                        int selection = getSelection();
                                        successState = 39;
                                        failureState = 40;
                                        backState = 37;
                                        service.sendSelection(selection, null, this);
                                        break;
                                    }

                                    case 41:
                                    {
                                        successState = 42;
                                        failureState = 43;
                                        backState = 100;
                                        // Leaderboard name is "Chapter" plus the chapter number,
                                        // such as "Chapter3" for chapter 3.
                                        String board = new StringBuffer().append("Chapter").append(chapter).toString();
                                        service.fetchScores(board, 0, this);
                                        nextState = 52;
                                        break;
                                    }

                                    case 44:
                                    {
                                        int value;
                                        int boardChapter;
                                        // A pendingScore of -1 or below means none is pending, so
                                        // the current score and chapter are submitted instead.
                                        if(pendingScore <= -1)
                                        {
                                            value = score;
                                            boardChapter = scoreChapter;
                                        }
                                        else
                                        {
                                            value = pendingScore;
                                            boardChapter = pendingChapter;
                                        }
                                        successState = 45;
                                        failureState = 46;
                                        backState = 46;
                                        service.submitScore(value, new StringBuffer().append("Chapter").append(boardChapter).toString(), this);
                                        nextState = 52;
                                        break;
                                    }

                                    case 47:
                                    {
                                        String lobbyUri = ((MIDlet)DDW.midlet).getAppProperty("PCS-Game-Lobby-URI");
                                        String gameUri = ((MIDlet)DDW.midlet).getAppProperty("PCS-Game-DDW");
                                        String link;
                                        // The link is the lobby URI followed by the game URI, or
                                        // null when either app property is absent; openLink gets
                                        // it either way.
                                        if(lobbyUri != null && gameUri != null)
                                            link = new StringBuffer().append(lobbyUri).append(gameUri).toString();
                                        else
                                            link = null;
                                        openLink(link);
                                        nextState = 27;
                                        break;
                                    }

                                    case 55:
                                        // Splash holds until splashUntil, then goes to 108, which
                                        // picks the setup or start path.
                                        if(Clock.now() >= splashUntil)
                                        {
                                            nextState = 108;
                                            break;
                                        }
                                        nextState = 0;
                                        break;

                                    case 56:
                                        nextState = 64;
                                        break;

                                    case 59:
                                        if(getOperator() == null)
                                        {
                                            // 本地高分榜：插入末位后冒泡排序
                                            int table = dataLen - 1;
                                            String name = getPlayerName();
                                            int value = score;
                                            if(value > highScores[table][6])
                                            {
                                                highScoreNames[table][6] = name;
                                                highScores[table][6] = value;
                                                boolean sorted;
                                                do
                                                {
                                                    sorted = true;
                                                    for(int k = 0; k < 6; k++)
                                                    {
                                                        if(highScores[table][k] < highScores[table][k + 1])
                                                        {
                                                            int swapScore = highScores[table][k];
                                                            highScores[table][k] = highScores[table][k + 1];
                                                            highScores[table][k + 1] = swapScore;
                                                            String swapName = highScoreNames[table][k];
                                                            highScoreNames[table][k] = highScoreNames[table][k + 1];
                                                            sorted = false;
                                                            highScoreNames[table][k + 1] = swapName;
                                                        }
                                                    }
                                                } while(!sorted);
                                            }
                                        }
                                        else if(!skipService && (getServiceFlags() & 1) != 0)
                                        {
                                            // With the service enabled, operators "SPR" and "NXT"
                                            // submit directly through 44; any other operator goes
                                            // to 58.
                                            if(!getOperator().equals("SPR") && !getOperator().equals("NXT"))
                                            {
                                                nextState = 58;
                                                break;
                                            }
                                            nextState = 44;
                                            break;
                                        }
                                        nextState = 91;
                                        break;

                                    case 65:
                                        // Waits until splashUntil unless key 5 or 14 is pressed,
                                        // then goes to 3, or to 78 when standalone.
                                        if(Clock.now() < splashUntil && !isPressed(5) && !isPressed(14))
                                        {
                                            nextState = 0;
                                            isPressed(21);
                                            break;
                                        }
                                        if(!isStandalone())
                                        {
                                            nextState = 3;
                                            break;
                                        }
                                        nextState = 78;
                                        break;

                                    // Any state not listed goes to 20, which stops the game.
                                    default:
                                        nextState = 20;
                                        break;
                                }
                            }
                            else
                            {
                                // A requested state is used once and then cleared.
                                requestedState = 0;
                            }
                        }
                        if(nextState != 0)
                        {
                            // 解析中转状态，直到得到稳定的目标状态
                            int state;
                            // Pass-through states are followed until one maps to itself. For
                            // example 108 goes to 62, then 63, then 2 when no provider is ready,
                            // and 2 is kept. Each state in a chain must lead to one that maps to
                            // itself.
                            do
                            {
                                state = nextState;
                                switch(state)
                                {
                                    // Online entry. Outside standalone mode, with service flags
                                    // set and an operator, it signs in through wait state 52 when
                                    // no user id is stored, or goes straight to 30. Every other
                                    // path ends at 61, which leads on through 64 to 65.
                                    case 28:
                                        if(!isStandalone())
                                        {
                                            if(getServiceFlags() > 0 && getOperator() != null)
                                            {
                                                if(service == null)
                                                    service = new ServiceClient();
                                                skipService = true;
                                                if(getUserId().equals(""))
                                                {
                                                    nextState = 52;
                                                    successState = 30;
                                                    failureState = 29;
                                                    cancelState = 51;
                                                    backState = 56;
                                                    prepareLogin();
                                                    break;
                                                }
                                                nextState = 30;
                                                break;
                                            }
                                        }
                                        else
                                        {
                                            skipService = true;
                                        }
                                        nextState = 61;
                                        break;

                                    case 60:
                                        nextState = 55;
                                        break;

                                    case 61:
                                        nextState = 64;
                                        break;

                                    // Goes to 57 only when a service exists and a provider is set;
                                    // otherwise to 63 and then 2.
                                    case 62:
                                        if(hasService())
                                        {
                                            boolean ready;
                                            if(!hasService())
                                                ready = false;
                                            else
                                                ready = providerSet;
                                            if(ready)
                                            {
                                                nextState = 57;
                                                break;
                                            }
                                        }
                                        nextState = 63;
                                        break;

                                    case 63:
                                        nextState = 2;
                                        break;

                                    case 64:
                                        nextState = 65;
                                        break;

                                    // Clears the bonus count and awards, then resumes the saved
                                    // state if a level exists, or the next level's state.
                                    case 78:
                                        bonusFound = 0;
                                        clearAwards();
                                        if(currentLevel != -1)
                                        {
                                            nextState = savedState;
                                            break;
                                        }
                                        nextState = nextLevelState();
                                        break;

                                    // Resets the game; without an operator the player's name is
                                    // asked for in 68 first.
                                    case 79:
                                        resetGame();
                                        if(getOperator() == null)
                                        {
                                            nextState = 68;
                                            break;
                                        }
                                        nextState = 78;
                                        break;

                                    // 89 and 90 choose save slot 0 or 1 and then fall through to
                                    // the shared next-level step.
                                    case 89:
                                    case 90:
                                        dessertCount = state - 89;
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
                                        nextState = nextLevelState();
                                        break;

                                    // Arms a hint only while hints remain, then resumes the
                                    // current game's state.
                                    case 84:
                                        if(edCount > 0)
                                            hintReady = true;
                                        else
                                            hintReady = false;
                                        nextState = gameState();
                                        break;

                                    case 88:
                                        nextState = 4;
                                        break;

                                    // 101 to 107 set chapters 1 to 7; with an operator and the
                                    // service enabled, that chapter's scores are fetched first.
                                    case 101:
                                    case 102:
                                    case 103:
                                    case 104:
                                    case 105:
                                    case 106:
                                    case 107:
                                        chapter = state - 101 + 1;
                                        if(getOperator() != null && !skipService)
                                        {
                                            nextState = 41;
                                            break;
                                        }
                                        nextState = 9;
                                        break;

                                    // needsSetup was computed at boot from isBlocked(-1).
                                    case 108:
                                        if(needsSetup)
                                        {
                                            nextState = 109;
                                            break;
                                        }
                                        nextState = 62;
                                        break;

                                    default:
                                        nextState = state;
                                        break;
                                }
                            } while(state != nextState);

                            // 离开当前状态时的处理
                            int current = this.initialLevel;
                            // Leaving a state clears its message and titles; staying in the same
                            // state keeps them.
                            if(current != nextState)
                            {
                                message = null;
                                messageImage = null;
                                messageTitle = null;
                                titleImage = null;
                            }
                            // Exit actions keyed on the state being left.
                            switch(current)
                            {
                                // Leaving 2 turns sound on or off according to the selection.
                                case 2:
                                    if(nextState != current)
                                    {
                                        if(getSelection() == 1)
                                            setSoundOn(true);
                                        else
                                            setSoundOn(false);
                                        isValidIndex(-1);
                                    }
                                    break;

                                // Selecting 1 toggles sound, playing clip 0 when it turns on and
                                // stopping all clips when it turns off.
                                case 4:
                                    if(getSelection() == 1)
                                    {
                                        if(!soundOn)
                                        {
                                            setSoundOn(true);
                                            playSound(0, false);
                                        }
                                        else
                                        {
                                            setSoundOn(false);
                                            stopSounds();
                                        }
                                        isValidIndex(-1);
                                    }
                                    break;

                                case 5:
                                case 57:
                                {
                                    int selection = getSelection();
                                    // A selection of 255 means no choice was made, so the language
                                    // is kept.
                                    if(selection != 255)
                                    {
                                        setLanguage(selection);
                                        isValidIndex(-1);
                                    }
                                    break;
                                }

                                // Selection 1 toggles sound, playing clip 2 when it turns on.
                                // Otherwise going to 17 freezes time and ends the game, and going
                                // to 95 only ends it.
                                case 12:
                                    if(getSelection() == 1)
                                    {
                                        setSoundOn(!soundOn);
                                        if(soundOn)
                                            playSound(2, false);
                                        isValidIndex(-1);
                                        break;
                                    }
                                    if(nextState != 17)
                                    {
                                        if(nextState == 95)
                                            endGame();
                                        break;
                                    }
                                    freezeTime();
                                    endGame();
                                    break;

                                case 13:
                                    // Runs onRestart only when the new state equals the old one.
                                    if(current == nextState)
                                        onRestart();
                                    break;

                                case 29:
                                case 30:
                                    // Selection 1 turns the online service off for the session.
                                    skipService = getSelection() == 1;
                                    break;

                                case 32:
                                    // The text typed in 32 becomes the user name, and in 33 the
                                    // password; 34 uses both.
                                    userName = inputTexts[1];
                                    break;

                                case 33:
                                    password = inputTexts[1];
                                    break;

                                case 52:
                                    // Leaving the wait state while a state is pending cancels the
                                    // request and replaces the client with a new one.
                                    if(hasPendingState)
                                    {
                                        service.cancel();
                                        service = new ServiceClient();
                                    }
                                    break;

                                case 68:
                                    // The typed name is kept only on selection 1.
                                    if(getSelection() == 1)
                                        playerName = inputTexts[1];
                                    isValidIndex(-1);
                                    break;

                                case 69:
                                    if(nextState == 3)
                                    {
                                        freezeTime();
                                        endGame();
                                    }
                                    break;

                                case 92:
                                    // Leaving 92 unregistered resets and saves the trial.
                                    if(!isRegistered())
                                    {
                                        resetTrial();
                                        saveTrial();
                                    }
                                    break;

                                default:
                                    break;
                            }

                            // 进入新状态时切换场景
                            switch(nextState)
                            {
                                // Menu and service states all use scene 2.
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
                                    setScene(2);
                                    break;

                                // Play states stop sounds and fall through to the pause states;
                                // all of them pick the scene of the current game type from
                                // gameState().
                                case 13:
                                case 14:
                                case 15:
                                    stopSounds();
                                case 12:
                                case 69:
                                    switch(gameState())
                                    {
                                        case 13:
                                            setScene(6);
                                            break;
                                        case 14:
                                            setScene(7);
                                            break;
                                        case 15:
                                            setScene(8);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;

                                case 17:
                                    // The scene depends on keyGiven, which loading step 32 clears
                                    // once it has set up a new level.
                                    if(!keyGiven)
                                    {
                                        setScene(13);
                                        break;
                                    }
                                    setScene(14);
                                    break;

                                case 18:
                                case 91:
                                case 96:
                                case 97:
                                    setScene(2);
                                    break;

                                case 55:
                                    setScene(9);
                                    break;

                                case 65:
                                    setScene(11);
                                    break;

                                case 92:
                                    setScene(15);
                                    break;

                                case 94:
                                    setScene(16);
                                    break;

                                case 95:
                                    setScene(17);
                                    break;

                                default:
                                    break;
                            }
                            // The transition is committed only after all exit and entry actions
                            // have run, and handleCommand is told the old and new states.
                            previousState = this.initialLevel;
                            this.initialLevel = nextState;
                            if(isSelected2())
                                handleCommand(previousState, this.initialLevel);
                        }
                    }
                    else
                    {
                        // 分步加载资源，每帧最多 100 毫秒
                        long time0 = Clock.now();
                        // Works through queued load commands, at least one per frame and more
                        // while under 100 ms. Any command number not listed does nothing but still
                        // advances the queue.
                        if(queueHead != commandStream.length)
                        {
                            do
                            {
                                // Stops cleanly when the queue ends partway through the time
                                // budget.
                                if(queueHead >= commandStream.length)
                                    break;
                                command:
                                switch(commandStream[queueHead])
                                {
                                    case 1: // '\001'
                                        loadSharedStrings();
                                        break;

                                    case 2: // '\002'
                                        loadMenuStrings();
                                        break;

                                    case 4: // '\004'
                                        candleImage = loadImage("/menucard.png");
                                        break;

                                    case 5: // '\005'
                                        dialogImage = loadImage("/mainmenulogoribbon.png");
                                        boxImage = loadImage("/mainmenulogoribbon.png");
                                        break;

                                    case 7: // '\007'
                                        // Builds the 128-pixel footer once. The bar is tiled from
                                        // x = 0 and a last copy is drawn flush with the right edge
                                        // to cover any leftover gap: a 50-pixel bar lands at 0, 50
                                        // and 100, then 78. Anchor 20 is TOP|LEFT.
                                        if(footerImage == null)
                                        {
                                            chairImage = loadImage("/bottombar.png");
                                            Image bar = chairImage;
                                            footerImage = Image.createImage(128, bar.getHeight());
                                            Graphics g = footerImage.getGraphics();
                                            for(int j = 0; j < footerImage.getWidth(); j += bar.getWidth())
                                                g.drawImage(bar, j, 0, 20);

                                            g.drawImage(bar, footerImage.getWidth() - bar.getWidth(), 0, 20);
                                        }
                                        break;

                                    case 8: // '\b'
                                        bottomImage2 = loadImage("/mainmenulogoribbon.png");
                                        break;

                                    case 10: // '\n'
                                        setTheme(13);
                                        break;

                                    case 11: // '\013'
                                        setTheme(15);
                                        break;

                                    case 12: // '\f'
                                        setTheme(14);
                                        break;

                                    case 13: // '\r'
                                        barCenter = loadImage("/photo.png");
                                        barTile = loadImage("/ribboncenter.png");
                                        barCap = loadImage("/ribbonleft.png");
                                        barCapRight = loadImage("/ribbonright.png");
                                        // The ribbon timer and blink state start from fixed values
                                        // here, before any ribbon is shown.
                                        elapsed = 2000;
                                        bagImage = loadImage("/actionbt.png");
                                        blinkPhase = -1;
                                        frameTick = 0;
                                        break;

                                    case 14: // '\016'
                                        isValidIndex(-1);
                                        isBlocked(-1);
                                        break;

                                    case 15: // '\017'
                                    {
                                        DataInputStream in = openResource(curTitle);
                                        try
                                        {
                                            // The skin is parsed from the stream, and the finally
                                            // block closes it even if parsing throws.
                                            currentSkin = new Sprite(in);
                                        }
                                        finally
                                        {
                                            in.close();
                                        }
                                        hintTexts = splitLines(curSubtitle);
                                        cardOrder = dessertCount != -1 ? cardData[dessertCount] : null;
                                        cardCount = dessertCount != -1 ? slotBonusLeft[dessertCount] : 0;
                                        // A fresh order puts ids bonus to bonus+cardLimit-1 in
                                        // order, then from slot bonusValue on writes the
                                        // out-of-range ids counted from rows - cardLimit. With
                                        // limit 4, bonus 16, bonusValue 2 and 20 rows this gives
                                        // [16, 17, 18, 19] with cardCount 2.
                                        if(cardOrder == null)
                                        {
                                            cardOrder = new byte[cardLimit];
                                            for(int j = 0; j < cardOrder.length; j++)
                                                cardOrder[j] = (byte)(j + bonus);

                                            int tile = currentSkin.rows - cardLimit;
                                            int freeSlot = bonusValue;
                                            for(int k = 0; k < cardOrder.length; tile++)
                                            {
                                                if(tile < bonus || tile >= bonus + bonusValue)
                                                {
                                                    cardOrder[freeSlot] = (byte)tile;
                                                    freeSlot++;
                                                }
                                                k++;
                                            }

                                            cardCount = cardOrder.length;
                                            for(int k2 = 0; k2 < cardLimit; k2++)
                                                if(cardOrder[k2] < bonus || cardOrder[k2] >= bonus + bonusValue)
                                                {
                                                    cardCount--;
                                                    markDirtyTiles(cardOrder, k2, k2 + 1);
                                                }

                                            setData(cardOrder);
                                            setCounter(cardCount);
                                        }
                                        else
                                        {
                                            // A restored order only needs the tiles of
                                            // already-found bonus ids marked.
                                            markDirtyTiles(cardOrder, cardCount, cardOrder.length);
                                        }
                                        // A deckSize of 0 means a new level: the cells are reset
                                        // and the deck refilled to getMaxCount(). Otherwise the
                                        // tiles of items already found are marked.
                                        if(deckSize == 0)
                                        {
                                            initVisibleIndexes();
                                            resetAllCells();
                                            deckSize = getMaxCount();
                                            setMode(deckSize);
                                        }
                                        else
                                        {
                                            markDirtyTiles(buffer2, deckSize, getMaxCount());
                                            setData(cardOrder);
                                        }
                                        setItems(buffer2);
                                        hasBonus = layoutText();
                                        // Award 35 is granted when a bonus exists and award 31 can
                                        // no longer be granted.
                                        if(!canAward(31) && hasBonus && canAward(35))
                                            grantAward(35);
                                        updatePageText();
                                        break;
                                    }

                                    case 16: // '\020'
                                    {
                                        // The board spans from boardHeight down to the bottom bar
                                        // on a 128 by 160 area: with a 20-pixel bar and
                                        // boardHeight 30 the map is 128 wide and 110 high.
                                        int mapBottom = 160 - bottomBarImage.getHeight();
                                        loadResources(curText, false);
                                        rebuildMap(0, boardHeight, 128, mapBottom - boardHeight);
                                        setViewport(cellWidth2, cellHeight2, gridOffsetX, gridOffsetY);
                                        if(dirty2)
                                        {
                                            centerCursor();
                                            dirty2 = false;
                                        }
                                        break;
                                    }

                                    case 17: // '\021'
                                        setTileImage(loadImage("/cursor.png"), 3);
                                        overlayImage = loadImage(null);
                                        buffer = loadImage("/hintarrowright.png");
                                        background = loadImage("/hintarrowleft.png");
                                        doorImage = loadImage("/stars.png");
                                        break;

                                    case 18: // '\022'
                                        backTileMap = cartSprite;
                                        // boardHeight sums twice the tile-map columns, twice the
                                        // color count, twice one less than the border color count,
                                        // plus 2: 10 columns, 3 colors and 2 borders give 30.
                                        // boardWidth subtracts similar spacing terms and three
                                        // glyph widths from 128.
                                        boardHeight = (backTileMap.cols << 1) + (colors.length << 1) + (bottomBorderColors.length - 1 << 1) + 2;
                                        drawer = cartSprite;
                                        barWidth = 3 * drawer.measure(sampleText.toCharArray(), 0, 1);
                                        boardWidth = 128 - (colors.length << 1) - barWidth - (keyCodes.length - 1 << 1) - keyCodes.length - (keyCodes.length - 1) - 4;
                                        break;

                                    case 20: // '\024'
                                        buttonSprite = new Sprite(loadImage("/check.png"));
                                        break;

                                    case 21: // '\025'
                                    {
                                        loadResources(dialogTitle, false);
                                        int bottomHeight = bottomBarImage.getHeight();
                                        // The map sits between the top image and the bottom bar; -
                                        // binds before >>, so 160 - 40 - 20 gives 100, halved to a
                                        // map 50 pixels high starting at y 90.
                                        int topHeight = 160 - bottomImage.getHeight() - bottomHeight >> 1;
                                        rebuildMap(0, 160 - bottomHeight - topHeight, 128, topHeight);
                                        setViewport(0, board.tileHeight >> 1, board.tileWidth / 3, 0);
                                        if(visible)
                                        {
                                            centerCursor();
                                            visible = false;
                                        }
                                        setTileImage(loadImage("/marker.png"), 36);
                                        break;
                                    }

                                    case 22: // '\026'
                                    {
                                        // Resource layout: an ignored int, the cell size in bytes
                                        // and the cell count, then for each cell its x byte, y
                                        // byte and data. A restored saveData is kept so that
                                        // earlier finds survive.
                                        DataInputStream in = openResource(promptText);
                                        try
                                        {
                                            in.readInt();
                                            int cellSize = in.readInt();
                                            int totalCells = in.readInt();
                                            cellX = new byte[totalCells];
                                            cellY = new byte[totalCells];
                                            bufferedChunks = new byte[totalCells][];
                                            if(saveData == null)
                                                saveData = new byte[totalCells];

                                            visibleFlags = new boolean[totalCells];
                                            for(int j = 0; j < totalCells; j++)
                                            {
                                                cellX[j] = in.readByte();
                                                cellY[j] = in.readByte();
                                                bufferedChunks[j] = new byte[cellSize];
                                                in.readFully(bufferedChunks[j]);
                                            }

                                            setFooter((new StringBuffer()).append("").append(chunkIndex).append("/").append(totalCells).toString());
                                            setFlagged(formatScore(_levelValue * 1000));
                                        }
                                        finally
                                        {
                                            in.close();
                                        }
                                        updatePageText();
                                        break;
                                    }

                                    case 23: // '\027'
                                        setTileImage(loadImage("/cursor.png"), 3);
                                        overlayImage = loadImage(null);
                                        break;

                                    case 24: // '\030'
                                        if(imagePaths != null)
                                        {
                                            int k = 0;
                                            while(k < 3)
                                            {
                                                if(rawData[k] == -1)
                                                {
                                                    k++;
                                                    continue;
                                                }

                                                backgroundImage = loadImage(imagePaths[k]);
                                                fontHeight = backgroundImage.getHeight();
                                                blinkState = backgroundImage.getWidth() / 12;
                                                if(cardWidth == 0)
                                                    cardWidth = blinkState + (blinkState >> 1);
                                                int spacing = cardWidth;
                                                int gap = cardWidth;
                                                int length = ((Object[]) null).length;
                                                break command;
                                            }

                                            // The sheet width is split into twelve equal columns.
                                            // A cardWidth of 0 defaults to one and a half columns:
                                            // 20 gives 30.
                                            backgroundImage = loadImage(imagePaths[tickCount]);
                                            fontHeight = backgroundImage.getHeight();
                                            blinkState = backgroundImage.getWidth() / 12;
                                            if(cardWidth == 0)
                                                cardWidth = blinkState + (blinkState >> 1);
                                        }
                                        setFlagged(formatScore(dialogIndex * 1000));
                                        break;

                                    case 25: // '\031'
                                        updatePageText();
                                        break;

                                    case 27: // '\033'
                                        // Each slot is loaded only if empty, so repeated runs of
                                        // this step don't reload.
                                        if(!hasSound(0))
                                            loadSound("/menus.mid", 0);
                                        if(!hasSound(1))
                                            loadSound("/ingame.mid", 1);
                                        if(!hasSound(2))
                                            loadSound("/collect.mid", 2);
                                        break;

                                    case 28: // '\034'
                                        cardImage = loadImage("/iplay.png");
                                        tintColor = 0xffffff;
                                        break;

                                    case 30: // '\036'
                                        cardImage = loadImage("/splash.png");
                                        tintColor = 0xffffff;
                                        break;

                                    case 31: // '\037'
                                        leafImage = loadImage("/awardcheck.png");
                                        cakeImage = loadImage("/arrowup.png");
                                        giftImage = loadImage("/arrowdown.png");
                                        break;

                                    case 32: // ' '
                                        // 根据关卡表初始化新关卡
                                        if(keyGiven)
                                        {
                                            int slots = getFrameCount();
                                            int limit;
                                            if(currentLevel < levelTable.length)
                                                limit = levelTable[currentLevel][getFrameCount() + 1];
                                            else
                                                limit = 0;
                                            int valueCount = getFrameCount();
                                            int values[] = new int[valueCount];
                                            if(currentLevel < levelTable.length)
                                            {
                                                for(int i22 = 0; i22 < valueCount; i22++)
                                                    values[i22] = levelTable[currentLevel + i22 + 1][4];
                                            }
                                            int extraCounts = getFrameCount();
                                            int extras[] = new int[extraCounts];
                                            if(currentLevel < levelTable.length)
                                            {
                                                for(int i22 = 0; i22 < extraCounts; i22++)
                                                    extras[i22] = levelTable[currentLevel + i22 + 1][6];
                                            }
                                            int hintTotal = getCurrentCode();
                                            int positionCount = getFrameCount();
                                            int positions[][] = new int[positionCount][2];
                                            if(currentLevel < levelTable.length)
                                            {
                                                for(int i22 = 0; i22 < positionCount; i22++)
                                                {
                                                    positions[i22][0] = levelTable[currentLevel + i22 + 1][2];
                                                    positions[i22][1] = levelTable[currentLevel + i22 + 1][3];
                                                }
                                            }
                                            int level;
                                            if(currentLevel < levelTable.length)
                                                level = levelTable[currentLevel][getFrameCount() + 3];
                                            else
                                                level = 0;
                                            chunkCount = slots;
                                            dessertCount = -1;
                                            dishCount = limit;
                                            setLevel(dishCount);
                                            setStage(dishCount + costValue);
                                            buttonIds = values;
                                            dimension = timeLeft();
                                            edCount = hintTotal;
                                            lacePieces = 0;
                                            keyGiven = false;
                                            dataLen = level;
                                        }
                                        break;

                                    case 33: // '!'
                                        // Each image is loaded only if not yet loaded.
                                        if(okKeyImage == null)
                                            okKeyImage = loadImage("/menupossk.png");
                                        if(backArrowImage == null)
                                            backArrowImage = loadImage("/backarrow.png");
                                        if(cancelKeyImage == null)
                                            cancelKeyImage = loadImage("/menunegsk.png");
                                        break;

                                    case 34: // '"'
                                    {
                                        int cardsCount = getFrameCount();
                                        String bannerRes[] = new String[cardsCount];
                                        if(currentLevel < levelTable.length)
                                        {
                                            for(int i22 = 0; i22 < cardsCount; i22++)
                                                bannerRes[i22] = labelsList2[levelTable[currentLevel + 1 + i22][1]];

                                        }
                                        // Loads one image per slot whose path resolves to a
                                        // non-null entry.
                                        for(int i22 = 0; i22 < chunkCount; i22++)
                                            if(bannerRes[i22] != null)
                                                cardImages[i22] = loadImage(bannerRes[i22]);

                                        loadImage(null);
                                        checkImage = loadImage("/check.png");
                                        arrowLeftImage = loadImage("/arrowleft.png");
                                        arrowRightImage = loadImage("/arrowright.png");
                                        break;
                                    }

                                    case 35: // '#'
                                        cellHeight = barCenter.getHeight();
                                        panelWidth = barCenter.getWidth();
                                        choiceFont = cartSprite;
                                        // Margins are one eighth of the panel width and one
                                        // thirty-second of its height: with a 120 by 96 panel,
                                        // marginX is 15, marginY is 3 and bottomEdge is 105.
                                        marginX = panelWidth >> 3;
                                        marginY = cellHeight >> 5;
                                        bottomEdge = panelWidth - marginX;
                                        rightEdge = cellHeight - marginY - getTopBarHeight();
                                        delayed = false;
                                        break;

                                    case 36: // '$'
                                    {
                                        String cardRes;
                                        // The frame image comes from the next row only when its
                                        // column 0 equals 14; otherwise loadImage receives null.
                                        if(levelTable[currentLevel + 1][0] == 14)
                                            cardRes = labelsList2[levelTable[currentLevel + 1][1]];
                                        else
                                            cardRes = null;
                                        frameImage2 = loadImage(cardRes);
                                        loadImage(null);
                                        break;
                                    }

                                    default:
                                        break;
                                }
                                // Progress is reported after every command as queueHead out of the
                                // queue length.
                                queueHead++;
                                setOrigin(queueHead, commandStream.length);
                            } while(Clock.now() - time0 < 100L);
                        }
                        else
                        {
                            // With the queue finished, the stream is released.
                            commandStream = null;
                        }
                        if(isSelected2())
                            handleCommand(previousState, initialLevel);
                    }
                }
                catch(Exception e)
                {
                    // Any exception during a frame's logic stops the game; the loop itself still
                    // finishes the frame.
                    stopGame();
                }
            }

            frames++;
            // serviceRepaints() returns only after the repaint is done, so a frame is drawn before
            // the pause check and the sleep.
            repaint();
            serviceRepaints();
            candleTimer++;
            boolean first;
            synchronized(this)
            {
                // Pause: mark, report 2, and block in wait() until another thread calls notify on
                // this object. startTime is then set to -1.
                if(pauseState == 1)
                {
                    markStatusFlags();
                    pauseState = 2;
                    notifyDirty();
                    try
                    {
                        wait();
                    }
                    catch(Exception ignored) { }
                    Clock.now();
                    startTime = -1L;
                }
                else if(pauseState == 3)
                {
                    markStatusFlags();
                    notifyDirty();
                    Clock.now();
                    startTime = -1L;
                    pauseState = 0;
                }
                first = true;
            }

            // 每帧 100 毫秒，至少休眠 5 毫秒
            do
            {
                // Sleeps until 100 ms after deadline2. The first pass always sleeps at least 5 ms,
                // even when the frame overran: a 30 ms frame sleeps 70 ms, while a 120 ms frame
                // sleeps 5 ms and then proceeds.
                long tc = Clock.now();
                int delay = (int)(100 - (tc - deadline2));
                if(first)
                {
                    first = false;
                    delay = Math.max(5, delay);
                }
                if(delay <= 0)
                {
                    deadline2 = tc;
                    char bufs[][] = buffers;
                    // Once a second the frame count replaces the shown value, if that display is
                    // on, and the count restarts.
                    if(tc - fpsStart > 1000L)
                    {
                        if(bufs[0] != null)
                            bufs[0] = Integer.toString(frames).toCharArray();
                        frames = 0;
                        fpsStart = tc;
                    }
                    if(bufs[2] != null)
                    {
                        // The memory figures are cast to int before being turned into text.
                        bufs[2] = Integer.toString((int)Runtime.getRuntime().totalMemory()).toCharArray();
                        bufs[1] = Integer.toString((int)Runtime.getRuntime().freeMemory()).toCharArray();
                    }
                    break;
                }

                try
                {
                    Thread.sleep(delay);
                }
                catch(Exception ignored) { }
            } while(true);
        }
        // Runs once running is false: the MIDlet is told it's destroyed, if it's set.
        if(DDW.midlet != null) {
            ((MIDlet)DDW.midlet).notifyDestroyed();
        }
    }

//</editor-fold>

}
