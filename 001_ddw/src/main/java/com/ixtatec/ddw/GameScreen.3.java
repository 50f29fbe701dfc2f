/*
 * Draws and drives a tile-map game screen: a scrolling map with stacks of object tiles, a cursor
 * that the camera eases after, pop-up menus and wrapped message dialogs. It also loads string and
 * tile-layer resources and writes progress bytes. Painting relies on the map's dirty rectangles:
 * cursor moves and cell changes call invalidate, and paintMap redraws only objects whose tiles
 * overlap those rectangles. Each paint method restores the caller's clip before finishPaint and
 * paintSoftkeys. Menus are prepared by setupMenu, which resets the per-item arrays, and are then
 * shown by openMenu. Dialogs are opened by showMessage and closed through handleDialogKey.
 */
package com.ixtatec.ddw;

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
    public static final int[][] LOOKUP_TABLES;
    /**
     * One color per inset ring of the outer frame. Its length doubles as the frame thickness in
     * pixels when the sidebar and text positions are computed.
     */
    public static final int[] BORDER_COLORS;
    /**
     * One color per inset ring of the sidebar panel; its length also shifts the sidebar text and
     * the map text to the right.
     */
    public static final int[] SIDEBAR_COLORS;
    /**
     * Only the length of this array is used in the code shown, as part of the vertical and
     * horizontal offset of the sidebar lines.
     */
    public static final int[] FRAME_COLORS;
    /**
     * Chooses how invalidateCursor sizes the area to repaint: from cursorImage and cursorAnchor
     * when true, or from the tile width and the two divisors when false.
     */
    public static final boolean USE_CURSOR_IMAGE;
    /**
     * Divides the tile width, not the height, to give the vertical half-extent of the cursor
     * repaint rectangle when no cursor image is used.
     */
    public static final int CURSOR_HEIGHT_DIVISOR;
    public static final int CURSOR_WIDTH_DIVISOR;
    private Object lock;
    public int screenHeight;
    public int screenWidth;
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
    private Vector cheatCodes;
    /**
     * Null whenever no '#'-started sequence is being typed; keyPressed clears it on a match or on
     * any key outside digits, '*' and '#'.
     */
    private StringBuffer cheatInput;
    private char[][] dialogLines;
    private char[] sidebarText;
    private int[] itemIds;
    private Sprite layerMap;
    private long menuTimer;
    private char[][] sidebarLines;
    private String[] defaultLabels;
    private Image panelImage;
    private String[][] itemTexts;
    private boolean[] itemEnabled;
    private Image[] itemIcons;
    private String[] altLabels;
    private byte[] visibleRows;
    private Image[] itemSelectedIcons;
    private int animationFrame;
    private Sprite menuFont;
    /**
     * Three rows of per-slot bytes; saveProgress reads 25 slots from each row, so every row needs
     * at least 25 entries.
     */
    private byte[][] progressFlags;
    private boolean cancelable;
    private String[] flatLines;
    private Sprite sidebarFont;
    private byte[] dataBuffer;
    private boolean menuConfirmed;
    private String statusText;
    private int[] itemLineCounts;
    private Sprite promptFont;
    private Sprite sidebarTextFont;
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
    private int frameHeight;
    private int visibleLines;
    private int markerY;
    private int marginBottom;
    private int menuFlags;
    private int menuStyle;
    private int lineHeight;
    private int markerFrame;
    private int pressedItem;
    private int menuScroll;
    /**
     * Number of valid entries in flatLines; slots beyond it may be null.
     */
    private int flatLineCount;
    private int savedStage;
    private int firstRow;
    private int marginLeft;
    private int dialogY;
    private int marginRight;
    private int menuType;
    private int maxCheatLength;
    private int selectedIndex;
    private int dialogLineCount;
    private int cheatIndex;
    private int itemCount;
    private int marginTop;
    private int menuId;
    private int dialogScroll;
    public Sprite[] layers;
    public Sprite map;
    public Sprite[] tileSets;
    public byte[] savedFlags;
    public int velocityY;
    public Image menuBackground;
    public Image menuFrame;
    public int loadedLevel;
    public int tickCount;
    public int updateCount;
    public int[] layerTileSets;
    public Sprite menuFontNormal;
    public String menuTitle;
    public Sprite menuFontHighlight;
    public String menuSubtitle;
    public int totalScore;
    public boolean dialogVisible;
    public int velocityX;
    public int cursorX;
    public int cameraY;
    public int cameraX;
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
     * currentMessage without messageBase.
     */
    boolean[] messagePending;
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
    int currentMessage;
    byte[][] cachedData;
    long selectTime;
    String[] itemNames;
    byte[][] objectFrames;
    byte[] objectColumns;
    byte[] objectRows;
    boolean fullRepaint;
    Sprite dialogFont;
    byte[] objectTypes;
    byte[] itemStates;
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
    int messageBase;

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
        graphics.setClip(0, 0, screenWidth, frameHeight);
        // Nested outer border, one color per inset step
        for (int inset = 0; inset < BORDER_COLORS.length; inset++) {
            graphics.setColor(BORDER_COLORS[inset]);
            graphics.fillRect(inset, inset, screenWidth - (inset << 1), frameHeight - (inset << 1));
        }
        // Each sidebar ring starts 20 pixels in from the right edge, plus the border thickness,
        // and shrinks by one pixel per side at each step.
        for (int inset = 0; inset < SIDEBAR_COLORS.length; inset++) {
            graphics.setColor(SIDEBAR_COLORS[inset]);
            graphics.fillRect(screenWidth - 20 + BORDER_COLORS.length + inset, BORDER_COLORS.length + inset,
                    sidebarWidth + (SIDEBAR_COLORS.length - 1 << 1) - (inset << 1),
                    frameHeight - (BORDER_COLORS.length << 1) - (inset << 1));
        }
        // Anchor 17 is HCENTER|TOP, so x is the sidebar's center and y places the text's top half
        // a font height above the frame's middle.
        sidebarTextFont.drawChars(graphics, sidebarText, 0, sidebarText.length,
                screenWidth - 20 + (BORDER_COLORS.length + (SIDEBAR_COLORS.length - 1) + (sidebarWidth >> 1)),
                (frameHeight >> 1) - (sidebarTextFont.height >> 1), 17);
        // Anchor 20 is TOP|LEFT; x starts past the border, the sidebar width and the frame rings,
        // plus 2 pixels of padding.
        drawLines(graphics, sidebarFont, sidebarLines, 0, 2,
                BORDER_COLORS.length + sidebarWidth + (SIDEBAR_COLORS.length - 1 << 1) + FRAME_COLORS.length + 2,
                BORDER_COLORS.length + (FRAME_COLORS.length - 1) + 1, 20);
        paintBackLayer(graphics);
        paintMidLayer(graphics);
        // The marker sheet is a horizontal strip of equal frames, so markerFrame selects its
        // source x as markerFrame * markerFrameWidth.
        if (markerImage != null) {
            drawRegion(graphics, markerImage, markerFrame * markerFrameWidth, 0, markerX - cameraX,
                    markerY - cameraY + mapOffsetY, markerFrameWidth, markerImage.getHeight());
        }
        // While the cursor is visible, its area is invalidated on every frame and the low bit of
        // frameCounter, alternating 0 and 1, is passed so that the drawing changes from frame to
        // frame.
        if (isCursorVisible()) {
            if (isCursorVisible()) {
                invalidateCursor(this, cursorX, cursorY);
                paintCursor(graphics, true, frameCounter & 1);
            }
        } else {
            paintCursor(graphics, false, 0);
        }
        paintOverlay(graphics);
        if (hasDialog()) {
            paintDialog(graphics);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        finishPaint();
        paintSoftkeys(graphics);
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
            byte column = objectColumns[index];
            byte row = objectRows[index];
            int tileWidth = this.map.tileWidth;
            int tileHeight = this.map.tileHeight;
            boolean[] objectVisible = this.objectVisible;
            Sprite map = this.map;
            // Converts the tile to screen pixels; for example, column 3, tileWidth 16 and cameraX
            // 20 give left 48, screenLeft 28 and screenRight 44.
            int left = column * tileWidth;
            int screenLeft = left - cameraX;
            int right = left + tileWidth;
            int top = row * tileHeight;
            int screenTop = top - cameraY;
            int bottom = top + tileHeight;
            int screenRight = right - cameraX;
            int screenBottom = bottom - cameraY;
            boolean visible;
            check: {
                // The tile must first lie at least partly inside the view; only then is it
                // compared against each dirty rectangle, using strict overlap so that rectangles
                // which merely touch an edge do not count.
                if (screenRight >= 0 && screenLeft < map.viewWidth) {
                    if (screenBottom >= 0 && screenTop < map.viewHeight) {
                        for (int rect = 0; rect < map.dirtyRectCount; rect++) {
                            if (map.dirtyLeft[rect] < screenRight && map.dirtyRight[rect] > screenLeft
                                    && map.dirtyTop[rect] < screenBottom && map.dirtyBottom[rect] > screenTop) {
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
        paintBackLayer(graphics);
        // Holding any direction sets fullRepaint, because the camera may scroll on that frame.
        if (isRightHeld() || isLeftHeld() || isDownHeld() || isUpHeld()) {
            fullRepaint = true;
        }
        paintMidLayer(graphics);
        paintObjects(graphics, 0, mapOffsetY);
        paintCursor(graphics, false, 0);
        paintOverlay(graphics);
        paintEffects(graphics, 0);
        Sprite[] tileSets = this.tileSets;
        int[] layerTileSets = this.layerTileSets;
        this.map.drawMap(graphics, 0, 0, cameraX, cameraY);
        int frameCount = objectFrames.length;
        for (int index = 0; index < frameCount; index++) {
            if (this.objectVisible[index]) {
                byte column = objectColumns[index];
                byte row = objectRows[index];
                byte[] frames = objectFrames[index];
                int x = column * this.map.tileWidth - cameraX;
                int y = row * this.map.tileHeight - cameraY;
                for (int layer = 0; layer < frames.length; layer++) {
                    // A frame byte of 0 means an empty layer; other values are read as unsigned
                    // and stored as frame + 1, so byte 1 draws frame 0 and byte -1 draws frame
                    // 254.
                    if (frames[layer] != 0) {
                        tileSets[layerTileSets[layer]].drawFrame(graphics, x, y, (frames[layer] & 0xff) - 1, 0);
                    }
                }
            }
        }
        paintObjects(graphics, 0, 0);
        paintCursorAt(graphics, cursorX - cameraX, cursorY - cameraY, false, 0);
        paintOverlayAt(graphics, 0, 0);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        finishPaint();
        paintSoftkeys(graphics);
    }

    /**
     * Collects every tile id found in the layer-map rows rows[from] to rows[to - 1]. Then, in each
     * layer whose tile set is 0, it sets every cell holding one of those ids to 0, calls
     * map.setCell for that position, and invalidates that tile's pixel rectangle.
     */
    private void clearRows(byte[] rows, int from, int to) {
        // Collect every tile id found in the given rows of the layer map
        boolean[] tileInRows = new boolean[256];
        int columns = layerMap.width;
        for (; from < to; from++) {
            byte row = rows[from];
            for (int column = 0; column < columns; column++) {
                // getCell results index a 256-entry table, so cell values must lie in 0..255.
                tileInRows[layerMap.getCell(column, row)] = true;
            }
        }
        // Id 0 is excluded, so empty cells are never cleared or invalidated even if the rows
        // contain them.
        tileInRows[0] = false;
        int[] layerTileSets = this.layerTileSets;
        for (int layer = 0; layer < layerTileSets.length; layer++) {
            if (layerTileSets[layer] == 0) {
                Sprite sprite = layers[layer];
                int width = sprite.width;
                int height = sprite.height;
                for (int y = 0; y != height; y++) {
                    for (int x = 0; x != width; x++) {
                        if (tileInRows[sprite.getCell(x, y)]) {
                            if (x >= 0 && y >= 0 && x < sprite.width && y < sprite.height) {
                                sprite.cells[x + y * sprite.width] = 0;
                            }
                            int tileWidth = map.tileWidth;
                            int tileHeight = map.tileHeight;
                            map.setCell(x, y);
                            invalidate(x * tileWidth, y * tileHeight, (x + 1) * tileWidth, (y + 1) * tileHeight);
                        }
                    }
                }
            }
        }
    }

    /**
     * Computes the menu's screen bounds from the menu type, flattens the item text into lines, and
     * chooses the starting selection from itemId before calling layoutMenu. It expects setupMenu
     * and the item arrays to be filled first.
     */
    public final void openMenu(int itemId) {
        int left;
        if (menuArrowImage != null) {
            // The side margin is two thirds of the arrow image width, or one twenty-fifth of the
            // screen width when there is no arrow, for example 9 pixels on a 240-pixel screen.
            left = (menuArrowImage.getWidth() << 1) / 3;
        } else {
            left = screenWidth / 25;
        }
        int top = 0;
        int right = screenWidth - left;
        int bottom = screenHeight - getFooterHeight();
        // These bounds are provisional, with top 0; the second setMenuBounds call below replaces
        // them once the menu type has decided the top.
        setMenuBounds(left, 0, right, bottom);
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
                    for (int item = 0; item < itemCount; item++) {
                        lineCount += getItemLines(item).length;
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
        setMenuBounds(left, top, right, bottom);
        menuReady = false;
        flattenItemLines();
        // With flag 0x10, a matching item id opens the menu straight away and stores the id itself
        // in selectedIndex, skipping the per-line search below.
        if ((menuFlags & 0x10) != 0) {
            for (int item = 0; item < itemCount; item++) {
                if (itemId == itemIds[item]) {
                    this.selectedIndex = itemId;
                    menuOpen = true;
                    layoutMenu();
                    return;
                }
            }
        }
        // Otherwise the selection becomes the first flattened line whose item has this id; if none
        // matches, selectedIndex keeps the value it already had.
        for (int line = 0; line < flatLineCount; line++) {
            if (itemId == itemIds[getItemIndex(line)]) {
                this.selectedIndex = line;
                break;
            }
        }
        menuOpen = true;
        layoutMenu();
    }

    /**
     * Copies every item's lines into flatLines in item order and records each item's line count.
     * The array starts with 5 slots and grows by 5 whenever it fills, so 12 lines grow it from 5
     * to 10 to 15. itemCount must not exceed the length of itemLineCounts.
     */
    private void flattenItemLines() {
        flatLineCount = 0;
        flatLines = new String[5];
        for (int item = 0; item < itemCount; item++) {
            String[] lines = getItemLines(item);
            itemLineCounts[item] = lines.length;
            for (int line = 0; line < itemLineCounts[item]; line++) {
                if (flatLineCount >= flatLines.length) {
                    String[] grown = new String[flatLines.length + 5];
                    for (int copy = 0; copy < flatLineCount; copy++) {
                        grown[copy] = flatLines[copy];
                    }
                    flatLines = grown;
                }
                flatLines[flatLineCount] = lines[line];
                flatLineCount++;
            }
        }
    }

    /**
     * Resets all per-menu state and allocates item arrays with room for 16 items. It must run
     * before items are added and before openMenu, which reads lineHeight, labels and menuType from
     * here.
     */
    public final void setupMenu(String prompt, String header, String subtitle, int menuId, int menuFlags, int menuType,
            boolean cancelable) {
        if (prompt != null) {
            // Wraps the prompt to 90 percent of the screen width; a null prompt leaves the
            // previous promptLines in place.
            promptLines = wrapText(promptFont, prompt, null, screenWidth * 9 / 10);
        }
        this.menuHeader = header;
        menuBackground = defaultMenuBackground;
        menuFrame = defaultMenuFrame;
        menuTitle = header;
        this.menuSubtitle = subtitle;
        itemCount = 0;
        itemNames = new String[16];
        itemTexts = new String[16][];
        itemIds = new int[16];
        itemLineCounts = new int[16];
        itemIcons = new Image[16];
        itemSelectedIcons = new Image[16];
        itemEnabled = new boolean[16];
        menuConfirmed = false;
        this.menuFlags = menuFlags;
        selectedIndex = 0;
        // -1 marks that no selection time has been recorded yet.
        selectTime = -1;
        selectionMade = false;
        menuTimer = 0L;
        pressedItem = -1;
        menuScroll = 0;
        // Flag bit 4 selects altLabels instead of defaultLabels for this menu.
        if ((this.menuFlags & 4) != 0) {
            this.labels = altLabels;
        } else {
            this.labels = defaultLabels;
        }
        this.menuId = menuId;
        this.menuType = menuType;
        switch (this.menuType) {
            case 3:
                setMenuFonts(menuFontNormal, menuFontHighlight);
                break;
            default:
                setMenuFonts(menuFontNormal, menuFontHighlight);
                break;
        }
        // Line spacing is read from menuFont after the font call above, so the menu's rows follow
        // that font's height.
        lineHeight = menuFont.height;
        this.cancelable = cancelable;
    }

    /**
     * Does nothing while currentMessage is -1. Otherwise it wraps the message text to dialogWidth,
     * resets scrolling, limits the visible lines and centers the dialog vertically before making
     * it visible.
     */
    public final void showMessage() {
        if (currentMessage != -1) {
            dialogScroll = 0;
            // messageBase offsets message numbers into the shared messages array.
            int index = currentMessage + messageBase;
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
            dialogY = screenHeight - visibleLines * dialogFont.height - getHeaderHeight() >> 1;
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
            if (isUpHeld()) {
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
        int unitsPerPixel = 2000000 / map.tileWidth;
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
        if (this.cursorX >= map.width - marginRight) {
            this.cursorX = map.width - marginRight - 1;
        }
        if (this.cursorY >= map.mapHeight - marginBottom) {
            this.cursorY = map.mapHeight - marginBottom - 1;
        }
        // Camera follows the cursor, easing a quarter of the distance per step
        int edgeX = getViewWidth() / 6;
        int edgeY = getViewHeight() / 6;
        // Maps the cursor linearly so that the map's left edge targets -edgeX and its right edge
        // targets map.width - viewWidth + edgeX. For example, with map width 480, view width 240
        // and edgeX 40, cursor x 240 targets 240 * 320 / 480 - 40 = 120, and a camera at 0 steps
        // to 30.
        int targetX = this.cursorX * (map.width - getViewWidth() + (edgeX << 1)) / map.width - edgeX;
        int targetY = this.cursorY * (map.mapHeight - getViewHeight() + (edgeY << 1)) / map.mapHeight - edgeY;
        int stepX = (targetX - cameraX) / 4;
        int stepY = (targetY - cameraY) / 4;
        int newX = cameraX + stepX;
        int newY = cameraY + stepY;
        // When the map is narrower than the view, the camera is fixed at minus half the difference
        // so the map is centered; view 240 and map 200 give -20.
        if (map.width >= getViewWidth()) {
            if (newX < 0) {
                newX = 0;
            }
            if (newX >= map.width - getViewWidth()) {
                newX = map.width - getViewWidth();
            }
        } else {
            newX = -(getViewWidth() - map.width >> 1);
        }
        if (map.mapHeight >= getViewHeight()) {
            if (newY < 0) {
                newY = 0;
            }
            if (newY >= map.mapHeight - getViewHeight()) {
                newY = map.mapHeight - getViewHeight();
            }
        } else {
            newY = -(getViewHeight() - map.mapHeight >> 1);
        }
        setCamera(newX, newY);
    }

    /**
     * Marks the area around a cursor position for repaint; the caller passes the position the
     * cursor is leaving so its old image is erased.
     */
    public static void invalidateCursor(GameScreen screen, int x, int y) {
        if (USE_CURSOR_IMAGE) {
            if (cursorAnchor == 3) {
                int width = cursorImage.getWidth();
                int height = cursorImage.getHeight();
                // A centered image gets a full image width and height on every side plus one
                // pixel.
                screen.invalidate(x - width - 1, y - height - 1, x + width + 1, y + height + 1);
                return;
            }
            if (cursorAnchor == 36) {
                int right = x + cursorImage.getWidth() + 1;
                screen.invalidate(x - 1, y - cursorImage.getHeight() - 1, right, y + 1);
                return;
            }
            if (cursorAnchor == 20) {
                screen.invalidate(x - 1, y - 1, x + cursorImage.getWidth() + 1, y + cursorImage.getHeight() + 1);
                return;
            }
        } else {
            int tileWidth = screen.map.tileWidth;
            int halfWidth = tileWidth / CURSOR_WIDTH_DIVISOR;
            int halfHeight = tileWidth / CURSOR_HEIGHT_DIVISOR;
            // For example, tileWidth 16 with a divisor of 2 gives a half-width of 8, so x - 9 to x
            // + 10 is invalidated.
            screen.invalidate(x - halfWidth - 1, y - halfHeight - 1, x + halfWidth + 2, y + halfHeight + 2);
        }
    }

    /**
     * Returns the index of the first byte that differs between the current snapshot and the last
     * one, or -1 if none differ, and stores a fresh snapshot only when a change was found. The
     * first call compares against zeros, so any nonzero byte is reported. Each snapshot must be at
     * least as long as the first one.
     */
    public final int findChangedByte() {
        byte[] current = snapshot();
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
            this.lastSnapshot = snapshot();
        }
        return index;
    }

    public static String[] loadStrings(String prefix, String name) {
        // Reads resourcePrefix + name + ".utf8" as a short count followed by that many readUTF
        // strings.
        DataInputStream stream = openResource(new StringBuffer().append(prefix).append(name).append(".utf8").toString());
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
     * each layer Sprite from the same stream in order. The stream is always closed, and any
     * failure is rethrown through sneakyThrow.
     */
    public final void loadTileLayers(String path, boolean preload) {
        try {
            DataInputStream stream = openResource(path);
            try {
                int tileSetIndex = 0;
                stream.readInt();
                int tileSetCount = stream.readInt();
                tileSets = new Sprite[tileSetCount];
                for (; tileSetIndex < tileSetCount; tileSetIndex++) {
                    String tileSetName = stream.readUTF();
                    tileSets[tileSetIndex] = Sprite.load(new StringBuffer().append("/").append(tileSetName).toString());
                }
                int layerIndex = 0;
                int layerCount = stream.readInt();
                layerTileSets = new int[layerCount];
                for (; layerIndex < layerCount; layerIndex++) {
                    layerTileSets[layerIndex] = stream.readInt();
                }
                layers = new Sprite[layerCount];
                for (int layer = 0; layer < layerCount; layer++) {
                    layers[layer] = new Sprite(stream);
                }
            } finally {
                stream.close();
            }
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * Ignores all keys while inputLocked is set. Otherwise it updates the typed key sequence and
     * passes the key to handleKey.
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
                if (cheatInput.length() < maxCheatLength && keyCode >= 48 && keyCode <= 57 || keyCode == 42 || keyCode == 35) {
                    cheatInput.append((char) keyCode);
                    int indexOf = cheatCodes.indexOf(cheatInput.toString());
                    if (indexOf != -1) {
                        cheatInput = null;
                        cheatIndex = indexOf;
                    }
                } else {
                    cheatInput = null;
                }
            }
            System.currentTimeMillis();
            handleKey(keyCode, 1);
        }
    }

    /**
     * Action codes 2 and 15 scroll up and 8 and 16 scroll down, each by one line within range; 5
     * and 14 close the dialog. Closing indexes messagePending with currentMessage, so it must only
     * happen while a message is shown.
     */
    public final void handleDialogKey(int action) {
        switch (action) {
            case 2:
            case 15:
                if (canScrollUp() && dialogScroll > 0) {
                    dialogScroll--;
                    return;
                }
                break;
            case 5:
            case 14:
                dialogVisible = false;
                dialogDismissed = true;
                messagePending[currentMessage] = false;
                currentMessage = -1;
                resumeAfterDialog();
                fullRepaint = true;
                break;
            case 8:
            case 16:
                // The scroll limit is the line count minus the visible lines; for example, 8 lines
                // with 5 visible allow scroll positions 0 to 3.
                if (canScrollDown() && dialogScroll < dialogLineCount - visibleLines) {
                    dialogScroll++;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Writes 25 slots of three bytes each, one from each progressFlags row, then 3 savedFlags
     * bytes, four ints, and the game mode, 98 bytes in all. Field 2 is always written as 0, and
     * field 1 values 2, 4 and 7 are written as 0 unless gameMode is 3.
     */
    public final void saveProgress(DataOutputStream stream) {
        try {
            for (int slot = 0; slot < 25; slot++) {
                int field = 0;
                while (field < 3) {
                    byte value = progressFlags[field][slot];
                    if (field == 1) {
                        switch (progressFlags[1][slot]) {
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
                stream.writeByte(savedFlags[index]);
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
            throw sneakyThrow(error);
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
     * Lists row numbers from firstRow up to min(layerMap.height, rowLimit) - 1. For example,
     * firstRow 2, height 10 and rowLimit 8 give rows 2 to 7. A firstRow beyond that limit makes
     * the size negative and the allocation throws. Rows are stored as bytes, so rows above 127
     * wrap to negative values.
     */
    public final void buildVisibleRows() {
        visibleRows = new byte[Math.min(layerMap.height, rowLimit) - firstRow];
        for (int row = 0; row < visibleRows.length; row++) {
            visibleRows[row] = (byte) (row + firstRow);
        }
        visibleRowCount = visibleRows.length;
    }

    /**
     * Sets bit value 2 on every nonzero state among the first 23 entries, leaving zero states at
     * zero; itemStates needs at least 23 entries.
     */
    public final void markItemsSeen() {
        for (int index = 0; index < 23; index++) {
            if (itemStates[index] != 0) {
                itemStates[index] |= 2;
            }
        }
    }
}
