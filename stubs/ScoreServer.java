/*
 * ScoreServer: a stand-in of the game's online score server, for local runs and tests. It is NOT
 * the real server. It answers the protocol that com.ixtatec.scores.ScoreWorker speaks (one POST per
 * operation, DataOutputStream bodies) and keeps all state in memory: users and nicknames, the best
 * score per user per board, ranked lists and ratings. It binds to 127.0.0.1 only.
 *
 * Start (JDK 11 or later, nothing to install):  java stubs/ScoreServer.java 18765
 * Point the game at it with the JAD property UNITYENTRYPOINT: http://127.0.0.1:18765/score
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer implements HttpHandler {

	/** userId to nickname; a user id with an entry is registered. */
	private final Map<String, String> nicknames = new HashMap<String, String>();
	/** board name to (userId to best value). */
	private final Map<String, Map<String, Integer>> boards = new HashMap<String, Map<String, Integer>>();
	/** userId to the last rating given. */
	private final Map<String, Integer> ratings = new HashMap<String, Integer>();

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new ScoreServer());
		server.start();
		System.out.println("ScoreServer (stand-in) listening on http://127.0.0.1:" + port + "/");
	}

	public synchronized void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		byte[] reply = null;
		try {
			if (!"POST".equals(exchange.getRequestMethod())) {
				status = 405;
			} else {
				reply = answer(readAll(exchange.getRequestBody()));
				if (reply == null) {
					status = 400;
				}
			}
		} catch (IOException badBody) {
			status = 400;
		}
		if (status == 200) {
			exchange.sendResponseHeaders(200, reply.length);
			OutputStream out = exchange.getResponseBody();
			out.write(reply);
			out.close();
		} else {
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		}
	}

	/** Returns the reply body, or null for a request this server does not understand. */
	private byte[] answer(byte[] body) throws IOException {
		ByteArrayInputStream remaining = new ByteArrayInputStream(body);
		DataInputStream in = new DataInputStream(remaining);
		if (in.readInt() != 90001) {
			return null;
		}
		String userId = in.readUTF();
		int deviceId = in.readInt();
		int gameId = in.readInt();
		String language = in.readUTF();
		in.readInt();
		in.readInt();
		String operation = in.readUTF();

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeLong(System.currentTimeMillis());
		out.writeInt(0);
		out.writeUTF("");
		out.writeInt(0);

		if ("LookupUserProp".equals(operation)) {
			String property = in.readUTF();
			String nickname = nicknames.get(userId);
			if ("nickname".equals(property) && nickname != null) {
				out.writeInt(1);
				out.writeUTF(nickname);
			} else {
				out.writeInt(0);
				out.writeUTF("");
			}
		} else if ("REGISTERUSER".equals(operation)) {
			String name = in.readUTF();
			if (remaining.available() > 0) {
				in.readUTF(); // the password: read, not kept
			}
			if (name.trim().length() == 0) {
				out.writeInt(-1);
				out.writeUTF("Please enter a name.");
			} else if (nicknames.containsKey(userId)) {
				out.writeInt(0);
				out.writeUTF("You are already registered as " + nicknames.get(userId) + ".");
			} else {
				nicknames.put(userId, name);
				out.writeInt(1);
				out.writeUTF("Welcome, " + name + "! You are now registered.");
			}
		} else if ("getHighScore".equals(operation)) {
			in.readInt(); // the caller's current score, always 0
			int maxRows = in.readInt();
			String board = in.readUTF();
			List<String> ranked = ranking(board);
			int count = Math.min(Math.max(maxRows, 0), ranked.size());
			out.writeInt(0);
			out.writeUTF("");
			out.writeInt(0);
			out.writeInt(ranked.indexOf(userId) + 1);
			out.writeInt(0);
			out.writeInt(count);
			for (int i = 0; i < count; i++) {
				String rowUser = ranked.get(i);
				String nickname = nicknames.get(rowUser);
				out.writeInt(i + 1);
				out.writeUTF(nickname != null ? nickname : rowUser);
				out.writeInt(boards.get(board).get(rowUser).intValue());
				out.writeUTF(rowUser);
			}
		} else if ("addHighScore".equals(operation)) {
			int score = in.readInt();
			String board = in.readUTF();
			in.readUTF(); // extra, always ""
			Map<String, Integer> best = boards.get(board);
			if (best == null) {
				best = new HashMap<String, Integer>();
				boards.put(board, best);
			}
			Integer previous = best.get(userId);
			if (previous == null || score > previous.intValue()) {
				best.put(userId, Integer.valueOf(score));
				out.writeInt(1);
				out.writeUTF("Score " + score + " saved. Your rank: " + (ranking(board).indexOf(userId) + 1) + ".");
			} else {
				out.writeInt(0);
				out.writeUTF("Your best score " + previous + " stays on the list.");
			}
		} else if ("RATEGAME".equals(operation)) {
			int rating = in.readInt();
			if (remaining.available() > 0) {
				in.readUTF(); // optional comment: read, not kept
			}
			ratings.put(userId, Integer.valueOf(rating));
			out.writeInt(1);
		} else {
			return null;
		}
		System.out.println(operation + " user=" + userId + " device=" + deviceId + " game=" + gameId
				+ " language=" + language);
		out.flush();
		return bytes.toByteArray();
	}

	/** The user ids on a board, best value first; equal values in user id order. */
	private List<String> ranking(String board) {
		final Map<String, Integer> best = boards.get(board);
		List<String> users = new ArrayList<String>();
		if (best == null) {
			return users;
		}
		users.addAll(best.keySet());
		Collections.sort(users, new Comparator<String>() {
			public int compare(String first, String second) {
				int byValue = best.get(second).compareTo(best.get(first));
				return byValue != 0 ? byValue : first.compareTo(second);
			}
		});
		return users;
	}

	private static byte[] readAll(InputStream input) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = input.read(buffer)) != -1) {
			bytes.write(buffer, 0, read);
		}
		input.close();
		return bytes.toByteArray();
	}
}
