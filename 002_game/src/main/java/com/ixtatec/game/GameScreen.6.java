package com.ixtatec.game;

import com.samsung.util.AudioClip;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// Menu and text builders, the command handler and the sound helpers of the game screen.
// The remaining members of this class are declared in its other sections.
public final class GameScreen extends GameCanvas implements Runnable {
    volatile boolean running;
    volatile int pauseState;
    public static final int[] keyCodes;
    private static int[] frameDelays;
    private static int[][] catalogItems;
    private static int[][] boardLayouts;
    private static String currentText;
    private static int[] bonusTimes;
    private static int[] bonusSpots;
    private static String[] labels;
    private static Image overlayImage;
    private static boolean isPaused;
    private static int initialStage;
    private static int currentSound;
    static Image barCenter;
    static Image barTile;
    protected boolean actionPending;
    protected int clipWidth;
    private Image activeImage;
    private boolean loaded;
    private String[][] textPages;
    private AudioClip[] sounds;
    private Image background;
    private int backgroundOffset;
    private String[][] textRows;
    private Thread gameThread2;
    private boolean dataLoaded;
    private boolean redrawPending;
    private Image buffer;
    private int[] cellPositions;
    private int currentIndex;
    private String[] choiceTexts;
    private boolean needsRedraw;
    private int[] groupIds;
    private int cursorRow;
    private boolean dirty;
    private int[] cooldowns;
    private int progress;
    private byte[] buffer2;
    private int comboCount;
    private int[] cellFlags;
    private int holdStep;
    private String activeTitle;
    private boolean soundEnabled;
    private String[] labels2;
    private String[] hintTexts;
    private int currentLevel;
    private int cursorX;
    private int animStep;
    private int cursorX2;
    private int cursorX3;
    private int advance;
    private int extraScore;
    private int initialLevel;
    private int shelfLevel;
    private int shelfIndex;
    private int pauseTimer;
    private int leafCount;
    private int lastSoundIndex;
    private int flags;
    private int cursor;
    private int defaultValue;
    public Sprite board;
    public Image buttonImage;
    public Image bannerImage;
    public int marginX;
    public int offsetX;
    public Sprite cartSprite;
    public Image arrowDownImage;
    public boolean hasBonus;
    public String descriptionText;
    public String statusText;
    public boolean flagSet;
    public int[] cardLocked;
    public String subtitle;
    public String[] menuItems;
    public int count;
    public String infoText;
    public boolean drawn;
    public boolean active;
    public int editIndex;
    public int checkoutTime;
    public int timeBonus;
    String labelA;
    long startTime;
    String cacheKey;
    long deadline;
    int lastCommand;
    int fallbackValue;
    int difficulty;
    int[] levelScores;
    boolean initialized;
    String[] buttonLabels;
    String[] messages;
    String[] detailTexts;
    boolean changed;
    Image footerImage;
    Image iconImage;
    int busyTimer;
    int countdown;
    int dessertCount;
    int edCount;
    int alphaLimit;

    public final String getPrimaryLabel() {
        switch (comboCount) {
        case 1:
            return this.menuItems[55];
        }
        switch (advance) {
        case 1:
            return this.menuItems[57];
        case 2:
        case 4:
            return this.menuItems[59];
        case 3:
            return this.menuItems[60];
        default:
            return null;
        }
    }

    public final String getSecondaryLabel() {
        switch (comboCount) {
        case 1:
            return this.menuItems[56];
        }
        switch (advance) {
        case 1:
            return this.menuItems[58];
        case 2:
            return this.menuItems[61];
        case 3:
            return this.menuItems[62];
        case 4:
            return this.menuItems[63];
        default:
            return null;
        }
    }

    public final String getText() {
        if (this.descriptionText == null) {
            this.descriptionText = "";
        }
        return this.descriptionText;
    }

    private String getInfo() {
        if (this.activeTitle == null) {
            this.activeTitle = "";
        }
        return this.activeTitle;
    }

    public final String getSelectedOption() {
        if (this.alphaLimit != 255) {
            return this.buttonLabels[this.alphaLimit];
        }
        return this.buttonLabels[0];
    }

    private synchronized void releaseLock() {
        if (this.pauseState != 1) {
            if (this.pauseState != 3) {
                this.pauseState = 0;
                this.notifyAll();
                return;
            }
        }
        this.pauseState = 3;
    }

    public final synchronized void resume() {
        if (this.startTime == -1) {
            this.startTime = Clock.now();
        }
        this.stopSounds();
        if (this.running) {
            if (this.pauseState != 2) {
                this.pauseState = 1;
            }
        }
    }

    public final synchronized void startThread() {
        if (this.gameThread2 == null && this.running) {
            this.pauseState = 0;
            this.gameThread2 = new Thread(this);
            this.gameThread2.start();
        } else {
            this.releaseLock();
        }
    }

    public final void stopGame() {
        this.running = false;
        this.releaseLock();
        this.isValidIndex(-1);
        if (this.initialLevel == 13) {
            freezeTime();
        }
        this.advanceStateA();
        this.isBlocked(-1);
    }

    public final int getPanelHeight() {
        if (this.footerImage != null) {
            return this.footerImage.getHeight();
        }
        return this.cartSprite.lineHeight + 2;
    }

    private int getBackgroundWidth() {
        if (this.activeImage != null) {
            return this.activeImage.getWidth();
        }
        return this.board.width;
    }

    private int getBackgroundHeight() {
        if (this.activeImage != null) {
            return this.activeImage.getHeight();
        }
        return this.board.height >> 2;
    }

    final int getCurrentValue() {
        switch (this.cursor) {
        case -1: {
            return this.defaultValue;
        }
        case -2: {
            return this.fallbackValue;
        }
        default: {
            if ((this.flags & 0x10) == 0x0) {
                return this.cellPositions[findGroup(this.cursor)];
            }
            return this.cellPositions[this.cursor];
        }
        }
    }

    public final int advanceStateA() {
        if (this.currentIndex == 13) {
            this.currentLevel -= this.dessertCount + 1;
            this.currentIndex = 17;
        }
        if (this.currentIndex == 14 || this.currentIndex == 15) {
            --this.currentLevel;
            this.currentIndex = 95;
        }
        return this.currentIndex;
    }

    public final int advanceStateB() {
        if (this.currentIndex == 18) {
            this.currentIndex = 17;
        }
        if (this.currentIndex == 91) {
            int hasMore;
            if (this.currentLevel < GameScreen.boardLayouts.length - 1) {
                hasMore = 1;
            } else {
                hasMore = 0;
            }
            if (hasMore != 0) {
                this.currentIndex = 95;
            } else {
                this.currentIndex = 92;
            }
        }
        if (this.currentIndex == 96 || this.currentIndex == 97) {
            this.currentIndex = 92;
        }
        return this.currentIndex;
    }

    public final void setSound(final int lastSoundIndex, final boolean loopForever) {
        this.countdown = -1;
        this.stopSounds();
        this.lastSoundIndex = lastSoundIndex;
        if (loopForever) {
            try {
                this.cooldowns[lastSoundIndex] = 255;
            } catch (Exception ex) {}
        }
        this.playSound(lastSoundIndex);
    }

    public final void stopSounds() {
        if (this.sounds != null) {
            for (int i = 0; i < this.sounds.length; ++i) {
                try {
                    if (this.sounds[i] != null) {
                        this.sounds[i].stop();
                    }
                }
                catch (NullPointerException ex) {}
            }
        }
    }

    public final void playSound(final int id) {
        if (this.soundEnabled && this.sounds[id] != null) {
            if (GameScreen.currentSound >= 0) {
                final int currentSound = GameScreen.currentSound;
                try {
                    if (this.sounds[currentSound] != null) {
                        this.sounds[currentSound].stop();
                    }
                }
                catch (IllegalStateException ex) {}
            }
            try {
                this.sounds[id].play(this.cooldowns[id], this.cellFlags[id]);
                GameScreen.currentSound = id;
            }
            catch (IllegalArgumentException | IllegalStateException ex2) {}
        }
    }

    private void startMove() {
        final int cursorX2 = this.cursorX2;
        final int cursorRow = this.cursorRow;
        this.clearMove();
        this.leafCount = (this.cursorX2 - cursorX2) / GameScreen.initialStage;
        this.pauseTimer = (this.cursorRow - cursorRow) / GameScreen.initialStage;
        this.cursorX2 = cursorX2;
        this.cursorRow = cursorRow;
        this.animStep = 0;
        this.dirty = true;
    }

    public GameScreen(final boolean b, final boolean b1, final boolean b2, final boolean b3, final boolean b4, final boolean b5, final boolean b6, final boolean b7, final boolean b8, final boolean b9, final boolean b10, final boolean b11, final boolean b12, final boolean b13, final boolean b14, final boolean b15, final boolean b16, final boolean b17, final boolean b18, final boolean b19, final boolean b20, final boolean b21, final boolean b22, final boolean b23, final boolean b24, final boolean b25, final boolean b26, final boolean b27, final boolean b28, final boolean b29, final boolean b30) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
        this.groupIds = readChars(0, "");
        this.choiceTexts = new String[] { "", "", "", "", "", "", "", "", "", "", "" };
        this.labels2 = new String[] { "", "", "", "", "", "", "", "", "", "", "" };
    }

    public final String[] getResultLines(final int level) {
        return new String[] { new StringBuffer().append(this.menuItems[51]).append(" ").append(Integer.toString(this.levelScores[level])).toString(),
                new StringBuffer().append(this.menuItems[52]).append(" ").append(formatScore(getCurrentScore())).toString(),
                new StringBuffer().append(this.menuItems[53]).append(" ").append(Integer.toString(this.getCount())).toString() };
    }

    public final String[] getSummaryLines() {
        switch (comboCount) {
        case 1: {
            int hasChange;
            if (this.findChangedIndex() != -1) {
                hasChange = 1;
            } else {
                hasChange = 0;
            }
            int sizeAdjust;
            if (hasChange == 1) {
                sizeAdjust = 0;
            } else {
                sizeAdjust = -1;
            }
            final String[] lines = new String[3 + sizeAdjust];
            lines[0] = new StringBuffer().append(this.menuItems[66]).append(" ").append(this.getDetailCount()).toString();
            lines[1] = new StringBuffer().append(this.menuItems[53]).append(" ").append(this.getCount()).toString();
            if (hasChange != 0) {
                lines[2] = this.menuItems[138];
            }
            this.clearSelection();
            this.clearState();
            return lines;
        }
        }
        String[] lines;
        switch (advance) {
        case 1:
            return new String[] { new StringBuffer().append(this.menuItems[66]).append(" ").append(this.getDetailCount()).toString(),
                    new StringBuffer().append(this.menuItems[52]).append(" ").append(formatScore(getCurrentScore())).toString(),
                    new StringBuffer().append(this.menuItems[64]).append(" ").append(this.count).toString() };
        case 2: {
            int hasChange;
            if (this.findChangedIndex() == -1) {
                hasChange = 0;
            } else {
                hasChange = 1;
            }
            int sizeAdjust;
            if (hasChange == 1) {
                sizeAdjust = 0;
            } else {
                sizeAdjust = -1;
            }
            lines = new String[6 + sizeAdjust];
            lines[0] = new StringBuffer().append(this.menuItems[66]).append(" ").append(this.getDetailCount()).toString();
            lines[1] = new StringBuffer().append(this.menuItems[52]).append(" ").append(formatScore(getCurrentScore())).toString();
            lines[2] = new StringBuffer().append(this.menuItems[65]).append(" ").append(this.edCount).append("").append(20).toString();
            lines[3] = new StringBuffer().append(this.menuItems[72]).append(" ").append(formatScore(this.extraScore)).toString();
            lines[4] = new StringBuffer().append(this.menuItems[64]).append(" ").append(this.count).toString();
            if (hasChange != 0) {
                lines[5] = this.menuItems[138];
            }
            break;
        }
        case 3:
            if (this.isAtEnd()) {
                lines = new String[2];
            } else {
                lines = new String[3];
            }
            lines[0] = new StringBuffer().append(this.menuItems[67]).append(" ").append(this.progress).toString();
            lines[1] = new StringBuffer().append(this.menuItems[68]).append(" ").append(GameScreen.boardLayouts[this.currentLevel - 1][3] - this.progress).toString();
            if (!this.isAtEnd()) {
                lines[2] = new StringBuffer().append(this.menuItems[71]).append(" ").append(formatScore(this.timeBonus)).toString();
            }
            break;
        case 4:
            if (this.isAtEnd()) {
                lines = new String[2];
            } else {
                lines = new String[3];
            }
            lines[0] = new StringBuffer().append(this.menuItems[69]).append(" ").append(12).toString();
            lines[1] = new StringBuffer().append(this.menuItems[70]).append(" ").append(this.checkoutTime).toString();
            if (!this.isAtEnd()) {
                lines[2] = new StringBuffer().append(this.menuItems[71]).append(" ").append(formatScore(this.timeBonus)).toString();
            }
            break;
        default:
            return null;
        }
        return lines;
    }

    private void handleCommand(final int oldState, final int newState) {
        switch (newState) {
        case 3: {
            this.lastCommand = 3;
            if (this.flagSet) {
                this.setSound(0, false);
                this.flagSet = false;
            }
        }
        // falls through
        case 2:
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
        case 109: {
            this.initialized = true;
            this.setCursor(newState);
            break;
        }
        case 12:
        case 69: {
            this.lastCommand = 12;
            this.setCursor(newState);
            break;
        }
        case 13:
        case 14:
        case 15: {
            if ((newState == 13 && (!this.hasBonus || this.drawn)) || newState == 14 || newState == 15) {
                this.infoText = null;
                this.buttonImage = null;
            } else {
                this.infoText = this.messages[23];
                this.buttonImage = null;
            }
            this.subtitle = this.messages[15];
            this.bannerImage = this.arrowDownImage;
            this.changed = true;
            this.needsRedraw = true;
            this.resetInput();
            break;
        }
        case 27: {
            this.initView(this.menuItems[86], this.messages[14], this.messages[11], 3, 1, 1, true);
            if ((getDeployedId() & 0x2) != 0x0) {
                this.clipWidth = 27;
                this.addOption(this.menuItems[76], null, 100);
            }
            this.addOption(this.menuItems[77], null, 37);
            this.selectRow(0);
            break;
        }
        case 29: {
            this.initView(this.menuItems[84], this.messages[14], null, 3, 1, 8, true);
            this.addOption(this.menuItems[87], null, 32);
            this.addOption(this.menuItems[85], null, 1 << 16 | 0x3d);
            this.selectRow(0);
            break;
        }
        case 30: {
            this.initView(this.menuItems[140], this.menuItems[14], null, 61, 2, 8, true);
            this.addOption(this.getText(), null, 61);
            this.selectRow(0);
            break;
        }
        case 32: {
            int nextState = 34;
            if (getModeName().equals("")) {
                nextState = 33;
            }
            int difficulty;
            if (getModeName() == null) {
                difficulty = 1;
            } else {
                difficulty = 4;
            }
            this.difficulty = difficulty;
            this.initView(this.menuItems[139], this.messages[14], this.messages[13], 29, 4, 8, false);
            this.addOption(this.menuItems[75], null, nextState);
            this.addOption(this.labelA, null, nextState);
            this.selectRow(0);
            break;
        }
        case 33: {
            this.initView(this.menuItems[139], this.messages[14], this.messages[13], 32, 8, 1, true);
            this.addOption(this.cacheKey, null, 34);
            this.selectRow(0);
            break;
        }
        case 35: {
            this.initView(this.menuItems[139], this.messages[10], null, 61, 2, 8, true);
            this.addOption(this.statusText, null, 61);
            this.selectRow(0);
            break;
        }
        case 36: {
            this.initView(this.menuItems[139], this.messages[10], null, 29, 2, 8, true);
            if (this.editIndex == 0) {
                this.addOption(this.menuItems[88], null, 3);
            } else {
                this.addOption(this.statusText, null, 29);
            }
            this.selectRow(0);
            break;
        }
        case 37: {
            final int[] labelIds = GameScreen.bonusTimes;
            this.initView(this.menuItems[80], this.messages[14], this.messages[11], 27, 1, 8, true);
            for (int i = labelIds.length - 1; i >= 0; --i) {
                final int labelId = labelIds[i];
                this.addOption(this.menuItems[labelId], null, i + 1 << 16 | 0x26);
            }
            this.selectRow(0);
            break;
        }
        case 39: {
            final String[] args = new String[1];
            final int labelId = GameScreen.bonusTimes[this.editIndex];
            args[0] = this.menuItems[labelId];
            this.initView(this.menuItems[80], this.messages[11], this.messages[16], 27, 2, 8, true);
            int labelIndex;
            if (getModeName().equals("")) {
                labelIndex = 81;
            } else {
                labelIndex = 89;
            }
            this.addOption(this.menuItems[labelIndex], args, 37);
            this.selectRow(0);
            break;
        }
        case 40: {
            this.initView(this.menuItems[80], this.messages[10], null, 27, 2, 8, true);
            this.addOption(this.menuItems[82], null, 27);
            this.selectRow(0);
            break;
        }
        case 42: {
            final String[] args = { new StringBuffer().append("").append(this.editIndex).toString() };
            this.initView(this.menuItems[96], null, this.messages[11], 100, 2, 8, true);
            this.addOption(this.statusText, args, 100);
            this.selectRow(0);
            break;
        }
        case 43: {
            this.initView(this.menuItems[96], this.messages[10], null, 27, 2, 8, true);
            this.addOption(this.menuItems[79], null, 27);
            this.selectRow(0);
            break;
        }
        case 45: {
            this.initView(this.menuItems[86], this.messages[10], null, 91, 2, 8, true);
            this.addOption(this.statusText, null, 91);
            this.selectRow(0);
            break;
        }
        case 46: {
            this.initView(this.menuItems[86], this.messages[10], null, 91, 2, 8, true);
            this.addOption(this.menuItems[99], null, 91);
            this.selectRow(0);
            break;
        }
        case 51: {
            this.initView(this.menuItems[86], this.messages[10], null, 61, 2, 8, true);
            this.addOption(this.menuItems[90], null, 61);
            this.selectRow(0);
            break;
        }
        case 52: {
            this.initView(this.menuItems[86], null, this.messages[18], this.busyTimer, 2, 1, true);
            this.addOption(this.menuItems[73], null, this.busyTimer);
            this.selectRow(0);
            break;
        }
        case 58: {
            this.initView(this.menuItems[86], this.messages[8], this.messages[9], 91, 2, 8, false);
            this.addOption(this.menuItems[101], null, 44);
            this.selectRow(0);
            break;
        }
        case 55: {
            this.initialized = false;
            this.deadline = Clock.now() + 1000L;
            break;
        }
        case 56: {
            this.reopenSaved();
            break;
        }
        case 65: {
            this.deadline = Clock.now() + 10000L;
            break;
        }
        }
        if (newState != oldState && this.soundEnabled) {
            switch (newState) {
            case 12:
            case 69: {
                this.refresh();
                break;
            }
            case 13:
            case 14:
            case 15: {
                this.setSound(1, true);
                return;
            }
            case 92: {
                boolean introLayout;
                if (GameScreen.boardLayouts[this.currentLevel][0] == 92 && GameScreen.boardLayouts[this.currentLevel][1] == 37) {
                    introLayout = true;
                } else {
                    introLayout = false;
                }
                if (introLayout) {
                    this.setSound(0, true);
                    return;
                }
                break;
            }
            }
        }
    }
}
