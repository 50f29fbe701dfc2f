/*
 * Drives the packaged game through Phone: each test wipes the record stores, starts a new install
 * at the main menu, presses keys and waits on game states, then reads canvas fields by name. All
 * tests share Phone's static MIDlet, so the @After stop must end each game before the next test
 * starts one.
 */
package com.ixtatec.ddw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The start, the menus and the screens that the main menu reaches outside play, driven by keys. */
public class MenuTest {
	/**
	 * The JAD passed to Phone.start on every start here.
	 */
	static final String JAD = "ddw.jad";

	@After
	public void stop() throws Exception {
		// Phone.stop calls destroyApp only while the canvas's running field is TRUE, then sleeps
		// 300 ms.
		Phone.stop();
	}

	/**
	 * flatItems holds the shown lines followed by nulls, so the copy stops at the first null: an
	 * eight-slot array holding three strings gives three lines, and a null first slot gives an
	 * empty array.
	 */
	private static String[] lines() {
		Object[] lines = (Object[]) Phone.get("flatItems");
		int n = 0;
		while (n < lines.length && lines[n] != null) {
			n++;
		}
		String[] shown = new String[n];
		System.arraycopy(lines, 0, shown, 0, n);
		return shown;
	}

	@Test
	public void startGoesThroughLanguageAndSoundToTheMainMenu() throws Exception {
		Phone.startAtMainMenu(JAD);
		assertEquals("New game", lines()[0]);
		assertEquals(Boolean.TRUE, Phone.get("soundOn"));
	}

	@Test
	public void keysMoveTheSelectionAndTheRightSoftKeyGoesBack() throws Exception {
		Phone.startAtMainMenu(JAD);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.await(4, 2000);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.await(3, 2000);
		Phone.press(Phone.UP);
		assertEquals(6, Phone.get("selectedRow"));
	}

	@Test
	public void soundTurnsOffAndTheLanguageChosenInOptionsOutlivesARestart() throws Exception {
		Phone.startAtMainMenu(JAD);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.await(4, 2000);
		// Toggling sound changes no state, so a fixed sleep takes the place of await before
		// reading soundOn.
		Phone.press(Phone.FIRE);
		Thread.sleep(300);
		assertEquals(Boolean.FALSE, Phone.get("soundOn"));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.await(5, 2000);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.await(4, 3000);
		String german = lines()[1];
		assertFalse("Language".equals(german));
		// The restart keeps the record-store files under target/phone, so the language saved in
		// options must show in the same row again.
		Phone.restartAtMainMenu(JAD);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.await(4, 2000);
		assertEquals(german, lines()[1]);
	}

	@Test
	public void aboutShowsTheNameVersionAndVendorOfTheJad() throws Exception {
		Phone.startAtMainMenu(JAD);
		for (int i = 0; i < 5; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		Phone.await(6, 2000);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		Phone.await(7, 2000);
		assertArrayEquals(new String[] {"DDW", "Version 1.0.0", "ixtatec"}, lines());
	}

	@Test
	public void moreGamesAsksAndHandsTheCatalogueLinkToThePhone() throws Exception {
		Phone.startAtMainMenu(JAD);
		for (int i = 0; i < 3; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		Phone.await(23, 2000);
		Phone.press(Phone.LEFT_SOFT);
		Phone.await(3, 2000);
		// Phone.messages gathers every message the host shows, which includes the URL given to
		// platformRequest.
		assertTrue(Phone.messages.toString(), Phone.messages.toString().indexOf("http://127.0.0.1:18765/games") >= 0);
	}

	@Test
	public void typedCodeShowsTheFrameRate() throws Exception {
		Phone.startAtMainMenu(JAD);
		// The same typed code turns the display on and then off, seen as tableText[0] going from
		// non-null to null.
		Phone.type("#7377");
		Thread.sleep(300);
		assertTrue(((Object[]) Phone.get("tableText"))[0] != null);
		Phone.type("#7377");
		Thread.sleep(300);
		assertTrue(((Object[]) Phone.get("tableText"))[0] == null);
	}

	@Test
	public void exitAsksFirstThenSavesAndEnds() throws Exception {
		Phone.startAtMainMenu(JAD);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		Phone.await(8, 2000);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.await(3, 2000);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		Phone.await(8, 2000);
		Phone.press(Phone.LEFT_SOFT);
		Phone.await(20, 2000);
		Thread.sleep(500);
		assertEquals(Boolean.FALSE, Phone.get("running"));
		// Starts the game again after the exit and waits for state 2, the same wait
		// restartAtMainMenu uses after a stop.
		Phone.start(JAD);
		Phone.await(2, 10000);
	}
}
