package com.ixtatec.ddw;
import java.io.DataInput;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener
{
	volatile boolean running;
	public static final int[][] SCREEN_TABLE;
	public static final String[] TEXTS;
	public static final boolean ENABLED;
	private Object lock;
	public int screenHeight;
	public int screenWidth;
	private static boolean initialized;
	private static int[][] steps;
	private static int[] values;
	private static String[] names;
	private static String[] labels;
	private static String[] titles;
	private static String[] captions;
	private static String[] descriptions;
	private static String timeText;
	private static Image overlayBuffer;
	private static boolean timeDirty;
	private static int overlayMode;
	private static int timeValue;
	public static int gameMode;
	public static Image overlayImage;
	public static boolean hidden;
	static Image panelImage;
	static Image markerImage;
	protected boolean paused;
	protected int tick;
	protected boolean active;
	protected int elapsed;
	private Image backgroundImage;
	private int[] itemIds;
	private long lastTime;
	private Thread thread;
	private short[] tileData;
	private String[][] textTable;
	private String[] keyLabels;
	private Image bufferImage;
	private String[][] itemOptions;
	private boolean needsLayout;
	private boolean[] itemEnabled;
	private Image[] itemIcons;
	private String[] keyChars;
	private byte[] messageBytes;
	private int depth;
	private String[] hints;
	private Image[] itemSelectedIcons;
	private boolean loaded;
	private int elapsedFrames;
	private long startTime;
	private byte[][] records;
	private int progress;
	private boolean soundOn;
	private int[] keyCodes;
	private int highlight;
	private boolean multipleItems;
	private int[] offsets;
	private int pageIndex;
	private int recordCount;
	private boolean upperCase;
	private String statusText;
	private int lineCount;
	private int moveCount;
	private String title;
	private boolean landscape;
	private int queueSize;
	private int waitTime;
	private int selectedSlot;
	private int accel;
	private int alpha;
	private int state;
	private int animFrame;
	private int animStep;
	private int bonusCount;
	private int boxHeight;
	private int clipRight;
	private int clipTop;
	private int blinkState;
	private int blinkTimer;
	private int clipLeft;
	private int boxX;
	private int messageLength;
	private int clipBottom;
	private int boxWidth;
	private int fadeTarget;
	private int stepIndex;
	private int itemCount;
	private int boxY;
	private int level;
	public int yOffset;
	public MapLayer[] layers;
	public MapLayer view;
	public byte[] selections;
	public int keyState;
	public int touchX;
	public int touchY;
	public int lastKey;
	public MapLayer titleView;
	public Image logoImage;
	public String message;
	public MapLayer textView;
	public String[] strings;
	public boolean showHelp;
	public boolean finished;
	public int scrollY;
	public int combo;
	public int scrollX;
	public int turn;
	public int topY;
	public int velocityX;
	public int velocityY;
	boolean[] unlocked;
	ScreenListener handler;
	byte[][] slotData;
	byte[][] slotExtras;
	int[] slotTimes;
	boolean bufferEmpty;
	Image cursorImage;
	int fallTime;
	int pendingX;
	int pendingY;
	int volume;
	int selectedIndex;
	Hashtable cache;
	String[] itemTexts;
	byte[] buffer;
	int[] slotScores;
	String[] modeNames;
	Image headerImage;
	Image arrowImage;
	Image scrollImage;
	boolean needsRepaint;
	int readPos;
	int writePos;
	int bufferPos;
	int fadeTime;
	int slot;
	int targetScore;
	int modeIndex;

	public final boolean isLastStep()
	{
		if (stepIndex != -1 && steps[stepIndex][0] == 92 && stepIndex == steps.length - 1)
		{
			return true;
		}
		return false;
	}

	public final void notifyHandler()
	{
		handler.onScreen(this);
	}

	public final void hideNotify()
	{
		hidden = true;
		pause();
	}

	public static void setTime(int time)
	{
		timeValue = time;
		updateTimeText();
		timeDirty = true;
	}

	public final void setSlotTime(int value)
	{
		if (slot != -1)
		{
			slotTimes[slot] = value;
		}
	}

	public final void setSlotScore(int value)
	{
		if (slot != -1)
		{
			slotScores[slot] = value;
		}
	}

	public final void setSlotExtra(byte[] bs)
	{
		if (slot != -1)
		{
			slotExtras[slot] = null;
			slotExtras[slot] = bs;
		}
	}

	public final void setSlotData(byte[] bs)
	{
		if (slot != -1)
		{
			slotData[slot] = null;
			slotData[slot] = bs;
		}
	}

	public final void clipView(Graphics graphics, int y)
	{
		graphics.setClip(0, y, view.viewWidth, view.viewHeight);
	}

	public final void centerView()
	{
		int centerX = view.mapWidth >> 1;
		int centerY = view.mapHeight >> 1;
		setScroll(centerX - (getViewWidth() >> 1), centerY - (getViewHeight() >> 1));
		velocityY = 0;
		velocityX = 0;
		centerOn(centerX, centerY);
	}

	public final String getMessage()
	{
		if (message == null)
		{
			message = "";
		}
		return message;
	}

	private String getStatusText()
	{
		if (statusText == null)
		{
			statusText = "";
		}
		return statusText;
	}

	public final String getModeName()
	{
		if (modeIndex != 255)
		{
			return modeNames[modeIndex];
		}
		return modeNames[0];
	}

	public final int headerHeight()
	{
		if (headerImage == null)
		{
			return textView.lineHeight + 2;
		}
		return headerImage.getHeight();
	}

	private int backgroundHeight()
	{
		if (backgroundImage != null)
		{
			return backgroundImage.getHeight();
		}
		return view.pixelHeight >> 2;
	}

	private int backgroundWidth()
	{
		if (backgroundImage == null)
		{
			return view.pixelWidth;
		}
		return backgroundImage.getWidth();
	}

	public final int getViewWidth()
	{
		if (view != null)
		{
			return view.viewWidth;
		}
		return screenWidth;
	}

	public final int getViewHeight()
	{
		if (view == null)
		{
			return screenHeight / 2;
		}
		return view.viewHeight;
	}

	public final int stepBack()
	{
		if (state == 13)
		{
			stepIndex -= slot + 1;
			state = 17;
		}
		if (state == 14 || state == 15)
		{
			stepIndex--;
			state = 95;
		}
		return state;
	}

	public final int stepForward()
	{
		if (state == 18)
		{
			state = 17;
		}
		if (state == 91)
		{
			int hasNext;
			if (stepIndex < steps.length - 1)
			{
				hasNext = 1;
			} else
			{
				hasNext = 0;
			}
			if (hasNext == 0)
			{
				state = 92;
			} else
			{
				state = 95;
			}
		}
		if (state == 96 || state == 97)
		{
			state = 92;
		}
		return state;
	}

	// Vertical position that accelerates once the fall time passes 1500.
	private int getDropY()
	{
		int over;
		if (1500 < fallTime)
		{
			over = fallTime - 1500;
		} else
		{
			over = 0;
		}
		return getViewHeight() * over * over / 250000 + (topY + (getViewHeight() >> 1));
	}

	static int totalLength(Hashtable hashtable)
	{
		int total = 0;
		Enumeration enumeration = hashtable.elements();
		while (enumeration.hasMoreElements())
		{
			total += ((byte[]) enumeration.nextElement()).length;
		}
		return total;
	}

	static int totalEncodedSize(Hashtable hashtable)
	{
		int total = 0;
		Enumeration enumeration = hashtable.elements();
		while (enumeration.hasMoreElements())
		{
			total += encodedSize((byte[]) enumeration.nextElement());
		}
		return total;
	}

	static void writeTable(DataOutputStream stream, Hashtable hashtable)
	{
		try
		{
			stream.writeInt(hashtable.size());
			Enumeration enumeration = hashtable.keys();
			while (enumeration.hasMoreElements())
			{
				Object key = enumeration.nextElement();
				stream.writeUTF((String) key);
				writeBytes(stream, (byte[]) hashtable.get(key));
			}
		} catch (Throwable thrown)
		{
			throw sneakyThrow(thrown);
		}
	}

	private static byte[] getOrCreate(Hashtable hashtable, Object key, int size)
	{
		if (hashtable.containsKey(key))
		{
			return (byte[]) hashtable.get(key);
		}
		byte[] bs = new byte[size];
		hashtable.put(key, bs);
		return bs;
	}

	private void appendChar(char c1)
	{
		if (!upperCase && c1 >= 'A' && c1 <= 'Z')
		{
			c1 += 32;
		}
		StringBuffer sb = new StringBuffer();
		String[] texts = this.itemTexts;
		texts[1] = sb.append(texts[1]).append(c1).toString();
	}

	// Formats milliseconds as m:ss, with a leading tens-of-minutes digit when needed.
	public static String formatTime(int millis)
	{
		StringBuffer sb = new StringBuffer();
		if (millis >= 600000)
		{
			sb.append(millis / 600000 % 10);
		}
		sb.append(millis / 60000 % 10);
		sb.append(':');
		sb.append(millis / 10000 % 6);
		sb.append(millis / 1000 % 10);
		return sb.toString();
	}

	public static byte[] readBytes(DataInput input)
	{
		try
		{
			int length = input.readInt();
			if (length != 0)
			{
				byte[] bs = new byte[length];
				input.readFully(bs);
				return bs;
			}
			return null;
		} catch (Throwable thrown)
		{
			throw sneakyThrow(thrown);
		}
	}

	public final void addItem(String text, String[] options, int id, Image icon)
	{
		if (itemCount < itemIds.length)
		{
			itemTexts[itemCount] = text;
			itemOptions[itemCount] = options;
			itemIds[itemCount] = id;
			itemIcons[itemCount] = icon;
			itemEnabled[itemCount] = true;
			itemCount++;
		}
	}

	public final void addItem(String text, String[] options, boolean enabled, int id, Image icon, Image selectedIcon)
	{
		itemSelectedIcons[itemCount] = selectedIcon;
		addItem(text, options, id, icon);
		itemEnabled[itemCount - 1] = enabled;
		boolean multiple;
		if (itemCount > 1)
		{
			multiple = true;
		} else
		{
			multiple = multipleItems;
		}
		multipleItems = multiple;
	}

	public final void setScroll(int scrollX, int scrollY)
	{
		if (this.scrollX != scrollX || this.scrollY != scrollY)
		{
			this.scrollX = scrollX;
			this.scrollY = scrollY;
			if (view != null)
			{
				view.invalidate(0, 0, getViewWidth(), getViewHeight());
			}
		}
	}

	public final void invalidateView()
	{
		if (view != null)
		{
			view.invalidate(0, 0, getViewWidth(), getViewHeight());
		}
	}

	public final int getStepArgCount()
	{
		if (stepIndex < steps.length)
		{
			return steps[stepIndex].length - 4;
		}
		return 0;
	}

	public final int getStepValue()
	{
		if (stepIndex < steps.length)
		{
			int index = getStepArgCount() + 2;
			return steps[stepIndex][index];
		}
		return 0;
	}

	public final void resetViewOffset()
	{
		view.offset = 0;
	}

	public final void resetBuffer()
	{
		buffer = null;
		bufferPos = 0;
		readPos = 0;
		writePos = 0;
		bufferEmpty = true;
	}

	public static int[] rect(int x1, int y1, int x2, int y2)
	{
		return new int[]{x1, y1, x2, y2};
	}

	public static int[] emptyBounds()
	{
		return new int[]{Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
	}

	public static int[] emptyArray()
	{
		return new int[]{};
	}

	public static void setOverlay(Image image, int mode)
	{
		overlayImage = image;
		overlayMode = mode;
	}

	public final String getStepText(int index)
	{
		int textIndex = steps[stepIndex][index + 1];
		return strings[textIndex];
	}

	public final String[] getSlotSummary(int index)
	{
		return new String[]{new StringBuffer().append(strings[51]).append(" ").append(Integer.toString(slotScores[index])).toString(),
				new StringBuffer().append(strings[52]).append(" ").append(formatTime(getElapsed())).toString(),
				new StringBuffer().append(strings[53]).append(" ").append(Integer.toString(getScore())).toString()};
	}

	public final void keyRepeated(int keyCode) {}

	public void pointerDragged(int x, int y) {}

	public final void invalidateScreen(int x1, int y1, int x2, int y2)
	{
		view.invalidate(x1, y1 - topY, x2, y2 - topY);
	}

	public final void invalidateWorld(int x1, int y1, int x2, int y2)
	{
		view.invalidate(x1 - scrollX, y1 - scrollY, x2 - scrollX, y2 - scrollY);
	}

	public final void paintView(Graphics graphics)
	{
		view.paint(graphics, 0, topY, scrollX, scrollY);
	}

	public final void clipToView(Graphics graphics)
	{
		clipView(graphics, topY);
	}

	public final void paintBackground(Graphics graphics)
	{
		drawBackground(graphics, topY, 0);
	}

	public GameScreen(boolean z1, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8, boolean z9,
			boolean z10, boolean z11, boolean z12)
	{
		this(false, false, false, false, false, false, false, false, false, false, false);
		keyCodes = parseInts(66,
				"");
		keyChars = new String[]{"1", "", "", "", "", "", "", "", "", "0", "_"};
		keyLabels = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "0+", ""};
	}

	public static int pack(int high, int middle, int low)
	{
		return high << 24 | middle << 16 | low;
	}

	public static final void drawStrip(Graphics graphics, Image image, int srcX, int srcY, int x, int y, int width, int height)
	{
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		graphics.clipRect(x, y, width, height);
		graphics.drawImage(image, x - srcX, y, 20);
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public final void resetAll()
	{
		needsRepaint = true;
		needsLayout = true;
		resetFade();
	}

	public final void resetFade()
	{
		fadeTime = -1;
		fadeTarget = -1;
		refresh();
	}

	public static void clearOverlay()
	{
		overlayImage = null;
		overlayBuffer = null;
		overlayMode = 0;
	}

	private static void updateTimeText()
	{
		timeText = formatTime(timeValue);
	}

	public static String getOperatorCommunity()
	{
		return ((MIDlet) DDW.instance).getAppProperty("OPERATORCOMMUNITY");
	}

	public static String getGameCatalogUrl()
	{
		return ((MIDlet) DDW.instance).getAppProperty("UNITYGAMECATALOGURL");
	}

	public void pointerReleased(int x, int y) {}

	public void pointerPressed(int x, int y) {}

	public final void sizeChanged(int width, int height) {}

	private void drawClipped(Graphics graphics, int value)
	{
		drawFrame(graphics, clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop, value);
	}

	private void setClipRect(int clipLeft, int clipTop, int clipRight, int clipBottom)
	{
		this.clipLeft = clipLeft;
		this.clipTop = clipTop;
		this.clipRight = clipRight;
		this.clipBottom = clipBottom;
	}

	public final void setBox(int boxX, int boxY, int boxWidth, int boxHeight)
	{
		this.boxX = boxX;
		this.boxY = boxY;
		this.boxWidth = boxWidth;
		this.boxHeight = boxHeight;
	}

	public final void startFade()
	{
		fadeTime = 1600;
		refresh();
		setPhase(2, 0);
	}

	public GameScreen(boolean z1, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8, boolean z9,
			boolean z10, boolean z11, boolean z12, boolean z13, boolean z14, boolean z15, boolean z16, boolean z17,
			boolean z18, boolean z19, boolean z20, boolean z21, boolean z22, boolean z23, boolean z24, boolean z25,
			boolean z26, boolean z27, boolean z28, boolean z29, boolean z30, boolean z31, boolean z32, boolean z33,
			boolean z34, boolean z35)
	{
		this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
				false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
	}

	public GameScreen(boolean z1, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8, boolean z9,
			boolean z10, boolean z11, boolean z12, boolean z13, boolean z14)
	{
		this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
				false, false, false, false, false, false, false, false);
	}

	public GameScreen(boolean z1, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8, boolean z9,
			boolean z10, boolean z11, boolean z12, boolean z13, boolean z14, boolean z15, boolean z16, boolean z17,
			boolean z18, boolean z19, boolean z20, boolean z21, boolean z22, boolean z23, boolean z24, boolean z25,
			boolean z26, boolean z27, boolean z28, boolean z29, boolean z30)
	{
		this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
				false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
				false, false, false);
	}

	public GameScreen(boolean z1, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8, boolean z9,
			boolean z10, boolean z11, boolean z12, boolean z13, boolean z14, boolean z15, boolean z16, boolean z17,
			boolean z18, boolean z19, boolean z20, boolean z21, boolean z22, boolean z23, boolean z24, boolean z25,
			boolean z26, boolean z27)
	{
		this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
				false, false, false, false, false, false, false, false, false, false, false, false, false, false);
	}

	public GameScreen(boolean z1, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8, boolean z9,
			boolean z10, boolean z11, boolean z12, boolean z13, boolean z14, boolean z15, boolean z16, boolean z17,
			boolean z18, boolean z19, boolean z20, boolean z21, boolean z22, boolean z23, boolean z24, boolean z25,
			boolean z26, boolean z27, boolean z28, boolean z29, boolean z30, boolean z31, boolean z32, boolean z33)
	{
		this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
				false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
				false);
		animStep = 0;
		blinkTimer = 0;
		loaded = false;
	}

	public final int markerOffset()
	{
		int height = markerImage.getHeight();
		return (panelImage.getHeight() >> 1) - height;
	}

	private int getViewCenterX()
	{
		return 0 + (getViewWidth() >> 1);
	}

	public final int getScoreLeft()
	{
		return targetScore - getScore();
	}

	public final int getTitleHeight()
	{
		return titleView.lineHeight + 2;
	}

	private int getInputLength()
	{
		return itemTexts[1].length();
	}

	public final int getVisibleMessageLength()
	{
		return Math.min(messageBytes.length, messageLength);
	}

	public final int getInfoLevel()
	{
		return getInfo() >> 16 & 0xff;
	}

	public final void newGame()
	{
		stepIndex = -1;
		progress = 0;
		level = 0;
		state = steps[0][0];
		timeText = null;
		clearInput();
		resetBoard();
		turn = 0;
		resetPieces();
		resetStats();
		elapsed = 0;
		resetBuffer();
		selections = null;
		if (records == null)
		{
			records = new byte[3][25];
			recordCount = 0;
		}
		if (selections == null)
		{
			selections = new byte[3];
			for (int i = 0; i < 3; i++)
			{
				selections[i] = -1;
			}
		}
		int i = 0;
		resetUnlocks();
		for (; i < unlocked.length; i++)
		{
			unlocked[i] = true;
		}
		selectedIndex = -1;
		selectedSlot = -1;
		pendingX = 0;
		pendingY = 0;
		cache = new Hashtable();
		moveCount = 0;
		combo = 0;
	}
}
