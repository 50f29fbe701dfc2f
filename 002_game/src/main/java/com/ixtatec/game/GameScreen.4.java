/*
 * Draws a game screen on a 128 by 160 canvas and keeps the small state behind it: a 5 by 5 cell
 * grid, three bottom slots, a timed banner, a blinking cursor and tile chunks laid over a
 * scrolling board. A paint pass saves the clip, paints layers in a fixed order, restores the clip,
 * then calls resetBoardStep and drawScreen. The banner runs on the elapsed counter, and the cursor
 * blink on blinkTicks and blinkPhase, both moved forward by advanceBanner. Static helpers read and
 * write length-prefixed byte blocks and format millisecond times.
 */
package com.ixtatec.game;

import com.samsung.util.AudioClip;
import java.io.DataInput;
import java.io.DataOutput;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * A canvas that also runs as a Runnable; running and pauseState are volatile so a change on one
 * thread is seen by the game thread.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    private static int[] sizes;
    private static String[] appTitles;
    private static int[][] catalogItems;
    private static Image backgroundImage;
    private static int[][] boardLayouts;
    volatile boolean running;
    private static String currentText;
    volatile int pauseState;
    private static String[] labelsA;
    private static String[] labels;
    private static String[] labelsC;
    private static String[] hints;
    private static String[] dataFiles;
    private static Image overlayImage;
    private static int cursorMode;
    /**
     * Each entry of colors is one nested border ring painted by paintFrame, and its length sets
     * the inset of everything drawn inside it.
     */
    public static final int[][] levelTable;
    public static final int[] colors;
    /**
     * Used as fill colours for the rings of the left panel in paintFrame, not as key values.
     */
    public static final int[] keyCodes;
    /**
     * Fill colours for the rings of the right panel in paintFrame.
     */
    public static final int[] bottomBorderColors;
    public static final String[] imagePaths;
    /**
     * When true, drawCursor draws image frames from backgroundImage2; when false it draws a
     * two-colour square outline.
     */
    public static final boolean hasCursorImage;
    /**
     * drawCursor divides the board tile width by tileDivX and by tileDivY to get the cursor's x
     * and y shift.
     */
    public static final int tileDivX;
    public static final int tileDivY;
    /**
     * A count of the frames drawn so far.
     */
    public static int frameCounter;
    public static Image backgroundImage2;
    static Image barCenter;
    static Image barTile;
    static Image barCap;
    static Image barCapRight;
    /**
     * Set by the game when an action is waiting to be handled.
     */
    protected boolean actionPending;
    protected int chapterNumber;
    protected int clipWidth;
    private Image activeImage;
    private Vector commandQueue;
    private char[][] textLines;
    private Object lock;
    /**
     * Holds the id of the tile in each board cell.
     */
    private int[][] cellIds;
    private char[] charBuffer;
    private SpriteSheet currentSkin;
    private Thread gameThread;
    /**
     * One clip per sound slot; hasSound treats a null slot as no sound.
     */
    private AudioClip[] sounds;
    private Image background;
    /**
     * Height of the status bar in pixels.
     */
    private int barHeight;
    private String[][] detailLines;
    private char[][] hintLines;
    private Image buffer;
    private int[] cellPositions;
    private boolean autoPlay;
    /**
     * Three character buffers, created in the constructor before initBuffers runs.
     */
    private char[][] buffers;
    private SpriteSheet altSkin;
    /**
     * While true, paintFrame repaints the static border, label and hint frame, then clears the
     * flag.
     */
    private boolean needsRedraw;
    private int credits;
    /**
     * Row 1 holds a state per grid cell (state 2 is drawn), and row 0 the strip frame each cell
     * shows.
     */
    private byte[][] boardState;
    private SpriteSheet drawer;
    private int cursorRow;
    private SpriteSheet backTileMap;
    private int comboCount;
    private boolean paused;
    private int bouquetCount;
    private int currentLevel;
    /**
     * Index of the one bottom slot that drawOverlay draws, from 0 to 2.
     */
    private int tickCount;
    private int cursorX2;
    private int ballX;
    private int barWidth;
    private boolean gameOver;
    private int animSpeed;
    private int fontHeight;
    private int boardHeight;
    private int pageLines;
    private int cellWidth;
    /**
     * Width of one frame in the backgroundImage strip, and also the width of the clip window cut
     * from it.
     */
    private int blinkState;
    private int boardWidth;
    private int ballY;
    private int flashCount;
    private int invitationCount;
    private int hintCount;
    private int keyRepeat;
    public SpriteSheet[] layers;
    public SpriteSheet[] hudSprites;
    public SpriteSheet board;
    /**
     * Strip frame index for each of the three bottom slots.
     */
    public byte[] rawData;
    public int targetX;
    public int targetY;
    public int offsetX;
    public SpriteSheet cartSprite;
    public Image bottomBarImage;
    public SpriteSheet heroSprite;
    public boolean debugEnabled;
    /**
     * A value of 0 marks a layer that markDirtyTiles may clear; in drawHud, entry k picks the
     * hudSprites sheet for byte k of each chunk.
     */
    public int[] cardLocked;
    public boolean isLocked;
    public int cursorX;
    public int cursorY;
    public int cardWidth;
    public int scrollY;
    public int clipHeight;
    long startTime;
    boolean[] visibleFlags;
    int barOffset;
    /**
     * Milliseconds of banner time; isAnimating holds while it is under 2000.
     */
    int elapsed;
    int blinkTicks;
    /**
     * Cycles -1, 0, 1; paintAt gets blinkPhase & 1, so the flag passed runs 1, 0, 1.
     */
    int blinkPhase;
    int iconFrame;
    int distance;
    int dragY2;
    int layoutState;
    char[][] hintLines2;
    /**
     * One byte array per chunk; each nonzero byte is a tile number plus one.
     */
    byte[][] bufferedChunks;
    /**
     * Tile column of each chunk, read in step with buffer3, which holds the tile row.
     */
    byte[] saveData;
    byte[] buffer3;
    byte[] chunkFlags;
    /**
     * Per-index bit flags read by isBlocked2.
     */
    byte[] keyStates;
    SpriteSheet activeSkin;
    Image counterImage;
    boolean changed;
    boolean redrawAll;

    /**
     * Passes only false flags down the constructor chain and sets debugEnabled to false
     * afterwards; none of its own flag parameters are read.
     */
    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false);
        this.debugEnabled = false;
    }

    /**
     * Delegates with only false flags, then clears isLocked; the arguments it receives are not
     * used.
     */
    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18,
            boolean flag19, boolean flag20) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false);
        this.isLocked = false;
    }

    /**
     * Delegates first and only then sets the starting credits to 10 and zeroes chapterNumber and
     * clipWidth, so these values override anything set further down the chain.
     */
    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
        this.credits = 10;
        this.chapterNumber = 0;
        this.clipWidth = 0;
    }

    /**
     * Creates the command queue, the lock object and three buffer slots before initBuffers runs.
     * It then queues two fixed text lines through addLine and only after that sets running, so any
     * work gated on running sees the buffers already in place.
     */
    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18,
            boolean flag19, boolean flag20, boolean flag21) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false);
        this.hintCount = -1;
        this.keyRepeat = 0;
        this.commandQueue = new Vector();
        this.lock = new Object();
        this.buffers = new char[3][];
        initBuffers();
        addLine("#7377");
        addLine("#2006");
        this.running = true;
    }

    /**
     * Runs the 24-flag overload, which delegates further, and then sets startTime to -1 and
     * pauseState to 0.
     */
    protected GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18,
            boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23, boolean flag24,
            boolean flag25, boolean flag26) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false);
        this.startTime = -1L;
        this.pauseState = 0;
    }

    /**
     * Only forwards to the longest overload with every flag false and adds no state of its own.
     */
    protected GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18,
            boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23, boolean flag24) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false);
    }

    /**
     * Turns milliseconds into a time string with one minute digit, a colon and two seconds digits,
     * plus a tens-of-minutes digit from ten minutes on. For 754000 the tens digit is 1, the
     * minutes digit 12 % 10 = 2, the seconds tens digit 75 % 6 = 3 and the units digit 754 % 10 =
     * 4, giving "12:34". 5000 gives "0:05", and times of 100 minutes or more wrap in the tens
     * digit.
     */
    public static String formatScore(int ms) {
        StringBuffer buffer = new StringBuffer();
        if (ms >= 600000) {
            buffer.append((ms / 600000) % 10);
        }
        buffer.append((ms / 60000) % 10);
        buffer.append(':');
        buffer.append((ms / 10000) % 6);
        buffer.append((ms / 1000) % 10);
        return buffer.toString();
    }

    // Reads a length-prefixed byte block; a zero length stands for null.
    public static byte[] readBytes(DataInput input) {
        try {
            // A failure to read, or a negative length that makes the array allocation throw, ends
            // up in the catch and is passed to rethrow.
            int length = input.readInt();
            if (length != 0) {
                byte[] data = new byte[length];
                input.readFully(data);
                return data;
            }
            return null;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Stores the flag; stopSounds is called only when the flag is false.
     */
    public final void setPaused(boolean paused) {
        this.paused = paused;
        if (!paused) {
            stopSounds();
        }
    }

    /**
     * Writes an int length and then the bytes. Both null and an empty array are written as length
     * 0, and readBytes turns that into null, so an empty array comes back as null.
     */
    public static void writeBytes(DataOutput output, byte[] data) {
        try {
            if (data == null) {
                output.writeInt(0);
                return;
            }
            output.writeInt(data.length);
            output.write(data);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * True for the same reference, including two nulls; a null left with a non-null right gives
     * false.
     */
    private static boolean equalStrings(String left, String right) {
        return left == right || (left != null && left.equals(right));
    }

    /**
     * A state of exactly 7 counts as not blocked even though its bits are set; any other state
     * with bit 4 or bit 1 set counts as blocked. Examples: 5 gives true, 1 gives true, 2 gives
     * false, 7 gives false. An index past keyStates throws.
     */
    public final boolean isBlocked2(int index) {
        if (this.keyStates[index] != 7 && ((this.keyStates[index] & 4) != 0 || (this.keyStates[index] & 1) != 0)) {
            return true;
        }
        return false;
    }

    public final boolean hasSound(int index) {
        if (this.sounds[index] == null) {
            return false;
        }
        return true;
    }

    /**
     * True if any of indices 15, 1, 2 or 3 is blocked by isBlocked2; the other three direction
     * checks each test their own set of four indices in the same way.
     */
    public final boolean canMoveLeft() {
        if (isBlocked2(0xf) || isBlocked2(1) || isBlocked2(2) || isBlocked2(3)) {
            return true;
        }
        return false;
    }

    public final boolean canMoveRight() {
        if (isBlocked2(0x11) || isBlocked2(1) || isBlocked2(4) || isBlocked2(7)) {
            return true;
        }
        return false;
    }

    public final boolean canMoveDown() {
        if (isBlocked2(0x10) || isBlocked2(7) || isBlocked2(8) || isBlocked2(9)) {
            return true;
        }
        return false;
    }

    public final boolean canMoveUp() {
        if (isBlocked2(0x12) || isBlocked2(3) || isBlocked2(6) || isBlocked2(9)) {
            return true;
        }
        return false;
    }

    public final boolean isAnimating() {
        if (this.elapsed >= 2000) {
            return false;
        }
        return true;
    }

    /**
     * True while animSpeed plus pageLines is still below invitationCount; it turns false once the
     * sum reaches the count.
     */
    private boolean isRoundOver() {
        if (this.animSpeed + this.pageLines >= this.invitationCount) {
            return false;
        }
        return true;
    }

    /**
     * Returns the length of the current level's layout row minus 4, and 0 once currentLevel runs
     * past the table.
     */
    public final int getFrameCount() {
        if (this.currentLevel < boardLayouts.length) {
            return boardLayouts[this.currentLevel].length - 4;
        }
        return 0;
    }

    protected final void drawOverlay(Graphics graphics) {
        // Fills the play area between the title offset and the top of the bottom bar image.
        graphics.setColor(8081007);
        fillRectClipped(graphics, 0, getTitleOffset(), 128, 160 - getTitleOffset() - this.bottomBarImage.getHeight());
        // Walks the 25 cells of the 5 by 5 grid in boardState.
        for (int i = 0; i < 25; i++) {
            int y = 0 + 0;
            int col = i % 5;
            int row = i / 5;
            byte state = this.boardState[1][i];
            int x = 0 + 0;
            // In autoPlay every cell except those in state 3 is drawn as state 2.
            if (this.autoPlay && state != 3) {
                state = 2;
            }
            if (state == 2 && imagePaths != null && backgroundImage != null) {
                // (0 - blinkState) >> 1 is minus half a frame, so the window is one frame wide and
                // centred on x; moving the strip left by frame times blinkState brings that frame
                // into the window.
                graphics.setClip(x + (0 - this.blinkState >> 1), y, this.blinkState, this.fontHeight);
                if (this.boardState[0][i] != 12) {
                    graphics.drawImage(backgroundImage, x + (0 - this.blinkState >> 1) - this.boardState[0][i] * this.blinkState, y + (0 - this.fontHeight >> 1), 0);
                } else {
                    graphics.drawImage((Image) null, x + (0 - this.blinkState >> 1) - 3 * this.blinkState, y + (0 - this.fontHeight >> 1), 0);
                }
            }
        }
        graphics.setClip(0, 0, 128, 160);
        if (hasCursorImage && backgroundImage2 != null) {
            graphics.drawImage(backgroundImage2, this.cursorX2, this.cursorRow, 0);
        }
        graphics.setClip(0, 0, 128, 160);
        if (isBannerShowing()) {
            drawStatusBar(graphics);
        }
        drawScreen(graphics);
        for (int i = 0; i < 3; i++) {
            // The three slots sit centred across 128 pixels; for a cardWidth of 40 the margin is
            // (128 - 120) >> 1 = 4, so the slots start at 4, 44 and 84.
            int slotX = ((128 - 3 * this.cardWidth) >> 1) + i * this.cardWidth;
            if (i == this.tickCount && backgroundImage != null) {
                // Only the slot equal to tickCount is drawn, with its frame taken from rawData and
                // clipped to one frame centred in the slot and in the bottom bar.
                graphics.setClip(slotX + ((this.cardWidth - this.blinkState) >> 1), 160 - this.bottomBarImage.getHeight() + ((this.bottomBarImage.getHeight() - this.fontHeight) >> 1), this.blinkState, this.fontHeight);
                graphics.drawImage(backgroundImage, slotX + ((this.cardWidth - this.blinkState) >> 1) - this.rawData[i] * this.blinkState,
                        160 - this.bottomBarImage.getHeight() + ((this.bottomBarImage.getHeight() - this.fontHeight) >> 1), 0);
            }
        }
        graphics.setClip(0, 0, 128, 160);
    }

    protected final void paintFrame(Graphics graphics) {
        // The caller's clip is saved here and put back before resetBoardStep and drawScreen, so
        // the inner clip changes stay inside this method.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(0, 0, 128, this.boardHeight);
        if (this.needsRedraw) {
            // Each colour draws a rectangle one pixel further in; with two colours the first fills
            // (0, 0, 128, boardHeight) and the second (1, 1, 126, boardHeight - 2).
            for (int i = 0; i < colors.length; i++) {
                graphics.setColor(colors[i]);
                fillRectClipped(graphics, i, i, 128 - (i << 1), this.boardHeight - (i << 1));
            }
            for (int i = 0; i < keyCodes.length; i++) {
                graphics.setColor(keyCodes[i]);
                // The left panel is barWidth plus two pixels per extra ring wide, and it sits
                // inside the outer rings.
                fillRectClipped(graphics, colors.length + i, colors.length + i, this.barWidth + (keyCodes.length - 1 << 1) - (i << 1),
                        this.boardHeight - (colors.length << 1) - (i << 1));
            }
            for (int i = 0; i < bottomBorderColors.length; i++) {
                graphics.setColor(bottomBorderColors[i]);
                // The right panel starts one pixel past the left panel's outer edge and is
                // boardWidth + 4 wide plus two pixels for each ring left outside it.
                fillRectClipped(graphics, colors.length + this.barWidth + (keyCodes.length - 1 << 1) + 1 + i, colors.length + i,
                        this.boardWidth + 4 + (bottomBorderColors.length - 1 - i << 1), this.boardHeight - (colors.length << 1) - (i << 1));
            }
            // The characters are centred in the left panel, and the font's columns value stands in
            // for its height when centring vertically.
            this.drawer.drawChars(graphics, this.charBuffer, 0, this.charBuffer.length, colors.length + (keyCodes.length - 1) + (this.barWidth >> 1), (this.boardHeight >> 1) - (this.drawer.columns >> 1), 17);
            drawLines(graphics, this.backTileMap, this.hintLines, 0, 2, colors.length + this.barWidth + (keyCodes.length - 1 << 1) + bottomBorderColors.length + 2,
                    colors.length + (bottomBorderColors.length - 1) + 1, 20);
            this.needsRedraw = false;
        }
        paintMain(graphics);
        paintScrolled(graphics);
        if (this.activeImage != null) {
            // Shows frame flashCount of a strip made of cellWidth-wide frames at the ball
            // position, turned from board to screen coordinates with offsetX, clipHeight and
            // scrollY.
            drawClippedImage(graphics, this.activeImage, this.flashCount * this.cellWidth, 0, this.ballX - this.offsetX, this.ballY - this.clipHeight + this.scrollY, this.cellWidth, this.activeImage.getHeight());
        }
        if (isCursorActive()) {
            if (isCursorActive()) {
                markCursor(this, this.cursorX, this.cursorY);
                // The blink flag alternates as blinkPhase steps through -1, 0 and 1.
                paintAt(graphics, true, this.blinkPhase & 1);
            }
        } else {
            paintAt(graphics, false, 0);
        }
        paintMainAt(graphics);
        if (isAnimating()) {
            drawStatusBar(graphics);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        resetBoardStep();
        drawScreen(graphics);
    }

    /**
     * Collects every tile id that currentSkin uses for the characters in data from left up to, but
     * not including, right. It then blanks each cell showing such a tile in the layers whose
     * cardLocked entry is 0, clears the board tile and marks its pixel rectangle for repaint.
     */
    private void markDirtyTiles(byte[] data, int left, int right) {
        // Indexed by tile id, so tileAt must return values from 0 to 255 or this array access
        // throws.
        boolean[] seen = new boolean[256];
        for (int index = left; index < right; index++) {
            byte tileChar = data[index];
            for (int v = 0; v < this.currentSkin.columns; v++) {
                seen[this.currentSkin.tileAt(v, tileChar)] = true;
            }
        }
        // Tile 0 is dropped from the set so empty cells are never cleared.
        seen[0] = false;
        for (int layer = 0; layer < this.cardLocked.length; layer++) {
            if (this.cardLocked[layer] == 0) {
                SpriteSheet s = this.layers[layer];
                for (int row = 0; row != s.rows; row++) {
                    for (int col = 0; col != s.columns; col++) {
                        if (seen[s.tileAt(col, row)]) {
                            if (col >= 0 && row >= 0 && col < s.columns && row < s.rows) {
                                s.cells[col + (row * s.columns)] = 0;
                            }
                            int tileWidth = this.board.tileWidth;
                            int tileHeight = this.board.tileHeight;
                            this.board.clearTile(col, row);
                            // The rectangle runs from the cell's top-left pixel to the next cell's
                            // top-left, for example from (32, 16) to (48, 32) for column 2, row 1
                            // with 16-pixel tiles.
                            setScrollClip(col * tileWidth, row * tileHeight, (col + 1) * tileWidth, (row + 1) * tileHeight);
                        }
                    }
                }
            }
        }
    }

    public final void drawCursor(Graphics g2, int drawX, int drawY, boolean animated, int col) {
        if (hasCursorImage) {
            int tileWidth = this.board.tileWidth;
            // Both shifts come from the tile width, not the height.
            int shiftX = tileWidth / tileDivX;
            int shiftY = tileWidth / tileDivY;
            if (cursorMode == 3) {
                int top = drawY - shiftY;
                int left = drawX - shiftX;
                // With an overlay, the frame col is drawn clipped; without an overlay, an animated
                // call with col other than 0 draws nothing. Every other case draws
                // backgroundImage2 whole.
                if (animated && (overlayImage != null || col != 0 || !animated)) {
                    if (animated && overlayImage != null) {
                        int clipX = g2.getClipX();
                        int clipY = g2.getClipY();
                        int clipWidth = g2.getClipWidth();
                        int clipHeight = g2.getClipHeight();
                        int height = backgroundImage2.getHeight();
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
                        g2.setClip(left, clipTop, backgroundImage2.getWidth(), height);
                        g2.drawImage(overlayImage, left - col * backgroundImage2.getWidth(), top, 20);
                        g2.setClip(clipX, clipY, clipWidth, clipHeight);
                    }
                } else {
                    g2.drawImage(backgroundImage2, left, top, 20);
                }
            } else if (cursorMode == 36) {
                // Here cursorMode doubles as the anchor, and 36 is Graphics.BOTTOM |
                // Graphics.LEFT.
                g2.drawImage(backgroundImage2, drawX, drawY, cursorMode);
            }
        } else if (col == 0) {
            // Without a cursor image only col 0 draws: a square half a tile wide, for example 8
            // pixels for a 16-pixel tile, drawn twice one pixel apart in two colours.
            int quarter = this.board.tileWidth >> 2;
            // Mode 20 (Graphics.TOP | Graphics.LEFT) uses the draw point as the top-left corner;
            // every other mode uses it as the bottom-right corner.
            if (cursorMode != 20) {
                int size = quarter << 1;
                g2.setColor(0);
                int top = drawY - size;
                int left = drawX - size;
                g2.drawRect(left + 1, top + 1, size, size);
                g2.setColor(16777215);
                g2.drawRect(left, top, size, size);
            } else {
                g2.setColor(0);
                int size = quarter << 1;
                g2.drawRect(drawX + 1, drawY + 1, size, size);
                g2.setColor(16777215);
                g2.drawRect(drawX, drawY, size, size);
            }
        }
        if (this.debugEnabled) {
            // Debug builds print the cursor's board coordinates in a filled box at scrollY.
            String str = "" + this.cursorX + "," + this.cursorY;
            g2.setColor(16711935);
            fillRectClipped(g2, 0, this.scrollY, this.cartSprite.stringWidth(str, str.length()) + 10, this.cartSprite.columns);
            this.cartSprite.drawString(g2, str, 0, this.scrollY, 20);
        }
    }

    public final void drawStatusBar(Graphics g) {
        int textWidth = 0;
        int centerX = getHalfWidth();
        int centerY = computeScrollOffset();
        if (this.hintLines2 != null) {
            // The bar grows to fit the first hint line, but is never narrower than barCenter.
            textWidth = this.heroSprite.charsWidth(this.hintLines2[0], 0, this.hintLines2[0].length);
        }
        fillBackground(g, centerX, centerY);
        int width = barCenter.getWidth();
        if (width > textWidth) {
            textWidth = width;
        }
        int capX = centerX - (textWidth >> 1) - barCap.getWidth();
        int barY = centerY + getBarOffset();
        g.drawImage(barCap, capX, barY, 20);
        g.drawImage(barCapRight, centerX + (textWidth >> 1), barY, 20);
        // One extra tile covers any leftover width; for a textWidth of 50 and 8-pixel tiles, 6 + 1
        // = 7 tiles span 56 pixels.
        int tiles = textWidth / barTile.getWidth();
        for (int i = 0; i < tiles + 1; i++) {
            g.drawImage(barTile, centerX - (textWidth >> 1) + i * barTile.getWidth(), barY, 20);
        }
        if (this.activeSkin != null) {
            SpriteSheet s = this.activeSkin;
            int iconY = centerY - (barTile.getHeight() >> 1);
            int frame = this.iconFrame;
            int cx = g.getClipX();
            int cy = g.getClipY();
            int cw = g.getClipWidth();
            int ch = g.getClipHeight();
            // The icon frame is centred on centerX and on iconY using its own size, then moved by
            // the frame's draw offsets.
            int px = centerX - (s.frameWidths[frame] >> 1);
            int py = iconY - (s.frameHeights[frame] >> 1);
            short w = s.frameWidths[frame];
            short h = s.frameHeights[frame];
            if (w >= 1 && h >= 1) {
                g.clipRect(px, py, w, h);
                int dx = px - s.frameOffsetX[frame];
                int dy = py - s.frameOffsetY[frame];
                // Any RuntimeException from the image lookup or draw is dropped, so that frame is
                // skipped; the clip is restored either way.
                try {
                    byte imageIndex = s.cells[frame];
                    g.drawImage(s.images[imageIndex], dx, dy, 20);
                } catch (RuntimeException e) {
                }
                g.setClip(cx, cy, cw, ch);
            }
        }
        if (this.counterImage != null) {
            // Cuts frame iconFrame, distance pixels wide and dragY2 high, from counterImage and
            // centres it over the bar.
            drawClippedImage(g, this.counterImage, this.distance * this.iconFrame, 0, centerX - (this.distance >> 1), centerY - (barTile.getHeight() >> 1) - (this.dragY2 >> 1), this.distance, this.dragY2);
        }
        if (this.hintLines2 != null) {
            drawLines(g, this.heroSprite, this.hintLines2, 0, this.hintLines2.length, centerX, centerY + getBarOffset(), 1);
        }
    }

    public final void advanceBanner(int delta) {
        if (isAnimating()) {
            // Near the end of the banner time, the whole banner area is invalidated.
            if (1500 <= this.elapsed && this.elapsed < 2000 && !isBannerShowing()) {
                int halfWidth = (barCenter.getWidth() >> 1) + 1 + barCap.getWidth();
                int halfHeight = (barCenter.getHeight() >> 1) + 1;
                int centerX = getHalfWidth();
                int centerY = computeScrollOffset();
                invalidateRect(centerX - halfWidth, centerY - halfHeight, centerX + halfWidth, centerY + halfHeight);
            }
            // Otherwise only the two bar caps are invalidated.
            if (!isBannerShowing()) {
                int width = barCenter.getWidth();
                int textWidth = 0;
                if (this.hintLines2 != null) {
                    textWidth = this.heroSprite.charsWidth(this.hintLines2[0], 0, this.hintLines2[0].length);
                }
                if (width > textWidth) {
                    textWidth = width;
                }
                int capWidth = barCap.getWidth();
                int height = barTile.getHeight();
                int halfHeight = (barCenter.getHeight() >> 1) + 1;
                int centerX = getHalfWidth();
                int centerY = computeScrollOffset();
                int edge = (textWidth >> 1) + capWidth;
                invalidateRect(centerX - edge, centerY + halfHeight - height, centerX - edge + capWidth, centerY + halfHeight);
                invalidateRect(centerX + (textWidth >> 1), centerY + halfHeight - height, centerX + edge, centerY + halfHeight);
            }
            // Once elapsed reaches 2000, for example 1900 plus a delta of 150, later calls skip
            // the banner and run the cursor blink.
            this.elapsed += delta;
            return;
        }
        if (isCursorActive()) {
            // The phase moves only on even ticks, so each phase lasts two calls, and the step from
            // 2 back to -1 keeps it cycling through -1, 0 and 1.
            if ((this.blinkTicks & 1) == 0) {
                advanceAnimation();
                this.blinkPhase++;
            }
            this.blinkTicks++;
            if (this.blinkPhase == 2) {
                this.blinkPhase = -1;
            }
        }
    }

    public final void drawHud(Graphics graphics) {
        // Every chunk index below chunkFlags.length is read from saveData, buffer3 and
        // visibleFlags, so those arrays must be at least this long.
        int length = this.chunkFlags.length;
        for (int i = 0; i < length; i++) {
            byte col = this.saveData[i];
            byte row = this.buffer3[i];
            int tileWidth = this.board.tileWidth;
            int tileHeight = this.board.tileHeight;
            boolean[] visibleFlags = this.visibleFlags;
            SpriteSheet board = this.board;
            int left = col * tileWidth;
            int screenLeft = left - this.offsetX;
            int right = left + tileWidth;
            int top = row * tileHeight;
            int screenTop = top - this.clipHeight;
            int bottom = top + tileHeight;
            int screenRight = right - this.offsetX;
            int screenBottom = bottom - this.clipHeight;
            // A chunk is visible when it lies on screen and overlaps one of the board's dirty rectangles.
            boolean visible;
            // A chunk whose right edge sits exactly at screen x 0 still counts as on screen.
            if (screenRight >= 0 && screenLeft < board.viewWidth) {
                if (screenBottom >= 0 && screenTop < board.viewHeight) {
                    int rect = 0;
                    while (true) {
                        if (rect >= board.rectCount) {
                            visible = false;
                            break;
                        }
                        if (board.rectLeft[rect] < screenRight && board.rectRight[rect] > screenLeft && board.rectTop[rect] < screenBottom && board.rectBottom[rect] > screenTop) {
                            visible = true;
                            break;
                        }
                        rect++;
                    }
                } else {
                    visible = false;
                }
            } else {
                visible = false;
            }
            visibleFlags[i] = visible;
        }
        // Visibility is worked out first, from the board's dirty rectangle list as it stands on
        // entry, before any painting starts.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        paintMain(graphics);
        // changed is only set to true here, never cleared.
        if (canMoveUp() || canMoveRight() || canMoveDown() || canMoveLeft()) {
            this.changed = true;
        }
        paintScrolled(graphics);
        drawCells(graphics, 0, this.scrollY);
        paintAt(graphics, false, 0);
        paintMainAt(graphics);
        setClipRegion(graphics, 0, 0);
        SpriteSheet[] hudSprites = this.hudSprites;
        int[] cardLocked = this.cardLocked;
        this.board.paint(graphics, 0, 0, this.offsetX, this.clipHeight);
        int chunkCount = this.bufferedChunks.length;
        // Each chunk's bytes are drawn at its tile position on screen; byte k uses the sheet
        // chosen by cardLocked[k], so a chunk may not be longer than cardLocked.
        for (int i = 0; i < chunkCount; i++) {
            if (this.visibleFlags[i]) {
                byte col = this.saveData[i];
                byte row = this.buffer3[i];
                byte[] chunk = this.bufferedChunks[i];
                int x = col * this.board.tileWidth - this.offsetX;
                int y = row * this.board.tileHeight - this.clipHeight;
                for (int k = 0; k < chunk.length; k++) {
                    if (chunk[k] != 0) {
                        // The & 0xff reads the byte as unsigned and the -1 removes the empty
                        // marker: byte 1 draws tile 0, byte 0xFF draws tile 254.
                        hudSprites[cardLocked[k]].drawTile(graphics, x, y, (chunk[k] & 0xff) - 1, 0);
                    }
                }
            }
        }
        drawCells(graphics, 0, 0);
        // The cursor is drawn without animation, at its board position turned into screen
        // coordinates.
        drawCursor(graphics, this.cursorX - this.offsetX, this.cursorY - this.clipHeight, false, 0);
        drawBorders(graphics, 0, 0, 0);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        resetBoardStep();
        drawScreen(graphics);
    }
}
