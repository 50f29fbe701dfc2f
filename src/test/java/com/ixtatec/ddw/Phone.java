package com.ixtatec.ddw;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Runs the packaged game (target/ddw.jar, through a JAD) in MicroEmulator's headless host, as a
 * phone would, and drives it like a user: key presses go to the display, and the canvas's fields
 * are read by name. The record stores are files under target/phone, so they outlive a restart.
 */
final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	static final File HOME = new File("target/phone").getAbsoluteFile();

	private static MIDlet midlet;
	/** What the host told the user, such as the URL of a platformRequest. */
	static final StringBuffer messages = new StringBuffer();

	static {
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable thrown) {
				messages.append(text).append('\n');
			}
		});
	}

	private Phone() {
	}

	/** Forgets every record store, as a new install does. */
	static void wipe() {
		delete(new File(HOME, ".microemulator"));
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		file.delete();
	}

	/** Starts the game with the given JAD and waits until its canvas exists. */
	static void start(final String jad) throws Exception {
		HOME.mkdirs();
		System.setProperty("user.home", HOME.getPath());
		midlet = null;
		Thread host = new Thread(new Runnable() {
			public void run() {
				Headless.main(new String[] {"--rms", "file", jad});
			}
		});
		host.setDaemon(true);
		host.start();
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			MIDlet current = MIDletBridge.getCurrentMIDlet();
			if (current != null && current.getClass().getName().equals("com.ixtatec.scores.DDW")
					&& staticField(current.getClass(), "canvas") != null) {
				midlet = current;
				return;
			}
			Thread.sleep(20);
		}
		throw new IllegalStateException("the game did not start");
	}

	/** Writes target/NAME.jad: ddw.jad with one setting changed or added, the jar path made relative to target. */
	static String jad(String name, String key, String value) throws Exception {
		String path = "target/" + name + ".jad";
		BufferedReader in = new BufferedReader(new FileReader("ddw.jad"));
		FileWriter out = new FileWriter(path);
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			if (!line.startsWith(key + ":")) {
				out.write(line.startsWith("MIDlet-Jar-URL:") ? "MIDlet-Jar-URL: ddw.jar" : line);
				out.write('\n');
			}
		}
		out.write(key + ": " + value + "\n");
		in.close();
		out.close();
		return path;
	}

	/** A new install started as a user starts it: English, sound on, past the splash, at the main menu. */
	static void startAtMainMenu(String jad) throws Exception {
		wipe();
		start(jad);
		await(57, 10000);
		press(FIRE);
		await(2, 3000);
		pastSoundQuestion();
	}

	/** Ends the game and starts it again: the saved language skips its choice, sound on, at the main menu. */
	static void restartAtMainMenu(String jad) throws Exception {
		stop();
		start(jad);
		await(2, 10000);
		pastSoundQuestion();
	}

	private static void pastSoundQuestion() throws Exception {
		press(LEFT_SOFT);
		await(65, 3000);
		press(FIRE);
		await(3, 3000);
	}

	/** Ends the game as the phone does when the user leaves it: destroyApp, then the loop ends. */
	static void stop() throws Exception {
		if (Boolean.TRUE.equals(get("running"))) {
			MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
		}
		Thread.sleep(300);
	}

	static MIDlet midlet() {
		return midlet;
	}

	static Object canvas() {
		return staticField(midlet.getClass(), "canvas");
	}

	static int state() {
		return ((Integer) get("gameState")).intValue();
	}

	/** Reads a field of the canvas, or a static one of its class. */
	static Object get(String name) {
		Object canvas = canvas();
		try {
			Field field = canvas.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(canvas);
		} catch (Exception e) {
			throw new IllegalArgumentException(name, e);
		}
	}

	static void set(String name, Object value) {
		Object canvas = canvas();
		try {
			Field field = canvas.getClass().getDeclaredField(name);
			field.setAccessible(true);
			field.set(canvas, value);
		} catch (Exception e) {
			throw new IllegalArgumentException(name, e);
		}
	}

	private static Object staticField(Class type, String name) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(null);
		} catch (Exception e) {
			throw new IllegalArgumentException(name, e);
		}
	}

	/** Presses and releases one key, holding it long enough for a 100 ms frame to see it. */
	static void press(int keyCode) throws InterruptedException {
		DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		display.keyPressed(keyCode);
		Thread.sleep(200);
		display.keyReleased(keyCode);
		Thread.sleep(200);
	}

	/** Moves down the menu to the entry that leads to the given state, picks it and waits for that state. */
	static void choose(int state) throws InterruptedException {
		for (int i = 0; i < 8 && ((int[]) get("cursorIds"))[((Integer) get("selectedRow")).intValue()] != state; i++) {
			press(DOWN);
		}
		press(FIRE);
		await(state, 3000);
	}

	/** Types a key sequence such as "#3738". */
	static void type(String keys) throws InterruptedException {
		for (int i = 0; i < keys.length(); i++) {
			press(keys.charAt(i));
		}
	}

	/** Waits until the game is in the given state and has loaded it; fails with the state it is in. */
	static void await(int state, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (state() != state || get("scriptCodes") != null) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("expected state " + state + " but the game is in " + state());
			}
			Thread.sleep(20);
		}
		// lets the screen that was just built take its first frames before keys reach it
		Thread.sleep(200);
	}
}
