/*
 * GameScreen is the drawing and input canvas of a board-and-card game. It wraps and substitutes
 * message text, fits labels into one line, builds and draws a tile map with black borders and cell
 * icons, and pages through a chosen message in a selection panel. It also keeps a 25-cell board in
 * boardState, reads typed key codes against a list of codes, and clears or resets its caches and
 * counters. updatePageText must run before drawSelection and handleNavigation, because it sets
 * textLines, pageLines, invitationCount and discountPercent, which they read.
 */
package com.ixtatec.game;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The core game class, extending GameCanvas to handle low-level graphics, events, and game execution.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    public static final String[] textTable;
    /**
     * When true, markCursor sizes the redraw area from backgroundImage2 and cursorMode; when false
     * it uses the board tile width divided by tileDivX and tileDivY.
     */
    public static final boolean hasCursorImage;
    public static final int tileDivX;
    public static final int tileDivY;
    private Object lock;
    private static int[] defaultValues;
    private static int[][] catalogItems;
    private static boolean globalFlag;
    private static int[][] valueTable;
    private static int[] indexTable;
    private static String[] labelsA;
    private static String[] labelsB;
    private static String[] labelsC;
    private static String titleText;
    private static boolean loaded;
    /**
     * markCursor compares this with the Graphics anchor sums 3 (HCENTER|VCENTER), 36 (LEFT|BOTTOM)
     * and 20 (TOP|LEFT).
     */
    private static int cursorMode;
    public static int sharedCounter;
    public static Image backgroundImage2;
    protected boolean actionPending;
    protected boolean needsRedraw2;
    protected int clipOffset;
    /**
     * keyPressed searches these strings with indexOf, and the matching position goes into
     * hintCount.
     */
    private Vector commandQueue;
    /**
     * Holds the keys typed since the last '#', starting with that '#'; null while no code is being
     * typed.
     */
    private StringBuffer inputBuffer;
    /**
     * Set by updatePageText from the chosen message; drawSelection draws a window of it.
     */
    private char[][] textLines;
    private int[][] slotValues;
    private Sprite currentSkin;
    private String[][] cellNames;
    private int slotIndex;
    private boolean focusActive;
    private String curTitle;
    private int animationTarget;
    private Sprite overlaySprite;
    /**
     * Three rows indexed by cell 0..24: row 0 holds the piece, and rows 1 and 2 hold per-cell
     * values; cell 12 is the middle one.
     */
    private byte[][] boardState;
    private boolean boardLocked;
    /**
     * Built by initVisibleIndexes; markVisibleCells uses entries from deckSize up to getMaxCount
     * as indexes into a flag array.
     */
    private byte[] buffer2;
    private int currentLevel;
    private String[] optionTexts;
    private int scrollPos;
    private int dragY;
    private int stepCount;
    private int timerTicks;
    private int waitTicks;
    private int colCount;
    private int yPos;
    private int ballX;
    private int accumulator;
    private boolean caseSensitive;
    /**
     * Used as the first wrapped line shown in the selection panel; handleNavigation keeps it
     * between 0 and invitationCount - pageLines.
     */
    private int animSpeed;
    private int deckSize;
    private int lastMove;
    private int mode;
    private int animStep;
    private int bonusCount2;
    private int blinkState;
    private int pageLines;
    /**
     * Top y of the paged text, computed in updatePageText.
     */
    private int discountPercent;
    private int bonusScore;
    private int bestStreak;
    /**
     * Total wrapped line count of the current message.
     */
    private int invitationCount;
    private int hintCount;
    private int maxInputLength;
    public int coinValue;
    public Sprite[] layers;
    public Sprite[] hudSprites;
    public Sprite board;
    public Image buttonImage;
    public int menuIndex;
    public Image bannerImage;
    public int cellHeight;
    public int cellWidth;
    public int marginX;
    public int marginY;
    public int offsetX;
    public Sprite cartSprite;
    public int[] cardLocked;
    public String subtitle;
    public String infoText;
    public boolean drawn;
    public boolean active;
    public int scrollY;
    public int clipHeight;
    int chosenIndex;
    byte[][] cachedChunks;
    Hashtable cacheMap;
    short[] commandStream;
    boolean[] savedFlags;
    boolean[] visibleFlags;
    byte[][] rowCache;
    int goalCount;
    int bonusCount;
    int bottomEdge;
    int rightEdge;
    int baseIndex;
    byte[][] cellData;
    byte[] cellColumns;
    byte[] cellRows;
    byte[] cellIds;
    int[] buttonIds;
    Sprite buttonSprite;
    byte[] footerBytes;
    Sprite choiceFont;
    boolean isChecked;
    String[] messages;
    String[] detailTexts;
    Image cakeImage;
    Image giftImage;
    Image bagImage;
    boolean timerFlag;
    boolean changed;
    boolean suspended;
    /**
     * Index of the first unread entry of commandStream; enqueue drops everything before it.
     */
    int queueHead;
    boolean busy;
    int lacePieces;
    int chunkCount;
    int dataLen;
    int dessertCount;
    int edCount;

    public static long frameDelay() {
        return 2500;
    }

    /**
     * Substitutes "$n" markers with args[n] (one digit, 0-9), then splits the result into lines no
     * wider than maxWidth as measured by sprite.charsWidth. Characters go into a buffer, the last
     * space on the line is remembered, and at each word end the whole buffered line is measured:
     * if it fits the space becomes the new break point, otherwise the line is cut there or at a
     * break mark. Empty text gives one empty line.
     */
    public static char[][] wrapText(Sprite sprite, char[] text, int maxWidth, char[][] args) {
        char[] tempChar;
        StringBuffer buffer;
        // Replaces "$n" markers with args[n]; "$$" stands for a single '$'
        if (args != null && args.length > 0 && text.length > 0) {
            // Start of the part of text not yet copied into buffer.
            int startIdx = 0;
            buffer = new StringBuffer();
            int textLen = text.length;
            // True directly after a '$', so the next character decides what the marker is.
            boolean inside = false;

            for (int j = 0; j < textLen; j++) {
                char currentChar = text[j];
                
                if (currentChar == '$') {
                    if (inside) {
                        // Second '$' of "$$": the copied run includes the first '$' and skips the
                        // second, so "a$$b" becomes "a$b".
                        int charCount = j - startIdx;
                        if (charCount != 0) {
                            buffer.append(text, startIdx, charCount);
                        }
                        startIdx = j + 1;
                    }
                    inside = !inside;
                } else if (inside && currentChar >= '0' && currentChar <= '9') {
                    // Excludes the '$' before the digit: for "Hi $0!" with args[0] "Bob", j is 4,
                    // so "Hi " is copied, then "Bob", and the "!" is copied after the loop, giving
                    // "Hi Bob!".
                    int l = j - 1 - startIdx;
                    if (l != 0) {
                        buffer.append(text, startIdx, l);
                    }
                    buffer.append(args[currentChar - 48]);
                    startIdx = j + 1;
                    inside = false;
                } else {
                    inside = false;
                }
            }

            // startIdx is set to at least 1 by every replacement, so 0 means nothing was
            // substituted and the original array is used without copying.
            if (startIdx != 0) {
                int remainingChars = textLen - startIdx;
                if (remainingChars != 0) {
                    buffer.append(text, startIdx, remainingChars);
                }
                tempChar = new char[buffer.length()];
                buffer.getChars(0, buffer.length(), tempChar, 0);
            } else {
                tempChar = text;
            }
        } else {
            tempChar = text;
        }

        int textLen = tempChar.length;
        Vector lines = new Vector();
        if (textLen == 0) {
            lines.addElement(tempChar);
        } else {
            // Index in tempChar of the last space on the current line; 0 means no break point is
            // recorded.
            int lastSpaceIdx = 0;
            buffer = new StringBuffer();
            int lineStartIdx = 0;
            // Position of that same space inside buffer, used to cut the line there.
            int lastSpaceBufferIdx = 0;

            for (int idx = 0; idx < textLen; idx++) {
                char wordChar = tempChar[idx];
                boolean commitLine = false;

                // Line breaks, soft hyphens and break marks are not drawn
                if (wordChar != '\n' 
                        && wordChar != '\u0082' 
                        && wordChar != '\u200b' 
                        && wordChar != '\u00ad') {
                    buffer.append(wordChar);
                }

                // At a word end, check whether the line still fits into maxWidth
                if (wordChar == ' ' || idx == textLen - 1 || wordChar == '\n') {
                    int wordLen = buffer.length();
                    // A trailing space is left out of the measured width.
                    if (wordChar == ' ') {
                        wordLen--;
                    }

                    char[] wordArr = new char[wordLen];
                    if (wordLen != 0) {
                        buffer.getChars(0, wordLen, wordArr, 0);
                    }

                    // wordArr holds the whole buffered line, not just the last word.
                    if (sprite.charsWidth(wordArr, 0, wordLen) > maxWidth) {
                        // Too wide: break the line
                        if (lastSpaceIdx != 0) {
                            idx = lastSpaceIdx;
                            buffer.delete(lastSpaceBufferIdx, buffer.length());
                        } else {
                            // No space on this line, so one word is too wide and the code looks
                            // for a break mark inside it.
                            boolean breakSuccess = false;
                            int charCountBeforeSpecial = 0;

                            // Search for potential break points
                            for (int k = 0; k < idx - lineStartIdx - lastSpaceIdx; k++) {
                                if (tempChar[idx - k] == '\u0082' 
                                        || tempChar[idx - k] == '\u200b' 
                                        || tempChar[idx - k] == '\u00ad') {
                                    // A soft hyphen breaks only if the text before it plus a '-'
                                    // fits, and the '-' is added to the line.
                                    if (tempChar[idx - k] == '\u00ad') {
                                        char[] hyphenArr = new char[] { '-' };
                                        if (maxWidth - sprite.charsWidth(hyphenArr, 0, hyphenArr.length) 
                                                >= sprite.charsWidth(wordArr, 0, buffer.length() - charCountBeforeSpecial)) {
                                            // idx moves to the mark so that the next line starts
                                            // right after it.
                                            idx = idx - k;
                                            buffer.delete(buffer.length() - charCountBeforeSpecial, buffer.length());
                                            buffer.append('-');
                                            breakSuccess = true;
                                            break;
                                        }
                                    } else if (sprite.charsWidth(wordArr, 0, buffer.length() - charCountBeforeSpecial) <= maxWidth) {
                                        idx = idx - k;
                                        breakSuccess = true;
                                        buffer.delete(buffer.length() - charCountBeforeSpecial, buffer.length());
                                        break;
                                    }
                                } else {
                                    charCountBeforeSpecial++;
                                }
                            }

                            // No usable mark: the line keeps k-1 characters, where k is the
                            // shortest prefix wider than maxWidth, and idx moves back so the cut
                            // characters are read again.
                            if (!breakSuccess) {
                                // Searching for forcible break points
                                int k = lastSpaceIdx;
                                while (k < buffer.length() - lastSpaceBufferIdx - 1) {
                                    if (sprite.charsWidth(wordArr, 0, k) > maxWidth) {
                                        buffer.delete(k - 1, idx - lineStartIdx + 1);
                                        idx = lineStartIdx + (k - 1) - 1;
                                    }
                                    k++;
                                }
                            }
                        }
                        commitLine = true;
                    } else if (idx != textLen - 1 && wordChar != '\n') {
                        lastSpaceIdx = idx;
                        lastSpaceBufferIdx = buffer.length() - 1;
                    } else {
                        commitLine = true;
                    }
                }

                if (commitLine) {
                    int lineLen = buffer.length();
                    char[] lineArr = new char[lineLen];
                    if (lineLen != 0) {
                        buffer.getChars(0, lineLen, lineArr, 0);
                    }

                    // Resets the per-line state; lineStartIdx follows idx, which may have been
                    // moved back by a break.
                    lastSpaceIdx = 0;
                    buffer = new StringBuffer();
                    lines.addElement(lineArr);
                    lineStartIdx = idx + 1;
                    lastSpaceBufferIdx = 0;
                }
            }
        }

        // Build result array
        int lineCount = lines.size();
        char[][] resultLines = new char[lineCount][];
        for (int i = 0; i < lineCount; i++) {
            resultLines[i] = (char[]) lines.elementAt(i);
        }
        return resultLines;
    }

    /**
     * String form of wrapText: each arg becomes a char array, and each returned line becomes a
     * String.
     */
    public final String[] formatLines(Sprite sprite, String text, String[] args, int maxWidth) {
        char[][] argChars = null;
        if (args != null) {
            argChars = new char[args.length][];
            for (int i = 0; i < args.length; i++) {
                argChars[i] = args[i].toCharArray();
            }
        }

        char[][] resultLines = wrapText(sprite, text.toCharArray(), maxWidth, argChars);
        String[] strLines = new String[resultLines.length];
        for (int k = 0; k < resultLines.length; k++) {
            strLines[k] = new String(resultLines[k]);
        }
        return strLines;
    }

    /**
     * Builds str1 + str2 + str3 and, while the result wraps to more than one line at width 128,
     * retries with shorter prefixes of str2 followed by "...". For a 7-character str2 it tries
     * lengths 7, 6, ..., 2. If even length 2 needs two lines, it returns str1 + str3 without str2.
     */
    public static String fitLabel(GameScreen screen, Sprite sprite, String str1, String str2, String str3, int maxLines) {
        String candidate;
        int measureCount;
        int targetLen = str2.length();
        do {
            candidate = new StringBuffer().append(str1).append(str2.substring(0, targetLen)).toString();
            if (targetLen < str2.length()) {
                candidate = new StringBuffer().append(candidate).append("...").toString();
            }
            candidate = new StringBuffer().append(candidate).append(str3).toString();
            targetLen--;
            measureCount = wrapText(sprite, candidate.toCharArray(), 128, null).length;
        } while (targetLen > 1 && measureCount > 1);

        if (measureCount > 1) {
            return new StringBuffer().append(str1).append(str3).toString();
        }
        return candidate;
    }

    public final void rebuildMap(int value1, int value2, int value3, int value4) {
        // Drops the old map and asks for garbage collection before the new one is built, so both
        // do not have to fit in memory at once.
        board = null;
        System.gc();

        scrollY = value2;
        board = new Sprite(hudSprites, layers, cardLocked, 128, value4);
        Sprite sprite = board;
        int mapX = offsetX;
        int viewH = clipHeight;
        // First visible tile column and row come from the scroll offsets: offsetX 70 with 16-pixel
        // tiles gives column 4. Java division truncates toward zero, so small negative offsets
        // give 0.
        int hTileIdx = mapX / sprite.tileWidth;
        int hOffsetTileIdx = viewH / sprite.tileHeight;

        sprite.firstColumn = hTileIdx;
        sprite.firstRow = hOffsetTileIdx;

        // Loads an extent-by-depth block of cells starting at the first visible tile.
        for (int x = hTileIdx; x < sprite.extent + hTileIdx; x++) {
            for (int y = hOffsetTileIdx; y < sprite.depth + hOffsetTileIdx; y++) {
                sprite.loadCell(x, y);
            }
        }
    }

    final void markVisibleCells() {
        // isChecked is only set here, never cleared.
        if (Math.max(bonusCount2, bestStreak) >= 3) {
            isChecked = true;
        }

        goalCount = goalCount + lacePieces;
        bonusCount = bonusCount + clipOffset;

        // The flag array comes from getOrCreateBytes for curTitle, sized by currentSkin.depth;
        // every index taken from buffer2 must fit inside it.
        byte[] pendingFlags = getOrCreateBytes(cacheMap, curTitle, currentSkin.depth);
        byte[] stackFlags = buffer2;
        int l = deckSize;
        int i1 = getMaxCount();
        // Marks entries deckSize..getMaxCount-1 of buffer2; if deckSize is already at or past
        // getMaxCount, nothing is marked.
        do {
            if (l >= i1) {
                break;
            }
            pendingFlags[stackFlags[l]] = 1; 
            l++;
        } while (true);
    }

    /**
     * Returns the first position j1 below pendingIndex whose row stackFlags[j1] has, in any of
     * currentSkin.extent columns, a cellAt value equal to bankIndex. It returns -1 when there is
     * no match or when bankIndex is 0.
     */
    private int findCell(byte[] stackFlags, int pendingIndex, int bankIndex) {
        if (bankIndex != 0) {
            int i1 = currentSkin.extent; 
            int j1 = 0;
            while (j1 < pendingIndex) {
                byte byte0 = stackFlags[j1];
                for (int k1 = 0; k1 < i1; k1++) {
                    if (currentSkin.cellAt(k1, byte0) == bankIndex) {
                        return j1;
                    }
                }
                j1++;
            }
        }
        return -1;
    }

    /**
     * Draws each nonzero, visible cell with frame cellIds[i]-1, so id 1 uses frame 0. visibleFlags
     * must be at least as long as cellIds.
     */
    private final void drawCells(Graphics graphics, int x, int y) {
        int len = cellIds.length;
        for (int i = 0; i < len; i++) {
            if (cellIds[i] == 0 || !visibleFlags[i]) continue;
            byte byte0 = cellColumns[i];
            byte byte1 = cellRows[i];
            // Tile position minus the scroll offset: column 3, 16-pixel tiles, x 0 and offsetX 20
            // give pixelX 28.
            int pixelX = byte0 * board.tileWidth + x - offsetX;
            int pixelY = byte1 * board.tileHeight + y - clipHeight;
            buttonSprite.drawFrame(graphics, pixelX, pixelY, cellIds[i] - 1, 0);
        }
    }

    /**
     * Paints black (color 0) the parts of the view not covered by the board: a left band when
     * offsetX is negative, a top band when clipHeight is negative, and right and bottom bands when
     * the board ends before the view does.
     */
    public final void drawBorders(Graphics graphics, int x, int y, int flags) {
        graphics.setColor(0);

        if (offsetX < 0) {
            fillRectClipped(graphics, x, y - clipHeight, -offsetX, board.pixelHeight);
        }

        // With offsetX -8 and pixelWidth 100, the board reaches x 108, so the right band is
        // getViewWidth() - 108 pixels wide.
        int rightTile = getViewWidth() - (-offsetX + board.pixelWidth);
        if (rightTile > 0) {
            fillRectClipped(graphics, x + getViewWidth() - rightTile, y - clipHeight, rightTile, board.pixelHeight);
        }

        if (clipHeight < 0) {
            fillRectClipped(graphics, x, y, board.fillWidth, -clipHeight);
        }

        int bottomTile = getViewHeight() - (-clipHeight + board.pixelHeight);
        if (bottomTile > 0) {
            fillRectClipped(graphics, x, y + getViewHeight() - bottomTile, board.fillWidth, bottomTile);
        }
    }

    /**
     * When the rectangle reaches past the right or bottom edge of the current clip, the clip is
     * narrowed by one pixel on that side before filling. The original clip is restored afterwards,
     * so callers see it unchanged.
     */
    public static void fillRectClipped(Graphics graphics, int x, int y, int width, int height) {
        int currentX = graphics.getClipX();
        int currentY = graphics.getClipY();
        int cellW = graphics.getClipWidth();
        int rowClipH = graphics.getClipHeight();

        if (x + width > currentX + cellW) {
            if (y + height <= currentY + rowClipH) {
                graphics.setClip(currentX, currentY, cellW - 1, rowClipH);
            } else {
                graphics.setClip(currentX, currentY, cellW - 1, rowClipH - 1);
            }
        } else if (y + height > currentY + rowClipH) {
            graphics.setClip(currentX, currentY, cellW, rowClipH - 1);
        }

        graphics.fillRect(x, y, width, height);
        graphics.setClip(currentX, currentY, cellW, rowClipH);
    }

    /**
     * Draws lines firstLine up to lastLine (exclusive, clamped to lines.length), each
     * sprite.extent lower than the last. alignMode 1 gives anchor 17 (HCENTER|TOP), 2 gives 24
     * (RIGHT|TOP), and anything else gives 0.
     */
    public static void drawLines(Graphics graphics, Sprite sprite, char[][] lines, int firstLine, int lastLine, int x, int y, int alignMode) {
        int align = 0;

        if (alignMode != 0) {
            switch (alignMode) {
                case 1:
                    align = 17;
                    break;
                case 2:
                    align = 24;
                    break;
                default:
                    break;
            }
        }

        if (lastLine >= lines.length) {
            lastLine = lines.length;
        }

        for (int i = firstLine; i < lastLine; i++) {
            char[] line = lines[i];
            sprite.drawChars(graphics, line, 0, line.length, x, y, align);
            y += sprite.extent;
        }
    }

    /**
     * Passes the area around a cursor at x,y to setScrollClip as two corners with a one-pixel
     * margin. With no cursor image the box comes from the tile width: tileWidth 16 and tileDivX 2
     * give halfW 8, so the box spans x-9 to x+10. For an image cursorMode other than 3, 36 or 20,
     * nothing is set.
     */
    public static void markCursor(GameScreen screen, int x, int y) {
        if (hasCursorImage) {
            // The area depends on how the cursor image is anchored
            if (cursorMode != 3) {
                if (cursorMode != 36) {
                    if (cursorMode == 20) {
                        screen.setScrollClip(x - 1, y - 1, x + backgroundImage2.getWidth() + 1, y + backgroundImage2.getHeight() + 1);
                        return;
                    }
                } else {
                    int rightX = x + backgroundImage2.getWidth() + 1;
                    screen.setScrollClip(x - 1, y - backgroundImage2.getHeight() - 1, rightX, y + 1);
                }
                return;
            }
            int width = backgroundImage2.getWidth();
            int height = backgroundImage2.getHeight();
            // For mode 3 the area reaches a full image width and height on every side of x,y.
            screen.setScrollClip(x - width - 1, y - height - 1, x + width + 1, y + height + 1);
            return;
        }
        int tileW = screen.board.tileWidth;
        int halfW = tileW / tileDivX;
        int halfH = tileW / tileDivY;
        screen.setScrollClip(x - halfW - 1, y - halfH - 1, x + halfW + 2, y + halfH + 2);
    }

    /**
     * Fills cells 0..23 with the pairs 0,0,1,1,...,11,11 and cell 24 with piece 12, clearing rows
     * 1 and 2, before shuffleCards reorders them. It then resets the turn state and marks cell 12,
     * where ballX points, in row 1.
     */
    private void resetState() {
        int index = 0;
        byte tile = 0;
        while (tile < 12) {
            boardState[0][index + 1] = tile;
            boardState[0][index] = tile;
            boardState[1][index + 1] = 0;
            boardState[1][index] = 0;
            boardState[2][index + 1] = 0;
            boardState[2][index] = 0;
            tile++;
            index += 2;
        }

        boardState[0][24] = 12;
        boardState[1][24] = 0;
        boardState[2][24] = 0;

        shuffleCards();

        animationTarget = 0;
        mode = 0;
        coinValue = 0;
        focusActive = false;
        ballX = 12;

        clipReset();
        boardLocked = false;
        lastMove = -1;
        animStep = -1;
        blinkState = -1;
        currentLevel = 0;

        boardState[1][ballX] = 1;
    }

    /**
     * Shuffles, then sets row 1 of all 25 cells to value (as a byte).
     */
    private void resetCells(int value) {
        int index = 0;
        shuffleCards();

        for (; index < 25; index++) {
            boardState[1][index] = (byte) value;
            
            // The piece 12 is always moved to the middle cell
            if (boardState[0][index] == 12) {
                boardState[1][index] = 3;
                // When piece 12 lands before index 12 it is swapped into cell 12 now, and the loop
                // sets that cell's row-1 value to 3 when it reaches it. When it lands after index
                // 12, the swap overwrites cell 12 that was already set.
                if (index != 12) {
                    boardState[0][index] = boardState[0][12];
                    boardState[1][index] = (byte) value;
                    boardState[0][12] = 12;
                    boardState[1][12] = 3;
                }
            }
        }
    }

    /**
     * Sums buttonIds and subtracts one unless there is exactly one entry, never going below 0:
     * {2,3} gives 4. After clearState sets every entry to -1, the result is 0.
     */
    public final int getCount() {
        int totalPkgs = 0;
        for (int i = 0; i < buttonIds.length; i++) {
            totalPkgs = totalPkgs + buttonIds[i];
        }
        if (buttonIds.length != 1) {
            totalPkgs--;
        }
        if (totalPkgs < 0) {
            return 0;
        }
        return totalPkgs;
    }

    /**
     * Writes one boolean per flag in array order, so a reader must know savedFlags.length. Any
     * failure is passed to rethrow and its result is thrown.
     */
    public final void saveFlags(DataOutputStream stream) {
        try {
            for (int i = 0; i < savedFlags.length; i++) {
                stream.writeBoolean(savedFlags[i]);
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Copies two rows of seven values from catalogItems and cycles the labels through labelsA:
     * with three labels, levels 0..6 get labels 0,1,2,0,1,2,0.
     */
    public final void resetDefaults() {
        int i = 0;
        while (i < 2) {
            int level = 0;
            while (level < 7) {
                slotValues[i][level] = catalogItems[i][level];
                cellNames[i][level] = labelsA[level % labelsA.length];
                level++;
            }
            i++;
        }
    }

    /**
     * Empties every chunk slot, sets every button id to -1, sets dessertCount to -1 and zeroes the
     * progress counters.
     */
    public final void clearState() {
        active = true;
        for (int i = 0; i < cachedChunks.length; i++) {
            cachedChunks[i] = null;
        }
        for (int i = 0; i < buttonIds.length; i++) {
            buttonIds[i] = -1;
        }
        dessertCount = -1;
        actionPending = false;
        edCount = 0;
        lacePieces = 0;
        clipOffset = 0;
        dataLen = 0;
    }

    /**
     * Safe to call before rowCache exists.
     */
    public final void clearRowCache() {
        if (rowCache != null) {
            for (int i = 0; i < rowCache.length; i++) {
                rowCache[i] = null;
            }
        }
    }

    /**
     * Only the first chunkCount slots of cellData are cleared.
     */
    public final void clearChunkCache() {
        for (int i = 0; i < chunkCount; i++) {
            cellData[i] = null;
        }
    }

    /**
     * ORs bit 2 into each nonzero entry among the first 23 footer bytes (1 becomes 3), so zero
     * entries stay zero.
     */
    public final void markStatusFlags() {
        int i = 0;
        do {
            if (i >= 23) {
                break;
            }
            if (footerBytes[i] != 0) {
                footerBytes[i] |= 2;
            }
            i++;
        } while (true);
    }

    /**
     * Fills buffer2 with colCount up to min(depth, dragY)-1: depth 10, dragY 8 and colCount 3 give
     * {3,4,5,6,7} and deckSize 5. If colCount is larger than that minimum, the array size is
     * negative and NegativeArraySizeException is thrown.
     */
    public final void initVisibleIndexes() {
        buffer2 = new byte[Math.min(currentSkin.depth, dragY) - colCount];
        for (int i = 0; i < buffer2.length; i++) {
            buffer2[i] = (byte) (i + colCount);
        }
        deckSize = buffer2.length;
    }

    /**
     * Keeps the unread tail of commandStream from queueHead and appends queue after it. A 10-entry
     * stream with queueHead 6 plus 3 new entries becomes 7 entries, and reading restarts at 0.
     * With no stream yet, queue itself is stored without a copy.
     */
    private void enqueue(short[] queue) {
        if (commandStream != null) {
            int l = commandStream.length - queueHead;
            short[] tempQueue = commandStream;
            commandStream = new short[queue.length + l];
            System.arraycopy(tempQueue, queueHead, commandStream, 0, l);
            System.arraycopy(queue, 0, commandStream, l, queue.length);
        } else {
            commandStream = queue;
        }
        setOrigin(0, commandStream.length);
        queueHead = 0;
    }

    public final void drawSelection(Graphics graphics) {
        drawPanel(graphics, 64, 80);

        // Shows pageLines wrapped lines starting at animSpeed, centered on x 64 with their top at
        // discountPercent.
        drawLines(graphics, choiceFont, textLines, animSpeed, animSpeed + pageLines, 64, discountPercent, 1);

        if (isTimerRunning()) {
            if (cakeImage != null) {
                // Anchor 33 is HCENTER|BOTTOM; the cake image sits left of center and the gift
                // image right of it.
                graphics.drawImage(cakeImage, (64 - (cellWidth >> 1)) + marginX, (80 + (cellHeight >> 1)) - (marginY << 1), 33);
            }
        }

        if (isRoundOver()) {
            if (giftImage != null) {
                graphics.drawImage(giftImage, (64 + (cellWidth >> 1)) - marginX, (80 + (cellHeight >> 1)) - (marginY << 1), 33);
            }
        }

        if (bagImage != null) {
            // Anchor 3 centers the bag image on the panel's lower part.
            graphics.drawImage(bagImage, 64, 80 + (cellHeight >> 1), 3);
        }
    }

    public final void drawTitle(Graphics graphics, int reservedHeight) {
        Sprite sprite = cartSprite;
        int lineHeight = sprite.extent;
        // Centers a text line in the bottom bar of height reservedHeight ending at y 160:
        // reservedHeight 20 and line height 12 give y 144.
        int y = 160 - ((reservedHeight - lineHeight) >> 1) - lineHeight;

        if (infoText != null) {
            Image image = buttonImage;

            // An image, when present, replaces the text, but it is only drawn when infoText is
            // non-null. The same rule holds for bannerImage and subtitle.
            if (image != null) {
                int imageHeight = image.getHeight();
                graphics.drawImage(image, 3, (160 - ((reservedHeight - imageHeight) >> 1)) - imageHeight, 20);
            } else {
                sprite.drawString(graphics, infoText, 2, y, 20);
            }
        }

        if (subtitle != null) {
            Image image = bannerImage;

            if (image == null) {
                // Anchor 24 (TOP|RIGHT) puts the subtitle against x 126.
                sprite.drawString(graphics, subtitle, 126, y, 24);
                return;
            }
            int imageHeight = image.getHeight();
            graphics.drawImage(image, 125, (160 - ((reservedHeight - imageHeight) >> 1)) - imageHeight, 24);
        }
    }

    private void appendTypedChar(char currentChar) {
        // Unless caseSensitive, A-Z becomes a-z by adding 32, which is the ASCII case distance.
        if (!caseSensitive && currentChar >= 'A' && currentChar <= 'Z') {
            currentChar += 32;
        }

        StringBuffer tmpBuffer = new StringBuffer();
        String[] texts = detailTexts;
        // The character is appended to detailTexts[1], which is rebuilt as a new String each time.
        texts[1] = tmpBuffer.append(texts[1]).append(currentChar).toString();
    }

    public final void keyPressed(int currentKey) {
        // Key 35 is '#': it starts a new code, and the '#' is then appended, so codes in
        // commandQueue begin with '#'.
        if (currentKey == 35) {
            inputBuffer = new StringBuffer();
        }

        // Typed key codes are matched against the known code sequences
        if (inputBuffer != null) {
            // Read as (room left and a digit) or '*' or '#': digits stop being accepted at
            // maxInputLength, while '*' and '#' are always appended. With "#12" in commandQueue,
            // the keys #, 1, 2 match on the third key. Any other key ends the code entry.
            if (inputBuffer.length() < maxInputLength && currentKey >= 48 && currentKey <= 57
                    || currentKey == 42
                    || currentKey == 35) {
                inputBuffer.append((char) currentKey);
                int matchIndex = commandQueue.indexOf(inputBuffer.toString());

                if (matchIndex != -1) {
                    inputBuffer = null;
                    hintCount = matchIndex;
                }
            } else {
                inputBuffer = null;
            }
        }

        Clock.touch();

        // Pass the key on to the game controller
        moveTo(currentKey, 1);
    }

    /**
     * Keys 2/15 move the page up while isTimerRunning and 8/16 move it down while isRoundOver,
     * within 0..invitationCount - pageLines. Keys 5/14 close the page and need chosenIndex to be a
     * valid index into savedFlags.
     */
    public final void handleNavigation(int currentKey) {
        switch (currentKey) {
            case 2:
            case 15:
                if (isTimerRunning() && animSpeed > 0) {
                    animSpeed--;
                }
                break;
            case 5:
            case 14:
                drawn = false;
                needsRedraw2 = true;
                savedFlags[chosenIndex] = false;
                chosenIndex = -1;
                resetInput();
                changed = true;
                return;
            case 8:
            case 16:
                if (isRoundOver() && animSpeed < invitationCount - pageLines) {
                    animSpeed++;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Wraps messages[chosenIndex + baseIndex] to width rightEdge and fits as many lines as
     * bottomEdge allows. The text is centered vertically below the top bar: the subtraction is
     * done before >> 1, so with 12-pixel lines, 5 lines shown and a 20-pixel bar, discountPercent
     * is (160-60-20)/2 = 40.
     */
    public final void updatePageText() {
        if (chosenIndex == -1) {
            return;
        }

        animSpeed = 0;
        int pageIndex = chosenIndex + baseIndex;
        String text = messages[pageIndex];

        textLines = wrapText(choiceFont, text.toString().toCharArray(), rightEdge, null);
        invitationCount = textLines.length;
        pageLines = bottomEdge / choiceFont.extent;

        pageLines = invitationCount <= pageLines ? invitationCount : pageLines;
        discountPercent = 160 - (pageLines * choiceFont.extent) - getTopBarHeight() >> 1;

        drawn = true;
    }
}
