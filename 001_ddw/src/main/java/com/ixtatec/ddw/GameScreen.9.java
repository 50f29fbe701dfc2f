/*
 * A game canvas that also receives media player events: handleAction turns a numeric action code
 * into screen state, and getInfoLines builds text lines from the current counters. handleAction
 * either sets flags such as busy, nextScene and deadlineMillis, hands the code to buildMenu, or
 * fills a dialog through setupMenu and openMenu; it then handles tracks and dialog
 * closing only when the code changed and soundOn is true. Both methods index the shared
 * messages, hintTable and levelTable tables by fixed numbers, so those arrays must be filled and
 * long enough before either runs.
 */
package com.ixtatec.ddw;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {

    public int score;
    public int levelIndex;
    public int timeBonus;
    public int selectedItem;
    public int bonusFound;
    public boolean deployedFlag;
    public boolean soundOn;
    public boolean musicPlaying;
    public boolean isPaid;
    public boolean canContinue;
    public boolean vibrationEnabled;
    public Image backImage;
    public Image backImage2;
    public Image arrowDownImage;
    public String dialogText;
    public String footnote;
    public String statusText;
    public String[] hintTable;
    public int rowBonus;
    public static int currentLevel;
    private static String[] cardNames;

    private int level;
    String playerName;
    int maxItems;
    String loadLabel;
    private int[] groupSizes;
    /**
     * Rows are picked by levelIndex; handleAction compares columns 0 and 1 with action codes, and
     * getInfoLines subtracts lifetimeScore from column 3 of row levelIndex - 1, so those rows need at
     * least four entries.
     */
    private static int[][] levelTable;
    private String[][] itemTexts2;
    protected int scrollY3;
    private int levelIndex;
    int nextScene;
    private boolean paused2;
    int focusIndex;
    private int menuMode;
    private int moves;
    int returnAction;
    String[] messages;
    private int lineHeight;
    private int actionFlag;
    boolean busy;
    private static String[] hintTexts;
    private static String[] altTexts;
    boolean dirty;
    /**
     * Absolute wall-clock time in milliseconds, set one second ahead by action 55 and ten seconds
     * ahead by action 65.
     */
    long deadlineMillis;
    /**
     * Each entry is an index into hintTable; case 37 lists them all, and case 39 picks one through
     * selectedItem, which must be a valid index here.
     */
    private static int[] startValues;
    private int lifetimeScore;
    int chainCount;
    private int counter;
    private boolean soundOn2;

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
                // The dialog text is cleared for 14 and 15, and for 13 unless canContinue is true
                // and isPaid is false; for example action 13 with canContinue true and isPaid
                // false shows messages[23].
                if (action == 13 && (!canContinue || isPaid) || action == 14 || action == 15) {
                    dialogText = null;
                    backImage = null;
                } else {
                    dialogText = messages[23];
                    backImage = null;
                }
                footnote = messages[15];
                backImage2 = arrowDownImage;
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
                        // added and scrollY3 set to 27, ahead of the entry with action 37 that is
                        // always added.
                        if ((readDeployedFlag() & 2) != 0) {
                            scrollY3 = 27;
                            openMenu(hintTable[76], (String[]) null, 100);
                        }
                        openMenu(hintTable[77], (String[]) null, 37);
                        openMenu(0);
                        break;
                    case 29:
                        setupMenu(hintTable[84], messages[14], null, 3, 1, 8, true);
                        openMenu(hintTable[87], (String[]) null, 32);
                        // Shift binds tighter than OR, so this is 61 | 65536 = 65597: action 61 in
                        // the low bits and 1 in the upper half.
                        openMenu(hintTable[85], (String[]) null, 61 | 1 << 16);
                        openMenu(0);
                        break;
                    case 30:
                        setupMenu(hintTable[140], hintTable[14], null, 61, 2, 8, true);
                        openMenu(getStatusText(), (String[]) null, 61);
                        openMenu(0);
                        break;
                    case 32:
                        // Both entries, the label and playerName, carry the same action: 34 by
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
                        openMenu(hintTable[75], (String[]) null, entryAction);
                        openMenu(playerName, (String[]) null, entryAction);
                        openMenu(0);
                        break;
                    case 33:
                        setupMenu(hintTable[139], messages[14], messages[13], 32, 8, 1, true);
                        openMenu(loadLabel, (String[]) null, 34);
                        openMenu(0);
                        break;
                    case 35:
                        setupMenu(hintTable[139], messages[10], null, 61, 2, 8, true);
                        openMenu(statusText, (String[]) null, 61);
                        openMenu(0);
                        break;
                    case 36:
                        setupMenu(hintTable[139], messages[10], null, 29, 2, 8, true);
                        if (selectedItem == 0) {
                            openMenu(hintTable[88], (String[]) null, 3);
                        } else {
                            openMenu(statusText, (String[]) null, 29);
                        }
                        openMenu(0);
                        break;
                    case 37:
                        int[] ids = startValues;
                        setupMenu(hintTable[80], messages[14], messages[11], 27, 1, 8, true);
                        // Entries are added from the last id down to the first; since + binds
                        // tighter than <<, with three ids index 2 becomes (3 << 16) | 38 = 196646.
                        for (entryAction = ids.length - 1; entryAction >= 0; entryAction--) {
                            slot = ids[entryAction];
                            // upper 16 bits carry the 1-based item slot, lower bits the action
                            openMenu(hintTable[slot], (String[]) null, (entryAction + 1 << 16) | 38);
                        }
                        openMenu(0);
                        break;
                    case 39:
                        ss = new String[1];
                        // The chosen item's text is passed as the one-element argument array, and
                        // the body text comes from hintTable[81] for "SPR", otherwise
                        // hintTable[89].
                        slot = startValues[selectedItem];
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
                        openMenu(hintTable[82], (String[]) null, 27);
                        openMenu(0);
                        break;
                    case 42:
                        // selectedItem is turned into its decimal string, for example 7 becomes
                        // "7", and passed along with statusText.
                        ss = new String[]{new StringBuffer().append("").append(selectedItem).toString()};
                        setupMenu(hintTable[96], null, messages[11], 100, 2, 8, true);
                        openMenu(statusText, ss, 100);
                        openMenu(0);
                        break;
                    case 43:
                        setupMenu(hintTable[96], messages[10], null, 27, 2, 8, true);
                        openMenu(hintTable[79], (String[]) null, 27);
                        openMenu(0);
                        break;
                    case 45:
                        setupMenu(hintTable[86], messages[10], null, 91, 2, 8, true);
                        openMenu(statusText, (String[]) null, 91);
                        openMenu(0);
                        break;
                    case 46:
                        setupMenu(hintTable[86], messages[10], null, 91, 2, 8, true);
                        openMenu(hintTable[99], (String[]) null, 91);
                        openMenu(0);
                        break;
                    case 51:
                        setupMenu(hintTable[86], messages[10], null, 61, 2, 8, true);
                        openMenu(hintTable[90], (String[]) null, 61);
                        openMenu(0);
                        break;
                    case 52:
                        // Both setupMenu and the single entry use returnAction, so this screen
                        // leads to whatever code returnAction holds at call time.
                        setupMenu(hintTable[86], null, messages[18], returnAction, 2, 1, true);
                        openMenu(hintTable[73], (String[]) null, returnAction);
                        openMenu(0);
                        break;
                    case 58:
                        setupMenu(hintTable[86], messages[8], messages[9], 91, 2, 8, false);
                        openMenu(hintTable[101], (String[]) null, 44);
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
     * Returns a new array of label-and-value lines, chosen first by menuMode and, for any other
     * mode, by actionFlag; an actionFlag outside 1 to 4 yields null. Only the menuMode 1 path
     * calls clearState and resetState2, so calling it in that mode changes state.
     */
    public final String[] getInfoLines() {
        switch (menuMode) {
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

                // clearState and resetState2 run only after both lines are built, so the moves and
                // score shown are the values from before those calls.
                clearState();
                resetState2();
                return texts;
            }
            default:
                switch (actionFlag) {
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
                        // always ends in " X 20", for example chainCount 4 gives the label then "4
                        // X 20".
                        String[] texts = new String[(6 + offset)];
                        texts[0] = new StringBuffer().append(hintTable[66]).append(" ").append(getScoreLeft()).toString();
                        texts[1] = new StringBuffer().append(hintTable[52]).append(" ").append(formatTime(getLimit())).toString();
                        texts[2] = new StringBuffer().append(hintTable[65]).append(" ").append(chainCount).append(" X ").append(20).toString();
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
                        // number 12 and the second shows rowBonus.
                        if (isLastStep()) {
                            texts = new String[2];
                        } else {
                            texts = new String[3];
                        }

                        texts[0] = new StringBuffer().append(hintTable[69]).append(" ").append(12).toString();
                        texts[1] = new StringBuffer().append(hintTable[70]).append(" ").append(rowBonus).toString();
                        if (!isLastStep()) {
                            texts[2] = new StringBuffer().append(hintTable[71]).append(" ").append(formatTime(timeBonus)).toString();
                        }

                        return texts;
                    }
                }
        }

        // Reached only when menuMode is not 1 and actionFlag is outside 1 to 4.
        return null;
    }
}
