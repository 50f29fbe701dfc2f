/*
 * Game canvas that holds screen and game state in fields and runs view setup, record-store
 * persistence, resource and string loading, save-state serialization, change detection over
 * thirteen 0/1 state flags, key bookkeeping, hint-text layout, image release and cursor-driven
 * scrolling. Key events go through moveTo into footerBytes under bufferLock, and checkFlag later
 * reads and marks those same slots. findChangedIndex compares encodeState output with cachedBytes
 * so that each change is reported once. scrollBy turns held directions into velocity and cursor
 * motion, then clampScroll eases the viewport toward the cursor through setViewOffset.
 */
package com.ixtatec.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable
{
	private Object context;

	private static int[] frameDelays;
	private static int[][] boardLayouts;

	private static String[] labelsA;

	private static String[] labels;

	private static String[] labelsC;

	private static String[] dataFiles;

	private static String lang;

	static Image barCenter;
	static Image barTile;
	static Image barCap;
	static Image barCapRight;

	protected boolean actionPending;
	protected int cardsPlaced;
	private Image activeImage;

	private char[][] textLines;
	private char[] charBuffer;
	private Sprite currentSkin;
	private Image background;
	private int barHeight;
	private String[][] detailLines;
	private int[] groupSizes;
	private char[][] hintLines;
	private String[] hintTexts;
	private Image buffer;
	private int[] cellPositions;
	private int currentIndex;
	private boolean[] checked;
	private long nextRepeatTime;
	private Image[] frameImages;
	private String[] flatLabels;
	private Image[] extraImages;
	private String[] choiceTexts;
	private int dialogIndex;
	private Sprite altSkin;
	private boolean needsRedraw;
	private String[] storyLines;
	private byte[][] boardState;
	private Sprite drawer;
	private int focusIndex2;
	private Sprite backTileMap;
	private byte[] buffer2;
	private int comboCount;
	private int[] cellFlags;
	private Sprite arrowPainter;
	private int mode;
	private int bouquetCount;
	private String[] labels2;
	private String currentTitle;
	private String[] activeLabels;
	private int currentLevel;
	private int tickCount;
	private int animStep;
	private int cursorX2;
	private int ballX;
	private boolean ended;
	private int cursorCard;
	private boolean gameOver;
	private int advance;
	private int dragOffset;
	private int deckSize;
	private int lastMove;
	private int cursorPos;
	private int bestScore;
	private int bonusCount2;
	private int packageCount;
	private int ribbonCount;
	private int blinkState;
	private int boardWidth;
	private int partyGuests;
	private int flags;
	private int cursorIndex;
	private int boxCount;
	private int layoutMode;
	private int rowSpacing;
	private int itemCount;
	private int bagCount;
	private int defaultValue;
	private int balloonCount;
	public  int focusIndex;
	public Sprite[] layers;
	public Sprite[] hudSprites;
	public Sprite board;
	public byte[] rawData;
	public Image buttonImage;
	public Image bannerImage;
	public int marginX;
	public int offsetX;
	public Sprite cartSprite;
	public Image arrowDownImage;
	public Image bottomImage;
	public Image bottomBarImage;
	public Sprite heroSprite;
	public int[] cardLocked;
	public String subtitle;
	public String[] menuItems;
	public int count;
	public String infoText;
	public int basketCount;
	public int fruitCount;
	public int cursorX;
	public int bonusCount3;
	public int cursorY;
	public int giftPrice;
	public int chapterTotal;
	public int costValue;
	public int clipHeight;
	int chosenIndex;
	byte[] cachedBytes;
	Hashtable cacheMap;
	short[] commandStream;
	boolean[] savedFlags;
	Object bufferLock;
	Image[] iconList;
	Image[] cardImages;
	Hashtable cardNames;
	int elapsed;
	Image frame;
	int goalCount;
	int bonusCount;
	char[][] hintLines2;
	Hashtable cacheEntries;
	byte[][] bufferedChunks;
	byte[] cellX;
	byte[] cellY;
	long dataLength;
	Image clockImage;
	Image buttonImage2;
	Sprite buttonSprite;
	byte[] buffer3;
	Image signImage;
	Sprite activeSkin;
	byte[] footerBytes;
	Image shelfImage;
	Image counterImage;
	Sprite choiceFont;
	Image posImage;
	String caption;
	Image dialogImage;
	boolean finished;
	Image boxImage;
	boolean isChecked;
	Image bottomImage2;
	String header;
	String[] messages;
	boolean isRepeating;
	Image cardImage;
	String[] detailTexts;
	String footer;
	boolean isAutoSave;
	boolean hidden;
	boolean confirmed;
	Image chairImage;
	Image softKeyLeft;
	Image iconRight;
	boolean flagged;
	Image candleImage;
	int queueHead;
	boolean animating;
	int lacePieces;


	public final void initView(String body, String title, String subtitle,
							   int lines, int flags, int layoutMode, boolean closable)
	{
		// A null body leaves storyLines as it was; otherwise the text is wrapped with arrowPainter
		// at width 115.
		if (body != null) {
			storyLines = formatLines(arrowPainter,body,null,115);
		}
		this.currentTitle = title;
		buttonImage = softKeyLeft;
		bannerImage = iconRight;
		infoText = title;
		this.subtitle = subtitle;
		boxCount = 0;
		// All per-group arrays have a fixed capacity of 16, so group indices such as boxCount must
		// stay below 16 for this view.
		detailTexts = new String[16];
		detailLines = new String[16][];
		cellPositions = new int[16];
		groupSizes = new int[16];
		frameImages = new Image[16];
		extraImages = new Image[16];
		checked = new boolean[16];
		gameOver = false;
		this.flags = flags;
		cursorIndex = 0;
		dataLength = -1;
		confirmed = false;
		nextRepeatTime = 0L;
		bagCount = -1;
		balloonCount = 0;
		// Bit 0x4 of flags selects choiceTexts as the active label set; without it labels2 is
		// used.
		if ((this.flags & 0x4) != 0)
			activeLabels = choiceTexts;
		else
			activeLabels = labels2;
		defaultValue = lines;
		this.layoutMode = layoutMode;
		// Mode 3 and every other mode make the same setSkins call, so layoutMode is only stored
		// here.
		switch (this.layoutMode) {
			case 3:
				setSkins(heroSprite,cartSprite);
				break;
			default:
				setSkins(heroSprite,cartSprite);
		}
		// rowSpacing is read from altSkin after setSkins has run, so altSkin must be non-null at
		// this point.
		rowSpacing = altSkin.lineHeight;
		this.ended = closable;
	}

	/**
	 * The store is deleted first, so a fresh store normally holds only this data as record 1. Any
	 * exception, including a failed open or write, returns false.
	 */
	private static boolean saveRecord(byte[] data, String name) {
		RecordStore store;
		try {
			// A failed delete, for example when no store exists yet, is ignored.
			try { RecordStore.deleteRecordStore(name); } catch (Exception ex) {}
			store = RecordStore.openRecordStore(name, true);
			try {
				if (store.getNumRecords() == 0)
					store.addRecord(data, 0, data.length);
				else
					store.setRecord(1, data, 0, data.length);
			} finally {
				store.closeRecordStore();
			}
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * The store is opened without creating it, so a missing store or missing record 1 returns null
	 * instead of throwing.
	 */
	public static byte[] loadRecord(String name) {
		byte[] data = null;
		RecordStore store;
		try {
			store = RecordStore.openRecordStore(name, false);
			try {
				data = store.getRecord(1);
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception ex) {
		}
		return data;
	}

	/**
	 * The resource name is basename + pageName + ".utf8". Its layout is a short count followed by
	 * that many readUTF strings. Any read failure, including a negative count, closes the stream
	 * and returns null.
	 */
	public static String[] readStrings(String basename, String pageName) {
		DataInputStream reader = openResource(
				new StringBuffer().append(basename)
						.append(pageName).append(".utf8").toString());
		String[] result;
		try {
			result = new String[reader.readShort()];
			for (int i = 0; i < result.length; i++)
				result[i] = reader.readUTF();
		} catch (Exception ex) {
			try { reader.close(); } catch (Exception e) {}
			return null;
		}
		try {
			reader.close();
			return result;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * The stream must hold, in order: an int that is skipped, a sprite count with that many names
	 * loaded from "/" + name, and a card count with that many ints for cardLocked. The same card
	 * count of Sprite records follows. The stream is closed even when a read throws, and the
	 * exception propagates.
	 */
	public final void loadResources(String name, boolean flag) throws IOException {
		DataInputStream reader;
		reader = openResource(name);
		try {
			reader.readInt();
			int count1 = reader.readInt();
			hudSprites = new Sprite[count1];
			for (int i = 0; i < count1; ++i)
				hudSprites[i] = Sprite.load("/" + reader.readUTF());
			int count2 = reader.readInt();
			cardLocked = new int[count2];
			for (int i = 0; i < count2; ++i)
				cardLocked[i] = reader.readInt();
			layers = new Sprite[count2];
			for (int i = 0; i < count2; ++i)
				layers[i] = new Sprite(reader);
		} finally {
			reader.close();
		}
	}

	/**
	 * Bytes are interleaved per cell: for each of the 25 cells, rows 0, 1 and 2 are written in
	 * turn, then 3 rawData bytes and five ints, 98 bytes in total.
	 */
	public final void writeState(DataOutputStream writer) throws IOException {
		for (int i = 0, index; i < 25; ++i)
			for (index = 0; index < 3; ++index)
			{
				byte value = boardState[index][i];
				// Row 1 values 2, 4 and 7 are kept only in mode 3. For example, a value of 4 in
				// mode 2 is written as 0. Row 2 is always written as 0.
				if (index == 1) {
					 switch (boardState[1][i]) {
						  case 2:
						  case 4:
						  case 7:
								if (mode != 3)
									value = 0;
								break;
					 }
				}
				if (index == 2)
					 value = 0;
				writer.writeByte(value);
			}
		for (int i = 0; i < 3; ++i)
			writer.writeByte(rawData[i]);
		writer.writeInt(focusIndex);
		writer.writeInt(dialogIndex);
		writer.writeInt(cursorPos);
		writer.writeInt(cursorCard);
		// Modes 1 and 2 are saved as 0, so a reload never restores them.
		if ((mode == 2) || (mode == 1))
			writer.writeInt(0);
		else
			writer.writeInt(mode);
	}

	// Maps a key code to its slot in footerBytes and records the given state there.
	private void moveTo(int keyCode, int state)
	{
		 int code;
		 // Digit keys map straight to slots 0 to 9. The negative device codes and '*' and '#' take
		 // slots 10 to 22, and unknown codes give -1 and are ignored.
		 if (keyCode >= '0' && keyCode <= '9') {
			  code = keyCode - '0';
		 } else {
			  switch (keyCode) {
					case -1:
						 code = 15;
						 break;
					case -2:
						 code = 16;
						 break;
					case -3:
						 code = 17;
						 break;
					case -4:
						 code = 18;
						 break;
					case -5:
						 code = 14;
						 break;
					case -6:
						 code = 21;
						 break;
					case -7:
						 code = 22;
						 break;
					case -8:
						 code = 19;
						 break;
					case -11:
						 code = 20;
						 break;
					case 42: // '*'
						 code = 10;
						 break;
					case 35: // '#'
						 code = 11;
						 break;
					default:
						 code = -1;
						 break;
			  }
		 }
		 // footerBytes is shared with checkFlag, so updates happen under bufferLock.
		 synchronized (bufferLock) {
			  if (code != -1) {
					// State 1 overwrites the slot with 1. Any other state is ORed in only if the
					// slot is already nonzero, so a slot that was never set stays 0. For example,
					// 1 followed by state 4 gives 5, which checkFlag then treats as not set.
					if (state == 1) {
						 footerBytes[code] = (byte) state;
					} else {
						 if (footerBytes[code] != 0)
							  footerBytes[code] |= state;
					}
			  }
		 }
	}

	/**
	 * The first call compares against an all-zero cache, so every flag already at 1 counts as a
	 * change. Only the first differing index is returned, but the cache is replaced with the whole
	 * new encoding. If bytes 2 and 5 both change in one call, 2 is returned and the change at 5 is
	 * absorbed.
	 */
	public final int findChangedIndex() {
		byte[] state;
		byte[] cached;
		int index;

		state = encodeState();
		index = -1;
		if (cachedBytes == null)
			cachedBytes = new byte[state.length];
		cached = cachedBytes;
		for (int i = 0; i < cached.length; i++)
			if (cached[i] != state[i]) {
				index = i;
				break;
			}
		if (index != -1)
			cachedBytes = encodeState();
		return index;
	}

	/**
	 * Each of the 13 bytes is 0 or 1. Bytes 3 to 5 test count against the thresholds 1, 5 and 10;
	 * count 7 gives 1, 1, 0.
	 */
	public final byte[] encodeState() {
		boolean hasDoneTask;
		byte[] state = new byte[13];
		boolean hasEnoughCards = (countValues(cacheMap) >= 1);
		state[0] = (byte) (!hasEnoughCards ? 0 : 1);
		state[1] = (byte) (!isChecked ? 0 : 1);
		state[2] = (byte) (!isRepeating ? 0 : 1);
		state[3] = (byte) (count < 1 ? 0 : 1);
		state[4] = (byte) (count < 5 ? 0 : 1);
		state[5] = (byte) (count < 10 ? 0 : 1);
		boolean hasEnoughUnlockedCards = (countValues(cardNames) >= 5);
		state[6] = (byte) (!hasEnoughUnlockedCards ? 0 : 1);
		hasEnoughUnlockedCards = (countValues(cardNames) >= 20);
		state[7] = (byte) (!hasEnoughUnlockedCards ? 0 : 1);
		// Byte 8 becomes 1 as soon as any byte[] value in cardNames has countFilled equal to its
		// length.
		Enumeration numCell = cardNames.elements();
		hasDoneTask = false;
		while (numCell.hasMoreElements()) {
			byte[] value = (byte[]) numCell.nextElement();
			if (countFilled(value) == value.length) {
				hasDoneTask = true;
				break;
			}
		}

		state[8] = (byte) (!hasDoneTask ? 0 : 1);
		// Byte 9 needs finished set and countValues equal to countAll over cardNames.
		state[9] = (byte) (!finished || countValues(cardNames) != countAll(cardNames) ? 0 : 1);
		state[10] = (byte) (!finished ? 0 : 1);
		state[11] = (byte) (!isAutoSave ? 0 : 1);
		state[12] = (byte) (!hidden ? 0 : 1);
		return state;
	}

	public final boolean checkFlag(int flag) {
		boolean result;
		boolean global;
		int index;
		byte[] table;
		// Bit 0x8000000 selects footerBytes instead of buffer3.
		global = (flag & 0x8000000) != 0;
		index = (flag & ~0x8000000);
		table = global ? footerBytes : buffer3;
		// For a flag with bit 0x8000000 set, buffer3 at the same index is tried first through
		// recursion. For example, 0x8000003 checks buffer3[3] and then footerBytes[3].
		if (global && checkFlag(index))
			result = true;
		else {
			// A slot counts as set when bit 1 is on and bit 4 is off. A footerBytes hit also gets
			// bit 2 ORed in.
			result = ((table[index] & 1) != 0) && ((table[index] & 4) == 0);
			if (global && result)
				footerBytes[index] |= 2;
		}
		// Even a set slot returns false unless isSelected2() also holds.
		if (result && isSelected2()) {
			return true;
		}
		return false;
	}

	/**
	 * Builds growing prefixes of a comma-separated list of hintTexts picked through buffer2,
	 * adding messages[27] to every prefix but the last. hintLines keeps the last prefix that wraps
	 * to at most two lines, and bouquetCount keeps its index. The return is true if any prefix
	 * needed more lines. For example, with deckSize 3 and a third prefix of three lines, hintLines
	 * comes from the second prefix, bouquetCount is 1, and the result is true.
	 */
	public final boolean layoutText() {
		int i;
		boolean flag;
		String s;
		StringBuffer buffer;

		buffer = new StringBuffer();
		s = messages[27];
		i = 0;
		flag = false;
		bouquetCount = 0;
		while (i < deckSize) {
			if (i != 0)
				buffer.append(", ");
			buffer.append(hintTexts[buffer2[i]]);
			String item = new StringBuffer()
				.append(buffer.toString())
				.append(i != deckSize - 1 ? s : "").toString();
			char[][] segment = wrapText(backTileMap, item.toCharArray(), boardWidth, null);
			if (segment.length > 2) {
				flag = true;
			}
			else
			 {
				hintLines = segment;
				bouquetCount = i;
			}
			i++;
			charBuffer = Integer.toString(getCount()).toCharArray();
		}
		// An empty deck still gets hintLines from wrapping empty text and a fresh count in
		// charBuffer.
		if (deckSize == 0) {
			hintLines = wrapText(backTileMap, "".toCharArray(), boardWidth, null);
			charBuffer = Integer.toString(getCount()).toCharArray();
		}
		needsRedraw = true;
		return flag;
	}

	/**
	 * Flattens the strings of groups 0 to boxCount-1 into flatLabels, and groupSizes records each
	 * group's size. Group g therefore starts at the sum of the earlier sizes. For example, sizes 3
	 * and 4 give 7 items, and the array grows from 5 to 10 slots.
	 */
	private void rebuildLabels() {
		 itemCount = 0;
		 flatLabels = new String[5];
		 for (int i = 0; i < boxCount; i++) {
			  String[] strings = getGroupStrings(i);
			  groupSizes[i] = strings.length;
			  for (int j = 0; j < groupSizes[i]; j++) {
					// The array grows by 5 slots whenever it is full, copying the items already
					// placed.
					if (itemCount >= flatLabels.length) {
						 String[] grown = new String[flatLabels.length + 5];
						 for (int k = 0; k < itemCount; k++)
							  grown[k] = flatLabels[k];
						 flatLabels = grown;
					}
					flatLabels[itemCount] = strings[j];
					itemCount++;
			  }
		 }
	}

	/**
	 * Drops references to images, sprites, text and caches so they can be collected, calling
	 * freeMemory between batches and System.gc at the end. The static bar images are cleared as
	 * well, which affects every instance. barHeight -1, elapsed 2000 and queueHead 0 are the
	 * values left behind.
	 */
	public final void releaseImages() {
		cardImage = candleImage = dialogImage = boxImage = bottomImage2 = null;
		if (cardImages != null)
			for (int i = 0; i < cardImages.length; i++)
				cardImages[i] = null;
		buttonImage2 = signImage = shelfImage = bottomBarImage = arrowDownImage =
									  bottomImage = clockImage = posImage = null;
		header = footer = caption = null;
		if (iconList != null)
			for (int i = 0; i < iconList.length; i++)
				iconList[i] = null;
		barCenter = barTile = barCap = barCapRight = counterImage = null;
		activeSkin = null;
		hintLines2 = null;
		elapsed = 2000;
		choiceFont = null;
		backTileMap = currentSkin = null;
		hintTexts = null;
		freeMemory();
		activeImage = buffer = background = null;
		cellX = cellY = null;
		bufferedChunks = null;
		buttonSprite = null;
		freeMemory();
		frame = null;
		freeMemory();
		hudSprites = null;
		layers = null;
		board = null;
		cardLocked = null;
		menuItems = null;
		barHeight = -1;
		commandStream = null;
		queueHead = 0;
		System.gc();
	}

	// Resets the per-game state.
	public final void reset() {
		// ~0 is -1, the same value later given to focusIndex2.
		currentLevel = ~0;
		comboCount = 0;
		advance = 0;
		currentIndex = boardLayouts[0][0];
		lang = null;
		clearSelection();
		clearState();
		costValue = 0;
		clearRowCache();
		clearChunkCache();
		cardsPlaced = 0;
		clearSaveData();
		// rawData is cleared and then at once replaced by three -1 bytes, so earlier contents are
		// never kept.
		rawData = null;
		// boardState is allocated only on the first reset, and only then is tickCount zeroed.
		// Later resets keep the existing array and its contents.
		if (boardState == null) {
			 boardState = new byte[3][25];
			 tickCount = 0;
		}
		if (rawData == null) {
			 rawData = new byte[3];
			 for (int i = 0; i < 3; ++i)
				  rawData[i] = -1;
		}
		resetState();
		// savedFlags must already be allocated, because every entry is set to true here.
		for (int k = 0; k < savedFlags.length; ++k)
			 savedFlags[k] = true;
		chosenIndex = -1;
		focusIndex2 = ~0;
		goalCount = bonusCount = 0;
		cacheEntries = new Hashtable();
		dragOffset = 0;
		chapterTotal = 0;
	}

	/**
	 * Reapplies the viewport from the current view size; it does nothing while board is null.
	 */
	public final void resetInput() {
		if (board != null) {
			board.setViewport(0, 0, getViewWidth(), getViewHeight());
		}
	}

	public final void setViewOffset(int x, int y) {
		// The board viewport is touched only when the offset actually changes. clipHeight serves
		// as the vertical offset.
		if ((offsetX != x || clipHeight != y)) {
			offsetX = x;
			clipHeight = y;
			if (board != null) {
				board.setViewport(0, 0, getViewWidth(), getViewHeight());
			}
		}
	}

	private void clampScroll(int x, int y) {
		cursorX = x;
		cursorY = y;
		// The cursor is clamped to [bestScore, board.width - ribbonCount - 1] horizontally and to
		// [partyGuests, board.height - packageCount - 1] vertically.
		if (cursorX < bestScore) {
			cursorX = bestScore;
		}
		if (cursorY < partyGuests) {
			cursorY = partyGuests;
		}
		if (cursorX >= board.width - ribbonCount) {
			cursorX = board.width - ribbonCount - 1;
		}
		if (cursorY >= board.height - packageCount) {
			cursorY = board.height - packageCount - 1;
		}
		int halfW = getViewWidth() / 6;
		int halfH = getViewHeight() / 6;
		// The cursor maps proportionally onto the scroll range, widened by a sixth of the view on
		// each side. With a view of 240 and a board of 480, halfW is 40, and cursor 240 gives
		// 240*320/480 - 40 = 120.
		int targetX = cursorX * (board.width - getViewWidth() + (halfW << 1)) / board.width - halfW;
		int targetY = cursorY * (board.height - getViewHeight() + (halfH << 1)) / board.height - halfH;
		// Each call moves a quarter of the way toward the target, for example from 0 to 30 when
		// the target is 120.
		int stepX = (targetX - offsetX) / 4;
		int stepY = (targetY - clipHeight) / 4;
		int newX = offsetX + stepX;
		int newY = clipHeight + stepY;
		if (board.width >= getViewWidth()) {
			if (newX < 0) {
				newX = 0;
			}
			if (newX >= board.width - getViewWidth()) {
				newX = board.width - getViewWidth();
			}
		} else {
			// A board narrower than the view is centred with a negative offset. A view of 240 and
			// a board of 200 give -20.
			newX = -((getViewWidth() - board.width) >> 1);
		}
		if (board.height >= getViewHeight()) {
			if (newY < 0) {
				newY = 0;
			}
			if (newY >= board.height - getViewHeight()) {
				newY = board.height - getViewHeight();
			}
		} else {
			newY = -((getViewHeight() - board.height) >> 1);
		}
		setViewOffset(newX, newY);
	}

	public final void scrollBy(int steps) {
		int oldX = cursorX;
		int oldY = cursorY;
		int delta = steps * 10;
		// giftPrice and fruitCount are velocities limited to ±7000. Each held step adds steps*10,
		// a reversal first resets the velocity to 0, and no input zeroes it.
		if (!canMoveUp()) {
			if (canMoveRight()) {
				if (giftPrice > 0) {
					giftPrice = 0;
				}
				// The position accumulators take velocity*steps both before and after the velocity
				// update, averaging old and new speed.
				basketCount += giftPrice * steps;
				giftPrice -= delta;
				if (giftPrice <= -7000) {
					giftPrice = -7000;
				}
			} else {
				giftPrice = 0;
			}
		} else {
			if (giftPrice < 0) {
				giftPrice = 0;
			}
			basketCount += giftPrice * steps;
			giftPrice += delta;
			if (giftPrice >= 7000) {
				giftPrice = 7000;
			}
		}
		basketCount += giftPrice * steps;
		if (!canMoveDown()) {
			if (canMoveLeft()) {
				if (fruitCount > 0) {
					fruitCount = 0;
				}
				bonusCount3 += fruitCount * steps;
				fruitCount -= delta;
				if (fruitCount <= -7000) {
					fruitCount = -7000;
				}
			} else {
				fruitCount = 0;
			}
		} else {
			if (fruitCount < 0) {
				fruitCount = 0;
			}
			bonusCount3 += fruitCount * steps;
			fruitCount += delta;
			if (fruitCount >= 7000) {
				fruitCount = 7000;
			}
		}
		bonusCount3 += fruitCount * steps;
		// The accumulators count in units of 2000000 / board.speed. The quotient moves the cursor
		// and the remainder carries over. With speed 100 the unit is 20000, so an accumulator of
		// 45000 moves 2 cells and keeps 5000.
		int unit = 2000000 / board.speed;
		cursorX += basketCount / unit;
		basketCount %= unit;
		cursorY += bonusCount3 / unit;
		bonusCount3 %= unit;
		// markCursor runs only when the cursor cell changed, but the view is re-eased on every
		// call.
		if (oldX != cursorX || oldY != cursorY) {
			markCursor(this, oldX, oldY);
		}
		clampScroll(cursorX, cursorY);
	}
}
