package com.ixtatec.ddw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

/** A new game through the level script and its three play modes, driven by keys. */
public class PlayTest {
	static final String JAD = "ddw.jad";

	@After
	public void stop() throws Exception {
		Phone.stop();
	}

	/** New game from the main menu: a name of one key, the opening story, the chapter list. */
	private static void newGame() throws Exception {
		Phone.startAtMainMenu(JAD);
		Phone.press(Phone.FIRE);
		nameAndStory();
	}

	/** From the name entry: a name of one key, the opening story, the chapter list. */
	private static void nameAndStory() throws Exception {
		Phone.await(68, 2000);
		Phone.press('1');
		Phone.press(Phone.LEFT_SOFT);
		Phone.await(94, 3000);
		Phone.press(Phone.LEFT_SOFT);
		Phone.await(17, 3000);
	}

	/** The first item hunt of chapter 1, with its one-time tip closed. */
	private static void firstHunt() throws Exception {
		newGame();
		Phone.press(Phone.FIRE);
		Phone.await(13, 5000);
		Phone.press(Phone.FIRE);
	}

	/** The first hunt finished by the typed code, its result closed, back at the chapter list. */
	private static void firstStageDone() throws Exception {
		firstHunt();
		Phone.type("#3738");
		Phone.await(18, 4000);
		Phone.press(Phone.LEFT_SOFT);
		Phone.await(17, 3000);
	}

	/** Both hunts of chapter 1 finished by the typed code, at the chapter's results. */
	private static void bothHunts() throws Exception {
		firstStageDone();
		Phone.press(Phone.FIRE);
		Phone.await(13, 5000);
		Phone.press(Phone.FIRE);
		Phone.type("#3738");
		Phone.await(91, 5000);
	}

	/** Chapter 1 past its results and its find objects (finished by the typed code), at the card board. */
	private static void cardBoard() throws Exception {
		bothHunts();
		Phone.press(Phone.LEFT_SOFT);
		Phone.await(95, 3000);
		Phone.press(Phone.LEFT_SOFT);
		Phone.await(14, 5000);
		Phone.press(Phone.FIRE);
		Phone.type("#3738");
		Phone.await(96, 4000);
		Phone.press(Phone.LEFT_SOFT);
		Phone.await(15, 5000);
	}

	/** From play: the pause menu's quit, confirmed, back at the main menu. */
	private static void quitToMainMenu() throws Exception {
		Phone.press(Phone.RIGHT_SOFT);
		Phone.await(12, 2000);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		Phone.await(69, 2000);
		Phone.press(Phone.LEFT_SOFT);
		Phone.await(3, 3000);
	}

	private static Object call(Object target, String name, int[] args) throws Exception {
		Class[] types = new Class[args.length];
		Object[] values = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			types[i] = int.class;
			values[i] = Integer.valueOf(args[i]);
		}
		Method method = target.getClass().getMethod(name, types);
		return method.invoke(target, values);
	}

	private static int intField(Object target, String name) throws Exception {
		Field field = target.getClass().getField(name);
		return field.getInt(target);
	}

	private static int count(String field) {
		return ((Integer) Phone.get(field)).intValue();
	}

	@Test
	public void newGameRunsTheScriptFromTheStoryToTheChapterList() throws Exception {
		newGame();
		Object[] stages = (Object[]) Phone.get("flatItems");
		assertEquals("Bridal shop", stages[0]);
		assertEquals("Flower shop", stages[1]);
	}

	@Test
	public void huntTakesAListedItemUnderTheCursor() throws Exception {
		firstHunt();
		byte[] items = (byte[]) Phone.get("items");
		int left = count("itemsLeft");
		int tile = ((Integer) call(Phone.get("objectTiles"), "cellAt", new int[] {0, items[0]})).intValue();
		Object[] layers = (Object[]) Phone.get("layers");
		int[] target = null;
		for (int layer = 0; target == null && layer < layers.length; layer++) {
			for (int row = 0; target == null && row < intField(layers[layer], "width"); row++) {
				for (int col = 0; target == null && col < intField(layers[layer], "height"); col++) {
					if (((Integer) call(layers[layer], "cellAt", new int[] {col, row})).intValue() == tile) {
						target = (int[]) call(Phone.get("activeMap"), "cellBounds", new int[] {col, row, layer});
					}
				}
			}
		}
		for (int step = 0; step < 200; step++) {
			int x = count("cursorX"), y = count("cursorY");
			// the tap area lies up and left of the cursor, so the cursor goes well inside the cell
			if (x > target[0] + 4 && x < target[2] && y > target[1] + 4 && y < target[3]) {
				break;
			}
			Phone.press(x <= target[0] + 4 ? Phone.RIGHT : x >= target[2] ? Phone.LEFT : y <= target[1] + 4 ? Phone.DOWN : Phone.UP);
		}
		Phone.press(Phone.FIRE);
		for (int wait = 0; wait < 20 && count("itemsLeft") == left; wait++) {
			Thread.sleep(100);
		}
		assertEquals(left - 1, count("itemsLeft"));
	}

	@Test
	public void pauseMenuResumesAndQuitAsksFirst() throws Exception {
		firstHunt();
		Phone.press(Phone.RIGHT_SOFT);
		Phone.await(12, 2000);
		Phone.press(Phone.FIRE);
		Phone.await(13, 2000);
		quitToMainMenu();
	}

	@Test
	public void theTipShowsOnceAndClosesWithFire() throws Exception {
		newGame();
		Phone.press(Phone.FIRE);
		Phone.await(13, 5000);
		assertEquals(Boolean.TRUE, Phone.get("dialogVisible"));
		Phone.press(Phone.FIRE);
		assertEquals(Boolean.FALSE, Phone.get("dialogVisible"));
		assertFalse(((boolean[]) Phone.get("awards"))[1]);
	}

	@Test
	public void aFinishedStageIsContinuedAfterARestart() throws Exception {
		firstStageDone();
		Phone.restartAtMainMenu(JAD);
		Phone.press(Phone.FIRE);
		Phone.await(17, 3000);
		int[] done = (int[]) Phone.get("completedFlags");
		assertTrue(done[0] != 0 || done[1] != 0);
	}

	@Test
	public void chapterEndsWithResultsFindObjectsAndCardsThenTheNextChapterPlays() throws Exception {
		cardBoard();
		Phone.press(Phone.FIRE);
		Thread.sleep(300);
		assertEquals(2, ((byte[][]) Phone.get("cardBoard"))[1][12]);
		// the centre card's partner (any card, if the centre is the joker) scores 10, which
		// chapter 2's time limit carries as a bonus
		byte[] faces = ((byte[][]) Phone.get("cardBoard"))[0];
		int partner = 0;
		while (partner == 12 || faces[partner] != faces[12] && faces[12] != 12) {
			partner++;
		}
		while (count("cursorCell") % 5 != partner % 5) {
			Phone.press(Phone.RIGHT);
		}
		while (count("cursorCell") != partner) {
			Phone.press(Phone.DOWN);
		}
		while (Boolean.TRUE.equals(Phone.get("boardScrolling"))) {
			Thread.sleep(20);
		}
		Phone.press(Phone.FIRE);
		for (int wait = 0; wait < 30 && count("matchScore") == 0; wait++) {
			Thread.sleep(100);
		}
		assertEquals(10, count("matchScore"));
		Phone.type("#3738");
		Phone.await(97, 4000);
		Phone.press(Phone.LEFT_SOFT);
		Phone.await(17, 5000);
		Phone.press(Phone.FIRE);
		Phone.await(13, 5000);
		assertEquals(2, count("stageNumber"));
		assertTrue(count("itemsLeft") > 0);
		assertEquals(count("levelTime") + 10000, count("lifeMax"));
		// a new game after the card board starts chapter 1 without its bonus
		quitToMainMenu();
		Phone.choose(26);
		Phone.press(Phone.LEFT_SOFT);
		nameAndStory();
		Phone.press(Phone.FIRE);
		Phone.await(13, 5000);
		assertEquals(1, count("stageNumber"));
		assertEquals(count("levelTime"), count("lifeMax"));
	}

	@Test
	public void aGameLeftWhileItsPickedCardShowsEndsTheCardRoundWhenContinued() throws Exception {
		cardBoard();
		// as if every pair were turned: the board asks for one card to keep
		Phone.set("pairsMatched", Integer.valueOf(24));
		for (int wait = 0; wait < 30 && count("matchState") != 3; wait++) {
			Thread.sleep(100);
		}
		if (Boolean.TRUE.equals(Phone.get("dialogVisible"))) {
			Phone.press(Phone.FIRE);
		}
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		assertEquals(4, count("matchState"));
		Phone.restartAtMainMenu(JAD);
		Phone.press(Phone.FIRE);
		Phone.await(95, 3000);
		Phone.press(Phone.FIRE);
		Phone.await(97, 8000);
	}

	@Test
	public void aChapterScoreIsRankedInItsSevenRowTableAfterARestart() throws Exception {
		bothHunts();
		int score = count("lastScore");
		Phone.restartAtMainMenu(JAD);
		Phone.choose(100);
		Phone.press(Phone.FIRE);
		Phone.await(9, 3000);
		assertEquals(7, count("itemTotal"));
		assertArrayEquals(new int[] {score, 210000, 180000, 150000, 120000, 90000, 60000}, ((int[][]) Phone.get("highScores"))[0]);
	}

	@Test
	public void hidingTheGamePausesItUntilFiveIsPressed() throws Exception {
		firstHunt();
		Display display = Display.getDisplay(Phone.midlet());
		Displayable game = display.getCurrent();
		display.setCurrent(new Form("call"));
		Thread.sleep(300);
		display.setCurrent(game);
		Thread.sleep(300);
		assertEquals(Boolean.TRUE, Phone.get("paused"));
		int time = count("minBonus");
		Thread.sleep(500);
		assertEquals(time, count("minBonus"));
		Phone.press('5');
		Thread.sleep(500);
		assertTrue(count("minBonus") < time);
	}

	@Test
	public void demoModeStartsANewGameAtTheChapterList() throws Exception {
		Phone.startAtMainMenu(Phone.jad("demo", "UNITYDEMOMODE", "Y"));
		Phone.press(Phone.FIRE);
		Phone.await(68, 2000);
		Phone.press('1');
		Phone.press(Phone.LEFT_SOFT);
		Phone.await(17, 3000);
	}
}
