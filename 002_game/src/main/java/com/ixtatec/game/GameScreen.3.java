/*
 * Drives a full-screen MIDP GameCanvas that shows a scrollable list of labelled rows grouped into
 * boxes, with optional multi-tap text entry. setState switches between numbered screen states and
 * queues short id lists for each. handleKeys turns per-frame key flags into cursor moves, text
 * edits and setDelay actions. selectRow and layoutRows size the visible region and choose which
 * rows show. Static fields hold a countdown timer that tickTimer advances, can step toward a
 * target value, and saveTime/freezeTime persist or settle. Stream helpers write cursor and scroll
 * pairs and read or look up byte tables keyed by UTF strings.
 */
package com.ixtatec.game;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static final int[] colors;
    private static int[] frameDelays;
    private static int[][] catalogItems;
    private static Image backgroundImage;
    private static int[][] boardLayouts;
    private static int[] bonusSpots;
    private static String[] labelsA;
    private static String[] labelsC;
    private static String[] hints;
    private static String buildTitle;
    public static Image overlayImage;
    /**
     * The static timer in tickTimer runs only while this is set.
     */
    private static boolean isPaused;
    /**
     * Set while levelNumber is still being stepped toward bonusPoints; tickTimer clears it once
     * the step reaches or passes the target.
     */
    private static boolean isMuted;
    /**
     * Timer value: counted down by elapsed time, and its display text is rebuilt whenever value /
     * 1000 changes.
     */
    private static int levelNumber;
    /**
     * Target value that tickTimer steps levelNumber toward while isMuted is set.
     */
    private static int bonusPoints;
    private static int cursorMode;
    public static Image backgroundImage2;
    static Image barCenter;
    static Image barCap;
    static Image barCapRight;
    protected boolean actionPending;
    private Image activeImage;
    /**
     * Lines appended by addLine; keyRepeat tracks the longest line's length.
     */
    private Vector commandQueue;
    private Object lock;
    private int[][] cellIds;
    private String[][] cellNames;
    /**
     * Current state id: setState compares against it and replaces it only after the enqueue work
     * is done.
     */
    private int barHeight;
    private int[] cellPositions;
    /**
     * Time after which a multi-tap cycle commits; each text key press resets it to deadline2 plus
     * 1000.
     */
    private long nextRepeatTime;
    private String[] flatLabels;
    private Sprite altSkin;
    /**
     * Key flag ids for the text-entry keys, index-aligned with activeLabels, which holds each
     * key's character cycle.
     */
    private int[] groupIds;
    private String[] activeLabels;
    private int tickCount;
    private int frameCounter2;
    private int ballX;
    private boolean ended;
    private boolean caseSensitive;
    private int dragOffset;
    private int lastMove;
    private int cursorPos;
    private int animationTarget;
    private int actionCounter;
    private int bestScore;
    private int bonusCount2;
    private int blinkState;
    /**
     * Bit mask: bit 16 swaps the cursor keys to the horizontal pair and skips row layout, bits 4
     * or 8 turn on text entry, bit 2 pins the first visible row to the cursor.
     */
    private int flags;
    private int bottomY;
    private int lightLevel;
    private int cursorIndex;
    private int ringCount;
    private int highlightTop;
    private int boxCount;
    private int left;
    private int regionWidth;
    private int columnIndex;
    private int layoutMode;
    private int rowSpacing;
    private int itemCount;
    private int firstRow;
    /**
     * Index of the key whose multi-tap cycle is open, or -1 when the next press must start a new
     * character.
     */
    private int bagCount;
    private int keyRepeat;
    /**
     * Bottom y of the cursor's group among the visible rows, set by layoutRows.
     */
    private int bubbleCount;
    /**
     * Position of the current character within the open multi-tap cycle.
     */
    private int balloonCount;
    private int regionY;
    public Sprite board;
    public Image buttonImage;
    public Image bannerImage;
    public int offsetX;
    public long deadline2;
    public boolean flagSet;
    public String subtitle;
    public String[] menuItems;
    public String infoText;
    public boolean active;
    public int basketCount;
    public int cursorX;
    public int bonusCount3;
    public int cursorY;
    public int clipHeight;
    String labelA;
    String cacheKey;
    int gridWidth;
    int gridHeight;
    int difficulty;
    /**
     * Time at which handleKeys arms the confirmed flag; -1 means disarmed.
     */
    long dataLength;
    boolean initialized;
    Image dialogImage;
    Image bottomImage2;
    String[] messages;
    String[] detailTexts;
    Image cakeImage;
    boolean confirmed;
    Image footerImage;
    boolean delayed;
    Image softKeyLeft;
    Image floorImage;
    Image iconRight;
    boolean visible;
    Image candleImage;
    boolean animating;
    int alphaLimit;

    /**
     * Does nothing when the state is unchanged. Otherwise releaseImages runs unless the old state
     * was 1, then flagSet and refresh run, then the new state's ids are enqueued, and only after
     * that the extra id 14 for leaving states 6 to 8, or 15 when isSelected is false. States with
     * no case, such as 10, enqueue nothing for entry but are still recorded.
     */
    public final void setState(int i) {
        int i2 = this.barHeight;
        if (i != i2) {
            if (i2 != 1) {
                releaseImages();
            }
            this.flagSet = true;
            refresh();
            switch (i) {
                case 1:
                    enqueue(new short[]{1, 27, 31, 7});
                    break;
                case 2:
                    enqueue(new short[]{2, 4, 5, 6, 8, 9});
                    break;
                case 3:
                    enqueue(new short[]{2});
                    break;
                case 4:
                    enqueue(new short[]{2});
                    break;
                case 5:
                    enqueue(new short[]{2, 8, 9, 5});
                    break;
                case 6:
                    enqueue(new short[]{10, 13, 35, 18, 16, 17, 15});
                    break;
                case 7:
                    enqueue(new short[]{12, 13, 35, 20, 21, 22});
                    break;
                case 8:
                    enqueue(new short[]{11, 13, 35, 23, 24, 25, 26});
                    break;
                case 9:
                    enqueue(new short[]{28, 33});
                    break;
                case 11:
                    enqueue(new short[]{30, 2});
                    break;
                case 12:
                    enqueue(new short[]{2, 3, 33});
                    break;
                case 13:
                    enqueue(new short[]{2, 4, 5, 8, 9, 34});
                    break;
                case 14:
                    enqueue(new short[]{2, 4, 5, 8, 9, 32, 34});
                    break;
                case 15:
                case 16:
                    enqueue(new short[]{2, 4, 5, 8, 9, 14});
                    break;
                case 17:
                    enqueue(new short[]{2, 4, 5, 8, 9, 36});
                    break;
            }
            switch (i2) {
                case 6:
                case 7:
                case 8:
                    enqueue(new short[]{14});
                    break;
                case 15:
                    if (!isSelected()) {
                        enqueue(new short[]{14});
                        break;
                    }
                    break;
            }
            this.barHeight = i;
        }
    }

    /**
     * Runs once per frame and reads key flags through checkFlag. Later steps see changes made by
     * earlier ones in the same call, such as a backspace before layoutRows or confirmed set by a
     * previous frame.
     */
    public final void handleKeys() {
        boolean z = false;
        // z becomes true only after the screen has ended and either flag 14 is set, or flag 5 is
        // set while flags bit 4 is clear.
        if (this.ended) {
            if (!checkFlag(14) && (!checkFlag(5) || (this.flags & 4) != 0)) {
                z = false;
            } else {
                z = true;
            }
        }
        // Accepting the cursor row needs flag 21 or z, a caption in infoText, and either some of
        // bits 1 to 4 set or horizontal mode on a group whose cellPositions entry is nonzero.
        if ((checkFlag(21) || z) && (((this.flags & 7) != 0 || ((this.flags & 16) != 0 && this.cellPositions[this.cursorIndex] != 0)) && this.infoText != null)) {
            setDelay(this.cursorIndex);
        }
        // Outside text entry, flag 22 with a subtitle present sends -1. In text entry, the same
        // flag is handled below as backspace.
        if ((this.flags & 12) == 0 && checkFlag(22) && this.subtitle != null) {
            setDelay(-1);
        }
        // Vertical mode (bit 16 clear) moves with flags 16/8 and 15/2; horizontal mode uses 18/6
        // and 17/4. For example, with flags = 16, pressing flag 6 calls moveCursor(1).
        if ((checkFlag(16) || checkFlag(8)) && (this.flags & 16) == 0) {
            moveCursor(1);
        }
        if ((checkFlag(15) || checkFlag(2)) && (this.flags & 16) == 0) {
            moveCursor(-1);
        }
        if ((checkFlag(18) || checkFlag(6)) && (this.flags & 16) != 0) {
            moveCursor(1);
        }
        if ((checkFlag(17) || checkFlag(4)) && (this.flags & 16) != 0) {
            moveCursor(-1);
        }
        if ((this.flags & 12) != 0) {
            int i = 0;
            if (checkFlag(10)) {
                this.caseSensitive = !this.caseSensitive;
            }
            if (checkFlag(22)) {
                // Backspace deletes a character when there is input. On empty input it acts as
                // back through setDelay(-1). In both cases any open multi-tap cycle is closed.
                if (getInputLength() > 0) {
                    backspace();
                } else {
                    setDelay(-1);
                }
                this.bagCount = -1;
                i = 1;
            }
            // Multi-tap text entry: pressing the same key again cycles through its characters.
            for (int i2 = 0; i2 < this.groupIds.length; i2++) {
                if (checkFlag(this.groupIds[i2])) {
                    if (this.activeLabels[i2].length() > 0) {
                        if (i2 == this.bagCount) {
                            // Example with label "abc": the first press appends 'a'; a second
                            // press within the window makes balloonCount 1 and replaces it with
                            // 'b'; a fourth press wraps (2 + 1) % 3 back to 0 and gives 'a'.
                            this.balloonCount = (this.balloonCount + 1) % this.activeLabels[i2].length();
                            backspace();
                            appendTypedChar(this.activeLabels[i2].charAt(this.balloonCount));
                        } else {
                            this.balloonCount = 0;
                            // A new character at the 8-character limit replaces the last one, so
                            // input never grows past 8 through this path.
                            if (getInputLength() >= 8) {
                                backspace();
                            }
                            appendTypedChar(this.activeLabels[i2].charAt(0));
                        }
                        // A one-character key leaves no cycle open, so pressing it again appends
                        // another copy instead of replacing.
                        if (this.activeLabels[i2].length() > 1) {
                            this.bagCount = i2;
                        } else {
                            this.bagCount = -1;
                        }
                    }
                    // Marked as handled even for an empty label, so layout and the commit deadline
                    // still refresh.
                    i = 1;
                }
            }
            if (i != 0) {
                rebuildLabels();
                layoutRows();
                this.nextRepeatTime = this.deadline2 + 1000;
            }
            // Once the deadline passes with no new press, the cycle closes and the next press
            // starts a new character.
            if (this.deadline2 > this.nextRepeatTime) {
                this.bagCount = -1;
                this.balloonCount = 0;
                this.animating = true;
            }
        }
        // Fires one call after confirmed is set: the timed deadline arms it on one call, and
        // setDelay(-2) runs on the next call.
        if (this.confirmed) {
            setDelay(-2);
            this.confirmed = false;
        }
        if (this.dataLength > -1 && this.dataLength < this.deadline2) {
            this.confirmed = true;
            this.dataLength = -1L;
        }
    }

    /**
     * Only vertical mode computes rows. animating is set in either mode.
     */
    private void layoutRows() {
        if ((this.flags & 16) == 0) {
            int i = this.bottomY - this.regionY;
            int height = this.cakeImage.getHeight();
            // Reserves three times the cake image height, computed as h*4 - h, out of the region
            // height before counting rows.
            int i2 = (height << 2) - height;
            int i3 = i - i2;
            // Example: region height 100, cake height 10, rowSpacing 12 gives 70 / 12 = 5 visible
            // rows, capped at itemCount.
            this.lightLevel = i3 / this.rowSpacing;
            if (this.lightLevel > this.itemCount) {
                this.lightLevel = this.itemCount;
            }
            int i4 = i3 + i2;
            if ((this.flags & 2) == 0) {
                // Centres the cursor by placing half the visible rows above it, unless bit 2 pins
                // it to the top. Since lightLevel never exceeds itemCount, the upper clamp below
                // is never negative.
                this.firstRow = this.cursorIndex - (this.lightLevel >> 1);
            } else {
                this.firstRow = this.cursorIndex;
            }
            if (this.firstRow < 0) {
                this.firstRow = 0;
            }
            if (this.firstRow > this.itemCount - this.lightLevel) {
                this.firstRow = this.itemCount - this.lightLevel;
            }
            // Centres the visible block vertically: with the numbers above, regionY + (100 - 60) /
            // 2 = regionY + 20.
            this.columnIndex = this.regionY + ((i4 - (this.lightLevel * this.rowSpacing)) >> 1);
            int findGroup = findGroup(this.cursorIndex);
            this.highlightTop = -1;
            int i5 = this.columnIndex;
            for (int i6 = this.firstRow; i6 < this.firstRow + this.lightLevel; i6++) {
                // highlightTop becomes the top y of the first visible row in the cursor's group.
                // bubbleCount becomes the bottom y of the last such row.
                if (findGroup == findGroup(i6) && this.highlightTop == -1) {
                    this.highlightTop = i5;
                }
                i5 += this.rowSpacing;
                if (findGroup == findGroup(i6)) {
                    this.bubbleCount = i5;
                }
            }
            // Only when flags is exactly 4 or 8. The accept caption and image appear once
            // detailTexts[1] reaches difficulty characters, and the other key's caption depends on
            // whether anything has been typed.
            if (this.flags == 4 || this.flags == 8) {
                if (this.detailTexts[1].length() >= this.difficulty) {
                    this.infoText = this.messages[14];
                    this.buttonImage = this.softKeyLeft;
                } else {
                    this.infoText = null;
                    this.buttonImage = null;
                }
                if (this.detailTexts[1].length() > 0) {
                    this.subtitle = this.messages[13];
                    this.bannerImage = this.floorImage;
                } else {
                    this.subtitle = this.messages[11];
                    this.bannerImage = this.iconRight;
                }
            }
            // Caches the width that charsWidth reports for the cursor row's label.
            this.ringCount = this.altSkin.charsWidth(this.flatLabels[this.cursorIndex].toCharArray(), 0, this.flatLabels[this.cursorIndex].length());
        }
        this.animating = true;
    }

    /**
     * Fits the list into a 128-wide, 160-tall area: the side margin is two thirds of the dialog
     * image width (5 without one), and the bottom loses getPanelHeight. It then places the cursor
     * on the row whose group position equals i and lays out again.
     */
    public final void selectRow(int i) {
        int width = this.dialogImage != null ? (this.dialogImage.getWidth() * 2) / 3 : 5;
        int pixel = 128 - width;
        int panelHeight = 160 - getPanelHeight();
        setRegion(width, 0, pixel, panelHeight);
        int i2 = 0;
        switch (this.layoutMode) {
            case 1:
            case 4:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                // For these modes the list starts just under bottomImage2. Other modes not listed
                // start at 0.
                if (this.bottomImage2 != null) {
                    i2 = 0 + this.bottomImage2.getHeight();
                    break;
                }
                break;
            case 5:
                int i3 = 0;
                for (int i4 = 0; i4 < this.boxCount; i4++) {
                    i3 += getItemTexts(i4).length;
                }
                // Example for mode 5: 6 rows at spacing 12 with cake height 10 give 72 + 20 = 92.
                // In a 140 panel that starts at 24, the top moves up half a spacing to 18 and the
                // bottom becomes 24 + 92 + 6 = 122.
                int height = (i3 * this.rowSpacing) + (this.cakeImage.getHeight() << 1);
                int i5 = 0 + ((panelHeight - height) >> 1);
                i2 = i5 - (this.rowSpacing >> 1);
                int i6 = (i5 + height) + (this.rowSpacing >> 1);
                // If the padded block overflows, the bottom is pinned to the panel and the top
                // moved up by the block height. The top is never less than 8.
                if (i6 > panelHeight) {
                    i6 = panelHeight;
                    i2 = panelHeight - height;
                }
                panelHeight = i6;
                if (i2 < 8) {
                    i2 = 8;
                    break;
                }
                break;
        }
        setRegion(width, i2, pixel, panelHeight);
        this.delayed = false;
        rebuildLabels();
        if ((this.flags & 16) != 0) {
            for (int i8 = 0; i8 < this.boxCount; i8++) {
                if (i == this.cellPositions[i8]) {
                    this.cursorIndex = i;
                    this.caseSensitive = true;
                    layoutRows();
                    return;
                }
            }
        }
        // The first item whose group position matches i gets the cursor. If none matches,
        // cursorIndex keeps its old value.
        for (int i9 = 0; i9 < this.itemCount; i9++) {
            if (i == this.cellPositions[findGroup(i9)]) {
                this.cursorIndex = i9;
                break;
            }
        }
        this.caseSensitive = true;
        layoutRows();
    }

    public GameScreen(boolean z, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8, boolean z9, boolean z10, boolean z11, boolean z12, boolean z13, boolean z14, boolean z15, boolean z16, boolean z17, boolean z18, boolean z19, boolean z20, boolean z21, boolean z22, boolean z23, boolean z24, boolean z25, boolean z26, boolean z27, boolean z28, boolean z29, boolean z30) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public GameScreen(boolean z, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8, boolean z9, boolean z10, boolean z11, boolean z12, boolean z13, boolean z14, boolean z15, boolean z16, boolean z17, boolean z18, boolean z19, boolean z20, boolean z21, boolean z22, boolean z23, boolean z24, boolean z25, boolean z26, boolean z27, boolean z28, boolean z29, boolean z30, boolean z31, boolean z32, boolean z33, boolean z34, boolean z35) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    /**
     * Delegates first, so these assignments land after every constructor further down the chain
     * has run.
     */
    public GameScreen(boolean z, boolean z2, boolean z3, boolean z4, boolean z5) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false);
        this.gridWidth = 1;
        this.gridHeight = 2;
        this.initialized = true;
    }

    public GameScreen(boolean z, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8, boolean z9, boolean z10, boolean z11, boolean z12, boolean z13, boolean z14, boolean z15, boolean z16, boolean z17, boolean z18, boolean z19, boolean z20, boolean z21, boolean z22, boolean z23, boolean z24, boolean z25, boolean z26, boolean z27, boolean z28, boolean z29) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
        this.alphaLimit = 255;
        this.messages = null;
        this.menuItems = null;
    }

    public GameScreen(boolean z, boolean z2) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
        this.labelA = "";
        this.cacheKey = "";
    }

    public GameScreen(boolean z, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8, boolean z9, boolean z10, boolean z11, boolean z12, boolean z13, boolean z14, boolean z15, boolean z16, boolean z17, boolean z18, boolean z19, boolean z20, boolean z21, boolean z22, boolean z23) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    /**
     * The 2 by 7 id and name tables are allocated before resetDefaults runs.
     */
    public GameScreen(boolean z, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8, boolean z9, boolean z10, boolean z11, boolean z12, boolean z13, boolean z14, boolean z15) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
        this.cellIds = new int[2][7];
        this.cellNames = new String[2][7];
        resetDefaults();
    }

    public GameScreen(boolean z, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8, boolean z9, boolean z10, boolean z11, boolean z12) {
        this(false, false, false, false, false, false, false, false, false, false);
    }

    public GameScreen(boolean z, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8, boolean z9) {
        this(false, false, false, false, false);
    }

    public GameScreen(boolean z, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7) {
        this(false, false, false, false, false, false, false, false);
    }

    public GameScreen(boolean z, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8) {
        this(false, false, false, false, false, false, false, false, false);
    }

    public GameScreen(boolean z, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8, boolean z9, boolean z10, boolean z11, boolean z12, boolean z13, boolean z14, boolean z15, boolean z16, boolean z17, boolean z18, boolean z19, boolean z20, boolean z21, boolean z22, boolean z23, boolean z24, boolean z25, boolean z26, boolean z27, boolean z28) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public GameScreen(boolean z, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8, boolean z9, boolean z10, boolean z11, boolean z12, boolean z13, boolean z14, boolean z15, boolean z16, boolean z17, boolean z18, boolean z19, boolean z20, boolean z21, boolean z22, boolean z23, boolean z24, boolean z25, boolean z26, boolean z27, boolean z28, boolean z29, boolean z30, boolean z31, boolean z32, boolean z33, boolean z34) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    /**
     * End of the delegation chain: passing false to GameCanvas keeps normal key event delivery,
     * and full-screen mode is set before any subclass field setup.
     */
    protected GameScreen(boolean z, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8, boolean z9, boolean z10, boolean z11, boolean z12, boolean z13, boolean z14, boolean z15, boolean z16, boolean z17, boolean z18, boolean z19, boolean z20, boolean z21, boolean z22, boolean z23, boolean z24, boolean z25, boolean z26, boolean z27, boolean z28, boolean z29, boolean z30, boolean z31, boolean z32, boolean z33) {
        super(false);
        setFullScreenMode(true);
    }

    public static void drawBarCenter(Graphics graphics, int i, int i2) {
        graphics.drawImage(barCenter, i, i2, 3);
    }

    /**
     * Fills the whole canvas, then draws the candle image top-centred at x 64 (anchor 17) and the
     * footer bottom-left at y 160 (anchor 36).
     */
    private void drawBackground(Graphics graphics, boolean z) {
        graphics.setColor(16777188);
        fillRectClipped(graphics, 0, 0, getWidth(), getHeight());
        fillBackground(graphics);
        graphics.drawImage(this.candleImage, 64, 0, 17);
        graphics.drawImage(this.footerImage, 0, 160, 36);
    }

    /**
     * Pointer input, size changes and key repeats are ignored by these empty overrides.
     */
    @Override
    public void pointerReleased(int i, int i2) {
    }

    @Override
    public void pointerPressed(int i, int i2) {
    }

    @Override
    public final void sizeChanged(int i, int i2) {
    }

    @Override
    public void pointerDragged(int i, int i2) {
    }

    @Override
    public final void keyRepeated(int i) {
    }

    // While a target value is pending, steps toward it by 1500; otherwise counts down by the elapsed time.
    public static void tickTimer(int i) {
        if (isPaused) {
            if (isMuted) {
                // Steps of 1500 move up or down toward the target. Example: 3000 toward 6000 goes
                // 4500, then 6000; the next call sees no gap, rebuilds the text and clears
                // isMuted.
                if (levelNumber <= bonusPoints) {
                    if (levelNumber < bonusPoints) {
                        levelNumber += 1500;
                        if (levelNumber < bonusPoints) {
                            updateTimeText();
                            return;
                        }
                    }
                } else {
                    levelNumber -= 1500;
                    if (levelNumber > bonusPoints) {
                        updateTimeText();
                        return;
                    }
                }
                updateTimeText();
                isMuted = false;
                return;
            }
            // Normal countdown: from 5200 with i = 300 the value becomes 4900, and since 5 differs
            // from 4 the text is rebuilt.
            int i2 = levelNumber / 1000;
            levelNumber -= i;
            if (i2 != levelNumber / 1000) {
                updateTimeText();
            }
        }
    }

    public static int getCurrentScore() {
        // While a step toward the target is pending, callers see the target clamped to 0 or more,
        // not the intermediate value.
        if (isMuted && bonusPoints != levelNumber) {
            return bonusPoints > 0 ? bonusPoints : 0;
        }
        return levelNumber;
    }

    /**
     * i fills the top byte, i2 is shifted by 16 and i3 is ORed unshifted. For example,
     * packColor(1, 2, 3) is 0x01020003.
     */
    public static int packColor(int i, int i2, int i3) {
        return (i << 24) | (i2 << 16) | i3;
    }

    private void drawSelection(Graphics graphics, int i) {
        // Treats regionWidth as the right edge, so the fill spans from left to it over the
        // region's height.
        fillColoredRect(graphics, this.left, this.regionY, this.regionWidth - this.left, this.bottomY - this.regionY, i);
    }

    public final void centerCursor() {
        // Centres the view on the board's midpoint, resets both counters, then lets clampScroll
        // adjust using that midpoint.
        int i = this.board.width >> 1;
        int i2 = this.board.height >> 1;
        setViewOffset(i - (getViewWidth() >> 1), i2 - (getViewHeight() >> 1));
        this.basketCount = 0;
        this.bonusCount3 = 0;
        clampScroll(i, i2);
    }

    public static final void drawClippedImage(Graphics graphics, Image image, int i, int i2, int i3, int i4, int i5, int i6) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // Draws only columns i through i + i5 - 1 of the image at x i3, because the image is
        // shifted left by i inside the narrowed clip. The caller's clip is restored afterwards.
        graphics.clipRect(i3, i4, i5, i6);
        graphics.drawImage(image, i3 - i, i4, 20);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public GameScreen(boolean z, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8, boolean z9, boolean z10, boolean z11, boolean z12, boolean z13, boolean z14, boolean z15, boolean z16, boolean z17, boolean z18, boolean z19, boolean z20, boolean z21, boolean z22) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public GameScreen(boolean z, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8, boolean z9, boolean z10, boolean z11, boolean z12, boolean z13, boolean z14, boolean z15, boolean z16, boolean z17, boolean z18, boolean z19, boolean z20, boolean z21, boolean z22, boolean z23, boolean z24, boolean z25, boolean z26, boolean z27) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public final void addLine(String str) {
        this.commandQueue.addElement(str);
        // keyRepeat only grows, so it stays the length of the longest line added.
        this.keyRepeat = Math.max(str.length(), this.keyRepeat);
    }

    /**
     * Writes cursorX then cursorY as two ints. Any reader must take them in the same order.
     */
    public final void saveScroll(DataOutputStream dataOutputStream) {
        try {
            dataOutputStream.writeInt(this.cursorX);
            dataOutputStream.writeInt(this.cursorY);
        } catch (Throwable th) {
            throw rethrow$(th);
        }
    }

    /**
     * Writes offsetX then clipHeight. Any Throwable from the stream is passed to rethrow$ and the
     * result thrown.
     */
    public final void saveCursorState(DataOutputStream dataOutputStream) {
        try {
            dataOutputStream.writeInt(this.offsetX);
            dataOutputStream.writeInt(this.clipHeight);
        } catch (Throwable th) {
            throw rethrow$(th);
        }
    }

    public static void resetImages() {
        backgroundImage2 = null;
        overlayImage = null;
        cursorMode = 0;
    }

    public static boolean isTimeUp() {
        // Zero still counts as time left. Only a negative value reports true.
        return levelNumber < 0;
    }

    private static void updateTimeText() {
        buildTitle = formatScore(levelNumber);
    }

    /**
     * A pending step is saved as its target clamped at 0, so a reload starts where the step would
     * have ended.
     */
    public static void saveTime(DataOutputStream dataOutputStream) {
        try {
            if (isMuted) {
                dataOutputStream.writeInt(bonusPoints > 0 ? bonusPoints : 0);
                return;
            }
            dataOutputStream.writeInt(levelNumber);
        } catch (Throwable th) {
            throw rethrow$(th);
        }
    }

    /**
     * Ends a pending step by jumping straight to the target clamped at 0. The display text is not
     * rebuilt here.
     */
    public static void freezeTime() {
        if (isMuted) {
            levelNumber = bonusPoints > 0 ? bonusPoints : 0;
            isMuted = false;
        }
    }

    private static void drawTiled(Graphics graphics, Image image, int i, int i2) {
        graphics.setColor(16777188);
        // Without an image the 128-wide strip of height i2 is filled with a colour. With one,
        // copies are placed side by side from x 0 until x reaches 128, and i2 is not used.
        if (image == null) {
            fillRectClipped(graphics, 0, i, 128, i2);
            return;
        }
        int width = image.getWidth();
        for (int i3 = 0; i3 < 128; i3 += width) {
            graphics.drawImage(image, i3, i, 20);
        }
    }

    // Reads a run of chars whose length is given by the char at the start index.
    public static int[] readChars(int i, String str) {
        // The char at i gives the count n. Chars i + 1 to i + n are returned as their int codes.
        // For example, a count char of 2 followed by 'x' and 'y' gives their two codes. A string
        // shorter than that throws StringIndexOutOfBoundsException.
        int[] iArr = new int[str.charAt(i)];
        int i2 = i + 1;
        String str2 = str;
        int i3 = 0;
        while (true) {
            String str3 = str2;
            if (i3 >= iArr.length) {
                return iArr;
            }
            int i4 = i2;
            i2++;
            int charAt = str3.charAt(i4);
            str2 = str3;
            iArr[i3] = charAt;
            i3++;
        }
    }

    /**
     * Reads an int count and then that many pairs of a UTF key followed by readBytes. A count of 0
     * gives an empty table.
     */
    static Hashtable readTable(DataInputStream dataInputStream) {
        try {
            int readInt = dataInputStream.readInt();
            Hashtable hashtable = new Hashtable(readInt);
            while (readInt != 0) {
                hashtable.put(dataInputStream.readUTF(), readBytes(dataInputStream));
                readInt--;
            }
            return hashtable;
        } catch (Throwable th) {
            throw rethrow$(th);
        }
    }

    /**
     * Returns the stored array when the key exists, ignoring i. Otherwise it stores and returns a
     * new zero-filled array of length i, so later calls with the same key share it.
     */
    private static byte[] getOrCreateBytes(Hashtable hashtable, Object obj, int i) {
        if (hashtable.containsKey(obj)) {
            return (byte[]) hashtable.get(obj);
        }
        byte[] bArr = new byte[i];
        hashtable.put(obj, bArr);
        return bArr;
    }
}
