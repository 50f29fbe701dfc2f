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
import com.ixtatec.scores.BitmapFont;
import com.ixtatec.scores.DDW;
import com.ixtatec.scores.ScoreWorker;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener
{
	volatile boolean running;
	private Object paintLock;
	public int canvasHeight;
	public int canvasWidth;
	private static boolean initialized;
	private static int[][] levelTable;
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
	private static int minBonus;
	public static int gameMode;
	public static Image overlayImage;
	public static boolean hidden;
	static Image panelImage;
	static Image markerImage;
	protected boolean paused;
	protected int tick;
	protected boolean soundOn;
	protected int elapsed;
	private Image backgroundImage;
	private int[] cursorIds;
	private long lastTime;
	private Thread thread;
	private short[] scriptCodes;
	private String[][] textTable;
	private String[] keyLabels;
	private Image bufferImage;
	private String[][] itemTexts2;
	private boolean needsLayout;
	private boolean[] itemEnabled;
	private Image[] icons;
	private String[] keyLetters;
	private byte[] messageBytes;
	private int depth;
	private String[] hints;
	private Image[] frameImages;
	private boolean loaded;
	private int elapsedFrames;
	private long startTime;
	private byte[][] cardBoard;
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
	private int savedState;
	private int animFrame;
	private int animStep;
	private int bonusCount;
	private int boxHeight;
	private int areaWidth;
	private int topMargin;
	private int blinkState;
	private int blinkTimer;
	private int borderWidth;
	private int boxX;
	private int messageLength;
	private int areaHeight;
	private int boxWidth;
	private int selectedItem2;
	private int levelIndex;
	private int groupCount;
	private int boxY;
	private int level;
	public int yOffset;
	public BitmapFont[] layers;
	public BitmapFont view;
	public byte[] configBytes;
	public int keyState;
	public int touchX;
	public int touchY;
	public int lastKey;
	public BitmapFont titleView;
	public Image logoImage;
	public String onlineUser;
	public BitmapFont textView;
	public String[] strings;
	public boolean showHelp;
	public boolean finished;
	public int viewY;
	public int combo;
	public int viewX;
	public int turn;
	public int topY;
	public int velocityX;
	public int velocityY;
	boolean[] awards;
	ScoreWorker menu;
	byte[][] savedItems;
	byte[][] savedBonusItems;
	int[] savedBonusCounts;
	boolean bufferEmpty;
	Image cursorImage;
	int fallTime;
	int pendingX;
	int pendingY;
	int volume;
	int selectedIndex;
	Hashtable cache;
	String[] choices;
	byte[] buffer;
	int[] completedFlags;
	String[] modeNames;
	Image headerImage;
	Image arrowImage;
	Image scrollImage;
	boolean needsRepaint;
	int readPos;
	int writePos;
	int bufferPos;
	int fadeTime;
	int levelIndex2;
	int targetScore;
	int alphaLevel;

	public final boolean isLastStep()
	{
		if (levelIndex != -1 && levelTable[levelIndex][0] == 92 && levelIndex == levelTable.length - 1)
		{
			return true;
		}
		return false;
	}

	public final void notifyHandler()
	{
		menu.queueNicknameRequest(this);
	}

	public final void hideNotify()
	{
		hidden = true;
		pause();
	}

	public static void setTime(int time)
	{
		minBonus = time;
		updateTimeText();
		timeDirty = true;
	}

	public final void setSlotTime(int value)
	{
		if (levelIndex2 != -1)
		{
			savedBonusCounts[levelIndex2] = value;
		}
	}

	public final void setSlotScore(int value)
	{
		if (levelIndex2 != -1)
		{
			completedFlags[levelIndex2] = value;
		}
	}

	public final void setSlotExtra(byte[] bs)
	{
		if (levelIndex2 != -1)
		{
			savedBonusItems[levelIndex2] = null;
			savedBonusItems[levelIndex2] = bs;
		}
	}

	public final void setSlotData(byte[] bs)
	{
		if (levelIndex2 != -1)
		{
			savedItems[levelIndex2] = null;
			savedItems[levelIndex2] = bs;
		}
	}

	public final void clipView(Graphics graphics, int y)
	{
		graphics.setClip(0, y, view.spacing, view.areaHeight);
	}

	public final void centerView()
	{
		int centerX = view.hashMask >> 1;
		int centerY = view.height >> 1;
		setScroll(centerX - (getViewWidth() >> 1), centerY - (getViewHeight() >> 1));
		velocityY = 0;
		velocityX = 0;
		moveCursor(centerX, centerY);
	}

	public final String getMessage()
	{
		if (onlineUser == null)
		{
			onlineUser = "";
		}
		return onlineUser;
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
		if (alphaLevel != 255)
		{
			return modeNames[alphaLevel];
		}
		return modeNames[0];
	}

	public final int headerHeight()
	{
		if (headerImage == null)
		{
			return textView.height + 2;
		}
		return headerImage.getHeight();
	}

	private int backgroundHeight()
	{
		if (backgroundImage != null)
		{
			return backgroundImage.getHeight();
		}
		return view.height >> 2;
	}

	private int backgroundWidth()
	{
		if (backgroundImage == null)
		{
			return view.hashMask;
		}
		return backgroundImage.getWidth();
	}

	public final int getViewWidth()
	{
		if (view != null)
		{
			return view.spacing;
		}
		return canvasWidth;
	}

	public final int getViewHeight()
	{
		if (view == null)
		{
			return canvasHeight / 2;
		}
		return view.areaHeight;
	}

	public final int stepBack()
	{
		if (savedState == 13)
		{
			levelIndex -= levelIndex2 + 1;
			savedState = 17;
		}
		if (savedState == 14 || savedState == 15)
		{
			levelIndex--;
			savedState = 95;
		}
		return savedState;
	}

	public final int stepForward()
	{
		if (savedState == 18)
		{
			savedState = 17;
		}
		if (savedState == 91)
		{
			int hasNext;
			if (levelIndex < levelTable.length - 1)
			{
				hasNext = 1;
			} else
			{
				hasNext = 0;
			}
			if (hasNext == 0)
			{
				savedState = 92;
			} else
			{
				savedState = 95;
			}
		}
		if (savedState == 96 || savedState == 97)
		{
			savedState = 92;
		}
		return savedState;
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
			total += countNonZero((byte[]) enumeration.nextElement());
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
			throw rethrow(thrown);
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
		String[] texts = this.choices;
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
			throw rethrow(thrown);
		}
	}

	public final void addItem(String text, String[] options, int id, Image icon)
	{
		if (groupCount < cursorIds.length)
		{
			choices[groupCount] = text;
			itemTexts2[groupCount] = options;
			cursorIds[groupCount] = id;
			icons[groupCount] = icon;
			itemEnabled[groupCount] = true;
			groupCount++;
		}
	}

	public final void addItem(String text, String[] options, boolean enabled, int id, Image icon, Image selectedIcon)
	{
		frameImages[groupCount] = selectedIcon;
		addItem(text, options, id, icon);
		itemEnabled[groupCount - 1] = enabled;
		boolean multiple;
		if (groupCount > 1)
		{
			multiple = true;
		} else
		{
			multiple = multipleItems;
		}
		multipleItems = multiple;
	}

	public final void setScroll(int viewX, int viewY)
	{
		if (this.viewX != viewX || this.viewY != viewY)
		{
			this.viewX = viewX;
			this.viewY = viewY;
			if (view != null)
			{
				view.addClip(0, 0, getViewWidth(), getViewHeight());
			}
		}
	}

	public final void invalidateView()
	{
		if (view != null)
		{
			view.addClip(0, 0, getViewWidth(), getViewHeight());
		}
	}

	public final int getStepArgCount()
	{
		if (levelIndex < levelTable.length)
		{
			return levelTable[levelIndex].length - 4;
		}
		return 0;
	}

	public final int getStepValue()
	{
		if (levelIndex < levelTable.length)
		{
			int index = getStepArgCount() + 2;
			return levelTable[levelIndex][index];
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
		int textIndex = levelTable[levelIndex][index + 1];
		return strings[textIndex];
	}

	public final String[] getSlotSummary(int index)
	{
		return new String[]{new StringBuffer().append(strings[51]).append(" ").append(Integer.toString(completedFlags[index])).toString(),
				new StringBuffer().append(strings[52]).append(" ").append(formatTime(getLimit())).toString(),
				new StringBuffer().append(strings[53]).append(" ").append(Integer.toString(getScore())).toString()};
	}

	public final void keyRepeated(int keyCode) {}

	public void pointerDragged(int x, int y) {}

	public final void invalidateScreen(int x1, int y1, int x2, int y2)
	{
		view.addClip(x1, y1 - topY, x2, y2 - topY);
	}

	public final void invalidateWorld(int x1, int y1, int x2, int y2)
	{
		view.addClip(x1 - viewX, y1 - viewY, x2 - viewX, y2 - viewY);
	}

	public final void paintView(Graphics graphics)
	{
		view.paintMap(graphics, 0, topY, viewX, viewY);
	}

	public final void clipToView(Graphics graphics)
	{
		clipView(graphics, topY);
	}

	public final void paintBackground(Graphics graphics)
	{
		drawBounds(graphics, topY, 0);
	}

	public GameScreen(boolean z1, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7, boolean z8, boolean z9,
			boolean z10, boolean z11, boolean z12)
	{
		this(false, false, false, false, false, false, false, false, false, false, false);
		keyCodes = decodeIntArray(66,
				"");
		keyLetters = new String[]{"1", "", "", "", "", "", "", "", "", "0", "_"};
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
		selectedItem2 = -1;
		stopPlayer();
	}

	public static void clearOverlay()
	{
		overlayImage = null;
		overlayBuffer = null;
		overlayMode = 0;
	}

	private static void updateTimeText()
	{
		timeText = formatTime(minBonus);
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
		drawFrame(graphics, borderWidth, topMargin, areaWidth - borderWidth, areaHeight - topMargin, value);
	}

	private void setClipRect(int borderWidth, int topMargin, int areaWidth, int areaHeight)
	{
		this.borderWidth = borderWidth;
		this.topMargin = topMargin;
		this.areaWidth = areaWidth;
		this.areaHeight = areaHeight;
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
		stopPlayer();
		playMusic(2, 0);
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
		return titleView.height + 2;
	}

	private int getInputLength()
	{
		return choices[1].length();
	}

	public final int getVisibleMessageLength()
	{
		return Math.min(messageBytes.length, messageLength);
	}

	public final int getInfoLevel()
	{
		return currentIndex() >> 16 & 0xff;
	}

	public final void newGame()
	{
		levelIndex = -1;
		progress = 0;
		level = 0;
		savedState = levelTable[0][0];
		timeText = null;
		clearState();
		resetState2();
		turn = 0;
		resetPieces();
		clearCache();
		elapsed = 0;
		resetBuffer();
		configBytes = null;
		if (cardBoard == null)
		{
			cardBoard = new byte[3][25];
			recordCount = 0;
		}
		if (configBytes == null)
		{
			configBytes = new byte[3];
			for (int i = 0; i < 3; i++)
			{
				configBytes[i] = -1;
			}
		}
		int i = 0;
		resetBoard();
		for (; i < awards.length; i++)
		{
			awards[i] = true;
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
