package com.ixtatec.ddw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import org.junit.After;
import org.junit.Test;

/** The online part through the game's own menus, against the score server stand-in on port 18765. */
public class OnlineTest {
	static final String JAD = "ddw-online.jad";

	private Process server;
	private ServerSocket silent;

	@After
	public void stop() throws Exception {
		Phone.stop();
		if (server != null) {
			server.destroy();
			server.waitFor();
		}
		if (silent != null) {
			silent.close();
		}
	}

	private void startServer() throws Exception {
		server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"stubs/ScoreServer.java", "18765").redirectErrorStream(true).redirectOutput(new File("target/score-server.log")).start();
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			try {
				new Socket("127.0.0.1", 18765).close();
				return;
			} catch (Exception notYet) {
				if (System.currentTimeMillis() > end) {
					throw new IllegalStateException("the score server did not start");
				}
				Thread.sleep(100);
			}
		}
	}

	/** Checks the stand-in's log for a request it answered. */
	private static void assertServed(String line) throws Exception {
		BufferedReader in = new BufferedReader(new FileReader("target/score-server.log"));
		StringBuffer log = new StringBuffer();
		for (String read = in.readLine(); read != null; read = in.readLine()) {
			log.append(read).append('\n');
		}
		in.close();
		assertTrue(log.toString(), log.indexOf(line + "\n") >= 0);
	}

	/** A new install past the language and sound prompts, where the game looks the nickname up. */
	private static void startOnline(String jad) throws Exception {
		Phone.wipe();
		Phone.start(jad);
		Phone.await(57, 10000);
		Phone.press(Phone.FIRE);
		Phone.await(2, 3000);
		Phone.press(Phone.LEFT_SOFT);
	}

	/** From the login menu: register the name 1010 (the name keys hold digits only), then on to the main menu. */
	private static void register() throws Exception {
		Phone.press(Phone.FIRE);
		Phone.await(32, 2000);
		Phone.type("1010");
		Phone.press(Phone.LEFT_SOFT);
	}

	private static void registerToMainMenu() throws Exception {
		startOnline(JAD);
		Phone.await(29, 5000);
		register();
		Phone.await(35, 5000);
		Phone.press(Phone.FIRE);
		Phone.await(65, 3000);
		Phone.press(Phone.FIRE);
		Phone.await(3, 3000);
	}

	/** Main menu, Online, then its entry at the given row. */
	private static void online(int row) throws Exception {
		Phone.choose(27);
		for (int i = 0; i < row; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
	}

	/** Another player's score, sent to the stand-in as the game sends one. */
	private static void postScore(String user, int score, String board) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:18765/score").openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		DataOutputStream out = new DataOutputStream(connection.getOutputStream());
		out.writeInt(90001);
		out.writeUTF(user);
		out.writeInt(1);
		out.writeInt(1);
		out.writeUTF("en");
		out.writeInt(0);
		out.writeInt(1);
		out.writeUTF("addHighScore");
		out.writeInt(score);
		out.writeUTF(board);
		out.writeUTF("");
		out.close();
		assertEquals(200, connection.getResponseCode());
		connection.disconnect();
	}

	@Test
	public void aNewPlayersNicknameLookupOpensTheLoginMenu() throws Exception {
		startServer();
		startOnline(JAD);
		Phone.await(29, 5000);
		assertEquals(null, Phone.get("nickname"));
		assertServed("LookupUserProp user=player1 device=1 game=1 language=en");
	}

	@Test
	public void registerSendsTheNameAndTheNextStartFindsItsNickname() throws Exception {
		startServer();
		startOnline(JAD);
		Phone.await(29, 5000);
		register();
		Phone.await(35, 5000);
		assertEquals("Welcome, 1010! You are now registered.", Phone.get("message"));
		Phone.stop();
		Phone.start(JAD);
		Phone.await(2, 10000);
		Phone.press(Phone.LEFT_SOFT);
		Phone.await(30, 5000);
		assertEquals("1010", Phone.get("nickname"));
	}

	@Test
	public void anOperatorThatAsksForAPasswordRegistersAfterIt() throws Exception {
		startServer();
		startOnline(Phone.jad("password", "OPERATORCOMMUNITY", "SPR"));
		Phone.await(29, 5000);
		register();
		Phone.await(33, 5000);
		Phone.type("2020");
		Phone.press(Phone.LEFT_SOFT);
		Phone.await(35, 5000);
		assertEquals("Welcome, 1010! You are now registered.", Phone.get("message"));
	}

	@Test
	public void rateTheGameSendsTheChosenRating() throws Exception {
		startServer();
		registerToMainMenu();
		online(1);
		Phone.await(37, 2000);
		Phone.press(Phone.FIRE);
		Phone.await(39, 5000);
		assertEquals(4, Phone.get("selectedItem"));
		assertServed("RATEGAME user=player1 device=1 game=1 language=en");
	}

	@Test
	public void theChapterBoardListsTheBestScores() throws Exception {
		startServer();
		postScore("player2", 150000, "Chapter1");
		postScore("player1", 120000, "Chapter1");
		registerToMainMenu();
		online(0);
		Phone.await(100, 2000);
		Phone.press(Phone.FIRE);
		Phone.await(42, 5000);
		assertTrue((String) Phone.get("message"), ((String) Phone.get("message")).startsWith("1. player2 2:30\n2. 1010 2:00\n"));
		assertEquals(2, Phone.get("selectedItem"));
	}

	@Test
	public void theScoreOfAFinishedChapterIsSubmitted() throws Exception {
		startServer();
		registerToMainMenu();
		// the end of chapter 1, as the level script reaches it (state 59) with the chapter's score
		Phone.set("lastScore", Integer.valueOf(120000));
		Phone.set("lastChapter", Integer.valueOf(1));
		Phone.set("nextState", Integer.valueOf(59));
		Phone.await(45, 5000);
		assertEquals("Score 120000 saved. Your rank: 1.", Phone.get("message"));
	}

	@Test
	public void theWaitingScreenIsLeftByItsCancel() throws Exception {
		silent = new ServerSocket(18765);
		startOnline(JAD);
		Phone.await(52, 3000);
		Thread.sleep(1000);
		assertEquals(52, Phone.state());
		Phone.press(Phone.RIGHT_SOFT);
		Phone.await(65, 3000);
	}

	@Test
	public void withTheServerStoppedEachRequestReachesItsFailureScreen() throws Exception {
		startOnline(JAD);
		Phone.await(29, 5000);
		register();
		// a failed register leaves the player unregistered, and its screen leads back to the register menu
		Phone.await(36, 5000);
		assertEquals(Boolean.FALSE, Phone.get("registered"));
		Phone.press(Phone.FIRE);
		Phone.await(29, 3000);
		// with the server back, the same menu registers; the requests below fail again
		startServer();
		register();
		Phone.await(35, 5000);
		server.destroy();
		server.waitFor();
		Phone.press(Phone.FIRE);
		Phone.await(65, 3000);
		Phone.press(Phone.FIRE);
		Phone.await(3, 3000);
		online(1);
		Phone.await(37, 2000);
		Phone.press(Phone.FIRE);
		Thread.sleep(500);
		// a failed rating goes back to the rating menu, through the waiting screen
		assertEquals(37, Phone.state());
		assertEquals(52, Phone.get("previousState"));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.await(27, 2000);
		Phone.press(Phone.FIRE);
		Phone.await(100, 2000);
		Phone.press(Phone.FIRE);
		Phone.await(43, 5000);
		Phone.press(Phone.FIRE);
		Phone.await(27, 2000);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.await(3, 2000);
		Phone.set("lastScore", Integer.valueOf(120000));
		Phone.set("lastChapter", Integer.valueOf(1));
		Phone.set("nextState", Integer.valueOf(59));
		Phone.await(46, 5000);
		// the score is kept to be sent again
		assertEquals(120000, Phone.get("pendingScore"));
	}
}
