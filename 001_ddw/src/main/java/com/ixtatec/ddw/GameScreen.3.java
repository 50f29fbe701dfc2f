/*
 * Draws and drives a tile-map game screen: a scrolling map with stacks of object tiles, a cursor
 * that the camera eases after, pop-up menus and wrapped message dialogs. It also loads string and
 * tile-layer resources and writes progress bytes. Painting relies on the map's dirty rectangles:
 * cursor moves and cell changes call invalidateWorld, and paintMap redraws only objects whose tiles
 * overlap those rectangles. Each paint method restores the caller's clip before resetViewOffset and
 * drawMessage. Menus are prepared by setupMenu, which resets the per-item arrays, and are then
 * shown by openMenu. Dialogs are opened by showMessage and closed through handleDialogKey.
 */
package com.ixtatec.ddw;

import com.ixtatec.scores.BitmapFont;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * Main game canvas: map view, cursor, menus and message dialogs.
 */
public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    private Object paintLock;
    public int canvasHeight;
    public int canvasWidth;
    private static int[][] sharedGrid;
    private static int[] sharedValues;
    private static String sharedText;
    private static int[] sharedOffsets;
    private static int[] sharedLengths;
    private static String[] menuStrings;
    private static String[] labelStrings;
    private static String[] messageStrings;
    private static Image splashImage;
    /**
     * A Graphics anchor value; invalidateCursor handles only 3 (HCENTER|VCENTER), 36 (LEFT|BOTTOM)
     * and 20 (TOP|LEFT) and repaints nothing for any other value.
     */
    private static int cursorAnchor;
    public static int currentMode;
    public static Image cursorImage;
    public static boolean inputLocked;
    static Image arrowImage;
    static Image arrowImageAlt;
    protected int scrollOffset;
    protected boolean dialogDismissed;
    private String[] promptLines;
    private Image markerImage;
    /**
     * Key sequences that keyPressed compares against the typed buffer; the index of a full match
     * is stored in cheatIndex.
     */
    private Vector commandList;
    /**
     * Null whenever no '#'-started sequence is being typed; keyPressed clears it on a match or on
     * any key outside digits, '*' and '#'.
     */
    private StringBuffer cheatInput;
    private char[][] dialogLines;
    private char[] sidebarText;
    private int[] cursorIds;
    private BitmapFont layerMap;
    private long menuTimer;
    private char[][] sidebarLines;
    private String[] defaultLabels;
    private Image panelImage;
    private String[][] itemTexts2;
    private boolean[] itemEnabled;
    private Image[] icons;
    private String[] altLabels;
    private byte[] visibleRows;
    private Image[] frameImages;
    private int animationFrame;
    private BitmapFont menuFont;
    /**
     * Three rows of per-slot bytes; saveProgress reads 25 slots from each row, so every row needs
     * at least 25 entries.
     */
    private byte[][] cardBoard;
    private boolean cancelable;
    private String[] flatItems;
    private BitmapFont sidebarFont;
    private byte[] dataBuffer;
    private boolean menuConfirmed;
    private String statusText;
    private int[] groupSizes;
    private BitmapFont promptFont;
    private BitmapFont sidebarTextFont;
    private boolean menuOpen;
    private int savedCount;
    private int viewMode;
    private String footerText;
    private String menuHeader;
    private String[] labels;
    private int savedProgress;
    private int pendingAction;
    private int gameMode;
    private int visibleRowCount;
    private int markerFrameWidth;
    private int markerX;
    private int sidebarWidth;
    private int rowLimit;
    private int boardHeight;
    private int visibleLines;
    private int markerY;
    private int marginBottom;
    private int flags;
    private int menuStyle;
    private int lineHeight;
    private int markerFrame;
    private int pressedItem;
    private int menuScroll;
    /**
     * Number of valid entries in flatItems; slots beyond it may be null.
     */
    private int itemTotal;
    private int savedStage;
    private int firstRow;
    private int marginLeft;
    private int dialogY;
    private int marginRight;
    private int menuType;
    private int maxLineLength;
    private int selectedIndex2;
    private int dialogLineCount;
    private int cheatIndex;
    private int groupCount;
    private int marginTop;
    private int menuId;
    private int dialogScroll;
    public BitmapFont[] layers;
    public BitmapFont activeMap;
    public BitmapFont[] buttons;
    public byte[] configBytes;
    public int velocityY;
    public Image menuBackground;
    public Image menuFrame;
    public int loadedLevel;
    public int tickCount;
    public int updateCount;
    public int[] scoreTable;
    public BitmapFont menuFontNormal;
    public String menuTitle;
    public BitmapFont menuFontHighlight;
    public String menuSubtitle;
    public int totalScore;
    public boolean dialogVisible;
    public int velocityX;
    public int cursorX;
    public int viewY;
    public int viewX;
    public int mapOffsetY;
    public int subY;
    public int cursorY;
    /**
     * Sub-pixel remainder of vertical cursor motion; together with subX it keeps fractional
     * movement between frames.
     */
    public int subX;
    int dialogWidth;
    /**
     * Per-message flag cleared by handleDialogKey when a dialog is closed; it is indexed by
     * focusedKey without keyBase.
     */
    boolean[] awards;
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
    int frameCounter;
    int dialogHeight;
    int focusedKey;
    byte[][] cachedData;
    long selectTime;
    String[] choices;
    byte[][] objectFrames;
    byte[] tileXs;
    byte[] objectRows;
    boolean fullRepaint;
    BitmapFont dialogFont;
    byte[] objectTypes;
    byte[] keyStates;
    Image menuArrowImage;
    Image menuBorderImage;
    String pendingText;
    String[] messages;
    Image menuHeaderImage;
    Image footerImage;
    boolean selectionMade;
    Image softkeyImage;
    boolean menuReady;
    Image defaultMenuFrame;
    Image defaultMenuBackground;
    int cachedCount;
    int keyBase;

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
        graphics.setClip(0, 0, canvasWidth, boardHeight);
        // Nested outer border, one color per inset step
        for (int inset = 0; inset < BORDER_COLORS.length; inset++) {
            graphics.setColor(BORDER_COLORS[inset]);
            graphics.fillRect(inset, inset, canvasWidth - (inset << 1), boardHeight - (inset << 1));
        }
        // Each sidebar ring starts 20 pixels in from the right edge, plus the border thickness,
        // and shrinks by one pixel per side at each step.
        for (int inset = 0; inset < FILL_COLORS.length; inset++) {
            graphics.setColor(FILL_COLORS[inset]);
            graphics.fillRect(canvasWidth - 20 + BORDER_COLORS.length + inset, BORDER_COLORS.length + inset,
                    sidebarWidth + (FILL_COLORS.length - 1 << 1) - (inset << 1),
                    boardHeight - (BORDER_COLORS.length << 1) - (inset << 1));
        }
        // Anchor 17 is HCENTER|TOP, so x is the sidebar's center and y places the text's top half
        // a font height above the frame's middle.
        sidebarTextFont.drawChars(graphics, sidebarText, 0, sidebarText.length,
                canvasWidth - 20 + (BORDER_COLORS.length + (FILL_COLORS.length - 1) + (sidebarWidth >> 1)),
                (boardHeight >> 1) - (sidebarTextFont.height >> 1), 17);
        // Anchor 20 is TOP|LEFT; x starts past the border, the sidebar width and the frame rings,
        // plus 2 pixels of padding.
        drawLines(graphics, sidebarFont, sidebarLines, 0, 2,
                BORDER_COLORS.length + sidebarWidth + (FILL_COLORS.length - 1 << 1) + HIGHLIGHT_COLORS.length + 2,
                BORDER_COLORS.length + (HIGHLIGHT_COLORS.length - 1) + 1, 20);
        clipToView(graphics);
        paintView(graphics);
        // The marker sheet is a horizontal strip of equal frames, so markerFrame selects its
        // source x as markerFrame * markerFrameWidth.
        if (markerImage != null) {
            drawStrip(graphics, markerImage, markerFrame * markerFrameWidth, 0, markerX - viewX,
                    markerY - viewY + mapOffsetY, markerFrameWidth, markerImage.getHeight());
        }
        // While the cursor is visible, its area is invalidated on every frame and the low bit of
        // frameCounter, alternating 0 and 1, is passed so that the drawing changes from frame to
        // frame.
        if (isTargetSet()) {
            if (isTargetSet()) {
                invalidateCursor(this, cursorX, cursorY);
                drawItem(graphics, true, frameCounter & 1);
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
        int objectCount = objectTypes.length;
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
                // The tile must first lie at least partly inside the view; only then is it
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
        if (isRightHeld() || isLeftHeld() || isDownHeld() || isSpecialActive()) {
            fullRepaint = true;
        }
        paintView(graphics);
        drawSprites(graphics, 0, mapOffsetY);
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
        int columns = layerMap.height;
        for (; from < to; from++) {
            byte row = rows[from];
            for (int column = 0; column < columns; column++) {
                // getCell results index a 256-entry table, so cell values must lie in 0..255.
                tileInRows[layerMap.cellAt(column, row)] = true;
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
        // These bounds are provisional, with top 0; the second setClipRect call below replaces
        // them once the menu type has decided the top.
        setClipRect(left, 0, right, bottom);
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
                    int contentHeight = lineHeight * lineCount + (menuBorderImage.getHeight() << 1);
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
        setClipRect(left, top, right, bottom);
        menuReady = false;
        flattenItemLines();
        // With flag 0x10, a matching item id opens the menu straight away and stores the id itself
        // in selectedIndex2, skipping the per-line search below.
        if ((flags & 0x10) != 0) {
            for (int item = 0; item < groupCount; item++) {
                if (itemId == cursorIds[item]) {
                    this.selectedIndex2 = itemId;
                    menuOpen = true;
                    layoutList();
                    return;
                }
            }
        }
        // Otherwise the selection becomes the first flattened line whose item has this id; if none
        // matches, selectedIndex2 keeps the value it already had.
        for (int line = 0; line < itemTotal; line++) {
            if (itemId == cursorIds[groupOf(line)]) {
                this.selectedIndex2 = line;
                break;
            }
        }
        menuOpen = true;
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
     * before items are added and before openMenu, which reads lineHeight, labels and menuType from
     * here.
     */
    public final void setupMenu(String prompt, String header, String subtitle, int menuId, int flags, int menuType,
            boolean cancelable) {
        if (prompt != null) {
            // Wraps the prompt to 90 percent of the screen width; a null prompt leaves the
            // previous promptLines in place.
            promptLines = wrapStrings(promptFont, prompt, null, canvasWidth * 9 / 10);
        }
        this.menuHeader = header;
        menuBackground = defaultMenuBackground;
        menuFrame = defaultMenuFrame;
        menuTitle = header;
        this.menuSubtitle = subtitle;
        groupCount = 0;
        choices = new String[16];
        itemTexts2 = new String[16][];
        cursorIds = new int[16];
        groupSizes = new int[16];
        icons = new Image[16];
        frameImages = new Image[16];
        itemEnabled = new boolean[16];
        menuConfirmed = false;
        this.flags = flags;
        selectedIndex2 = 0;
        // -1 marks that no selection time has been recorded yet.
        selectTime = -1;
        selectionMade = false;
        menuTimer = 0L;
        pressedItem = -1;
        menuScroll = 0;
        // Flag bit 4 selects altLabels instead of defaultLabels for this menu.
        if ((this.flags & 4) != 0) {
            this.labels = altLabels;
        } else {
            this.labels = defaultLabels;
        }
        this.menuId = menuId;
        this.menuType = menuType;
        switch (this.menuType) {
            case 3:
                setFonts(menuFontNormal, menuFontHighlight);
                break;
            default:
                setFonts(menuFontNormal, menuFontHighlight);
                break;
        }
        // Line spacing is read from menuFont after the font call above, so the menu's rows follow
        // that font's height.
        lineHeight = menuFont.height;
        this.cancelable = cancelable;
    }

    /**
     * Does nothing while focusedKey is -1. Otherwise it wraps the message text to dialogWidth,
     * resets scrolling, limits the visible lines and centers the dialog vertically before making
     * it visible.
     */
    public final void showMessage() {
        if (focusedKey != -1) {
            dialogScroll = 0;
            // keyBase offsets message numbers into the shared messages array.
            int index = focusedKey + keyBase;
            String text = messages[index];
            dialogLines = wrapChars(dialogFont, text.toString().toCharArray(), dialogWidth, null);
            this.dialogLineCount = dialogLines.length;
            // Visible lines are capped both by what fits and by the line count; for example,
            // dialogHeight 60 with a 12-pixel font gives 5, and a 3-line message shows 3.
            visibleLines = dialogHeight / dialogFont.height;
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
     * up to ±7000, and velocity × 100 is added to a sub-pixel accumulator before and after the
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
            if (isSpecialActive()) {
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
        if (this.cursorX < marginLeft) {
            this.cursorX = marginLeft;
        }
        if (this.cursorY < marginTop) {
            this.cursorY = marginTop;
        }
        if (this.cursorX >= activeMap.hashMask - marginRight) {
            this.cursorX = activeMap.hashMask - marginRight - 1;
        }
        if (this.cursorY >= activeMap.height - marginBottom) {
            this.cursorY = activeMap.height - marginBottom - 1;
        }
        // Camera follows the cursor, easing a quarter of the distance per step
        int edgeX = getViewWidth() / 6;
        int edgeY = getViewHeight() / 6;
        // Maps the cursor linearly so that the map's left edge targets -edgeX and its right edge
        // targets map.width - viewWidth + edgeX. For example, with map width 480, view width 240
        // and edgeX 40, cursor x 240 targets 240 * 320 / 480 - 40 = 120, and a camera at 0 steps
        // to 30.
        int targetX = this.cursorX * (activeMap.hashMask - getViewWidth() + (edgeX << 1)) / activeMap.hashMask - edgeX;
        int targetY = this.cursorY * (activeMap.height - getViewHeight() + (edgeY << 1)) / activeMap.height - edgeY;
        int stepX = (targetX - viewX) / 4;
        int stepY = (targetY - viewY) / 4;
        int newX = viewX + stepX;
        int newY = viewY + stepY;
        // When the map is narrower than the view, the camera is fixed at minus half the difference
        // so the map is centered; view 240 and map 200 give -20.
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
            if (cursorAnchor == 3) {
                int width = cursorImage.getWidth();
                int height = cursorImage.getHeight();
                // A centered image gets a full image width and height on every side plus one
                // pixel.
                screen.invalidateWorld(x - width - 1, y - height - 1, x + width + 1, y + height + 1);
                return;
            }
            if (cursorAnchor == 36) {
                int right = x + cursorImage.getWidth() + 1;
                screen.invalidateWorld(x - 1, y - cursorImage.getHeight() - 1, right, y + 1);
                return;
            }
            if (cursorAnchor == 20) {
                screen.invalidateWorld(x - 1, y - 1, x + cursorImage.getWidth() + 1, y + cursorImage.getHeight() + 1);
                return;
            }
        } else {
            int tileWidth = screen.activeMap.width;
            int halfWidth = tileWidth / TEXT_BOTTOM_PAD;
            int halfHeight = tileWidth / TEXT_TOP_PAD;
            // For example, tileWidth 16 with a divisor of 2 gives a half-width of 8, so x - 9 to x
            // + 10 is invalidated.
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
        Exception lastError;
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
                lastError = closeError;
                return null;
            }
        } catch (Throwable error) {
            // For other failures the stream is closed and the failure rethrown; Errors escape,
            // while exceptions thrown there are caught by the inner handler and give null.
            try {
                stream.close();
                throw error;
            } catch (Exception closeError) {
                lastError = closeError;
                return null;
            }
        }
        try {
            stream.close();
            return strings;
        } catch (Exception closeError) {
            lastError = closeError;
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
            throw rethrow(error);
        }
    }

    /**
     * Ignores all keys while inputLocked is set. Otherwise it updates the typed key sequence and
     * passes the key to setKeyState.
     */
    public final void keyPressed(int keyCode) {
        if (!inputLocked) {
            // '#' starts a new code entry; typed keys are matched against the known codes
            if (keyCode == 35) {
                cheatInput = new StringBuffer();
            }
            if (cheatInput != null) {
                // Key codes 48 to 57 are the digits and 42 is '*'. After each append, the whole
                // buffer is compared with the known sequences, so a match needs the exact full
                // string, including its leading '#'.
                if (cheatInput.length() < maxLineLength && keyCode >= 48 && keyCode <= 57 || keyCode == 42 || keyCode == 35) {
                    cheatInput.append((char) keyCode);
                    int indexOf = commandList.indexOf(cheatInput.toString());
                    if (indexOf != -1) {
                        cheatInput = null;
                        cheatIndex = indexOf;
                    }
                } else {
                    cheatInput = null;
                }
            }
            System.currentTimeMillis();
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
                if (hasPositive() && dialogScroll > 0) {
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
                if (hasRoom() && dialogScroll < dialogLineCount - visibleLines) {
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
                                if (gameMode != 3) {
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
            stream.writeInt(savedProgress);
            stream.writeInt(savedStage);
            stream.writeInt(savedCount);
            // Modes 1 and 2 are saved as 0; every other mode is written as is.
            if (gameMode != 2 && gameMode != 1) {
                stream.writeInt(gameMode);
                return;
            }
            stream.writeInt(0);
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    /**
     * Drops the first cachedCount cached entries; cachedCount itself is left unchanged.
     */
    public final void clearCache() {
        for (int index = 0; index < cachedCount; index++) {
            cachedData[index] = null;
        }
    }

    /**
     * Lists row numbers from firstRow up to min(layerMap.width, rowLimit) - 1. For example,
     * firstRow 2, height 10 and rowLimit 8 give rows 2 to 7. A firstRow beyond that limit makes
     * the size negative and the allocation throws. Rows are stored as bytes, so rows above 127
     * wrap to negative values.
     */
    public final void buildVisibleRows() {
        visibleRows = new byte[Math.min(layerMap.width, rowLimit) - firstRow];
        for (int row = 0; row < visibleRows.length; row++) {
            visibleRows[row] = (byte) (row + firstRow);
        }
        visibleRowCount = visibleRows.length;
    }

    /**
     * Sets bit value 2 on every nonzero state among the first 23 entries, leaving zero states at
     * zero; keyStates needs at least 23 entries.
     */
    public final void markItemsSeen() {
        for (int index = 0; index < 23; index++) {
            if (keyStates[index] != 0) {
                keyStates[index] |= 2;
            }
        }
    }
}
