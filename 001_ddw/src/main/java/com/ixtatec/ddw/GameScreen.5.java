/*
 * Runs a full-screen MIDP game canvas with a board of 25 cells holding twelve pairs of tiles and
 * one centre tile, along with grouped menus, wrapped text, soft-key labels and stored records.
 * Menu navigation goes through moveSelection and setSelection, which read flags, itemTotal and
 * pageSize and share the groupSizes partition with groupOf. Board contents live in the rows of
 * cardBoard: resetBoard lays them out and fillBoard refills them. Scoring adds the per-move deltas to
 * running totals and marks collected items in per-level tables, and buildSummary turns the
 * collected items into at most two lines of text. The overloaded constructors ignore their
 * arguments and call one another in a chain; the protected 29-argument one calls GameCanvas, and
 * each outer link sets its own fields only after the inner call returns.
 */
package com.ixtatec.ddw;
import com.ixtatec.scores.BitmapFont;
import com.ixtatec.scores.DDW;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameScreen
	extends GameCanvas
	implements Runnable, PlayerListener
{
	/**
	 * Volatile, so a false written on one thread, as restartGame does, is seen by any other thread
	 * that reads the flag.
	 */
	volatile boolean running;
	private Object paintLock;
	public int canvasHeight;
	public int canvasWidth;
	private static int[][] levelTable;
	private static String scoreText;
	private static int[] startValues;
	private static String[] cardNames;
	private static int[] locationPrices;
	private static String[] staticNames;
	private static String[] staticLabels;
	private static String dataPath;
	private static boolean useAltLimit;
	private static boolean staticFlag;
	private static int flipFrames;
	private static int altLimit;
	private static int minBonus;
	public static int globalState;
	public static boolean globalFlag;
	static Image logoImage;
	protected boolean marked;
	protected int tickCount;
	protected boolean focusSet;
	protected int bonusDelta;
	private String[] textLines;
	private boolean boardLocked;
	private Image cachedImage;
	private Vector commandList;
	private StringBuffer textBuffer;
	private char[][] wrappedText;
	private int[][] highScores;
	private char[] scoreChars;
	private BitmapFont objectTiles;
	private short[] scriptCodes;
	private String[][] highScoreNames;
	private char[][] summaryLines;
	private Image backgroundImage;
	private boolean needsRedraw;
	private boolean paused;
	private int pendingIndex;
	private boolean completed;
	private byte[] items;
	private int pendingOffset;
	private String[] itemNames;
	private char[][] labelChars;
	private boolean finished;
	private int secondCard;
	private BitmapFont boldFont;
	/**
	 * Row 0 holds the tile in each of the 25 cells and row 1 a per-cell state: fillBoard gives
	 * tile 12 state 3, and resetBoard gives the cursor cell state 1. Row 2 is cleared together
	 * with row 1 on reset.
	 */
	private byte[][] cardBoard;
	private BitmapFont summaryFont;
	private int summaryWidth;
	private boolean highlighted;
	private int missStreak;
	private String levelKey;
	private int[] groupSizes;
	private int firstCard;
	private BitmapFont regularFont;
	private int cursorCell;
	private int counter;
	private String title;
	private int offset;
	private boolean boardScrolling;
	private String onlineUser;
	private int scrollFrame;
	private String[] options;
	private int matchScore;
	private int jokerCard;
	private int matchState;
	private int itemsLeft;
	private int dragY;
	private int dragX;
	private int scrollY;
	private int gameMode;
	private int scrollStepX;
	private int scrollStepY;
	private int timerValue;
	private int summaryCount;
	private int scrollX;
	private int maxMissStreak;
	private int visibleLines;
	private int lastTapY;
	private int lastTapX;
	private int flags;
	private int pageSize;
	private int cue;
	private int itemTotal;
	private int mismatches;
	private int maxLineLength;
	private int selectedIndex2;
	private int dialogLineCount;
	private int activeLine;
	private int activeItem;
	private int groupCount;
	private int elapsed;
	private int dialogScroll;
	public Image leftSoftKeyImage;
	public Image rightSoftKeyImage;
	public BitmapFont messageFont;
	public String leftSoftKey;
	public String statusText;
	public BitmapFont softKeyFont;
	public String rightSoftKey;
	public boolean visible;
	public String[] menuStrings;
	public String[] keyNames;
	public int pairsMatched;
	public boolean enabled;
	public int pendingScore;
	public int pageIndex;
	int waitTicks;
	/**
	 * Indexed by key code minus keyBase, as isEnabled and setFocus compute it.
	 */
	boolean[] awards;
	Object syncLock;
	byte[] awardProgress;
	Hashtable flagsTable;
	String inputText;
	Hashtable dataTable;
	String savedText;
	int loadedSteps;
	int totalSteps;
	int popupTimer;
	int targetIndex;
	int popupCard;
	int levelNumber;
	int stageNumber;
	int totalScore;
	int totalBonus;
	int focusedKey;
	String caption;
	char[][] popupLines;
	Hashtable cacheTable;
	BitmapFont captionFont;
	Hashtable imageTable;
	boolean textChanged;
	byte[] recordData;
	int[] completedFlags;
	Image messageImage;
	byte[] previousKeys;
	byte[] keyStates;
	Image footerImage;
	String description;
	String[] actionLabels;
	Image headerImage;
	String hint;
	boolean hasBonus2;
	String[] pages;
	Image titleImage;
	String[] sharedStrings;
	boolean gameOver;
	boolean hasTimer;
	Image cornerImage;
	boolean hasHelp;
	boolean checksumOk;
	boolean hasTutorial;
	boolean cueSet;
	int recordY;
	int appState;
	int currentScreen;
	int keyBase;
	int scoreDelta;
	
	// Bit 0x10 of flags makes the selection wrap around the groups,
	// bit 2 keeps a full page visible at the end of the list.
	private void setSelection(int index)
	{
		// The lower clamp runs before the upper one, so the upper wins: with bit 2 set, itemTotal
		// 3 and pageSize 5, maxIndex is -2 and the selection ends at -2.
		selectedIndex2 = index;
		if ((flags & 0x10) == 0)
		{
			int maxIndex;
			if ((flags & 2) == 0)
			{
				maxIndex = itemTotal - 1;
			}
			else
			{
				maxIndex = itemTotal - pageSize;
			}
			if (selectedIndex2 < 0)
			{
				selectedIndex2 = 0;
			}
			if (selectedIndex2 > maxIndex)
			{
				selectedIndex2 = maxIndex;
			}
		}
		else
		{
			// Java's % keeps the sign of a negative operand, so callers add groupCount first, as
			// moveSelection does, to keep the result in 0..groupCount-1.
			selectedIndex2 %= groupCount;
		}
		layoutList();
	}
	
	private void moveSelection(int selectionChange)
	{
		// Bit 1 of flags moves the selection to the next item of another group
		if ((flags & 1) != 0)
		{
			int index = selectedIndex2;
			
			int start = selectedIndex2;
			while (true)
			{
				// Adding itemTotal before the modulo keeps a step of -1 from index 0 at
				// itemTotal-1 instead of -1.
				index = ((index + selectionChange) + itemTotal) % itemTotal;
				// The group test comes before the full-circle test, so the loop ends at the first
				// item of another group. With groupSizes {2,3}, a start of 0 and a step of +1,
				// index 1 is still group 0 and index 2 is group 1, so 2 is selected.
				if (groupOf(index) != groupOf(start))
				{
					break;
				}
				// Reaching the start again means every item shares one group, and the selection
				// stays unchanged.
				if (start == index)
				{
					return;
				}
			}
			
			setSelection(index);
			
			return;
		}
		if ((flags & 0x10) == 0)
		{
			setSelection(selectedIndex2 + selectionChange);
		}
		else
		{
			setSelection((selectedIndex2 + selectionChange + groupCount) % groupCount);
		}
	}
	
	// Moves the cursor within its row of five cells, wrapping around
	private void moveColumn(int columnChange)
	{
		// cursorCell/5*5 is the first cell of the row, and the added 5 keeps a left step non-negative.
		// With cursorCell 9 and +1 the result is 5+(15%5)=5, and with cursorCell 5 and -1 it is 5+(9%5)=9.
		cursorCell = (cursorCell / 5 * 5 + ((cursorCell + columnChange) + 5) % 5);
	}
	
	public final void addLine(String line)
	{
		this.commandList.addElement(line);
		// Keeps the length of the longest line added so far.
		this.maxLineLength = Math.max(line.length(), this.maxLineLength);
	}
	
	public final boolean isEnabled(int keyCode)
	{
		return this.awards[(keyCode - keyBase)];
	}
	
	public final void initTables()
	{
		this.gameOver = false;
		this.hasBonus2 = false;
		this.hasTimer = false;
		this.hasTutorial = false;
		this.hasHelp = false;
		this.flagsTable = new Hashtable();
		this.dataTable = new Hashtable();
		this.cacheTable = new Hashtable();
		this.checksumOk = false;
		this.imageTable = new Hashtable();
		this.awardProgress = null;
	}
	
	public final void initBuffers()
	{
		// Both buffers have the same 23-byte size, and syncLock is created with them.
		this.keyStates = new byte[23];
		this.previousKeys = new byte[23];
		this.syncLock = new Object();
	}
	
	public final void setFocus(int keyCode)
	{
		this.focusedKey = (keyCode - keyBase);
		this.focusSet = true;
	}
	
	public static void fillRectColor(Graphics g, int x, int y, int w, int h, int color)
	{
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}
	
	// The constructors differ only in their argument count; each forwards along the chain
	public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5)
	{
		// Argument values are never read; only the number of arguments picks the next link in the
		// chain.
		this(false);
		this.pendingIndex = -1;
		this.pendingOffset = 0;
	}
	
	public GameScreen(boolean flag1, boolean flag2)
	{
		// Fields set below this call override anything the inner constructors set for them.
		this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
				false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
				false, false);
		this.statusText = null;
		this.pendingScore = -1;
		this.recordY = -1;
		this.pageIndex = 0;
	}
	
	public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9,
			boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17,
			boolean flag18, boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23, boolean flag24, boolean flag25,
			boolean flag26, boolean flag27, boolean flag28, boolean flag29, boolean flag30, boolean flag31, boolean flag32)
	{
		this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
				false);
	}
	
	public GameScreen(boolean flag1)
	{
		this(false, false, false, false);
		this.inputText = "";
		this.savedText = "";
	}
	
	private void drawBackground(Graphics g)
	{
		// Fills only the canvasWidth by canvasHeight area, while drawScreen first clears the full
		// canvas size.
		g.setColor(6004911);
		g.fillRect(0, 0, canvasWidth, canvasHeight);
	}
	
	private void drawScreen(Graphics g, boolean animate)
	{
		g.setColor(16777188);
		g.fillRect(0, 0, getWidth(), getHeight());
		drawBackground(g);
		// Anchor 17 is HCENTER|TOP, which centres the title at the top edge. Anchor 36 is
		// LEFT|BOTTOM, which pins the corner image to the bottom-left.
		g.drawImage(titleImage, canvasWidth >> 1, 0, 17);
		g.drawImage(cornerImage, 0, canvasHeight, 36);
	}
	
	public static void drawLogo(Graphics g, int x, int y)
	{
		// Anchor 3 is HCENTER|VCENTER, so (x, y) is the centre of the logo.
		g.drawImage(logoImage, x, y, 3);
	}
	
	public final void setFonts(BitmapFont regularFont, BitmapFont boldFont)
	{
		this.regularFont = regularFont;
		this.boldFont = boldFont;
	}
	
	public final void setOffset(int xOffset, int yOffset)
	{
		this.pendingScore = xOffset;
		this.recordY = yOffset;
	}
	
	protected final void setScrollPos(int scrollX, int scrollY)
	{
		this.loadedSteps = scrollX;
		this.totalSteps = scrollY;
	}
	
	protected GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8,
			boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16,
			boolean flag17, boolean flag18, boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23, boolean flag24,
			boolean flag25, boolean flag26, boolean flag27, boolean flag28, boolean flag29)
	{
		// GameCanvas(false) keeps key events delivered to the canvas, and full-screen mode removes
		// the system title and command area.
		super(false);
		setFullScreenMode(true);
	}
	
	public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7)
	{
		this(false, false, false, false, false, false);
	}
	
	public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6)
	{
		this(false, false, false, false, false, false, false, false);
	}
	
	public static int getLimit()
	{
		// The alternate limit applies only when it is enabled and differs from minBonus, and negative
		// values come back as 0. With useAltLimit true, altLimit -3 and minBonus 10, the result is 0.
		if ((useAltLimit) && (altLimit != minBonus))
		{
			if (altLimit > 0) {
				return altLimit;
			}
			return 0;
		}
		return minBonus;
	}
	
	// Builds the comma separated list of collected items that still fits in two lines;
	// returns true when some of the list did not fit
	public final boolean buildSummary()
	{
		// sharedStrings must already be loaded, for example by loadSharedIcons, because slot 27 is
		// read unconditionally.
		String separator = sharedStrings[27];
		StringBuffer buffer = new StringBuffer();
		boolean overflow = false;
		summaryCount = 0;
		for (int i = 0; i < itemsLeft; i++)
		{
			if (i != 0)
			{
				buffer.append(", ");
			}
			// Each byte in items is an index into itemNames.
			buffer.append(itemNames[items[i]]);
			String suffix;
			if (i != itemsLeft - 1)
			{
				suffix = separator;
			}
			else
			{
				suffix = "";
			}
			// Each candidate ends with the separator unless its item is last, so the wrap test
			// measures the text as it would be shown.
			char[][] wrapped = wrapChars(summaryFont, (buffer.toString() + suffix).toCharArray(), summaryWidth, null);
			if (wrapped.length <= 2)
			{
				summaryLines = wrapped;
				// summaryCount holds the index of the last item whose list still fitted, not a
				// count. It stays 0 both when there are no items and when only the first item
				// fits.
				summaryCount = i;
			}
			else
			{
				overflow = true;
			}
			scoreChars = Integer.toString(getScore()).toCharArray();
		}
		if (itemsLeft == 0)
		{
			// With no items, the summary is the wrapped empty text, and the score is still
			// refreshed.
			summaryLines = wrapChars(summaryFont, "".toCharArray(), summaryWidth, null);
			scoreChars = Integer.toString(getScore()).toCharArray();
		}
		return overflow;
	}
	
	public final String[] loadLocalizedStrings(String name)
	{
		return loadStrings(name, getModeName());
	}
	
	public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9,
			boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17,
			boolean flag18, boolean flag19, boolean flag20)
	{
		this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
				false, false, false, false, false, false, false, false, false, false, false);
		this.enabled = false;
	}
	
	public final void setLabel(BitmapFont font, int color, String text)
	{
		// Zeroing popupTimer makes isBelowLimit, and canContinue when messageImage is set, return
		// true again until the time reaches 2000.
		this.popupTimer = 0;
		this.captionFont = font;
		this.popupCard = color;
		// The text is wrapped with messageFont at full screen width; captionFont is only stored for
		// later drawing.
		this.popupLines = wrapChars(messageFont, text.toCharArray(), canvasWidth, null);
	}
	
	private void updateTiming()
	{
		int tmpT0 = this.scrollX;
		int tmpT1 = this.scrollY;
		// resetCounters zeroes the targets, so each step is (0 - old)/flipFrames. A scrollX of 40
		// with flipFrames 8 gives scrollStepX -5. Integer division truncates toward zero, and
		// flipFrames must not be 0.
		resetCounters();
		this.scrollStepX = ((this.scrollX - tmpT0) / flipFrames);
		this.scrollStepY = ((this.scrollY - tmpT1) / flipFrames);
		// The saved targets are put back, so the animation starts from the old position and moves
		// by the steps.
		this.scrollX = tmpT0;
		this.scrollY = tmpT1;
		this.scrollFrame = 0;
		this.boardScrolling = true;
	}
	
	private final void resetCounters()
	{
		this.scrollX = 0;
		this.scrollY = 0;
	}
	
	public final void clearState()
	{
		this.itemsLeft = 0;
		this.completed = false;
		this.finished = false;
		this.cachedImage = null;
		this.marked = false;
		this.needsRedraw = true;
		this.dragX = 0;
		this.dragY = 0;
		this.elapsed = 0;
		this.missStreak = 0;
		this.maxMissStreak = 0;
		// -1 marks that no miss position is recorded.
		this.lastTapX = -1;
		this.lastTapY = -1;
	}
	
	public final boolean isSpecialActive()
	{
		return (isKeyHeld(15)) || (isKeyHeld(1)) || (isKeyHeld(2)) || (isKeyHeld(3));
	}
	
	public final boolean hasSelection()
	{
		return activeItem != -1;
	}
	
	public final boolean isTargetSet()
	{
		return targetIndex != -1;
	}
	
	public final boolean canContinue()
	{
		return (this.messageImage != null) && (this.popupTimer < 2000);
	}
	
	public final boolean isBelowLimit()
	{
		return this.popupTimer < 2000;
	}
	
	public final boolean hasMultipleItems()
	{
		return this.pages.length > 1;
	}
	
	public static boolean isDemoMode()
	{
		// Reads the application descriptor property through the MIDlet API; only the exact value
		// "Y" enables demo mode.
		String flag = ((MIDlet)DDW.instance).getAppProperty("UNITYDEMOMODE");
		if ((flag != null) && flag.equals("Y")) {
			return true;
		}
		return false;
	}
	
	private boolean hasRoom()
	{
		// True while lines remain below the visible window; hasPositive is the matching test for
		// lines above it.
		return this.dialogScroll + this.visibleLines < this.dialogLineCount;
	}
	
	public final boolean hasData()
	{
		return this.recordData != null;
	}
	
	public final boolean isEmpty()
	{
		return this.scriptCodes == null;
	}
	
	private boolean hasPositive()
	{
		return this.dialogScroll > 0;
	}
	
	public static boolean isNegative()
	{
		return minBonus < 0;
	}
	
	public final int getHeaderHeight()
	{
		return this.headerImage != null ? this.headerImage.getHeight() : 0;
	}
	
	public final int getFooterHeight()
	{
		return this.footerImage != null ? this.footerImage.getHeight() : 0;
	}
	
	public final boolean isValidIndex(int index)
	{
		// The short-circuit order checks that keyNames is non-null before its length is read or an
		// element is taken.
		return (index >= 0) && (this.keyNames != null) && (index < this.keyNames.length) && (this.keyNames[index] != null);
	}
	
	public final void setHint(String hint)
	{
		// textChanged is raised only when sameText reports a difference, so setting the same text
		// again leaves it as it is.
		if (!sameText(this.hint, hint))
		{
			this.hint = hint;
			this.textChanged = true;
		}
	}
	
	public final void setCaption(String caption)
	{
		if (!sameText(this.caption, caption))
		{
			this.caption = caption;
			this.textChanged = true;
		}
	}
	
	public final void setDescription(String description)
	{
		if (!sameText(this.description, description))
		{
			this.description = description;
			this.textChanged = true;
		}
	}
	
	private void setCue(int index)
	{
		// Only the first call while cueSet is false records an index; later calls are ignored
		// until cueSet is false again.
		if (!this.cueSet)
		{
			this.cue = index;
			this.cueSet = true;
		}
	}
	
	public final void loadMenuIcons()
	{
		if (this.menuStrings == null) {
			// The localized table is loaded on the first call only; later calls keep the loaded
			// array.
			this.menuStrings = loadLocalizedStrings("/menu_");
		}
	}
	
	public final void loadSharedIcons()
	{
		if (this.sharedStrings == null) {
			this.sharedStrings = loadLocalizedStrings("/shared_");
		}
	}
	
	public final void restartGame()
	{
		// Clearing running before resumeGame lets the thread that reads the volatile flag see the
		// stop request.
		this.running = false;
		resumeGame();
		saveRecordB(-1);
		// The timer is captured only in game mode 13, and this happens between the two saves.
		if (gameMode == 13) {
			haltPlay();
		}
		stepBack();
		saveRecordA(-1);
	}
	
	final void updateScores()
	{
		// A hit run of three or more, current or longest, sets hasBonus2; the flag is
		// never cleared here.
		if (Math.max(this.missStreak, this.maxMissStreak) >= 3) {
			this.hasBonus2 = true;
		}
		this.totalScore += this.scoreDelta;
		this.totalBonus += this.bonusDelta;
		// The third argument passed is objectTiles.width. Every items byte from
		// itemsLeft up to getVisibleMessageLength() must index into the returned array, and its entry is
		// set to 1.
		byte[] array = getOrCreate(this.flagsTable, this.levelKey, this.objectTiles.width);
		byte[] bArray = this.items;
		int i = this.itemsLeft;
		for (int end = getVisibleMessageLength(); i < end; i++) {
			array[bArray[i]] = 1;
		}
	}
	
	public final void drawSoftKeys(Graphics g, int labelHeight)
	{
		BitmapFont sf = this.softKeyFont;
		int fontHeight = sf.height;
		// Centres the font in the label band at the bottom of the screen; - binds tighter than >>.
		// With canvasHeight 320, labelHeight 20 and fontHeight 12, y is 320-4-12=304.
		int y = canvasHeight - (labelHeight - fontHeight >> 1) - fontHeight;
		if (this.leftSoftKey != null)
		{
			Image image = this.leftSoftKeyImage;
			if (image != null)
			{
				int m = image.getHeight();
				// Images use the same centring with their own height. Anchor 20 is TOP|LEFT and 24
				// is TOP|RIGHT, with a 3-pixel margin for images.
				g.drawImage(image, 3, canvasHeight - (labelHeight - m >> 1) - m, 20);
			}
			else
			{
				sf.drawString(g, this.leftSoftKey, 2, y, 20);
			}
		}
		if (this.rightSoftKey != null)
		{
			Image image = this.rightSoftKeyImage;
			if (image != null)
			{
				int m = image.getHeight();
				g.drawImage(image, canvasWidth - 3, canvasHeight - (labelHeight - m >> 1) - m, 24);
				// The early return skips the text branch once the image has been drawn.
				return;
			}
			sf.drawString(g, this.rightSoftKey, canvasWidth - 3 + 1, y, 24);
		}
	}
	
	// Fills a horizontal band, tiling the image across the screen when one is given
	private void drawBar(Graphics g, Image image, int y, int height)
	{
		g.setColor(16777188);
		if (image == null)
		{
			g.fillRect(0, y, canvasWidth, height);
		}
		else
		{
			int width = image.getWidth();
			// Tiles start at x 0 and step by the image width, so the last tile may reach past the
			// right edge.
			for (int x = 0; x < canvasWidth; x += width)
			{
				g.drawImage(image, x, y, 20);
			}
		}
	}
	
	// alignment: 0 left, 1 centred, 2 right
	public static void drawLines(Graphics g, BitmapFont font, char[][] text, int from, int to, int x, int y, int alignment)
	{
		// Alignment 1 maps to 17 (HCENTER|TOP) and 2 maps to 24 (RIGHT|TOP); any other value
		// leaves the anchor at 0.
		int anchor = 0;
		if (alignment != 0)
		{
			switch (alignment)
			{
			case 1:
				anchor = 17;
				break;
			case 2:
				anchor = 24;
				break;
			default:
				break;
			}
		}
		// Only the upper bound is clamped to the array length, so from must already be a valid
		// start.
		if (to >= text.length)
		{
			to = text.length;
		}
		for (; from < to; from++)
		{
			char[] line = text[from];
			font.drawChars(g, line, 0, line.length, x, y, anchor);
			y += font.height;
		}
	}
	
	private int indexOfTile(byte[] tiles, int count, int code)
	{
		// A code of 0 never matches and gives -1 straight away.
		if (code != 0)
		{
			int frames = objectTiles.height;
			for (int i = 0; i < count; i++)
			{
				byte tile = tiles[i];
				for (int frame = 0; frame < frames; frame++)
				{
					// Every frame of every tile is compared, and the first tile with a matching
					// frame wins, so the result is a position in tiles rather than a tile value.
					if (objectTiles.cellAt(frame, tile) == code)
					{
						return i;
					}
				}
			}
		}
		return -1;
	}
	
	public final boolean isInGroup(int group, int value)
	{
		// The row of HUD_LAYOUT is chosen by group minus keyBase, the same offset that isEnabled
		// uses.
		for (int i = 0; i < HUD_LAYOUT[(group - keyBase)].length; i++) {
			if (value == HUD_LAYOUT[(group - keyBase)][i]) {
				return true;
			}
		}
		return false;
	}
	
	private int groupOf(int value)
	{
		int cumulative = 0;
		for (int group = 0; group < groupCount; group++)
		{
			cumulative += groupSizes[group];
			// Sizes are summed until the value falls below the running total. With groupSizes
			// {3,4}, a value of 5 passes 3 and is below 7, giving group 1; values of 7 or more
			// give -1.
			if (value < cumulative) {
				return group;
			}
		}
		return -1;
	}
	
	public final int getScore()
	{
		int total = 0;
		for (int i = 0; i < completedFlags.length; i++) {
			total += completedFlags[i];
		}
		// One point is taken off whenever completedFlags does not have exactly one entry, including when
		// it is empty. {2,3} gives 4, and an empty array gives -1, which is raised to 0.
		if (completedFlags.length != 1) {
			total--;
		}
		if (total < 0) {
			return 0;
		}
		return total;
	}
	
	// The board has 25 cells; tile 12 is kept in the centre cell
	private void fillBoard(int state)
	{
		shuffleTable();
		for (int i = 0; i < 25; i++)
		{
			// The shuffled tile in each cell gets the given state, and the cell holding tile 12
			// gets state 3.
			this.cardBoard[1][i] = ((byte)state);
			if (this.cardBoard[0][i] == 12)
			{
				this.cardBoard[1][i] = 3;
				if (i != 12)
				{
					// Tile 12 is swapped into the centre cell. This works whether cell 12 has been
					// visited yet or not: if it has not, the visit to cell 12 finds tile 12 there
					// and sets state 3 again.
					this.cardBoard[0][i] = this.cardBoard[0][12];
					this.cardBoard[1][i] = ((byte)state);
					this.cardBoard[0][12] = 12;
					this.cardBoard[1][12] = 3;
				}
			}
		}
	}
	
	private void resetBoard()
	{
		int i = 0;
		for (int tile = 0; tile < 12; tile++)
		{
			// Tile t goes into cells 2t and 2t+1, so tile 3 fills cells 6 and 7. Cells 0 to 23
			// hold twelve pairs, and cell 24 holds the lone tile 12 before shuffleTable runs.
			this.cardBoard[0][(i + 1)] = (this.cardBoard[0][i] = (byte)tile);
			this.cardBoard[1][(i + 1)] = (this.cardBoard[1][i] = 0);
			this.cardBoard[2][(i + 1)] = (this.cardBoard[2][i] = 0);
			i += 2;
		}
		this.cardBoard[0][24] = 12;
		this.cardBoard[1][24] = 0;
		this.cardBoard[2][24] = 0;
		shuffleTable();
		this.matchScore = 0;
		this.mismatches = 0;
		this.pairsMatched = 0;
		this.boardLocked = false;
		// The cursor starts on the centre cell, and after the counters are cleared that cell's
		// state is set to 1 below.
		this.cursorCell = 12;
		resetCounters();
		this.boardScrolling = false;
		this.jokerCard = -1;
		this.secondCard = -1;
		this.firstCard = -1;
		this.matchState = 0;
		this.cardBoard[1][this.cursorCell] = 1;
	}
	
	private void drawMenu(int menuId, String rightLabel)
	{
		String[] labels = this.actionLabels;
		// IDs pack the menu id in the low 16 bits and a slot in the high bits. << binds tighter
		// than |, so the header uses 255<<16|menuId and entry 2 of menu 5 gets 0x20005.
		setupMenu(menuStrings[26], sharedStrings[14], rightLabel, 255 << 16 | menuId, 1, 1, true);
		for (int i = 0; i < labels.length; i++)
		{
			openMenu(labels[i], (String[]) null, (i << 16) | menuId);
		}
		openMenu(-1);
	}
	
	public final String[] wrapStrings(BitmapFont font, String source, String[] ignoreSet, int wrapWidth)
	{
		char[][] ignoreChars = null;
		if (ignoreSet != null)
		{
			ignoreChars = new char[ignoreSet.length][];
			for (int i = 0; i < ignoreSet.length; i++) {
				ignoreChars[i] = ignoreSet[i].toCharArray();
			}
		}
		// ignoreChars is reused to hold the wrapped lines, which are then copied into strings one
		// per line.
		ignoreChars = wrapChars(font, source.toCharArray(), wrapWidth, ignoreChars);
		String[] resultStrings = new String[ignoreChars.length];
		for (int i = 0; i < ignoreChars.length; i++) {
			resultStrings[i] = new String(ignoreChars[i]);
		}
		return resultStrings;
	}
	
	public static byte[] loadRecord(String recordName)
	{
		byte[] data = null;
		try
		{
			// The store is opened without creating it, so a missing store throws, and the result
			// is null.
			RecordStore store = RecordStore.openRecordStore(recordName, false);
			try
			{
				data = store.getRecord(1);
			}
			finally
			{
				// The finally block closes the store even when reading record 1 fails. Any
				// exception from opening, reading or closing leaves the result null.
				store.closeRecordStore();
			}
		}
		catch (Exception localException) {}
		return data;
	}
	
	public static final BitmapFont getFont(int id)
	{
		// Only ids 0 and 1 load a font; any other id returns null.
		switch (id)
		{
		default: 
			break;
		case 0: 
			return BitmapFont.loadFont("/outlined");
		case 1: 
			return BitmapFont.loadFont("/plain");
		}
		return null;
	}
	
	public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9,
			boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17,
			boolean flag18, boolean flag19)
	{
		this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
				false, false, false, false, false, false);
		this.activeLine = -1;
		this.maxLineLength = 0;
		this.commandList = new Vector();
		this.paintLock = new Object();
		this.labelChars = new char[3][];
		// The buffers and lock are created before the two initial lines are added and before
		// running is set to true.
		initBuffers();
		addLine("#7377");
		addLine("#2006");
		this.running = true;
	}
	
	public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9,
			boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17)
	{
		this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
				false, false, false, false, false, false, false);
	}
	
	public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9,
			boolean flag10, boolean flag11)
	{
		this(false, false, false, false, false, false, false, false, false, false, false, false, false);
	}
	
	public GameScreen(boolean flag1, boolean flag2, boolean flag3)
	{
		this(false, false);
		// Both tables have 2 rows of 7 entries, and they are created before resetSettings runs,
		// after the whole inner chain.
		this.highScores = new int[2][7];
		this.highScoreNames = new String[2][7];
		resetSettings();
	}
}
