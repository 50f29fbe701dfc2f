/*
 * Runs a scripted sequence of game stages and builds the menu screen for each state. advanceState
 * closes the step that just ended (scores, merged tile marks, level adjustment). It then moves
 * levelIndex through the static levelTable script and loads the next row's parameters into fields,
 * returning a state code. buildMenu turns a state code into a screen with setupMenu, adds rows
 * with openMenu or addItem, and ends with openMenu. Both share levelIndex,
 * savedState, levelIndex2, completedFlags and the hintTable/messages string tables, which must be
 * filled before either runs.
 */
package com.ixtatec.ddw;

import com.ixtatec.scores.BitmapFont;
import com.ixtatec.scores.DDW;
import java.util.Enumeration;
import java.util.Hashtable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * Keeps the whole session in instance fields. advanceState and buildMenu read and update them, and
 * static tables supply per-step data.
 */
public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    private Object paintLock;
    public int canvasWidth;
    private static int[][] bonusTable;
    /**
     * Script rows. Column 0 is the step kind (13, 14, 15, 92, 94, 95, 17 and others) and column 1
     * a text index. Later columns depend on the kind; for kind 13, columns 2 to 7 are columns, x,
     * rows, speed, y and width.
     */
    private static int[][] levelTable;
    /**
     * Maps a kind-14 row's column 1 to a hintTable index for the preview title in buildMenu case
     * 95; locationPrices does the same for other kinds.
     */
    private static int[] stageOrder;
    private static int[] startValues;
    private static int[] locationPrices;
    /**
     * hints, hintTexts, altTexts and altLabels are parallel arrays all indexed by a row's column
     * 1.
     */
    private static String[] hints;
    private static String[] hintTexts;
    private static String[] altTexts;
    private static String[] altLabels;
    public static int currentLevel;
    static Image leftCapImage;
    protected int scrollX2;
    protected int scrollY3;
    private Image backgroundImage;
    private StringBuffer textBuffer;
    private int[][] highScores;
    private short[] scriptCodes;
    private String[][] highScoreNames;
    private Image buttonImage;
    private String[][] itemTexts2;
    private int lineHeight;
    private byte[] assignment;
    private int bufferOffset;
    private String[] choiceNames;
    private Image[] frameImages;
    private int menuMode;
    private boolean paused2;
    private int elapsedTicks;
    private String currentName;
    private int currentIndex;
    private int pendingCode;
    private String playerName2;
    private int level;
    private String caption2;
    private int previousCursorCell;
    private boolean soundOn2;
    private int lastKey;
    private String[] activeMenu;
    private int difficulty;
    private int speedLevel;
    private int progressSteps;
    private int bonusValue;
    private int selectedIndex;
    /**
     * Holds the current step's state code; advanceState both switches on it and overwrites it.
     */
    private int savedState;
    private int boardWidth;
    private int baseX;
    private int baseY;
    private int boardWidth2;
    private int bestScore2;
    private int lifetimeScore;
    private int lifetimeRounds;
    private int columnCount;
    private int rowCount;
    private int menuCode;
    /**
     * Index into levelTable. The value -1 stands for "before the first row" and is handled
     * specially when advancing.
     */
    private int levelIndex;
    private int actionFlag;
    public boolean deployedFlag;
    public int keyCode;
    public int lineCount;
    public long lastFrameTime;
    public BitmapFont hudFont;
    public String[] hintTable;
    public boolean soundOn;
    public boolean vibrationEnabled;
    public int lastRank;
    public int timeBonus;
    byte[][] savedItems;
    Image[] iconImages;
    Hashtable dataTable;
    Image backdropImage;
    int popupHeight;
    int nextScene;
    int tutorialStep;
    int tutorialPage;
    int prevIndex;
    int buttonStyle;
    Hashtable cacheTable;
    long lastMessageTime;
    Hashtable imageTable;
    byte[] bufferData;
    int[] completedFlags;
    String selectedTitle;
    String recordKey;
    Image footerImage;
    String[] messages;
    boolean gameOver;
    boolean hasTimer;
    boolean hasHelp;
    boolean checksumOk;
    Image selectedIcon;
    boolean muted;
    Image leftIconOn;
    boolean hasTutorial;
    int gridRows;
    int foundCount;
    int cacheSize;
    /**
     * Slot index into savedItems and completedFlags; -1 means no slot.
     */
    int levelIndex2;
    int chainCount;
    int stageNumber;

    // Steps through the script in levelTable and returns the state to show next.
    public final int advanceState() {
        // First closes out the step that just ended. Kinds 13, 14 and 15 can return a follow-up
        // state here without loading a new row.
        switch (savedState) {
            case 13: {
                // A nonzero bonus with a nonzero score counts a cleared level and rewinds
                // levelIndex by levelIndex2 + 1. This undoes the forward skip that state 17
                // applies below; for example, row 10 with slot 2 becomes row 7.
                if (bonusValue != 0 && getScore() != 0) {
                    updateScores();
                    lastRank++;
                    menuMode = 1;
                    levelIndex = levelIndex - levelIndex2 - 1;
                    savedState = 18;
                    return 18;
                }
                // updateScores runs here only when the branch above did not return, so it is never
                // called twice.
                updateScores();
                if (bonusValue == 0 && getScore() != 0) {
                    levelIndex = levelIndex - levelIndex2 - 1;
                    actionFlag = 1;
                    savedState = 18;
                    return 18;
                }
                if (getScore() != 0) {
                    break;
                }
                // Zero score: drop cached data and move the row forward by cacheSize -
                // levelIndex2.
                clearCache();
                levelIndex += cacheSize - levelIndex2;
                actionFlag = 2;
                hasTimer = true;
                // Example: level 5000, limit 1234, chainCount 1, lastRank 0 gives 26234,
                // rounded down to 26000. A negative total becomes 0.
                this.level += getLimit() + chainCount * 20000 - lastRank * 60000;
                this.level = this.level >= 0 ? this.level / 1000 * 1000 : 0;
                keyCode = this.level;
                lineCount = stageNumber;
                // Cleared only after it has been used as a penalty above.
                lastRank = 0;
                // The stored state (91) differs from the returned state (59).
                savedState = 91;
                return 59;
            }
            case 14: {
                ++levelIndex;
                this.actionFlag = 3;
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
                this.lastKey = lastKey;
                this.pendingCode = pendingCode;
                // Closing a kind-15 step just moves to the next row and reports 97.
                ++levelIndex;
                this.actionFlag = 4;
                this.savedState = 97;
                return 97;
            }
        }
        // In demo mode, starting from -1 jumps straight to row 1, skipping row 0.
        if (levelIndex == -1 && isDemoMode()) {
            levelIndex = 1;
        } else {
            // Most states step one row. State 17 skips levelIndex2 + 1 rows (row 4 with slot 1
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
                        levelIndex += levelIndex2 + 1;
                        break;
                    }
                    ++levelIndex;
                }
            }
        }
        // Mode flags are cleared before the next row is loaded, so no step inherits them.
        menuMode = 0;
        actionFlag = 0;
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
            if (totalEncodedSize(cacheTable) == totalLength(imageTable)) {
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
                String title = hints[textIndex];
                String key = altLabels[textIndex];
                selectedTitle = title;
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
                // At difficulty 3 focus also follows the row's menu code.
                if (difficulty == 3) {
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
                this.playerName2 = hints[textIndex];
                String name = hintTexts[textIndex];
                String caption = altTexts[textIndex];
                int columns = step[2];
                int x = step[3];
                int rows = step[4];
                int speed = step[5];
                int y = step[6];
                int width = step[7];
                currentName = name;
                this.caption2 = caption;
                rowCount = rows;
                columnCount = columns;
                baseX = x;
                baseY = y;
                speedLevel = speed;
                boardWidth2 = width;
                if (this.isInGroup(31, levelIndex) && this.isEnabled(31)) {
                    this.setFocus(31);
                }
                // With no slot, or no frame data for it, state is cleared. Otherwise the slot's
                // stored assignment and bonus flag are restored.
                if (!(levelIndex2 != -1 && savedItems[levelIndex2] != null)) {
                    clearState();
                    break;
                }
                assignment = levelIndex2 != -1 ? savedItems[levelIndex2] : null;
                bonusValue = levelIndex2 != -1 ? completedFlags[levelIndex2] : 0;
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
                openMenu(messages[soundOn ? 19 : 20], (String[]) null, 1 << 16 | 4);
                if (hasMultipleItems()) {
                    openMenu(hintTable[26], (String[]) null, 5);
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
                openMenu(hintTable[0], (String[]) null, 70);
                openMenu(hintTable[8], (String[]) null, 71);
                openMenu(hintTable[2], (String[]) null, 72);
                openMenu(hintTable[4], (String[]) null, 73);
                openMenu(hintTable[137], (String[]) null, 77);
                if (nextScene == 3) {
                    openMenu(hintTable[12], (String[]) null, 7);
                }
                openMenu(0);
                break;
            }
            case 9: {
                int rank = 0;
                // Seven ranked rows come from table scrollX2 - 1, so scrollX2 must be at least 1.
                setupMenu(hintTable[25], null, messages[11], 100, 2, 8, true);
                while (rank < 7) {
                    // Each row reads "rank. name value" and is shortened by truncateWithSuffix to
                    // fit canvasWidth.
                    openMenu(truncateWithSuffix(this, this.hudFont, new StringBuffer().append("").append(rank + 1).append(". ").toString(), this.highScoreNames[this.scrollX2 - 1][rank], new StringBuffer().append(" ").append(formatTime(this.highScores[this.scrollX2 - 1][rank])).toString(), this.canvasWidth), (String[]) null, 3);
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
                    openMenu(hintTable[14], (String[]) null, gameplayState());
                    openMenu(hintTable[15], (String[]) null, 26);
                } else if (getOperatorCommunity() != null) {
                    openMenu(hintTable[15], (String[]) null, 78);
                } else {
                    openMenu(hintTable[15], (String[]) null, 68);
                }
                if (getOperatorCommunity() != null && !deployedFlag) {
                    openMenu(hintTable[86], (String[]) null, 27);
                }
                openMenu(hintTable[137], (String[]) null, 75);
                openMenu(hintTable[17], (String[]) null, 4);
                if (getGameCatalogUrl() != null) {
                    openMenu(hintTable[22], (String[]) null, 23);
                }
                if (isDemoMode() || getOperatorCommunity() == null) {
                    // Sets the back target that case 100 passes to setupMenu, so that list
                    // returns to this screen.
                    scrollY3 = 3;
                    openMenu(hintTable[25], (String[]) null, 100);
                }
                openMenu(messages[17], (String[]) null, 6);
                openMenu(messages[12], (String[]) null, 8);
                openMenu(0);
                break;
            }
            case 7: {
                setupMenu(hintTable[12], null, messages[11], 6, 2, 8, true);
                // Name, version and vendor come from the application descriptor through
                // MIDlet.getAppProperty.
                openMenu(hintTable[13], new String[]{((MIDlet) DDW.instance).getAppProperty("MIDlet-Name"), ((MIDlet) DDW.instance).getAppProperty("MIDlet-Version"), ((MIDlet) DDW.instance).getAppProperty("MIDlet-Vendor")}, 6);
                openMenu(0);
                break;
            }
            case 8: {
                setupMenu(messages[12], messages[8], messages[9], 3, 2, 1, false);
                openMenu(hintTable[30], (String[]) null, 20);
                openMenu(0);
                break;
            }
            case 12: {
                setupMenu(messages[5], messages[14], messages[11], gameplayState(), 1, 5, true);
                openMenu(messages[1], (String[]) null, gameplayState());
                // The chain entry appears with its count only in section 13 and only when
                // chainCount is positive.
                if (gameplayState() == 13 && chainCount > 0) {
                    openMenu(new StringBuffer().append(messages[24]).append(" ").append(chainCount).toString(), (String[]) null, 84);
                }
                if (gameplayState() != 13) {
                    if (gameplayState() == 14 || gameplayState() == 15) {
                        openMenu(messages[2], (String[]) null, 95);
                    }
                } else {
                    openMenu(messages[2], (String[]) null, 17);
                }
                openMenu(messages[soundOn ? 19 : 20], (String[]) null, 1 << 16 | 0xc);
                openMenu(messages[17], (String[]) null, 6);
                openMenu(messages[3], (String[]) null, 69);
                openMenu(0);
                break;
            }
            case 17: {
                setupMenu(new StringBuffer().append(hintTable[41]).append(" ").append(stageNumber).toString(), messages[14], messages[11], 3, 16, 7, true);
                // Items are listed in reverse order when the first flag is clear, and in forward
                // order otherwise.
                if (completedFlags[0] == 0) {
                    for (int i = this.getStepArgCount() - 1; i >= 0; --i) {
                        boolean done = completedFlags[i] != 0;
                        String[] details = this.getSlotSummary(i);
                        // Done items get code i + 89 and no overlay. Unfinished ones get code 0
                        // and footerImage.
                        addItem(this.getStepText(i), details, done, done ? i + 89 : 0, iconImages[i], done ? null : footerImage);
                    }
                } else {
                    for (int i = 0; i < this.getStepArgCount(); ++i) {
                        boolean done = completedFlags[i] != 0;
                        String[] details = this.getSlotSummary(i);
                        addItem(this.getStepText(i), details, done, done ? i + 89 : 0, iconImages[i], done ? null : footerImage);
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
                openMenu(this.getSubtitle(), (String[]) null, 80);
                openMenu("", (String[]) null, 80);
                int line = 0;
                while (line < lines.length) {
                    openMenu(lines[line], (String[]) null, 80);
                    ++line;
                }
                openMenu(0);
                break;
            }
            case 2: {
                setupMenu(hintTable[18], messages[8], messages[9], 28, 2, 1, true);
                int textIndex = soundOn ? 20 : 19;
                // The first pack argument depends on whether lineHeight is zero.
                int position = lineHeight == 0 ? pack(0, soundOn ? 1 : 0, 28) : pack(1, 0, 2);
                // Shows lineHeight as a countdown, or "0" once it is negative.
                openMenu(hintTable[textIndex], new String[]{lineHeight >= 0 ? new StringBuffer().append("").append(lineHeight).toString() : "0"}, 1 << 16 | 0x1c);
                // Sets the next message time one second after the last frame.
                lastMessageTime = lastFrameTime + 1000;
                prevIndex = position;
                muted = false;
                openMenu(0);
                // Decrements after display, so a value of 3 shows "3" now and "2" on the next
                // build.
                --lineHeight;
                break;
            }
            case 23: {
                setupMenu(hintTable[22], messages[8], messages[9], 3, 2, 1, false);
                openMenu(hintTable[21], (String[]) null, 24);
                openMenu(0);
                break;
            }
            case 26: {
                setupMenu(hintTable[15], messages[8], messages[9], 3, 2, 1, false);
                openMenu(hintTable[24], (String[]) null, 79);
                openMenu(0);
                break;
            }
            case 57: {
                drawMenu(63, null);
                break;
            }
            case 69: {
                setupMenu(messages[12], messages[8], messages[9], 12, 2, 5, false);
                openMenu(messages[4], (String[]) null, 3);
                openMenu(0);
                break;
            }
            case 70: {
                setupMenu(hintTable[0], null, messages[11], 6, 2, 8, true);
                openMenu(hintTable[1], (String[]) null, 6);
                openMenu(0);
                break;
            }
            case 71: {
                setupMenu(hintTable[8], null, messages[11], 6, 2, 8, true);
                openMenu(hintTable[10], (String[]) null, 6);
                openMenu(0);
                break;
            }
            case 72: {
                setupMenu(hintTable[2], null, messages[11], 6, 2, 8, true);
                openMenu(hintTable[3], (String[]) null, 6);
                openMenu(0);
                break;
            }
            case 73: {
                setupMenu(hintTable[4], null, messages[11], 6, 2, 8, true);
                openMenu(hintTable[5], (String[]) null, 6);
                openMenu(0);
                break;
            }
            case 74: {
                setupMenu(hintTable[6], null, messages[11], 6, 2, 8, true);
                openMenu(hintTable[7], (String[]) null, 6);
                openMenu(0);
                break;
            }
            case 77: {
                setupMenu(hintTable[137], null, messages[11], 6, 2, 8, true);
                openMenu(hintTable[136], (String[]) null, 6);
                openMenu(0);
                break;
            }
            case 76: {
                int option = 0;
                int selected = getInfoLevel();
                int detailIndex = -1;
                // Finds the position of getInfoLevel() in getOptionIds() and maps it through the
                // inline table (position 0 to 103, 1 to 105). The option must be present and
                // within the table's 13 entries.
                while (option < getOptionIds().length) {
                    if (getOptionIds()[option] == selected) {
                        detailIndex = (new int[]{103, 105, 107, 117, 119, 121, 109, 111, 113, 131, 115, 127, 133})[option];
                        break;
                    }
                    ++option;
                }
                setupMenu(hintTable[selected], null, messages[11], 75, 2, 8, true);
                openMenu(hintTable[detailIndex], (String[]) null, 75);
                openMenu(0);
                break;
            }
            case 109: {
                setupMenu(null, messages[10], null, 3, 2, 1, true);
                openMenu(hintTable[29], (String[]) null, 62);
                openMenu(0);
                break;
            }
            case 68: {
                int entryCode = 1 << 16 | 0x4e;
                // The button style is 4 with an alternate title and 1 without.
                buttonStyle = getOperatorCommunity() != null ? 4 : 1;
                setupMenu(hintTable[23], messages[10], messages[13], 3, 4, 1, false);
                openMenu("", (String[]) null, entryCode);
                openMenu("", (String[]) null, entryCode);
                // Selects by the packed code 65614 rather than by a row index.
                openMenu(entryCode);
                break;
            }
            case 75: {
                setupMenu(hintTable[137], messages[14], messages[11], 3, 1, 8, true);
                int option = 0;
                while (option < getOptionIds().length) {
                    int optionId = getOptionIds()[option];
                    // option id in the high half, action 76 (0x4c) in the low half
                    addItem(hintTable[optionId], null, optionId << 16 | 0x4C, packState()[option] == 0 ? null : selectedIcon);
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
                openMenu(hintTable[textIndex], (String[]) null, 93);
                openMenu(0);
                break;
            }
            case 94: {
                setupMenu(hintTable[31], messages[10], messages[11], 3, 2, 10, true);
                int textIndex = levelTable[levelIndex][1];
                openMenu(hintTable[textIndex], (String[]) null, 93);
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
                    if (levelTable[levelIndex + 1][0] == 15) {
                        (new String[1])[0] = new StringBuffer().append(hintTable[50]).append(" ").toString();
                    }
                    details = null;
                }
                // The title index goes through stageOrder for kind 14 and through locationPrices
                // otherwise.
                String title = levelTable[levelIndex + 1][0] != 14 ? hintTable[locationPrices[levelTable[levelIndex + 1][1]]] : hintTable[stageOrder[levelTable[levelIndex + 1][1]]];
                addItem(title, details, 99, this.backdropImage);
                openMenu(0);
                break;
            }
            case 96: 
            case 97: {
                setupMenu(this.getResultTitle(), messages[10], messages[11], 3, 2, 9, true);
                String[] lines = this.getInfoLines();
                openMenu(this.getSubtitle(), (String[]) null, 98);
                int line = 0;
                openMenu("", (String[]) null, 98);
                while (line < lines.length) {
                    openMenu(lines[line], (String[]) null, 98);
                    ++line;
                }
                openMenu(0);
                break;
            }
            case 100: {
                // Two slot rows with codes 101 and 102; the back target is scrollY3.
                setupMenu(hintTable[25], messages[14], messages[11], scrollY3, 1, 8, true);
                int slot = 0;
                while (slot < 2) {
                    openMenu(new StringBuffer().append(hintTable[41]).append(" ").append(slot + 1).toString(), (String[]) null, slot + 101);
                    ++slot;
                }
                openMenu(0);
            }
        }
    }
}
