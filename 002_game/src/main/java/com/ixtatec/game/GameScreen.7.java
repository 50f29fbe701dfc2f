/*
 * Builds the game's menu screens and steps a level table forward, on a canvas that also runs as a
 * Runnable. setCursor takes a screen id and fills the current view through initView, a series of
 * addOption variants and a final selectRow. Each option carries an int whose low 16 bits name the
 * screen id to open next, and sometimes a flag or an entry id in the high bits. stepState ends the
 * current boardLayouts row, advances currentLevel, copies the next row's columns into fields and
 * returns the next screen id. currentIndex, currentLevel and dessertCount link the two methods.
 * When the table runs out, stepState sets the completion flags and returns 3, the top menu built
 * by setCursor.
 */
package com.ixtatec.game;

import java.util.Enumeration;
import java.util.Hashtable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements Runnable {
    /**
     * Public table of int rows; the shown methods never read it, they read boardLayouts instead.
     */
    public static final int[][] levelTable;
    private Object lock;
    private static int[] frameDelays;
    private static String[] appTitles;
    private static int[][] catalogItems;
    /**
     * Level table read by both methods. Column 0 of each row is the entry type (13, 14 or 15) and
     * column 1 is an index into the text arrays; the remaining columns depend on the type.
     */
    private static int[][] boardLayouts;
    private static int[] bonusTimes;
    private static int[] bonusSpots;
    private static String[] labels;
    private static String[] hints;
    private static String[] dataFiles;
    private static String[] labelsC;
    protected boolean actionPending;
    protected int rankingMode;
    protected int clipWidth;
    private Image activeImage;
    /**
     * Ranking scores, read as rankScores[rankingMode - 1][rank] for ranks 0 to 6 and kept in step
     * with rankNames.
     */
    private int[][] rankScores;
    private GameFont drawer;
    private Thread gameThread;
    private boolean running;
    private String[][] rankNames;
    private Image background;
    private int stageCursor;
    private String[][] dialogPages;
    /**
     * Type of the current level-table entry, taken from boardLayouts[currentLevel][0] and switched
     * on by stepState.
     */
    private int currentIndex;
    private Image[] extraImages;
    private String curTitle;
    /**
     * Number shown on screen 2. It is decremented each time that screen is built and may go
     * negative; the display clamps negative values to "0".
     */
    private int credits;
    private String curText;
    private GameFont smallFont;
    private String curSubtitle;
    private boolean sticky;
    private int savedLevel;
    private byte[] buffer2;
    private int comboCount;
    private int byteTotal;
    private int[] cellFlags;
    private int modeValue;
    private GameFont titleFont;
    private int mode;
    private boolean paused;
    private String[] activeLabels;
    private int pageIndex;
    private int dragY;
    /**
     * Row index into boardLayouts; stepState moves it forward, and may also move it back or jump
     * it. When it equals boardLayouts.length, the table is finished.
     */
    private int currentLevel;
    private int tickCount;
    private int colCount;
    private int yPos;
    private boolean dirty;
    private int advance;
    private int dragOffset;
    private int deckSize;
    private int doorState;
    private int bonus;
    private int elapsed2;
    private int byteSize;
    private int bonusValue;
    private int boardSize;
    private int bySel;
    private int cardLimit;
    private int comboMax;
    public GameFont[] fonts;
    public int highScore;
    public int lastChapter;
    public GameFont mainFont;
    public long deadline2;
    public String[] menuItems;
    public boolean hasSaveFile;
    public boolean bonusEnabled;
    public int chapterTotal;
    public int totalScore;
    /**
     * Byte chunks indexed by dessertCount; stepState reuses a chunk instead of calling
     * clearSelection when one is present.
     */
    byte[][] cachedChunks;
    Image[] cardImages;
    Hashtable cardNames;
    Image frame;
    int lastCommand;
    int goalCount;
    int bonusCount;
    int fallbackValue;
    int difficulty;
    Hashtable cacheEntries;
    Hashtable bonusTable;
    long dataLength;
    byte[] saveData;
    String dialogTitle;
    Image buttonImage2;
    /**
     * Per-entry values paired with cardImages by index. On screen 17 a nonzero value marks a row
     * as flagged, and stepState uses buttonIds[dessertCount] as deckSize.
     */
    int[] buttonIds;
    String promptText;
    boolean finished;
    String[] messages;
    boolean isRepeating;
    boolean isAutoSave;
    boolean hidden;
    boolean isHovered;
    boolean confirmed;
    Image markImage;
    boolean visible;
    int chapterLevel;
    int stageCount;
    int chunkCount;
    int chapterCounter;
    /**
     * Index used both into cachedChunks and buttonIds and as a step size when rewinding or jumping
     * currentLevel; -1 means no chunk applies.
     */
    int dessertCount;
    int edCount;

    // Builds the menu entries for the given screen id.
    public final void setCursor(int cursorId) {
        // Every case opens with initView and ends with selectRow, so the options added in between
        // make up the whole visible list.
        switch (cursorId) {
            case 2: {
                String[] items = new String[1];
                // Screen 2 sets 28 as the view's fourth argument; option 1 << 0x10 | 0x1c below
                // also targets 28 in its low 16 bits.
                initView(menuItems[18], messages[8], messages[9], 28, 2, 1, true);
                int highlightPage;
                // When paused, the option text is menuItems[20], otherwise menuItems[19]; screens
                // 4 and 12 pick messages entries in the opposite order.
                if (paused) {
                    highlightPage = 20;
                } else {
                    highlightPage = 19;
                }
                int surfaceColor;
                // With credits at 0 the packed value depends on paused, using packColor(0, 0 or 1,
                // 28); any other count uses packColor(1, 0, 2).
                if (credits == 0) {
                    int activePage;
                    if (paused) {
                        activePage = 1;
                    } else {
                        activePage = 0;
                    }
                    surfaceColor = packColor(0, activePage, 28);
                } else {
                    surfaceColor = packColor(1, 0, 2);
                }
                // Negative counts display as "0"; for example, credits of -2 shows "0", while 3
                // shows "3".
                if (credits >= 0) {
                    items[0] = "" + credits;
                } else {
                    items[0] = "0";
                }
                // 1 << 0x10 | 0x1c is 65536 + 28 = 65564: bit 16 is set and the low half holds 28.
                addOption(menuItems[highlightPage], items, 1 << 0x10 | 0x1c);
                // Stores deadline2 plus 1000 in dataLength; the chosen packed value is stored in
                // fallbackValue for later use.
                dataLength = deadline2 + 1000;
                fallbackValue = surfaceColor;
                confirmed = false;
                selectRow(0);
                // The decrement happens after the text is built, so the screen shows the count
                // before this visit.
                credits--;
                return;
            }
            case 3:
                initView(menuItems[27], messages[14], null, 8, 1, 1, true);
                // With an active game, the first entries resume it (getResumeScreen) or go to
                // screen 26. Otherwise menuItems[15] leads to 68 when getModeName is null and to
                // 78 when it is not.
                if (hasActiveGame()) {
                    addOption(menuItems[14], null, getResumeScreen());
                    addOption(menuItems[15], null, 26);
                } else if (getModeName() == null) {
                    addOption(menuItems[15], null, 68);
                } else {
                    addOption(menuItems[15], null, 78);
                }
                if (getModeName() != null && !hasSaveFile) {
                    addOption(menuItems[86], null, 27);
                }
                addOption(menuItems[137], null, 75);
                addOption(menuItems[17], null, 4);
                if (getExtraOption() != null) {
                    addOption(menuItems[22], null, 23);
                }
                // clipWidth is set to 3 here so that screen 100, opened from this option, uses 3
                // as its fourth initView argument.
                if (isDemoMode() || getModeName() == null) {
                    clipWidth = 3;
                    addOption(menuItems[25], null, 100);
                }
                addOption(messages[17], null, 6);
                addOption(messages[12], null, 8);
                selectRow(0);
                return;
            case 4: {
                initView(menuItems[17], messages[14], messages[11], 3, 1, 1, true);
                int togglePage;
                if (paused) {
                    togglePage = 19;
                } else {
                    togglePage = 20;
                }
                // 1 << 0x10 | 4 keeps the low half at 4, the id of this same screen, with bit 16
                // set alongside it.
                addOption(messages[togglePage], null, 1 << 0x10 | 4);
                if (hasExtraOption()) {
                    addOption(menuItems[26], null, 5);
                }
                // Starts with no row selected (-1), while the other screens select row 0.
                selectRow(-1);
                return;
            }
            case 5:
                buildMenu(4, messages[11]);
                return;
            case 6:
                // lastCommand becomes this view's fourth argument, and the extra option to screen
                // 7 is added only when lastCommand is 3, the top menu.
                initView(messages[17], messages[14], messages[11], lastCommand, 1, 1, true);
                addOption(menuItems[0], null, 70);
                addOption(menuItems[8], null, 71);
                addOption(menuItems[2], null, 72);
                addOption(menuItems[4], null, 73);
                addOption(menuItems[137], null, 77);
                if (lastCommand == 3) {
                    addOption(menuItems[12], null, 7);
                }
                selectRow(0);
                return;
            case 7: {
                String[] items = new String[3];
                initView(menuItems[12], null, messages[11], 6, 2, 8, true);
                // Reads the standard MIDlet-Name, MIDlet-Version and MIDlet-Vendor application
                // properties through DDW.instance cast to MIDlet, and passes them as the three
                // detail strings of one option.
                items[0] = ((MIDlet) DDW.instance).getAppProperty("MIDlet-Name");
                items[1] = ((MIDlet) DDW.instance).getAppProperty("MIDlet-Version");
                items[2] = ((MIDlet) DDW.instance).getAppProperty("MIDlet-Vendor");
                addOption(menuItems[13], items, 6);
                selectRow(0);
                return;
            }
            case 8:
                initView(messages[12], messages[8], messages[9], 3, 2, 1, false);
                addOption(menuItems[30], null, 20);
                selectRow(0);
                return;
            case 9: {
                int rank = 0;
                initView(menuItems[25], null, messages[11], 100, 2, 8, true);
                // Always builds exactly seven rows, so each rankNames and rankScores row needs at
                // least seven entries.
                for (; rank < 7; rank++) {
                    GameFont font = mainFont;
                    String position = new StringBuffer().append("").append(rank + 1).append(". ").toString();
                    // rankingMode is 1-based: mode 1 reads row 0. A rankingMode of 0 would index
                    // row -1 and throw ArrayIndexOutOfBoundsException.
                    int nameRow = rankingMode - 1;
                    String name = rankNames[nameRow][rank];
                    StringBuffer scoreText = new StringBuffer().append(" ");
                    int scoreRow = rankingMode - 1;
                    // Each row is formatted from the position text such as "3. ", the name and the
                    // score text, with 128 passed as the last formatRow argument; every row
                    // targets screen 3.
                    addOption(formatRow(this, font, position, name, scoreText.append(formatScore(rankScores[scoreRow][rank])).toString(), 128), null, 3);
                }
                selectRow(0);
                return;
            }
            case 12: {
                initView(messages[5], messages[14], messages[11], getResumeScreen(), 1, 5, true);
                addOption(messages[1], null, getResumeScreen());
                if (getResumeScreen() == 13) {
                    int hasBonus;
                    // The extra option appears only when edCount is positive, with the count
                    // appended; for example, edCount 2 gives messages[24] followed by " 2".
                    if (edCount > 0) {
                        hasBonus = 1;
                    } else {
                        hasBonus = 0;
                    }
                    if (hasBonus != 0) {
                        addOption(new StringBuffer().append(messages[24]).append(" ").append(edCount).toString(), null, 84);
                    }
                }
                // The messages[2] option targets 17 when resuming into screen 13 and 95 when
                // resuming into 14 or 15; other resume screens get no such option.
                if (getResumeScreen() != 13) {
                    if (getResumeScreen() == 14 || getResumeScreen() == 15) {
                        addOption(messages[2], null, 95);
                    }
                } else {
                    addOption(messages[2], null, 17);
                }
                int togglePage;
                if (paused) {
                    togglePage = 19;
                } else {
                    togglePage = 20;
                }
                // 1 << 0x10 | 0xc keeps 12, this screen's own id, in the low half with bit 16 set.
                addOption(messages[togglePage], null, 1 << 0x10 | 0xc);
                addOption(messages[17], null, 6);
                addOption(messages[3], null, 69);
                selectRow(0);
                return;
            }
            case 17:
                initView(new StringBuffer().append(menuItems[41]).append(" ").append(chapterCounter).toString(), messages[14], messages[11], 3, 16, 7, true);
                // Both branches add one flagged or plain row per entry. They differ only in order:
                // the rows run from the last index down when buttonIds[0] is 0, and from index 0
                // up otherwise.
                if (buttonIds[0] == 0) {
                    int optId = getCount() - 1;
                    while (optId >= 0) {
                        boolean flagged;
                        if (buttonIds[optId] == 0) {
                            flagged = false;
                        } else {
                            flagged = true;
                        }
                        String[] items = getItemTexts(optId);
                        String label = getLabel(optId);
                        int surfaceColor;
                        if (!flagged) {
                            surfaceColor = 0;
                        } else {
                            // Flagged rows carry optId + 89; for example, index 2 gives 91, which
                            // setCursor handles like 18. Unflagged rows carry 0.
                            surfaceColor = optId + 89;
                        }
                        Image image = cardImages[optId];
                        Image image2;
                        if (flagged) {
                            image2 = null;
                        } else {
                            image2 = buttonImage2;
                        }
                        // The decrement comes after every value for this row has been read, so
                        // addOptionFlagged still receives the data for the old index.
                        optId--;
                        addOptionFlagged(label, items, flagged, surfaceColor, image, image2);
                    }
                } else {
                    for (int optId = 0; optId < getCount(); optId++) {
                        boolean flagged;
                        if (buttonIds[optId] != 0) {
                            flagged = true;
                        } else {
                            flagged = false;
                        }
                        String[] items = getItemTexts(optId);
                        String label = getLabel(optId);
                        int surfaceColor;
                        if (!flagged) {
                            surfaceColor = 0;
                        } else {
                            surfaceColor = optId + 89;
                        }
                        Image image = cardImages[optId];
                        Image image2;
                        if (flagged) {
                            image2 = null;
                        } else {
                            image2 = buttonImage2;
                        }
                        addOptionFlagged(label, items, flagged, surfaceColor, image, image2);
                    }
                }
                selectRow(0);
                return;
            case 18:
            case 91: {
                initView(getPrimaryLabel(), messages[10], messages[11], 3, 2, 9, true);
                String[] candidates = getMenuTexts();
                int line = 0;
                // The secondary label comes first, then an empty spacer row, then one row per text
                // from getMenuTexts. Every row carries 80, while screens 96 and 97 build the same
                // layout with 98.
                addOption(getSecondaryLabel(), null, 80);
                addOption("", null, 80);
                for (; line < candidates.length; line++) {
                    addOption(candidates[line], null, 80);
                }
                selectRow(0);
                return;
            }
            case 23:
                initView(menuItems[22], messages[8], messages[9], 3, 2, 1, false);
                addOption(menuItems[21], null, 24);
                selectRow(0);
                return;
            case 26:
                initView(menuItems[15], messages[8], messages[9], 3, 2, 1, false);
                addOption(menuItems[24], null, 79);
                selectRow(0);
                return;
            case 57:
                buildMenu(63, null);
                return;
            case 68: {
                // 1 << 0x10 | 0x4e is 65536 + 78 = 65614. Both empty rows carry it, and the same
                // value is passed to selectRow.
                int surfaceColor = 1 << 0x10 | 0x4e;
                int level;
                // The difficulty is chosen before the view is built: 4 when getModeName returns a
                // name, 1 when it returns null.
                if (getModeName() != null) {
                    level = 4;
                } else {
                    level = 1;
                }
                difficulty = level;
                initView(menuItems[23], messages[10], messages[13], 3, 4, 1, false);
                addOption("", null, surfaceColor);
                addOption("", null, surfaceColor);
                selectRow(surfaceColor);
                return;
            }
            case 69:
                initView(messages[12], messages[8], messages[9], 12, 2, 5, false);
                addOption(messages[4], null, 3);
                selectRow(0);
                return;
            case 70:
                initView(menuItems[0], null, messages[11], 6, 2, 8, true);
                addOption(menuItems[1], null, 6);
                selectRow(0);
                return;
            case 71:
                initView(menuItems[8], null, messages[11], 6, 2, 8, true);
                addOption(menuItems[10], null, 6);
                selectRow(0);
                return;
            case 72:
                initView(menuItems[2], null, messages[11], 6, 2, 8, true);
                addOption(menuItems[3], null, 6);
                selectRow(0);
                return;
            case 73:
                initView(menuItems[4], null, messages[11], 6, 2, 8, true);
                addOption(menuItems[5], null, 6);
                selectRow(0);
                return;
            case 74:
                initView(menuItems[6], null, messages[11], 6, 2, 8, true);
                addOption(menuItems[7], null, 6);
                selectRow(0);
                return;
            case 75: {
                int entry = 0;
                initView(menuItems[137], messages[14], messages[11], 3, 1, 8, true);
                // getSpriteIds and getUnlocks are read as parallel arrays: entry i uses the text
                // id from the first and its unlock flag from the second, and a nonzero flag shows
                // markImage.
                for (; entry < getSpriteIds().length; entry++) {
                    int textId = getSpriteIds()[entry];
                    Image image;
                    if (getUnlocks()[entry] == 0) {
                        image = null;
                    } else {
                        image = markImage;
                    }
                    // Packs the text id into the high 16 bits and 76 (0x4c) into the low half; for
                    // example, text id 5 gives 5 << 16 | 76 = 327756. Screen 76 then looks up that
                    // id.
                    addOptionImage(menuItems[textId], null, textId << 16 | 0x4c, image);
                }
                selectRow(0);
                break;
            }
            case 76: {
                // Searches getSpriteIds for the id returned by getRed, and takes the description
                // id from the inline table at the same position. The table's order has to match
                // getSpriteIds entry for entry.
                int entryId = getRed();
                int entry = 0;
                int descId;
                while (true) {
                    if (entry >= getSpriteIds().length) {
                        // If the id is not found, descId stays -1, and menuItems[-1] below throws
                        // ArrayIndexOutOfBoundsException, so the id must be one of getSpriteIds.
                        descId = -1;
                        break;
                    }
                    if (getSpriteIds()[entry] == entryId) {
                        descId = (new int[]{103, 105, 107, 117, 119, 121, 109, 111, 113, 131, 115, 127, 133})[entry];
                        break;
                    }
                    entry++;
                }
                initView(menuItems[entryId], null, messages[11], 75, 2, 8, true);
                addOption(menuItems[descId], null, 75);
                selectRow(0);
                return;
            }
            case 77:
                initView(menuItems[137], null, messages[11], 6, 2, 8, true);
                addOption(menuItems[136], null, 6);
                selectRow(0);
                return;
            case 92: {
                // The third initView argument, messages[11], is passed only while isAtEnd is
                // false; at the end null is passed instead.
                if (!isAtEnd()) {
                    initView(menuItems[31], messages[10], messages[11], 3, 2, 10, true);
                } else {
                    initView(menuItems[31], messages[10], null, 3, 2, 10, true);
                }
                // Column 1 of the current level row indexes menuItems for the description text,
                // and the option carries 93.
                int desc = boardLayouts[currentLevel][1];
                addOption(menuItems[desc], null, 93);
                selectRow(0);
                return;
            }
            case 94: {
                initView(menuItems[31], messages[10], messages[11], 3, 2, 10, true);
                int desc = boardLayouts[currentLevel][1];
                addOption(menuItems[desc], null, 93);
                selectRow(0);
                return;
            }
            case 95: {
                // Screen 95 previews the row after currentLevel, so currentLevel + 1 must still be
                // inside boardLayouts.
                int desc = boardLayouts[currentLevel][1];
                initView(menuItems[desc], messages[14], messages[11], 3, 16, 7, true);
                String[] items;
                // For a type-14 next row, two detail lines are built: menuItems[54] with column 3
                // minus chapterLevel, and menuItems[52] with a score. For example, column 3 = 10
                // with chapterLevel 4 shows 6.
                if (boardLayouts[currentLevel + 1][0] == 14) {
                    items = new String[2];
                    items[0] = new StringBuffer().append(menuItems[54]).append(" ").append(boardLayouts[currentLevel + 1][3] - chapterLevel)
                            .toString();
                    // Without save data, the score line shows the table's column 2; with save
                    // data, it shows getCurrentScore.
                    if (!hasSaveData()) {
                        items[1] = new StringBuffer().append(menuItems[52]).append(" ").append(formatScore(boardLayouts[currentLevel + 1][2]))
                                .toString();
                    } else {
                        items[1] = new StringBuffer().append(menuItems[52]).append(" ").append(formatScore(getCurrentScore())).toString();
                    }
                } else {
                    if (boardLayouts[currentLevel + 1][0] == 15) {
                        (new String[1])[0] = new StringBuffer().append(menuItems[50]).append(" ").toString();
                    }
                    items = null;
                }
                String text;
                // The option text comes from frameDelays for type-14 rows and from bonusSpots for
                // any other type. Either way it is indexed by the next row's column 1 and then
                // mapped into menuItems.
                if (boardLayouts[currentLevel + 1][0] != 14) {
                    int textId = bonusSpots[boardLayouts[currentLevel + 1][1]];
                    text = menuItems[textId];
                } else {
                    int textId = frameDelays[boardLayouts[currentLevel + 1][1]];
                    text = menuItems[textId];
                }
                // The single option carries 99 and shows the frame image.
                addOptionImage(text, items, 99, frame);
                selectRow(0);
                return;
            }
            case 96:
            case 97: {
                initView(getPrimaryLabel(), messages[10], messages[11], 3, 2, 9, true);
                String[] candidates = getMenuTexts();
                addOption(getSecondaryLabel(), null, 98);
                addOption("", null, 98);
                for (int line = 0; line < candidates.length; line++) {
                    addOption(candidates[line], null, 98);
                }
                selectRow(0);
                return;
            }
            case 100:
                initView(menuItems[25], messages[14], messages[11], clipWidth, 1, 8, true);
                // Adds two entries, labelled menuItems[41] followed by " 1" or " 2", which carry
                // 101 and 102.
                for (int i = 0; i < 2; i++) {
                    addOption(new StringBuffer().append(menuItems[41]).append(" ").append(i + 1).toString(), null, i + 101);
                }
                selectRow(0);
                return;
            case 109:
                // Passes null as the title, with one option leading to 62.
                initView(null, messages[10], null, 3, 2, 1, true);
                addOption(menuItems[29], null, 62);
                selectRow(0);
                return;
            default:
                break;
        }
    }

    // Finishes the current stage entry and moves on to the next one; returns the next screen id.
    public final int stepState() {
        // The first switch handles the entry that just ended. Types 13, 14 and 15 return from
        // inside it. The only case that can break out is 13, when none of its branches match, and
        // that falls through to the generic advance below.
        switch (currentIndex) {
            case 13:
                // A nonzero deck with cards still remaining replays the entry. chapterTotal counts
                // the replay, and currentLevel is moved back by dessertCount + 1, mirroring the
                // forward jump used for type 17 further down.
                if (deckSize != 0 && remainingCount() != 0) {
                    markVisibleCells();
                    chapterTotal++;
                    comboCount = 1;
                    currentLevel = currentLevel - dessertCount - 1;
                    currentIndex = 18;
                    return 18;
                }
                // markVisibleCells runs here as well as in the branch above, so it runs before
                // every remaining outcome is chosen.
                markVisibleCells();
                // An empty deck with cards still remaining rewinds the same way as above, but
                // records advance 1 and does not count a replay.
                if (deckSize == 0 && remainingCount() != 0) {
                    currentLevel = currentLevel - dessertCount - 1;
                    advance = 1;
                    currentIndex = 18;
                    return 18;
                }
                // Nothing remaining means the chapter is complete. The chunk cache is cleared,
                // currentLevel jumps by chunkCount - dessertCount, and the chapter score is worked
                // out.
                if (remainingCount() == 0) {
                    clearChunkCache();
                    currentLevel += chunkCount - dessertCount;
                    advance = 2;
                    isRepeating = true;
                    // The score adds the current score and 20000 per edCount, and subtracts 60000
                    // per replay. For example, 52345 + 1 * 20000 - 0 = 72345, which rounds to
                    // 72000. With one replay and no edCount, 12345 - 60000 is negative, so the
                    // result is 0.
                    dragOffset += getCurrentScore() + edCount * 20000 - chapterTotal * 60000;
                    int rounded;
                    if (dragOffset >= 0) {
                        // Integer division truncates toward zero, so positive totals round down to
                        // a whole thousand; negative totals are clamped to 0 rather than rounded.
                        rounded = dragOffset / 1000 * 1000;
                    } else {
                        rounded = 0;
                    }
                    dragOffset = rounded;
                    int score = dragOffset;
                    int chapter = chapterCounter;
                    highScore = score;
                    lastChapter = chapter;
                    chapterTotal = 0;
                    // currentIndex is set to 91 but 59 is returned, so the caller opens screen 59
                    // while the next call to stepState will treat the entry as 91.
                    currentIndex = 91;
                    return 59;
                }
                break;
            case 14: {
                currentLevel++;
                advance = 3;
                byte[] data = saveData;
                // Merges saveData into the byte array stored in cardNames under promptText.
                // getOrCreate is called with the source length, and each nonzero source byte sets
                // the matching merged byte to 1, so marks already present are kept.
                if (data != null) {
                    Hashtable pending = new Hashtable();
                    pending.put(promptText, data);
                    Hashtable target = cardNames;
                    Enumeration eachKey = pending.keys();
                    while (eachKey.hasMoreElements()) {
                        Object key = eachKey.nextElement();
                        byte[] source = (byte[]) pending.get(key);
                        byte[] merged = getOrCreate(target, key, source.length);
                        for (int i = 0; i < source.length; i++) {
                            if (source[i] != 0) {
                                merged[i] = 1;
                            }
                        }
                    }
                }
                savedLevel = chapterLevel;
                byteTotal += saveData.length;
                // totalScore is 1000 per stageCount plus the current score clamped at 0; for
                // example, stageCount 3 with score 450 gives 3450, and score -20 gives 3000.
                int base = stageCount * 1000;
                int score;
                if (getCurrentScore() >= 0) {
                    score = getCurrentScore();
                } else {
                    score = 0;
                }
                totalScore = base + score;
                // Save data is cleared only after its bytes have been merged and their length
                // added to byteTotal.
                clearSaveData();
                currentIndex = 96;
                return 96;
            }
            case 15:
                modeValue = modeValue;
                comboMax = comboMax;
                currentLevel++;
                advance = 4;
                currentIndex = 97;
                return 97;
            default:
                break;
        }
        // From the start position -1 in demo mode, the table jumps straight to row 1 instead of
        // stepping to row 0.
        if (currentLevel == -1 && isDemoMode()) {
            currentLevel = 1;
        } else {
            switch (currentIndex) {
                case 14:
                case 15:
                case 92:
                case 94:
                case 95:
                    currentLevel++;
                    break;
                // A type-17 entry skips dessertCount + 1 rows unless currentLevel is -1, in which
                // case it steps one row. Types not listed here leave currentLevel unchanged.
                case 17:
                    if (currentLevel != -1) {
                        currentLevel += dessertCount + 1;
                        break;
                    }
                    currentLevel++;
                    break;
                default:
                    break;
            }
        }
        // The combo count and advance are reset before the next row loads, so the branches above
        // that set them affect only the value they return with.
        comboCount = 0;
        advance = 0;
        // When currentLevel equals the table length, every row has been played, and the completion
        // path below runs instead.
        if (currentLevel != boardLayouts.length) {
            currentIndex = boardLayouts[currentLevel][0];
            switch (currentIndex) {
                case 13: {
                    // A type-13 row is read as: column 1 text index (used for labels, hints and
                    // dataFiles), then columns 2 to 7 copied to colCount, dragY, boardSize, bonus,
                    // bonusValue and cardLimit.
                    int[] values = boardLayouts[currentLevel];
                    int idx = values[1];
                    curText = labels[idx];
                    int entry = idx;
                    String title = hints[entry];
                    String subtitle = dataFiles[entry];
                    int cols = values[2];
                    int bound = values[3];
                    int size = values[4];
                    int bonusLimit = values[5];
                    int bonusBase = values[6];
                    int limit = values[7];
                    curTitle = title;
                    curSubtitle = subtitle;
                    boardSize = size;
                    colCount = cols;
                    dragY = bound;
                    bonusValue = bonusBase;
                    bonus = bonusLimit;
                    cardLimit = limit;
                    // Entries 31, 36 and 38 are selected only when hasEntry matches the current
                    // row and isFlagged is set; the three entry types use them in the same way.
                    if (hasEntry(31, currentLevel) && isFlagged(31)) {
                        selectIndex(31);
                    }
                    int missing;
                    // A cached chunk exists only when dessertCount is not -1 and its slot is
                    // filled. In that case buffer2 and deckSize come from the cache; otherwise
                    // clearSelection runs.
                    if (dessertCount != -1 && cachedChunks[dessertCount] != null) {
                        missing = 0;
                    } else {
                        missing = 1;
                    }
                    if (missing == 0) {
                        byte[] chunk;
                        if (dessertCount != -1) {
                            chunk = cachedChunks[dessertCount];
                        } else {
                            chunk = null;
                        }
                        buffer2 = chunk;
                        int size2;
                        if (dessertCount != -1) {
                            size2 = buttonIds[dessertCount];
                        } else {
                            size2 = 0;
                        }
                        deckSize = size2;
                        break;
                    }
                    clearSelection();
                    break;
                }
                case 14: {
                    int idx = boardLayouts[currentLevel][1];
                    String title = labels[idx];
                    String prompt = labelsC[idx];
                    dialogTitle = title;
                    promptText = prompt;
                    if (hasEntry(36, currentLevel) && isFlagged(36)) {
                        selectIndex(36);
                    }
                    // With no save data, a type-14 entry starts fresh: freezeTime runs, then
                    // setLevel with column 2, then clearSaveData.
                    if (!hasSaveData()) {
                        freezeTime();
                        setLevel(boardLayouts[currentLevel][2]);
                        clearSaveData();
                    }
                    break;
                }
                case 15: {
                    int[] values = boardLayouts[currentLevel];
                    // A type-15 row's column 1 goes to both bySel and tickCount, and column 2
                    // becomes doorState. doorState is selected directly while mode is 3.
                    bySel = values[1];
                    int door = values[2];
                    tickCount = bySel;
                    doorState = door;
                    if (mode == 3) {
                        selectIndex(doorState);
                    }
                    if (hasEntry(38, currentLevel) && isFlagged(38)) {
                        selectIndex(38);
                    }
                    break;
                }
                default:
                    break;
            }
            // Returns the new entry type, so the caller opens screen 13, 14 or 15 (or whatever
            // type the row holds).
            return currentIndex;
        }
        // End of table: finished is set, and each extra flag is set only on its own condition.
        // Flags already set stay set.
        finished = true;
        if (goalCount == 0) {
            isAutoSave = true;
        }
        if (bonusCount == 0) {
            hidden = true;
        }
        // isHovered is set when the number of cacheEntries equals the total reported for
        // bonusTable.
        if (countEntries(cacheEntries) == hashTotal(bonusTable)) {
            isHovered = true;
        }
        reset();
        // After reset, 3 is returned, which setCursor builds as the top menu.
        return 3;
    }
}
