/*
 * Drives the whole game from one thread: each 100 ms frame it applies any pending typed command,
 * ages the key states and then, while holding paintLock, either advances a numbered state machine
 * or runs a slice of the loading script until isEmpty reports true. The state machine covers
 * startup, splash screens, menus, online requests and three play modes: tapping listed items on a
 * layered tile map (state 13), tapping unfound object cells (state 14) and a 25-card matching
 * board (state 15). Each frame's chosen next state is first resolved through a chain of
 * pass-through states. Exit actions then run for the old state and a screen mode is set for the
 * new one, before gameState changes and handleAction is told. Settings and progress are read
 * from record stores "b" and "a" in the startup state, and pause requests are served at the end of
 * every frame under the object's own monitor.
 */
package com.ixtatec.ddw;

import com.ixtatec.scores.BitmapFont;
import com.ixtatec.scores.DDW;
import com.ixtatec.scores.ScoreWorker;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * One instance is both the drawing surface and the Runnable whose run method drives every frame.
 * Nearly all game state lives in its fields, and the loop writes that state while holding
 * paintLock.
 */
public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    /**
     * Loop condition of run. It is volatile, so a change made by another thread is seen on the
     * next pass; once it is false the loop ends and the MIDlet is asked to destroy itself.
     */
    volatile boolean running;
    /**
     * Read at the end of every frame under this object's monitor. Value 1 pauses audio, saves
     * state, becomes 2 and blocks in wait() until notified. Value 3 pauses audio and saves without
     * blocking, then returns to 0.
     */
    volatile int pauseRequest;
    /**
     * Held for the whole update step of each frame, so another thread that takes it only sees
     * state between frames.
     */
    private Object paintLock;
    public int canvasHeight;
    public int canvasWidth;
    private static boolean soundEnabled;
    private static Image cardSheet;
    /**
     * Rows are read starting at levelIndex. The row at levelIndex holds level-wide values (time,
     * stage number), and each following row describes one stage: column 0 its type, column 1 an
     * index into cardNames, columns 2 and 3 a position, and columns 4 and 6 further values.
     */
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
    private static Image overlayImage;
    private static boolean timeDirty;
    /**
     * Number of frames a board scroll lasts in state 15. The cursor cell is swapped on the
     * half-way frame.
     */
    private static int flipFrames;
    private static int minBonus;
    public static int globalState;
    public static boolean globalFlag;
    static Image ribbonRightImage;
    static Image photoImage;
    static Image ribbonCenterImage;
    static Image ribbonLeftImage;
    protected boolean hintRequested;
    /**
     * Set to 1 through 7 by pass-through states 101 through 107. It names the leaderboard
     * requested in state 41 as "Chapter" followed by the number.
     */
    protected int chapter;
    protected int timerValue;
    protected boolean needsRedraw;
    protected int tapCount;
    protected int itemsFound;
    private boolean isLocked;
    private Image hintImage;
    /**
     * Holds the command strings compared at the top of the loop; commandIndex picks an entry from
     * it.
     */
    private Vector commandList;
    private char[][] textBuffers;
    /**
     * Indexed [table][entry]. State 59 treats index 6 as the lowest kept score and keeps the table
     * sorted in descending order, with highScoreNames swapped in step.
     */
    private int[][] highScores;
    private char[] charBuffer;
    private int[] scratchValues;
    private BitmapFont objectTiles;
    private Thread gameThread;
    /**
     * Loading script: each code is one loading step. Steps run from scriptIndex for up to 100 ms
     * per frame, and the array is set to null once every step has run.
     */
    private short[] scriptCodes;
    private String[][] highScoreNames;
    private char[][] wrappedText;
    private Image hintArrowLeft;
    private String[][] menuTable;
    private boolean pendingDraw;
    private boolean canSave;
    private boolean pauseRequested;
    private Image hintArrowRight;
    private boolean audioProbeSilent;
    private Image starsImage;
    private boolean hintActive;
    /**
     * Item ids of the current state 13 round. The first itemsLeft entries are still to be found;
     * each found item is moved to the slot just past that prefix.
     */
    private byte[] items;
    private int scriptIndex;
    private String[] itemNames;
    private Image[] stageImages;
    /**
     * Slot 0 holds the frame-rate readout, slot 2 total memory and slot 1 free memory. A null slot
     * is hidden; any non-null slot is overwritten with fresh numbers by the frame pacer.
     */
    private char[][] debugTexts;
    private boolean hintArrived;
    /**
     * Board cell of the second face-up card in state 15, or -1 while only one or no card is up.
     */
    private int secondCard;
    private long compareStartTime;
    /**
     * Sized [3][25]. Row 0 holds each cell's card face, row 1 its animation state and row 2 its
     * animation frame counter.
     */
    private byte[][] cardBoard;
    private int bonusShown;
    private boolean urlOpened;
    /**
     * Cycles 0 to 99 in state 15. Cards in animation state 8 advance only on even ticks.
     */
    private int animTick;
    private BitmapFont headerFont;
    /**
     * Bonus item ids. The first bonusCount entries are still to be found, and found ones are moved
     * past that prefix, as with items.
     */
    private byte[] bonusItems;
    private int headerTextWidth;
    private boolean gameAbandoned;
    /**
     * Counts taps in state 13 that hit something; a tap that hits nothing resets it to zero after
     * maxMissStreak keeps the longest run.
     */
    private int missStreak;
    private String itemTilesPath;
    private int[] levelScores;
    /**
     * Board cell of the first face-up card in state 15, or -1 when none is up.
     */
    private int firstCard;
    private int cardSetIndex;
    private BitmapFont titleFont;
    private String playerName;
    /**
     * Index 0 to 24 of the highlighted board cell.
     */
    private int cursorCell;
    private String mainMapPath;
    private int level;
    private String itemNamesPath;
    private int previousCursorCell;
    private boolean boardScrolling;
    private int padding;
    private int hintsUsed;
    private int scrollFrame;
    private String[] resourceNames;
    private int matchScore;
    /**
     * Cell of card face 12 drawn into a pair through the joker rule, or -1. It plays the matched
     * animation together with the pair and is then cleared.
     */
    private int jokerCard;
    private int bonusCount;
    /**
     * Card board phase: 0 picking cards, 1 waiting one second before comparing, 2 waiting for
     * flip-back or match animations, 3 board finished and a final card can be picked, 4 showing
     * the end popup.
     */
    private int matchState;
    private int bonusFirstId;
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
    private int progressSteps;
    private int itemsLeft;
    /**
     * Milliseconds of play in state 13, advanced by 100 each frame. A miss tap resets it to 0 when
     * the gap since the previous miss exceeds 2200 ms, so it measures time between misses.
     */
    private int playTime;
    private int lastTapTime;
    private int scrollY;
    /**
     * Current state of the machine in run. Value 0 is never stored, because 0 as a next value
     * means "stay".
     */
    private int gameState;
    private int previousState;
    private int scrollStepX;
    /**
     * State that pass-through state 78 returns to when a level is in progress (levelIndex not -1).
     */
    private int savedState;
    private int scrollStepY;
    private int hintFrameWidth;
    private int hintTargetY;
    private int hintX;
    private int timeFieldWidth;
    private int rotateCount;
    private int headerHeight;
    private int scrollX;
    private int maxMissStreak;
    private int hintY;
    /**
     * Last miss tap position, together with lastTapX. Both are set to -1 after a hit, so the next
     * miss counts wherever it lands.
     */
    private int lastTapY;
    /**
     * bonusPoolSize, bonusFirstId and bonusRange shape the bonus pool built in loading step 15:
     * ids from bonusFirstId up to, but not including, bonusFirstId + bonusRange are the ones
     * counted in bonusCount.
     */
    private int bonusRange;
    private int bonusPoolSize;
    private int lastTapX;
    private int extraScore;
    private int hintFrame;
    private int lifetimeScore;
    private int lifetimeRounds;
    private int mismatches;
    private int itemCapacity;
    private int hintTargetX;
    private int matchAward;
    private int frameCount;
    /**
     * Index into commandList of a command waiting to be applied, or -1. Indices 0 and 1 toggle
     * debug readouts instead of looking up a string.
     */
    private int commandIndex;
    private int cardWidth;
    /**
     * Row of the current level in levelTable, or -1 when no level is in progress, which state 78
     * checks.
     */
    private int levelIndex;
    /**
     * Misses made within 2200 ms of each other. From the third one on, each such miss takes 30
     * seconds off the time limit.
     */
    private int quickTaps;
    private int cardHeight;
    public int photoMarginY;
    public BitmapFont[] layers;
    public Player musicPlayer;
    public BitmapFont activeMap;
    public BitmapFont[] labelFonts;
    /**
     * One byte per card set slot. Loading step 24 looks for the first slot that is not -1, and
     * picking a card in matchState 3 stores that card's face in the slot of cardSetIndex.
     */
    public byte[] configBytes;
    /**
     * True while online features are in use. It decides between the leaderboard fetch (41) and the
     * plain chapter screen (9) in states 101 to 107.
     */
    public boolean onlineActive;
    public int dragTime;
    public Image statusIcon;
    public Image softkeyIcon;
    public int lastScore;
    public int lastChapter;
    public int currentTrack;
    public int prevTrack;
    public int photoHeight;
    public int photoWidth;
    public int photoMarginX;
    public Image topBarImage;
    public int[] layerHidden;
    public long lastFrameTime;
    public byte[][] dataBlobs;
    public boolean canRotate;
    public BitmapFont smallFont;
    public String statusText;
    public Image frameImage;
    public String onlineUser;
    public Image softkeyBar;
    public BitmapFont largeFont;
    public int[] loopCounts;
    public BitmapFont currentFont;
    public boolean timerFrozen;
    public String softkeyText;
    /**
     * While true, loading step 32 reads fresh level parameters from levelTable and then clears it,
     * so those parameters are set once per level.
     */
    public boolean newLevel;
    public String[] keyNames;
    public String[] musicTypes;
    public boolean loaded;
    /**
     * Running total of bonus items found. Counts of 1, 5, 10 and 25 select their own popup
     * messages.
     */
    public int bonusFound;
    public boolean soundOn;
    /**
     * Incremented once per card that finishes the matched animation (state 8). The board ends at
     * 25, or at 24 while matchState is 0.
     */
    public int pairsMatched;
    public boolean settingsLoaded;
    public boolean vibrationEnabled;
    /**
     * A value above -1 is submitted in state 44 together with recordY, in preference to
     * lastScore and lastChapter.
     */
    public int pendingScore;
    public boolean overlayOpen;
    /**
     * Targets of an online request: the success, fail, alternate and cancel states that the
     * request outcome leads to after the waiting state 52.
     */
    public int onlineSuccessState;
    public int onlineFailState;
    public int onlineAltState;
    /**
     * When nonzero, it replaces the state's own choice for one frame and is then cleared.
     */
    public int forcedState;
    public int dragSpeed;
    public int cursorX;
    public int cardSpacing;
    public int viewY;
    public int lastRank;
    public int viewX;
    public int timeBonus;
    public int lastMistakes;
    public int viewTop;
    public int dragY;
    public int cursorY;
    public int dragX;
    int photoInnerWidth;
    boolean[] awards;
    ScoreWorker menu;
    byte[][] savedItems;
    /**
     * Guards keyStates and previousKeys while the loop copies and ages them.
     */
    Object syncLock;
    byte[] awardProgress;
    Hashtable flagsTable;
    String loginName;
    boolean[] objectVisible;
    Image[] stageIcons;
    byte[][] savedBonusItems;
    int[] savedBonusCounts;
    Hashtable dataTable;
    String loginPassword;
    /**
     * Time in milliseconds until which splash states 55 and 65 hold.
     */
    long splashEndTime;
    boolean pendingCenter;
    Image levelPreview;
    int popupTimer;
    int popupFrame;
    int popupMode;
    int popupCard;
    int popupWidth;
    int popupHeight;
    int backgroundColor;
    int tutorialStep;
    int tutorialPage;
    int photoInnerHeight;
    int lastKeyCode;
    char[][] popupLines;
    byte[][] savedFound;
    Hashtable cacheTable;
    /**
     * Objects found in state 14. The mode ends once it equals objectFrames.length.
     */
    int foundCount;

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
                        debugTexts[0] = debugTexts[0] == null ? "N/A".toCharArray() : null;
                        break;
                    }
                    case 1: {
                        // Both memory slots take the new value based on slot 2, so they always
                        // show and hide together.
                        debugTexts[1] = debugTexts[2] = debugTexts[2] == null ? "N/A".toCharArray() : null;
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
                                    setSlotScore(itemsLeft);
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
                                    if (configBytes != null) configBytes[cardSetIndex] = 0;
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
                        // the game restarts.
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
                            restartGame();
                        }

                        // Freezes or unfreezes the timer, only in the two search modes.
                        if (command.equals("#7898") && (gameState == 13 || gameState == 14)) {
                            timerFrozen = !timerFrozen;
                        }

                        // Refills the item list to its full capacity and recomputes whether
                        // rotation is possible. needsRedraw makes the status line update later in
                        // the same frame.
                        if (command.equals("#9719") && gameState == 13) {
                            itemCapacity = items.length;
                            buildVisibleRows();
                            canRotate = buildSummary();
                            needsRedraw = true;
                        }

                        // Restores the level's hint allowance and clears the count of hints taken.
                        if (command.equals("#4687") && gameState == 13) {
                            chainCount = getStepValue();
                            hintsTaken = 0;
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

            // Any exception thrown inside this block is caught at its end and restarts the game.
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
                            // A nonzero forcedState is taken as next in place of the state's own
                            // logic. The else branch at the end clears it, so it acts for one
                            // frame only.
                            next = forcedState;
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
                                            modeNames = new String[halfLength];
                                            for (; langIndex < halfLength; langIndex++) {
                                                actionLabels[langIndex] = langsData[langIndex << 1];
                                                modeNames[langIndex] = langsData[(langIndex << 1) + 1];
                                            }
                                        } else {
                                            actionLabels = modeNames = new String[]{""};
                                        }
                                        if (!isStandalone()) {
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
                                                        for (int langIndex = 0; langIndex < modeNames.length; langIndex++) {
                                                            if (modeNames[langIndex].equals(lang)) {
                                                                setLanguage(langIndex);
                                                                break;
                                                            }
                                                        }
                                                        // Each entry is a score int followed by its name,
                                                        // table 0 first and then table 1.
                                                        for (int table = 0; table < 2; table++) {
                                                            for (int entry = 0; entry < highScores.length; entry++) {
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
                                                        chainCount = stream.readInt();
                                                        itemsFound = stream.readInt();
                                                        int index = 0;
                                                        tapCount = stream.readInt();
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
                                                        hasBonus2 = stream.readBoolean();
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
                                        if (isStandalone()) {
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
                                        setMode2(1);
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
                                        if (!isCellActive(22)) {
                                            if (!overlayOpen) {
                                                // While a popup is shown, none of the rest runs,
                                                // including tickTimer, so the round's timer stands
                                                // still.
                                                if (!isBelowLimit()) {
                                                    // Holding a direction or the special input marks the
                                                    // screen dirty, so scrolling gets redrawn.
                                                    if (isDownHeld() || isRightHeld() || isLeftHeld() || isSpecialActive()) {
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
                                                                hintY += backgroundHeight() >> 1;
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
                                                                invalidateWorld(hintX, hintY, hintX + backgroundWidth(), hintY + backgroundHeight());
                                                                invalidateWorld(oldX, oldY, oldX + backgroundWidth(), oldY + backgroundHeight());
                                                                hintArrived = true;
                                                            } else {
                                                                Math.abs(((int) System.currentTimeMillis() & 0x7ff) - 1024);
                                                                // The gap to the target shrinks by remaining /
                                                                // previousTime, truncated. For example, x 200
                                                                // towards 100 with 1400/1501 gives 100 + 93 = 193.
                                                                // Once hintTime sits at 1, each frame halves the gap
                                                                // (1/2) until truncation closes it.
                                                                hintX = hintTargetX + (hintX - hintTargetX) * remaining / previousTime;
                                                                hintY = hintTargetY + (hintY - hintTargetY) * remaining / previousTime;
                                                                if (oldX != hintX || oldY != hintY) {
                                                                    invalidateWorld(oldX, oldY, oldX + backgroundWidth(), oldY + backgroundHeight());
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
                                                            invalidateWorld(oldX, oldY, oldX + backgroundWidth(), oldY + backgroundHeight());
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
                                                    // Pending settings are written every tick while the
                                                    // round runs.
                                                    saveSettings(pendingSettings());
                                                    // A hint costs one from chainCount and counts in
                                                    // hintsTaken and hintsUsed. The Random is seeded
                                                    // with the frame time, so the pick depends on the
                                                    // moment of the request.
                                                    if (hintRequested) {
                                                        chainCount--;
                                                        hintsTaken++;
                                                        hintsUsed++;
                                                        invalidateWorld(hintX, hintY, hintX + backgroundWidth(), hintY + backgroundHeight());
                                                        Random random = new Random(lastFrameTime);
                                                        // The shift clears the sign bit, so the modulo is
                                                        // never negative. The pick is always one of the
                                                        // items not yet found.
                                                        byte item = items[(random.nextInt() >>> 1) % itemsLeft];
                                                        int tile = objectTiles.cellAt(0, item);
                                                        int[] hidden = this.layerHidden;
                                                        // Visible layers (layerHidden 0) are scanned row by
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
                                                        if (starsImage != null) {
                                                            starsImage.getWidth();
                                                        }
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
                                                            offsetX = backgroundWidth();
                                                            offsetY = backgroundHeight() + 10;
                                                            hintTargetX -= backgroundWidth();
                                                            hintOffsetX = backgroundWidth();
                                                        } else {
                                                            hintImage = hintArrowRight;
                                                            hintBaseX = canvasWidth - canvasWidth / 10;
                                                            offsetX = -backgroundWidth();
                                                            offsetY = backgroundHeight() + 10;
                                                            hintOffsetX = 0;
                                                        }
                                                        hintFrameWidth = backgroundWidth();
                                                        hintTargetY -= backgroundHeight() >> 1;
                                                        // The start point is the arrow base shifted by the
                                                        // view position and the arrow size, so the glide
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
                                                    if (canRotate && isCellActive(21)) {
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
                                                    } else if (isCellActive(14) || isCellActive(5)) {
                                                        hintActive = false;
                                                        invalidateWorld(hintX, hintY, hintX + backgroundWidth(), hintY + backgroundHeight());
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
                                                        int[] hidden = this.layerHidden;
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
                                                                                    setSlotTime(bonusCount);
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
                                                                                    setLabel(labelFonts[0], objectTiles.cellAt(0, bonusItems[bonusIndex]) - 1, message);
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
                                                                                    setSlotExtra(bonusItems);
                                                                                } else {
                                                                                    itemsLeft--;
                                                                                    setSlotScore(itemsLeft);
                                                                                    itemsFound++;
                                                                                    setLabel(labelFonts[0], objectTiles.cellAt(0, items[itemIndex]) - 1,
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
                                                                                    setSlotData(items);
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
                                                        // A miss counts in tapCount only when the cursor has
                                                        // moved since the last miss, so repeated taps on one
                                                        // spot count once.
                                                        if (hit == 0) {
                                                            int missX = this.cursorX;
                                                            int missY = this.cursorY;
                                                            if (lastTapX != missX || lastTapY != missY) {
                                                                tapCount++;
                                                                lastTapX = missX;
                                                                lastTapY = missY;
                                                                // Misses more than 2200 ms apart start a new run.
                                                                // For example, misses at playTime 5000, then 1000
                                                                // (after the reset to 0), then 2500: the gaps are
                                                                // 5000, 1000 and 1500, so quickTaps goes 1, 2, 3 and
                                                                // the third miss costs time.
                                                                if (playTime - lastTapTime > 2200) {
                                                                    if (isEnabled(33) && itemsFound >= 1 && tapCount >= 1) {
                                                                        setFocus(33);
                                                                        showMessage();
                                                                    } else if (isEnabled(44) && itemsFound >= 1 && tapCount >= 2) {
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
                                                                        setTimeLimit(timeLimit() - 30000);
                                                                        if (isEnabled(30)) {
                                                                            setFocus(30);
                                                                            showMessage();
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                            // The hit run ends here; maxMissStreak keeps its
                                                            // longest length, and the popup fields are cleared
                                                            // before the tap effect is spawned.
                                                            maxMissStreak = Math.max(missStreak, maxMissStreak);
                                                            missStreak = 0;
                                                            popupMode = 0;
                                                            popupFrame = 0;
                                                            captionFont = null;
                                                            popupCard = 0;
                                                            popupLines = null;
                                                            spawnTapEffect(this, this.cursorX, this.cursorY);
                                                        } else {
                                                            // A hit forgets the last miss position and the
                                                            // quick-miss run, and lengthens the hit run.
                                                            lastTapX = -1;
                                                            lastTapY = -1;
                                                            quickTaps = 0;
                                                            missStreak++;
                                                            startFade();
                                                        }
                                                    } else if (isCellActive(21)) {}
                                                }
                                            } else {
                                                // Only keys 0 to 20 reach the overlay; keys 21 and
                                                // 22 are not forwarded.
                                                saveSettings(pendingSettings());
                                                for (int key = 0; key < 21; key++) {
                                                    if (isCellActive(key)) {
                                                        handleDialogKey(key);
                                                    }
                                                }
                                                if (!isCellActive(21)) {}
                                            }
                                            // The status line shows messages[23] only while
                                            // rotation is possible and no overlay is open;
                                            // otherwise it is cleared.
                                            if (needsRedraw) {
                                                if (canRotate && !overlayOpen) {
                                                    statusIcon = null;
                                                    statusText = messages[23];
                                                } else {
                                                    statusIcon = null;
                                                    statusText = null;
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
                                        if (!isCellActive(22)) {
                                            if (!overlayOpen) {
                                                updateCursor(100);
                                                tickTimer(100);
                                                if (isNegative()) {
                                                    next = 86;
                                                    break;
                                                }
                                                saveSettings(pendingSettings());
                                                if (foundCount == objectFrames.length) {
                                                    next = 86;
                                                    break;
                                                }
                                                // Unfound objects are tested in index order, and the
                                                // first whose cell contains the cursor is marked
                                                // found.
                                                if (isCellActive(14) || isCellActive(5)) {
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
                                                } else if (isCellActive(21)) {}
                                            } else {
                                                int key = 0;
                                                saveSettings(pendingSettings());
                                                for (; key < 21; key++) {
                                                    if (isCellActive(key)) {
                                                        handleDialogKey(key);
                                                    }
                                                }
                                                if (!isCellActive(21)) {}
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
                                        if (!isCellActive(22)) {
                                            animTick = (animTick + 1) % 100;
                                            if (matchState != 4) {
                                                if (matchState != 1) {
                                                    if (!overlayOpen) {
                                                        // Keys 18/6, 17/4, 15/2 and 16/8 move right, left,
                                                        // up and down; 1, 3, 7 and 9 move diagonally. Every
                                                        // move clears the old marker, records the old cell
                                                        // and marks the new one.
                                                        if (isCellActive(18) || isCellActive(6)) {
                                                            clearDirtyFlag();
                                                            previousCursorCell = cursorCell;
                                                            moveColumn(1);
                                                            updateTiming();
                                                        } else if (isCellActive(17) || isCellActive(4)) {
                                                            clearDirtyFlag();
                                                            previousCursorCell = cursorCell;
                                                            moveColumn(-1);
                                                            updateTiming();
                                                        } else if (isCellActive(15) || isCellActive(2)) {
                                                            clearDirtyFlag();
                                                            previousCursorCell = cursorCell;
                                                            moveCursorUp();
                                                            updateTiming();
                                                        } else if (isCellActive(16) || isCellActive(8)) {
                                                            clearDirtyFlag();
                                                            previousCursorCell = cursorCell;
                                                            moveCursorDown();
                                                            updateTiming();
                                                        } else if (isCellActive(1)) {
                                                            clearDirtyFlag();
                                                            previousCursorCell = cursorCell;
                                                            moveColumn(-1);
                                                            moveCursorUp();
                                                            updateTiming();
                                                        } else if (isCellActive(3)) {
                                                            clearDirtyFlag();
                                                            previousCursorCell = cursorCell;
                                                            moveColumn(1);
                                                            moveCursorUp();
                                                            updateTiming();
                                                        } else if (isCellActive(7)) {
                                                            clearDirtyFlag();
                                                            previousCursorCell = cursorCell;
                                                            moveColumn(-1);
                                                            moveCursorDown();
                                                            updateTiming();
                                                        } else if (isCellActive(9)) {
                                                            clearDirtyFlag();
                                                            previousCursorCell = cursorCell;
                                                            moveColumn(1);
                                                            moveCursorDown();
                                                            updateTiming();
                                                        } else if (isCellActive(14) || isCellActive(5)) {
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
                                                                    // message 50 + cardSetIndex wrapped to the screen
                                                                    // width.
                                                                    if (cursorCell != 12) {
                                                                        configBytes[cardSetIndex] = cardBoard[0][cursorCell];
                                                                        dirty = true;
                                                                        matchState = 4;
                                                                        Image sheet = cardSheet;
                                                                        int frameWidth = this.cardWidth;
                                                                        byte card = cardBoard[0][cursorCell];
                                                                        int messageIndex = 50 + cardSetIndex;
                                                                        String text = messages[messageIndex];
                                                                        popupTimer = 0;
                                                                        popupCard = card;
                                                                        backImage3 = sheet;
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
                                                        } else if (isCellActive(21)) {}
                                                    } else {
                                                        for (int key = 0; key < 21; key++) {
                                                            if (isCellActive(key)) {
                                                                handleDialogKey(key);
                                                            }
                                                        }
                                                        if (!isCellActive(21)) {}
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
                                                                setFocus(matchAward);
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
                                                            setFocus(matchAward);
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
                                    // reaches this state, which stops music and restarts the game.
                                    case 20:
                                        next = 0;
                                        stopPlayer();
                                        restartGame();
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
                                            onlineSuccessState = 35;
                                            onlineFailState = 36;
                                            returnAction = 36;
                                            menu.queueRegisterUser(name, password, this);
                                            break;
                                        }
                                    case 38:
                                        {
                                            int selection = getInfoLevel();
                                            onlineSuccessState = 39;
                                            onlineFailState = 40;
                                            returnAction = 37;
                                            menu.queueRateGame(selection, null, this);
                                            next = 52;
                                            break;
                                        }
                                    case 41:
                                        {
                                            next = 52;
                                            onlineSuccessState = 42;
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
                                            onlineSuccessState = 45;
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
                                            final String lobbyUri = ((MIDlet) DDW.instance).getAppProperty("PCS-Game-Lobby-URI");
                                            final String gamePath = ((MIDlet) DDW.instance).getAppProperty("PCS-Game-DDW");
                                            final String url = lobbyUri == null || gamePath == null ? null : new StringBuffer().append(lobbyUri).append(gamePath).toString();
                                            openUrl(url);
                                            next = 27;
                                            break;
                                        }
                                    // The first splash holds until splashEndTime, then resolves
                                    // through 108.
                                    case 55:
                                        if (System.currentTimeMillis() >= splashEndTime) {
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
                                        if (System.currentTimeMillis() < splashEndTime && !isCellActive(5) && !isCellActive(14)) {
                                            next = 0;
                                            isCellActive(21);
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
                                forcedState = 0;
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
                                                if (getMessage().equals("")) {
                                                    onlineSuccessState = 30;
                                                    onlineFailState = 29;
                                                    next = 52;
                                                    onlineAltState = 51;
                                                    returnAction = 56;
                                                    notifyHandler();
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
                                        if (isStandalone()) {
                                            boolean chooseLanguage;
                                            if (isStandalone()) {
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
                                        levelIndex2 = state - 89;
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
                                        hintRequested = chainCount > 0;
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
                                statusText = null;
                                statusIcon = null;
                                softkeyText = null;
                                softkeyIcon = null;
                            }
                            // Exit actions for the state being left, mostly reading the menu
                            // choice just made.
                            switch (oldState) {
                                case 2:
                                    if (next != oldState) {
                                        // Menu index 1 turns sound on; any other choice turns it
                                        // off. The setting is saved.
                                        if (getInfoLevel() != 1) {
                                            setActive(false);
                                        } else {
                                            setActive(true);
                                        }
                                        saveRecordB(-1);
                                    }
                                    break;
                                case 4:
                                    if (getInfoLevel() == 1) {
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
                                        int selection = getInfoLevel();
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
                                    if (getInfoLevel() == 1) {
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
                                    // when forcedState is 13.
                                    if (oldState == next) {
                                        redrawLevel();
                                    }
                                    break;
                                case 29:
                                case 30:
                                    onlineActive = getInfoLevel() == 1;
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
                                    if (getInfoLevel() == 1) {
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
                                        unloadLevel();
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
                                    setMode2(2);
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
                                            setMode2(6);
                                            break;
                                        case 14:
                                            setMode2(7);
                                            break;
                                        case 15:
                                            setMode2(8);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 17:
                                    // State 17 shows mode 13 for a level in progress and mode 14
                                    // when a new level is due.
                                    if (!newLevel) {
                                        setMode2(13);
                                        break;
                                    }
                                    setMode2(14);
                                    break;
                                case 18:
                                case 91:
                                case 96:
                                case 97:
                                    setMode2(2);
                                    break;
                                case 55:
                                    setMode2(9);
                                    break;
                                case 65:
                                    setMode2(11);
                                    break;
                                case 92:
                                    setMode2(15);
                                    break;
                                case 94:
                                    setMode2(16);
                                    break;
                                case 95:
                                    setMode2(17);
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
                                    // 190. Anchor 20 is TOP | LEFT.
                                    case 7:
                                        if (bottomBarImage == null) {
                                            bottomBarTile = loadImage("/bottombar.png");
                                            Image tile = bottomBarTile;
                                            bottomBarImage = Image.createImage(canvasWidth, tile.getHeight());
                                            Graphics graphics = bottomBarImage.getGraphics();
                                            for (int x = 0; x < bottomBarImage.getWidth(); x += tile.getWidth()) {
                                                graphics.drawImage(tile, x, 0, 20);
                                            }
                                            graphics.drawImage(tile, bottomBarImage.getWidth() - tile.getWidth(), 0, 20);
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
                                    // fresh one is built from ids starting at bonusFirstId.
                                    case 15:
                                        {
                                            DataInputStream stream = openResourceStream(itemTilesPath);
                                            try {
                                                objectTiles = new BitmapFont(stream);
                                            } finally {
                                                stream.close();
                                            }
                                            itemNames = loadLocalizedStrings(itemNamesPath);
                                            bonusItems = levelIndex2 != -1 ? savedBonusItems[levelIndex2] : null;
                                            bonusCount = levelIndex2 != -1 ? savedBonusCounts[levelIndex2] : 0;
                                            if (bonusItems == null) {
                                                bonusItems = new byte[bonusPoolSize];
                                                for (int index = 0; index < bonusItems.length; index++) {
                                                    bonusItems[index] = (byte) (index + bonusFirstId);
                                                }
                                                // Tile ids from rowsCount - bonusPoolSize upward
                                                // that fall outside the counted bonus range
                                                // overwrite the pool from slot bonusRange on.
                                                // bonusCount then drops by one for each entry
                                                // outside that range, so it ends up counting only
                                                // the in-range entries.
                                                int tileId = objectTiles.width - bonusPoolSize;
                                                int slot = this.bonusRange;
                                                for (int index = 0; index < bonusItems.length; index++) {
                                                    if (tileId < bonusFirstId || tileId >= bonusFirstId + this.bonusRange) {
                                                        bonusItems[slot] = (byte) tileId;
                                                        slot++;
                                                    }
                                                    tileId++;
                                                }
                                                bonusCount = bonusItems.length;
                                                for (int index = 0; index < bonusPoolSize; index++) {
                                                    if (bonusItems[index] < bonusFirstId || bonusItems[index] >= bonusFirstId + this.bonusRange) {
                                                        bonusCount--;
                                                        clearRows(bonusItems, index, index + 1);
                                                    }
                                                }
                                                setSlotExtra(bonusItems);
                                                setSlotTime(bonusCount);
                                            } else {
                                                clearRows(bonusItems, bonusCount, bonusItems.length);
                                            }
                                            // A fresh round fills and shuffles the items and sets
                                            // itemsLeft to the round size. A resumed round only
                                            // shuffles the entries from itemsLeft up to the round
                                            // size.
                                            if (itemsLeft == 0) {
                                                buildVisibleRows();
                                                shuffleItems();
                                                itemsLeft = getVisibleMessageLength();
                                                setSlotScore(itemsLeft);
                                            } else {
                                                clearRows(items, itemsLeft, getVisibleMessageLength());
                                                setSlotExtra(bonusItems);
                                            }
                                            setSlotData(items);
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
                                            loadTileLayers(mainMapPath, false);
                                            rebuildMap(0, headerHeight, canvasWidth, canvasHeight - barHeight - headerHeight);
                                            setBox(LINE_SEPARATION, FOOTER_PAD, SIDE_PAD, HEADER_PAD);
                                            if (pendingDraw) {
                                                centerView();
                                                pendingDraw = false;
                                            }
                                            break;
                                        }
                                    case 17:
                                        setOverlay(loadImage("/cursor.png"), 3);
                                        overlayImage = loadImage(null);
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
                                            loadTileLayers(selectedTitle, false);
                                            int barHeight = softkeyBar.getHeight();
                                            // The find view takes the lower half of the space
                                            // between the top bar and the softkey bar. With 320 -
                                            // 40 - 30 = 250, it is 125 high and starts at y 165.
                                            int viewHeight = canvasHeight - topBarImage.getHeight() - barHeight >> 1;
                                            rebuildMap(0, canvasHeight - barHeight - viewHeight, canvasWidth, viewHeight);
                                            setBox(0, activeMap.tileHeight >> 1, activeMap.width / 3, 0);
                                            if (pendingCenter) {
                                                centerView();
                                                pendingCenter = false;
                                            }
                                            setOverlay(loadImage("/marker.png"), 36);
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
                                        setOverlay(loadImage("/cursor.png"), 3);
                                        overlayImage = loadImage(null);
                                        break;
                                    case 24:
                                        if (CATEGORY_TITLES != null) {
                                            int slot = 0;
                                            while (slot < 3) {
                                                if (configBytes[slot] == -1) {
                                                    slot++;
                                                    continue;
                                                }
                                                cardSheet = loadImage(CATEGORY_TITLES[slot]);
                                                cardHeight = cardSheet.getHeight();
                                                this.cardWidth = cardSheet.getWidth() / 12;
                                                if (this.cardSpacing == 0) {
                                                    this.cardSpacing = this.cardWidth + (this.cardWidth >> 1);
                                                }
                                                int width = this.canvasWidth;
                                                int spacing = this.cardSpacing;
                                                int spacingAgain = this.cardSpacing;
                                                int length = ((Object[]) null).length;
                                                break loadStep;
                                            }
                                            // The sheet holds 12 card frames side by side, so a
                                            // card is a twelfth of its width. Spacing, when still
                                            // 0, defaults to one and a half card widths; a
                                            // 360-pixel sheet gives 30 and 45.
                                            cardSheet = loadImage(CATEGORY_TITLES[cardSetIndex]);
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
                                            setEntry("/ingame", "audio/midi", 1);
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
                                        selectedIcon = loadImage("/awardcheck.png");
                                        arrowImage = loadImage("/arrowup.png");
                                        rightIcon = loadImage("/arrowdown.png");
                                        break;
                                    case 32:
                                        // Runs once per level. The level row gives the time
                                        // (column count + 1) and the stage number (column count +
                                        // 3); stage rows give the targets from column 4.
                                        // Out-of-range levels get zeros.
                                        if (newLevel) {
                                            int stages = getStepArgCount();
                                            int time;
                                            if (levelIndex < levelTable.length) {
                                                int column = getStepArgCount() + 1;
                                                time = levelTable[levelIndex][column];
                                            } else {
                                                time = 0;
                                            }
                                            int targetCount = getStepArgCount();
                                            int[] targets = new int[targetCount];
                                            if (levelIndex < levelTable.length) {
                                                for (int index = 0; index < targetCount; index++) {
                                                    targets[index] = levelTable[levelIndex + index + 1][4];
                                                }
                                            }
                                            int extraCount = getStepArgCount();
                                            int[] extras = new int[extraCount];
                                            if (levelIndex < levelTable.length) {
                                                for (int index = 0; index < extraCount; index++) {
                                                    extras[index] = levelTable[levelIndex + index + 1][6];
                                                }
                                            }
                                            int hints = getStepValue();
                                            int positionCount = getStepArgCount();
                                            int[][] positions = new int[positionCount][2];
                                            if (levelIndex < levelTable.length) {
                                                for (int index = 0; index < positionCount; index++) {
                                                    positions[index][0] = levelTable[levelIndex + index + 1][2];
                                                    positions[index][1] = levelTable[levelIndex + index + 1][3];
                                                }
                                            }
                                            int stage;
                                            if (levelIndex < levelTable.length) {
                                                stage = levelTable[levelIndex][getStepArgCount() + 3];
                                            } else {
                                                stage = 0;
                                            }
                                            cacheSize = stages;
                                            levelIndex2 = -1;
                                            levelTime = time;
                                            setTime(levelTime);
                                            // The time limit is the level time plus the bonus
                                            // carried over from the card board, and the starting
                                            // time is recorded for later comparison.
                                            setTimeLimit(levelTime + timeBonus);
                                            completedFlags = targets;
                                            lifeMax = getLimit();
                                            chainCount = hints;
                                            hintsTaken = 0;
                                            newLevel = false;
                                            this.stageNumber = stage;
                                        }
                                        break;
                                    case 33:
                                        if (bgImageDefault == null) {
                                            bgImageDefault = loadImage("/menupossk.png");
                                        }
                                        if (leftIconOn == null) {
                                            leftIconOn = loadImage("/backarrow.png");
                                        }
                                        if (bgImageAlt == null) {
                                            bgImageAlt = loadImage("/menunegsk.png");
                                        }
                                        break;
                                    case 34:
                                        {
                                            // Stage icon paths come from column 1 of each stage
                                            // row through cardNames; a null path leaves that icon
                                            // unloaded.
                                            int count = getStepArgCount();
                                            String[] paths = new String[count];
                                            if (levelIndex < levelTable.length) {
                                                for (int index = 0; index < count; index++) {
                                                    paths[index] = cardNames[levelTable[levelIndex + 1 + index][1]];
                                                }
                                            }
                                            for (int index = 0; index < cacheSize; index++) {
                                                if (paths[index] != null) {
                                                    stageIcons[index] = loadImage(paths[index]);
                                                }
                                            }
                                            loadImage(null);
                                            checkImage = loadImage("/check.png");
                                            arrowLeft = loadImage("/arrowleft.png");
                                            arrowRight = loadImage("/arrowright.png");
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
                                        overlayOpen = false;
                                        break;
                                    case 36:
                                        {
                                            // A preview is loaded only when the next row's type
                                            // column is 14; otherwise loadImage gets null.
                                            String path = levelTable[levelIndex + 1][0] == 14 ? cardNames[levelTable[levelIndex + 1][1]] : null;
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
                                setScrollPos(scriptIndex, scriptCodes.length);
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
                    // Any exception in the update or loading step restarts the game, rather than
                    // ending the loop.
                    restartGame();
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
                    markItemsSeen();
                    pauseRequest = 2;
                    saveState();
                    try {
                        wait();
                    } catch (Exception e) {}
                    System.currentTimeMillis();
                    startTime = -1;
                } else if (pauseRequest == 3) {
                    markItemsSeen();
                    saveState();
                    System.currentTimeMillis();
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
                    char[][] texts = this.debugTexts;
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
            ((MIDlet) DDW.instance).notifyDestroyed();
        }
    }
}
