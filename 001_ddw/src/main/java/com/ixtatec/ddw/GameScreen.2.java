/*
 * Draws every screen of the game on a MIDP canvas. paint first checks the static paused flag and
 * then isEmpty(). It then switches on mode2, which it copies into currentLevel. The play screens
 * 13, 14 and 15 go through paintWithSidebar, paintMap or drawBoard, the menu-like codes go through
 * drawLayout, and codes 55, 56 and 65 show a centred card image. drawLayout and drawMessage draw
 * only while needsRedraw or dirty is set, and they clear that flag, so something must set it again
 * before a later repaint shows changes. All normal drawing runs while holding paintLock, and any
 * exception thrown inside it leads to restartGame.
 */
package com.ixtatec.ddw;

import com.ixtatec.scores.BitmapFont;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

//Game screen
public final class GameScreen extends GameCanvas implements Runnable,
        PlayerListener {

    /**
     * Selects the bar layout in drawMessage; only 13, 14 and 15 draw anything, and any other value
     * leaves dirty set.
     */
    private int levelCode;

    /**
     * Screen code switched on by paint; copied into the static currentLevel on every paint that
     * reaches the switch.
     */
    private int mode2;

    /**
     * Number of list rows drawn per page by drawLayout, counted from row scrollOffset.
     */
    private int bestScore2;

    /**
     * drawMessage layout 13 draws one upward arrow when this is 1 and a second one to its right
     * when it is 2 or more; zero or less draws none.
     */
    int chainCount;

    /**
     * When not 255, the loading view shows messages[0] even if hasMultipleItems() is true.
     */
    int alphaLevel;

    /**
     * Numerator of the loading-bar fill fraction, with totalSteps as the denominator.
     */
    int loadedSteps;

    /**
     * A zero here makes the loading-bar division throw, which paint's catch turns into
     * restartGame.
     */
    int totalSteps;

    /**
     * Width of the text span the highlight band in drawLayout is sized around.
     */
    private int lineCount2;

    /**
     * drawMessage draws only while this is true and clears it after layouts 13 to 15; paint sets
     * it for codes 12 and 69 when the frame is rebuilt.
     */
    boolean dirty;

    /**
     * Together with borderWidth this centres list rows and scroll arrows at (areaWidth +
     * borderWidth - rowWidth) / 2.
     */
    private int areaWidth;

    /**
     * Index into icons, frameImages, choices, itemTexts2 and itemEnabled in layout 7, so every one
     * of those arrays needs an entry at this index.
     */
    private int selectedIndex2;

    /**
     * drawLayout clears this before drawing; codes 12 and 69 also repaint the play panel behind
     * the layout while it is set.
     */
    boolean needsRedraw;

    private int topMargin;

    private int lineHeight2;

    private int firstLineY;

    /**
     * Vertical position of logoImage in drawBoard; sumX gives its horizontal position.
     */
    private int accumulator;

    private int borderWidth;

    /**
     * Bit 0x1 draws the highlight band, bit 0x10 turns the list off, and bits 0x4 or 0x8 allow the
     * caret under group-1 rows.
     */
    private int flags;

    /**
     * Absolute index of the first visible row; above zero the up arrow is drawn.
     */
    private int scrollOffset;

    /**
     * The caret under group-1 rows is drawn only while this is -1.
     */
    private int lastItem;

    /**
     * Bottom edge used to place the down arrow, offset by arrowImage's height.
     */
    private int areaHeight;

    /**
     * Layout works from canvasWidth and canvasHeight; only the paused prompt uses getWidth and
     * getHeight.
     */
    public int canvasHeight;

    public int canvasWidth;

    private int drawMark;

    private int sumX;

    private int layoutMode;

    /**
     * paint holds this monitor for all normal drawing, including the tableText overlay, so code
     * that synchronizes on it cannot run in the middle of a frame.
     */
    private Object paintLock;

    /**
     * iconImage and gemImage are drawn in layout 7 only while isGameOver is true.
     */
    Image iconImage;

    Image gemImage;

    /**
     * Text shown beside clockImage in layout 14, or beside bonusClockImage in layout 15.
     */
    String description;

    Image clockImage;
    Image menuPossImage;

    /**
     * Its offset sets the left and right inset of the layout 14 captions.
     */
    public BitmapFont activeMap;

    public BitmapFont textFont;

    Image leftIcon;

    private Image workIcon;

    Image rightIcon;

    Image arrowImage;

    /**
     * While true, the loading view clears the screen first and is allowed to show its message.
     */
    boolean busy;

    /**
     * Fill colour for screen codes 55, 56 and 65.
     */
    int mode;

    int cursorSpeedX;

    private boolean paused2;

    /**
     * Static; while true paint skips the lock and draws only the multilingual continue prompt.
     */
    public static boolean paused;

    /**
     * Static copy of mode2; layout 7 reserves an extra focusFont line when it equals 95.
     */
    public static int currentLevel;

    public static Image logoImage;

    /**
     * On codes 13 to 15, drawWorld is painted over the play panel only when this is true.
     */
    public boolean isPaid;

    public Image topBarImage;

    /**
     * frameWidth and frameHeight give the size of one frame in the horizontal strip pauseImage;
     * frame n starts n * frameWidth pixels from its left edge.
     */
    private int frameWidth;

    private int frameHeight;

    /**
     * drawBoard and drawMessage read its height without a null check, so it must be loaded before
     * codes 13 to 15 are painted.
     */
    public Image bottomBarImage;
    public BitmapFont hudFont;

    private BitmapFont messageFont;

    private BitmapFont focusFont;

    /**
     * Which of the three bottom-bar slots in drawBoard shows its frame.
     */
    private int currentIndex;

    private static Image pauseImage;

    /**
     * When true, every board cell whose state is not 3 is treated as state 2.
     */
    private boolean isLocked;

    /**
     * Row 0 holds a frame index for each of 25 cells and row 1 holds each cell's state.
     */
    private byte[][] cardBoard;

    private static int[][] bonusTable;

    private static int startValues[];

    private static String cardNames[];

    /**
     * Total row count; the down arrow appears while scrollOffset + bestScore2 is below it.
     */
    private int itemTotal;

    /**
     * Width of each of the three bottom-bar slots, which are centred as one group.
     */
    public int cellWidth;

    public BitmapFont defaultFont;

    /**
     * Up to three overlay lines drawn at the top left after every normal frame, each over a band
     * as wide as its text.
     */
    private char tableText[][];

    /**
     * Row labels indexed by absolute row number; groupOf maps each row to its icon.
     */
    private String flatItems[];

    private String descriptions[];

    String choices[];

    /**
     * Index 0 is the loading text and index 25 is the caption for codes 56 and 65.
     */
    String messages[];

    /**
     * Extra lines for each selectable entry in layout 7; a rule is drawn just above the second
     * line.
     */
    private String itemTexts2[][];

    /**
     * Layout 7 fills this from currentText when the entry is enabled and it was null, and clears
     * it when the entry is disabled.
     */
    public String dialogText;

    private String currentText;

    private boolean itemEnabled[];

    String caption;

    String caption3;

    /**
     * highlightStart and highlightEnd are the top and bottom y of the highlight band.
     */
    private int highlightStart;

    private int highlightEnd;

    private Image icons[];

    private Image frameImages[];

    public Image backImage;

    Image bgImageDefault;

    /**
     * Tiled across the top by drawHeader; when null, drawHeader fills a band one messageFont line
     * tall instead.
     */
    Image headerImage;

    private Image bonusClockImage;

    /**
     * Drawn at the top left of the header; header text is pushed right so it starts past this
     * image.
     */
    Image buttonImage2;

    Image plateImage;

    Image cardImage;

    private int boardTop;

    public int levelIndex;

    public boolean newLevel;

    private boolean isGameOver;

    private boolean saved;

    /**
     * Frame index in pauseImage for each of the three bottom-bar slots.
     */
    public byte configBytes[];

    /**
     * Repaints the whole canvas: a loading bar, a screen chosen by mode2, or the paused prompt,
     * followed by the tableText overlay.
     */
    public final void paint(Graphics g) {
        if (!paused) {
            synchronized (paintLock) {
                try {
                    if (!isEmpty()) {
                        if (busy) {
                            g.setColor(0xFFFFE7);
                            g.fillRect(0, 0, canvasWidth, canvasHeight);
                        }
                        // Puts the bar 20 pixels above the bottom; with canvasHeight 208, v is 188
                        // and the outline runs from y 186 with height 13.
                        final int v = canvasHeight - 10 - 10;
                        g.setColor(0xD3CDB1);
                        g.drawRect(0, v - 2, canvasWidth - 1, 13);
                        g.setColor(0xC6BD9A);
                        // Fill width is (canvasWidth - 6) * loadedSteps / totalSteps + 2; for width 176,
                        // loadedSteps 3 and totalSteps 4 that is 510 / 4 = 127, plus 2, giving 129.
                        g.fillRect(2, v, (canvasWidth - 6) * loadedSteps / totalSteps + 2, 10);
                        if ((!hasMultipleItems() || alphaLevel != 255) && hudFont != null && busy)
                            hudFont.drawString(g, messages[0], canvasWidth / 2, v - 4, Graphics.HCENTER | Graphics.BOTTOM);
                    } else {
                        // Keeps the static currentLevel in step so drawLayout can test the screen
                        // code.
                        currentLevel = mode2;
                        switch (mode2) {
                            case 13:
                                paintWithSidebar(g);
                                if (isPaid)
                                    drawWorld(g);
                                break;

                            case 14:
                                paintMap(g);
                                if (isPaid)
                                    drawWorld(g);
                                break;

                            case 15:
                                drawBoard(g);
                                if (isPaid)
                                    drawWorld(g);
                                break;

                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 51:
                            case 52:
                            case 53:
                            case 17:
                            case 18:
                            case 23:
                            case 24:
                            case 36:
                            case 35:
                            case 26:
                            case 27:
                            case 29:
                            case 30:
                            case 32:
                            case 33:
                            case 37:
                            case 39:
                            case 40:
                            case 42:
                            case 43:
                            case 45:
                            case 46:
                            case 57:
                            case 58:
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
                                drawLayout(g);
                                break;
                            case 12:
                            case 69:
                                // Rebuilds the play panel underneath the layout and sets dirty so
                                // its bottom bar is drawn again too.
                                if (needsRedraw) {
                                    invalidateView();
                                    dirty = true;
                                    switch (gameplayState()) {
                                        case 13:
                                            paintWithSidebar(g);
                                            break;

                                        case 14:
                                            paintMap(g);
                                            break;

                                        case 15:
                                            drawBoard(g);
                                            break;
                                    }
                                }
                                // Runs even when needsRedraw is false; drawLayout then returns
                                // without drawing.
                                drawLayout(g);
                                break;
                            case 55:
                            case 56:
                            case 65:
                                g.setColor(mode);
                                g.fillRect(0, 0, canvasWidth, canvasHeight);
                                if (cardImage != null)
                                    g.drawImage(cardImage, canvasWidth - cardImage.getWidth() >> 1, canvasHeight
                                                    - cardImage.getHeight() >> 1, Graphics.LEFT | Graphics.TOP);
                                // Code 55 shows only the card; 56 and 65 also add messages[25],
                                // wrapped to the canvas width.
                                if (mode2 != 55) {
                                    String lines[] = null;
                                    int offsetY = 0;
                                    lines = wrapStrings(hudFont, messages[25], lines, canvasWidth);
                                    // Bottom-aligns the text block with a 2-pixel margin; three
                                    // lines of height 12 on a 208-pixel canvas start at 208 - 36 -
                                    // 2 = 170.
                                    offsetY = canvasHeight - hudFont.height * lines.length - 2;
                                    for (int i = 0; i < lines.length; i++) {
                                        hudFont.drawString(g, lines[i], canvasWidth >> 1, offsetY, Graphics.HCENTER | Graphics.TOP);
                                        offsetY += hudFont.height;
                                    }

                                }
                                break;
                        }
                    }
                } // end try..

                catch (Exception e) {
                    // Any failure during drawing, including a zero totalSteps, restarts the game
                    // instead of reaching the caller.
                    restartGame();
                }

                if (tableText[0] != null || tableText[2] != null && textFont != null) {
                    g.setClip(0, 0, canvasWidth, canvasHeight);
                    // Rows are spaced one pixel more than the font's line height; a null row keeps
                    // its slot empty.
                    for (int i = 0, y = 0, lineHeight = textFont.height + 1; i < 3; i++, y += lineHeight)
                        if (tableText[i] != null) {
                            final int width = textFont.measure(tableText[i], 0, tableText[i].length);
                            g.setColor(0xFF00FF);
                            g.fillRect(0, y, width, lineHeight);
                            g.setColor(0);
                            textFont.drawChars(g, tableText[i], 0, tableText[i].length, 0, y, Graphics.LEFT | Graphics.TOP);
                        }
                }
                // Returning here keeps the paused prompt from being drawn over a normal frame.
                return;
            }
        }

        // paused: "press 5" prompt in several languages
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font oldFont = g.getFont();
        g.setFont(font);
        String prompts[] = new String[5];
        prompts[0] = "Press 5 to Continue";
        prompts[1] = "Appuie sur 5 pour continuer";
        prompts[2] = "Premi 5 per continuare";
        prompts[3] = "Dr\u00fccke 5 zum Fortfahren";
        prompts[4] = "Pulsa 5 para continuar";
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xFFFFFF);
        // With height 208 and a font 12 pixels high, the start is 208 / 60 = 3 plus 24, giving 27;
        // each line then moves down by 5 plus the default font height.
        int promptY = getHeight() / (g.getFont().getHeight() * prompts.length) + (g.getFont().getHeight() << 1);
        for (int i = 0; i < prompts.length; i++, promptY += 5 + Font.getDefaultFont().getHeight())
            g.drawString(prompts[i], (getWidth() >> 1) - (g.getFont().stringWidth(prompts[1]) >> 1), promptY,
                    Graphics.LEFT | Graphics.TOP);
        // Restores the caller's font so later drawing is not affected.
        g.setFont(oldFont);
    }

    /**
     * Draws the current layout and then the list, arrows and soft keys, but only once for each
     * time needsRedraw is set.
     */
    public final void drawLayout(Graphics g) {
        if (needsRedraw) {
            // Clearing the flag first means a second call does nothing until the flag is set
            // again.
            needsRedraw = false;
            switch (layoutMode) {
                case 1:
                    drawScreen(g, true);
                    drawHeader(g);
                    break;
                case 3:
                    drawBackground(g);
                    drawClipped(g, 0xEBEBDF);
                    break;

                case 4:
                    drawBackground(g);
                    drawHeader(g);
                    break;

                // Covers the canvas with 1-pixel lines every 2 pixels in both directions before
                // the frame is drawn.
                case 5:
                    g.setColor(0);
                    int y;
                    for (y = 0; y < canvasHeight; y += 2)
                        g.fillRect(0, y, canvasWidth, 1);

                    for (int x = 0; x < canvasWidth; x += 2)
                        g.fillRect(x, 0, 1, canvasHeight);

                    drawClipped(g, 0xFFFFE7);
                    break;
                case 6:
                    drawBackground(g);
                    break;

                case 10:
                case 8:
                case 9:
                    drawScreen(g, false);
                    drawHeader(g);
                    break;
                // Stacks the selected entry's icon, title and extra lines into one block and
                // centres it vertically between the header and the soft-key area.
                case 7:
                    drawScreen(g, false);
                    int totalHeight = 0;
                    drawHeader(g);
                    boolean hasIcon = false;
                    if (icons[selectedIndex2] == null)
                        totalHeight += getFooterHeight();
                    else {
                        hasIcon = true;
                        totalHeight += icons[selectedIndex2].getHeight();
                    }
                    if (choices[selectedIndex2] != null) {
                        totalHeight += focusFont.height;
                        // Reserves a second title line on screen 95, which moves the block up by
                        // half a line.
                        if (currentLevel == 95)
                            totalHeight += focusFont.height;
                    }
                    if (itemTexts2[selectedIndex2] != null)
                        totalHeight += itemTexts2[selectedIndex2].length * focusFont.height;
                    int footerHeight = 0;
                    if (headerImage == null)
                        footerHeight += defaultFont.height;
                    else
                        footerHeight = headerImage.getHeight();
                    // Subtraction binds tighter than the shift; with height 208, header 20, footer
                    // 16 and block 100 this gives (72 >> 1) + 16 = 52.
                    int offsetY = (canvasHeight - getHeaderHeight() - footerHeight - totalHeight >> 1) +
                            footerHeight;
                    int middleX = canvasWidth >> 1;
                    int currentY;
                    if (hasIcon) {
                        icons[selectedIndex2].getWidth();
                        g.drawImage(icons[selectedIndex2], middleX, offsetY, Graphics.HCENTER | Graphics.TOP);
                        currentY = offsetY + icons[selectedIndex2].getHeight();
                    } else {
                        // With no icon the text starts half a footer height below the block top;
                        // another half is added later, so the whole gap is one footer height.
                        currentY = offsetY + (getFooterHeight() >> 1);
                    }
                    // With an icon present, the frame image is centred on that icon's top-right
                    // corner; otherwise it is centred at the text's starting point.
                    if (frameImages[selectedIndex2] != null) {
                        int iconX;
                        int iconY;
                        if (hasIcon) {
                            iconX = middleX + (icons[selectedIndex2].getWidth() >> 1);
                            iconY = currentY - icons[selectedIndex2].getHeight();
                        } else {
                            iconX = middleX;
                            iconY = currentY;
                        }
                        g.drawImage(frameImages[selectedIndex2], iconX, iconY,
                                Graphics.HCENTER | Graphics.VCENTER);
                    }
                    if (!hasIcon)
                        currentY += getFooterHeight() >> 1;
                    if (choices[selectedIndex2] != null) {
                        focusFont.drawChars(g, choices[selectedIndex2].toCharArray(), 0,
                                choices[selectedIndex2].length(), middleX, currentY,
                                Graphics.TOP | Graphics.HCENTER);
                        currentY += focusFont.height;
                    }
                    if (itemTexts2[selectedIndex2] != null) {
                        for (int i2 = 0; i2 < itemTexts2[selectedIndex2].length; i2++) {
                            // Draws a rule the width of the second line, one pixel below the
                            // current y, then leaves two more pixels before the text.
                            if (i2 == 1) {
                                char line[] = itemTexts2[selectedIndex2][i2].toCharArray();
                                int lineWidth = focusFont.measure(line, 0, line.length);
                                g.setColor(0x4A463A);
                                currentY++;
                                g.drawLine(middleX - (lineWidth >> 1), currentY, middleX + (lineWidth >> 1), currentY);
                                currentY += 2;
                            }
                            if (itemTexts2[selectedIndex2][i2] != null) {
                                focusFont.drawChars(g, itemTexts2[selectedIndex2][i2].toCharArray(), 0,
                                        itemTexts2[selectedIndex2][i2].length(), middleX, currentY,
                                        Graphics.TOP | Graphics.HCENTER);
                                currentY += focusFont.height;
                            }
                        }
                    }
                    if (isGameOver) {
                        if (iconImage != null)
                            g.drawImage(iconImage, canvasWidth - iconImage.getWidth() - 2, canvasHeight >> 1,
                                    Graphics.VCENTER | Graphics.RIGHT);
                        if (gemImage != null)
                            g.drawImage(gemImage, gemImage.getWidth() + 2, canvasHeight >> 1, Graphics.VCENTER | Graphics.LEFT);
                    }
                    // Shows the default back image and dialog text only for enabled entries, and
                    // never overwrites a dialogText that is already set.
                    if (itemEnabled[selectedIndex2]) {
                        if (dialogText == null) {
                            backImage = bgImageDefault;
                            dialogText = currentText;
                        }
                    } else {
                        backImage = null;
                        dialogText = null;
                    }
                    break;
            }

            // The band is padded by canvasWidth / 15 on each side; for width 176 and lineCount2
            // 100, padding is 11, x is 88 - 61 = 27 and width is 122.
            if ((flags & 1) != 0) {
                final int line_padding = canvasWidth / 15;
                fillRectColor(g, (canvasWidth >> 1) - ((lineCount2 >> 1) + line_padding), highlightStart - 1,
                        lineCount2 + (line_padding << 1), (highlightEnd - highlightStart + 1) + 1, 0xEFAF5A);
            }

            // Draws one page of bestScore2 rows starting at scrollOffset, each centred on its
            // combined icon and text width.
            if ((flags & 0x10) == 0) {
                int ly = firstLineY;
                for (int i1 = 0; i1 < bestScore2; i1++) {
                    // This local iconImage hides the field of the same name, and the local sumX
                    // declared next hides the field used for the logo.
                    Image iconImage = icons[groupOf(i1 + scrollOffset)];
                    int sumX = iconImage != null ? iconImage.getWidth() : 0;
                    sumX += focusFont.measureString(flatItems[i1 + scrollOffset], flatItems[i1 + scrollOffset].length());
                    int lx = areaWidth + borderWidth - sumX >> 1;
                    // An icon is drawn only on the first row of its group, but every row of the
                    // group is centred as if it had one.
                    if (iconImage != null && (i1 + scrollOffset == 0 || groupOf(i1 + scrollOffset) !=
                            groupOf(i1 + scrollOffset - 1))) {
                        g.drawImage(iconImage, lx, ly, Graphics.TOP | Graphics.LEFT);
                        lx += iconImage.getWidth();
                    }
                    focusFont.drawString(g, flatItems[i1 + scrollOffset], lx, ly, Graphics.LEFT | Graphics.TOP);
                    ly += lineHeight2;
                    // Draws a small black-and-white bar after group-1 text, one line below it,
                    // sized to the width of "W".
                    if (groupOf(i1 + scrollOffset) == 1 && (flags & 0xc) != 0 && lastItem == -1) {
                        int c = focusFont.measureString("W", 1);
                        g.setColor(0);
                        g.fillRect(lx + sumX, ly, c, 3);
                        g.setColor(0xffffff);
                        g.fillRect(lx + sumX + 1, ly + 1, c - 2, 1);
                    }
                }

                g.setColor(0);
                // Scroll arrows appear only when rows exist above or below the visible page.
                if (scrollOffset > 0)
                    g.drawImage(arrowImage, borderWidth + areaWidth >> 1, topMargin, Graphics.TOP | Graphics.HCENTER);
                if (scrollOffset + bestScore2 < itemTotal)
                    g.drawImage(rightIcon, borderWidth + areaWidth >> 1, areaHeight - arrowImage.getHeight(),
                            Graphics.TOP | Graphics.HCENTER);
            }
            drawSoftKeys(g, getHeaderHeight());
        } //end if..
    } //end drawLayout..

    /**
     * Draws the bottom bar, and for layout 14 the top bar as well, over the play panel, once for
     * each time dirty is set.
     */
    public final void drawMessage(Graphics g) {
        if (dirty)
            switch (levelCode) {
                case 13:
                    drawBar(g, bottomBarImage, canvasHeight - bottomBarImage.getHeight(), bottomBarImage.getHeight());
                    if (caption != null) {
                        hudFont.drawString(g, caption, canvasWidth >> 1, canvasHeight - bottomBarImage.getHeight() +
                                (bottomBarImage.getHeight() >> 1) - (hudFont.height >> 1) + 1,
                                Graphics.TOP | Graphics.HCENTER);
                        if (chainCount > 0) {
                            int offsetX;
                            int offsetY;
                            int lengthX;
                            int lengthY;
                            // Arrow length is three quarters of the header height; with a header
                            // of 16 that is 12, so each head spans 3 pixels and a second arrow
                            // sits 9 pixels further right.
                            final int lineLength = getHeaderHeight() - (getHeaderHeight() >> 2);
                            offsetY = canvasHeight - lineLength;
                            lengthX = canvasWidth >> 1;
                            lengthX += lengthX >> 2;
                            lengthY = lineLength + (canvasHeight - getHeaderHeight());
                            offsetX = lineLength >> 2;
                            g.setColor(0);
                            g.drawLine(lengthX, offsetY, lengthX, lengthY);
                            g.drawLine(lengthX, offsetY, lengthX + offsetX, offsetY + offsetX);
                            g.drawLine(lengthX, offsetY, lengthX - offsetX, offsetY + offsetX);
                            if (chainCount > 1) {
                                lengthX += offsetX + (offsetX << 1);
                                g.drawLine(lengthX, offsetY, lengthX, lengthY);
                                g.drawLine(lengthX, offsetY, lengthX + offsetX, offsetY + offsetX);
                                g.drawLine(lengthX, offsetY, lengthX - offsetX, offsetY + offsetX);
                            }

                        }
                    }
                    drawSoftKeys(g, bottomBarImage.getHeight());
                    dirty = false;
                    break;
                case 14:
                    drawBar(g, bottomBarImage, canvasHeight - bottomBarImage.getHeight(), bottomBarImage.getHeight());
                    if (caption != null)
                        hudFont.drawString(g, caption, canvasWidth >> 1, canvasHeight - bottomBarImage.getHeight() +
                                        (bottomBarImage.getHeight() >> 1) - (hudFont.height >> 1) + 1,
                                Graphics.TOP | Graphics.HCENTER);
                    // Centres the top bar in the area above the bottom bar, since the shift
                    // applies to the whole difference.
                    drawBar(g, topBarImage, canvasHeight - bottomBarImage.getHeight() - topBarImage.getHeight() >> 1, topBarImage.getHeight());
                    if (caption3 != null) {
                        final int y = canvasHeight - bottomBarImage.getHeight() >> 1;
                        int x = activeMap.offset;
                        if (menuPossImage != null) {
                            g.drawImage(menuPossImage, x, y, Graphics.VCENTER | Graphics.LEFT);
                            // Starts the caption one and a quarter icon widths to the right of the
                            // icon's left edge.
                            x += menuPossImage.getWidth() / 1 + menuPossImage.getWidth() / 4;
                            hudFont.drawString(g, caption3, x, y - (hudFont.height >> 1),
                                    Graphics.TOP | Graphics.LEFT);
                        } else
                            hudFont.drawString(g, caption3, x + 4, y - (hudFont.height >> 1), Graphics.LEFT
                                    | Graphics.TOP);
                    }
                    if (description != null) {
                        final int y1 = canvasHeight - bottomBarImage.getHeight() >> 1;
                        int x1 = canvasWidth - activeMap.offset;
                        if (clockImage != null) {
                            hudFont.drawString(g, description, x1, y1 - (hudFont.height >> 1), Graphics.TOP
                                    | Graphics.RIGHT);
                            // Moves left by the description's width so the clock ends just before
                            // the text, with a gap of a quarter of its width.
                            x1 -= hudFont.measure(description.toCharArray(), 0, description.length());
                            g.drawImage(clockImage, x1 - clockImage.getWidth() / 4, y1, Graphics.VCENTER | Graphics.RIGHT);
                        } else
                            hudFont.drawString(g, description, x1 - 4, y1 - (hudFont.height >> 1), Graphics.TOP
                                    | Graphics.RIGHT);
                    }
                    drawSoftKeys(g, bottomBarImage.getHeight());
                    dirty = false;
                    break;
                case 15:
                    drawBar(g, null, 0, bottomBarImage.getHeight());
                    if (bonusClockImage != null) {
                        // The clock's right edge meets the canvas centre and the text starts
                        // there, both centred vertically above the board top.
                        g.drawImage(bonusClockImage, (canvasWidth >> 1) - bonusClockImage.getWidth(), markerOffset()
                                - bonusClockImage.getHeight() >> 1, 0);
                        if (description != null)
                            hudFont.drawString(g, description, canvasWidth >> 1, markerOffset() - hudFont.height >> 1,
                                    Graphics.TOP | Graphics.LEFT);
                    }
                    drawSoftKeys(g, bottomBarImage.getHeight());
                    dirty = false;
                    break;
                // Any other levelCode draws nothing and leaves dirty set.
                default:
                    break;
            }
    }

    /**
     * Tiles headerImage outward from the centre so the pattern is symmetric, then draws the
     * centred description lines and the two corner images.
     */
    private void drawHeader(Graphics g) {
        if (headerImage != null) {
            int x = canvasWidth >> 1;
            int y = 0;
            for (int tileX = x; tileX < canvasWidth; tileX += headerImage.getWidth())
                g.drawImage(headerImage, tileX, 0, Graphics.LEFT | Graphics.TOP);

            // Keeps stepping left until one tile starts at or left of x = 0, so the left edge is
            // covered.
            while (x >= 0) {
                x -= headerImage.getWidth();
                g.drawImage(headerImage, x, 0, Graphics.LEFT | Graphics.TOP);
            }

            if (descriptions != null) {
                for (int i = 0; i < descriptions.length; i++) {
                    // Centres each line but clamps it to start one pixel past buttonImage2.
                    int textX = canvasWidth - messageFont.measureString(descriptions[i], descriptions[i].length()) >> 1;
                    if (buttonImage2 != null && textX < buttonImage2.getWidth() + 1)
                        textX = buttonImage2.getWidth() + 1;
                    messageFont.drawString(g, descriptions[i], textX, y, Graphics.LEFT | Graphics.TOP);
                    y += messageFont.height;
                }

            }
            if (buttonImage2 != null)
                g.drawImage(buttonImage2, 0, 0, Graphics.LEFT | Graphics.TOP);
            if (plateImage != null)
                g.drawImage(plateImage, canvasWidth, 0, Graphics.TOP | Graphics.RIGHT);
        } else {
            // Without a header image only the first description line sits on the filled band; any
            // further lines are drawn below it.
            int y = 0;
            g.setColor(0xEFC86E);
            g.fillRect(0, 0, canvasWidth, messageFont.height);
            if (descriptions != null) {
                for (int i = 0; i < descriptions.length; i++) {
                    int x = canvasWidth - messageFont.measureString(descriptions[i], descriptions[i].length()) >> 1;
                    messageFont.drawString(g, descriptions[i], x, y, Graphics.LEFT | Graphics.TOP);
                    y += messageFont.height;
                }

            }
        }
    }

    /**
     * Draws the board background, cells, logo, optional panel, bottom bar and the three slot
     * frames, then restores the full clip.
     */
    protected final void drawBoard(Graphics g) {
        g.setColor(0x7B4E6F);
        g.fillRect(0, markerOffset(), canvasWidth, canvasHeight - markerOffset() - bottomBarImage.getHeight());
        // Only cells in state 2 after the isLocked override get a frame drawn.
        for (int i = 0; i < 25; i++) {
            byte y2 = cardBoard[1][i];
            if (isLocked && y2 != 3)
                y2 = 2;
            if (y2 == 2) {
                if (CATEGORY_TITLES != null && pauseImage != null) {
                    g.setClip(0 + ((0 - frameWidth) >> 1), 0, frameWidth, frameHeight);
                    if (cardBoard[0][i] != 12)
                        g.drawImage(pauseImage, 0 + ((0 - frameWidth) >> 1) - frameWidth * cardBoard[0][i], 0 + ((0 - frameHeight) >> 1), 0);
                    else
                        g.drawImage(null, 0 + ((0 - frameWidth) >> 1) - frameWidth * 3, 0 + ((0 - frameHeight) >> 1), 0);
                }
            }

        }

        // Resets the clip left over from drawing the cells before the logo is drawn.
        g.setClip(0, 0, canvasWidth, canvasHeight);
        if (BUTTON_STYLE_SHADOW && logoImage != null)
            g.drawImage(logoImage, sumX, accumulator, 0);
        g.setClip(0, 0, canvasWidth, canvasHeight);
        if (canContinue())
            drawPanel(g);


        // Draws the bottom bar after the board so it covers the board's lower edge.
        drawMessage(g);

        for (int i = 0; i < 3; i++) {
            // Slots are centred as a group; for width 176 and cellWidth 40 they start at 28, 68
            // and 108.
            int imgX = (canvasWidth - cellWidth * 3 >> 1) + i * cellWidth;
            if (i == currentIndex && pauseImage != null) {
                // Clips to one frame-sized cell centred in the slot and shifts the strip left by
                // frameWidth * configBytes[i] so only that frame shows.
                g.setClip(imgX + ((cellWidth - frameWidth) >> 1), canvasHeight - bottomBarImage.getHeight() + ((bottomBarImage.getHeight() - frameHeight) >> 1), frameWidth, frameHeight);
                g.drawImage(pauseImage, imgX + ((cellWidth - frameWidth) >> 1) - frameWidth * configBytes[i], canvasHeight - bottomBarImage.getHeight() + ((bottomBarImage.getHeight() - frameHeight) >> 1), 0);
            }
        }

        // Restores the full clip so later drawing on this Graphics is not cut off by the last
        // slot.
        g.setClip(0, 0, canvasWidth, canvasHeight);
    }


}
