/*
 * Runs score-service requests for a game as binary HTTP POST exchanges and applies each result to
 * a GameScreen. Game code calls configure or initialize first, storing the MIDlet whose
 * application properties supply the endpoint, content type, user, device and game ids. Each
 * exchange uses the static helpers in a fixed order: openConnection, openRequest, then the command
 * and its arguments, then readResponse and closeQuietly. A worker instance owns a thread that
 * takes requests from four parallel queues in first-in order, performs the network work off the
 * caller's thread, then sets state fields on the handler screen. stop ends the loop, and results
 * of a request still in flight are then dropped.
 */
package com.ixtatec.scores;

import com.ixtatec.ddw.GameScreen;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

public final class ScoreWorker implements Runnable {
	/**
	 * Shared by every instance and static helper, and null until configure or initialize runs, so
	 * any request made before that ends in a NullPointerException inside the callers' catch
	 * blocks.
	 */
	private static MIDlet midlet;

	/**
	 * Written into every request header by openRequest. initialize turns a missing property into
	 * an empty string, while configure stores its argument unchecked.
	 */
	private static String language = "";

	public static void configure(MIDlet gameMIDlet, String languageTag) {
		midlet = gameMIDlet;
		language = languageTag;
	}

	public static void initialize(MIDlet gameMIDlet) {
		midlet = gameMIDlet;
		language = midlet.getAppProperty("UNITYLANGUAGE");

		if (language != null) {
			language = language.trim();
		} else {
			language = "";
		}
	}

	public static HttpConnection openConnection() throws IOException {
		// The endpoint comes from the UNITYENTRYPOINT property with surrounding spaces trimmed. If
		// the property is missing, this throws NullPointerException, and each caller's catch of
		// Exception absorbs it.
		return (HttpConnection) Connector.open(midlet.getAppProperty("UNITYENTRYPOINT").trim());
	}

	/**
	 * Returns the output stream already positioned after the common header, so the caller writes
	 * its command name and arguments next. The bodyType argument is not read here.
	 */
	public static DataOutputStream openRequest(HttpConnection connection, int bodyType) throws IOException {
		connection.setRequestMethod("POST");
		String contentType = midlet.getAppProperty("UNITYCONTENTTYPE");

		if (contentType != null) {
			contentType = contentType.trim();
			if ("NONE".equals(contentType)) {
				contentType = null;
			}
		} else {
			contentType = "*/*";
		}

		if (contentType != null) {
			connection.setRequestProperty("content-type", contentType);
		}

		connection.setRequestProperty("accept", "*/*");
		DataOutputStream output = new DataOutputStream(connection.openOutputStream());
		// UNITYUSERTAG names the property that holds the user id. Without it, the id is read from
		// UNITYUSERID.
		String userIdKey;
		if (midlet.getAppProperty("UNITYUSERTAG") != null) {
			userIdKey = midlet.getAppProperty("UNITYUSERTAG").trim();
		} else {
			userIdKey = "UNITYUSERID";
		}

		// Header fields follow in this order: an int marker, the user id, the device id, the game
		// id, the language, then the ints 0 and 1. A non-numeric device id throws
		// NumberFormatException out to the caller.
		int gameId = -1;
		output.writeInt(90001);
		output.writeUTF(midlet.getAppProperty(userIdKey).trim());
		output.writeInt(Integer.parseInt(midlet.getAppProperty("UNITYDEVICEID").trim()));
		// The game id is optional. A missing or unparsable value sends -1 instead of failing the
		// request.
		try {
			String gameIdText = midlet.getAppProperty("UNITYGAMEID");
			if (gameIdText != null) {
				gameId = Integer.parseInt(gameIdText.trim());
			}
		} catch (Exception ignored) {
			gameId = -1;
		}

		output.writeInt(gameId);
		output.writeUTF(language);
		output.writeInt(0);
		output.writeInt(1);
		return output;
	}

	/**
	 * Sends LookupUserProp with the property name and returns the server's int code, appending the
	 * returned text to value. Any failure returns 0, including a non-200 reply, where readResponse
	 * returns null and the read throws. value is only appended after the code has been read, so a
	 * partial reply leaves it unchanged.
	 */
	public static int lookupUserProp(String propertyName, StringBuffer value) {
		DataOutputStream output = null;
		DataInputStream input = null;
		HttpConnection connection = null;

		int result = 0;
		try {
			connection = openConnection();
			output = openRequest(connection, 1);
			output.writeUTF("LookupUserProp");
			output.writeUTF(propertyName);

			input = readResponse(connection);
			int code = input.readInt();
			value.append(input.readUTF());
			result = code;
		} catch (Exception ignored) {
		} finally {
			closeQuietly(input, output, connection);
		}

		return result;
	}

	/**
	 * Returns null for any status other than 200, and a failure to read the status counts as
	 * status 0. On 200 it skips the response header, a long, an int, a string and an int, so the
	 * caller reads the body directly.
	 */
	public static DataInputStream readResponse(HttpConnection connection) throws IOException {
		int responseCode;
		try {
			responseCode = connection.getResponseCode();
		} catch (IOException ignored) {
			responseCode = 0;
		}

		if (responseCode == HttpConnection.HTTP_OK) {
			DataInputStream input = connection.openDataInputStream();

			// Skip the response header; a header that cannot be read closes the stream.
			try {
				input.readLong();
				input.readInt();
				input.readUTF();
				input.readInt();
			} catch (IOException e) {
				input.close();
				throw e;
			}
			return input;
		}

		return null;
	}

	/**
	 * Closes output, input and connection in that order. Null arguments are skipped and each close
	 * error is swallowed, so this can run in finally blocks without replacing the outcome already
	 * reached.
	 */
	public static void closeQuietly(DataInputStream input, DataOutputStream output, HttpConnection connection) {
		if (output != null) {
			try {
				output.close();
			} catch (IOException ignored) {
			}
		}

		if (input != null) {
			try {
				input.close();
			} catch (IOException ignored) {
			}
		}

		if (connection != null) {
			try {
				connection.close();
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * Shared by all workers. Ids start at 1 and grow with each queued request, and
	 * queueAddHighScore returns the one it assigns.
	 */
	private static int requestCounter = 0;
	/**
	 * run compares request types by reference with ==, so only these exact Integer objects
	 * identify a type. Creating them with new Integer makes each one a distinct object.
	 */
	private static Integer GET_HIGH_SCORE = new Integer(-1);
	private static Integer NICKNAME_REQUEST = new Integer(-2);
	private static Integer RATE_GAME = new Integer(-4);
	private static Integer RECOMMEND_GAME = new Integer(-5);
	private static Integer REGISTER_USER = new Integer(-6);
	private static Integer ADD_HIGH_SCORE = new Integer(-7);

	/**
	 * Parallel queues in which index i of each vector describes one request. Every queue method
	 * appends to all four, and run removes index 0 from all four inside one synchronized block, so
	 * they stay aligned.
	 */
	private Vector pendingTypes;
	private Vector pendingHandlers;
	private Vector pendingParams;
	private Vector pendingIds;

	/**
	 * Volatile so run and the result branches see a stop without taking the lock.
	 */
	private volatile boolean stopped;

	/**
	 * Filled only on the holder instances that run creates while parsing a high-score reply.
	 */
	public int[] highScoreRanks;
	public String[] highScoreUserNames;
	public int[] highScoreValues;
	private String[] highScoreNames;
	public int highScoreCount;
	public int userRank;

	// Creates a holder for parsed high-score data without starting a worker thread.
	public ScoreWorker(boolean scoresOnly) {
	}

	/**
	 * The vectors are assigned before the thread starts, so the new thread sees them, since
	 * Thread.start orders earlier writes before the thread's actions.
	 */
	public ScoreWorker() {
		this.pendingTypes = new Vector();
		this.pendingHandlers = new Vector();
		this.pendingParams = new Vector();
		this.pendingIds = new Vector();
		this.stopped = false;
		new Thread(this).start();
	}

	/**
	 * The flag is set before notify, so a run blocked in wait wakes, sees it and returns. A
	 * request already in network I/O finishes, but its result is not applied.
	 */
	public final void stop() {
		this.stopped = true;
		synchronized (this) {
			notify();
		}
	}

	public final synchronized void queueRateGame(int rating, String extra, GameScreen canvas) {
		this.pendingTypes.addElement(RATE_GAME);
		this.pendingHandlers.addElement(canvas);
		// The parameter holds only the rating digits, for example rating 4 gives "4", so run takes
		// its branch for a string without a bar.
		this.pendingParams.addElement(Integer.toString(rating));
		this.pendingIds.addElement(new Integer(++requestCounter));
		notify();
	}

	public final synchronized void queueGetHighScore(String board, int currentScore, GameScreen canvas) {
		this.pendingTypes.addElement(GET_HIGH_SCORE);
		this.pendingHandlers.addElement(canvas);
		if (board == null) {
			board = "";
		}
		// Parameters travel as one string; for example a name "bob" becomes "bob|0". The worker
		// splits at the last bar, so a name that contains a bar stays whole.
		this.pendingParams.addElement(new StringBuffer().append(board).append("|").append(String.valueOf(0)).toString());
		this.pendingIds.addElement(new Integer(++requestCounter));
		notify();
	}

	public final synchronized int queueAddHighScore(int score, String board, GameScreen canvas) {
		this.pendingTypes.addElement(ADD_HIGH_SCORE);
		this.pendingHandlers.addElement(canvas);
		if (board == null) {
			board = "";
		}
		// Score 1500 with board "x" becomes "1500|x". The worker parses the number before the
		// first bar and treats a second bar, if any, as a separator for a further field.
		this.pendingParams.addElement(new StringBuffer().append(String.valueOf(score)).append("|").append(board).toString());
		this.pendingIds.addElement(new Integer(++requestCounter));
		notify();
		// This read happens under the same lock as the increment, so it returns the id given to
		// this request.
		return requestCounter;
	}

	public final synchronized void queueNicknameRequest(GameScreen canvas) {
		this.pendingTypes.addElement(NICKNAME_REQUEST);
		this.pendingHandlers.addElement(canvas);
		// This request carries no parameters, and null keeps the four queues the same length.
		this.pendingParams.addElement(null);
		this.pendingIds.addElement(new Integer(++requestCounter));
		notify();
	}

	public final synchronized void queueRegisterUser(String name, String password, GameScreen canvas) {
		this.pendingTypes.addElement(REGISTER_USER);
		this.pendingHandlers.addElement(canvas);
		if (password != null) {
			// A null password leaves the name unsplit; the worker splits at the last bar only
			// when it is past index 0.
			name = new StringBuffer().append(name).append("|").append(password).toString();
		}

		this.pendingParams.addElement(name);
		this.pendingIds.addElement(new Integer(++requestCounter));
		notify();
	}

	public final void run() {
		while (!this.stopped) {
			Integer requestType;
			GameScreen requestHandler;
			String requestParams;
			synchronized (this) {
				// The loop guards against spurious wakeups and rechecks stopped after every wake,
				// so stop ends the thread even while the queue is empty.
				while (this.pendingTypes.size() == 0) {
					try {
						wait();
					} catch (InterruptedException ignored) {

					}
					if (this.stopped) {
						return;
					}
				}

				// The request is copied out under the lock, and the network work happens after the
				// lock is released, so queue methods never block on HTTP.
				requestType = (Integer) this.pendingTypes.elementAt(0);
				requestHandler = (GameScreen) this.pendingHandlers.elementAt(0);
				requestParams = (String) this.pendingParams.elementAt(0);
				this.pendingTypes.removeElementAt(0);
				this.pendingHandlers.removeElementAt(0);
				this.pendingParams.removeElementAt(0);
				this.pendingIds.removeElementAt(0);
			}
			if (requestType == GET_HIGH_SCORE) {
				DataOutputStream output = null;
				DataInputStream input = null;
				HttpConnection connection = null;
				// This performs a separate LookupUserProp exchange before the high-score request
				// itself.
				prefetchNickname(requestHandler);

				// For "bob|0", separator is 3, board is "bob" and currentScore is 0.
				int separator = requestParams.lastIndexOf("|");
				String board = requestParams.substring(0, separator);
				int currentScore = Integer.parseInt(requestParams.substring(separator + 1));

				try {
					connection = openConnection();
					output = openRequest(connection, 1);
					output.writeUTF("getHighScore");
					output.writeInt(currentScore);
					output.writeInt(10);
					String name = board;
					if (name == null) {
						name = "";
					}

					output.writeUTF(name);
					input = readResponse(connection);
					// A negative first body int means the server refused. Closing the stream and
					// setting it to null routes the request to the failure branch.
					if (input.readInt() < 0) {
						input.close();
						input = null;
					}
				} catch (Exception ignored) {
					closeQuietly(input, null, null);
					input = null;
				} finally {
					// Output is always closed here, but the connection stays open while input is
					// still needed for reading the table. It is closed later, together with input.
					closeQuietly(null, output, input == null ? connection : null);
				}

				if (input != null) {
					// A fresh holder starts with highScoreCount 0, so the arrays are allocated
					// whenever the reply has entries. With zero entries they stay null and the
					// copy loop does not run.
					ScoreWorker highScores = new ScoreWorker(false);
					int code = -1;

					try {
						input.readUTF();
						input.readInt();
						highScores.userRank = input.readInt();
						input.readInt();
						int highScoreCount = input.readInt();
						code = highScoreCount;

						Vector ranks = new Vector();
						Vector userNames = new Vector();
						Vector values = new Vector();
						Vector names = new Vector();
						// Entries are gathered into vectors first. A truncated stream therefore
						// throws, and code becomes -1, before the holder arrays are touched.
						for (int entry = 0; entry < highScoreCount; ++entry) {
							ranks.addElement(new Integer(input.readInt()));
							userNames.addElement(input.readUTF());
							values.addElement(new Integer(input.readInt()));
							names.addElement(input.readUTF());
						}

						if (highScoreCount > highScores.highScoreCount) {
							highScores.highScoreRanks = new int[highScoreCount];
							highScores.highScoreUserNames = new String[highScoreCount];
							highScores.highScoreValues = new int[highScoreCount];
							highScores.highScoreNames = new String[highScoreCount];
						}
						highScores.highScoreCount = highScoreCount;

						int index = 0;
						while (index < highScores.highScoreCount) {
							highScores.highScoreRanks[index] = ((Integer) ranks.elementAt(index)).intValue();
							highScores.highScoreUserNames[index] = (String) userNames.elementAt(index);
							highScores.highScoreValues[index] = ((Integer) values.elementAt(index)).intValue();
							highScores.highScoreNames[index] = (String) names.elementAt(index);
							++index;
						}
					} catch (IOException ignored) {
						code = -1;
					} finally {
						closeQuietly(input, null, connection);
					}

					// code greater than -1 means the whole table was read. An empty table still
					// counts as success and shows a fixed hint message.
					if (code > -1 && !this.stopped) {
						if (highScores.highScoreCount > 0) {
							StringBuffer message = new StringBuffer();

							for (int i = 0; i < highScores.highScoreCount; ++i) {
								if (i > 0) {
									message.append("\n");
								}

								StringBuffer prefix = new StringBuffer();
								prefix.append("");
								prefix.append(highScores.highScoreRanks[i]);
								prefix.append(". ");
								StringBuffer suffix = new StringBuffer();
								suffix.append(" ");
								suffix.append(GameScreen.formatTime(highScores.highScoreValues[i]));
								// Each line is "rank. ", then the user name, then a space and the
								// formatted value. For example, rank 3 gives the prefix "3. ". The
								// name is fitted between prefix and suffix by truncateWithSuffix.
								message.append(GameScreen.truncateWithSuffix(requestHandler, requestHandler.largeFont, prefix.toString(), highScores.highScoreUserNames[i], suffix.toString(), 152));
							}

							message.append("\n");
							if (highScores.userRank > 0) {
								message.append(requestHandler.hintTable[97]);
								// A positive user rank is also stored as the handler's selected
								// item.
								requestHandler.selectedItem = highScores.userRank;
							} else {
								message.append(requestHandler.hintTable[98]);
							}

							requestHandler.message = message.toString();
						} else {
							requestHandler.message = requestHandler.hintTable[83];
						}

						// Setting both the return and failure targets to okState means any path
						// out of the result screen goes to okState.
						requestHandler.returnAction = requestHandler.okState;
						requestHandler.onlineFailState = requestHandler.okState;
						requestHandler.showResult();
					} else if (!this.stopped) {
						requestHandler.nextState = 43;
					}
				} else if (!this.stopped) {
					requestHandler.nextState = 43;
				}
			} else if (requestType == NICKNAME_REQUEST) {
				StringBuffer nickname = new StringBuffer();
				int code = lookupUserProp("nickname", nickname);
				if (!this.stopped) {
					// The special code -40 returns to returnAction. Every other non-positive code,
					// including 0 from a failed exchange, goes to onlineFailState. Only a positive
					// code stores the nickname.
					if (code <= 0) {
						if (code == -40) {
							requestHandler.nextState = requestHandler.returnAction;
						} else {
							requestHandler.nextState = requestHandler.onlineFailState;
						}
					} else {
						requestHandler.nickname = nickname.toString();
						requestHandler.nextState = requestHandler.okState;
					}
				}
			} else {
				if (requestType == RECOMMEND_GAME) {
					prefetchNickname(requestHandler);
					DataOutputStream output = null;
					HttpConnection connection = null;
					DataInputStream input = null;
					Vector result = null;

					try {
						connection = openConnection();
						output = openRequest(connection, 1);
						output.writeUTF("M7RecommendGame");
						input = readResponse(connection);
						int resultCode = input.readInt();
						if (resultCode > 0) {
							int count = input.readInt();
							// A negative count is treated as a malformed reply by throwing, which
							// leaves result null and sends the handler back to returnAction.
							if (count < 0) {
								throw new IOException();
							}
							result = new Vector();
							for (int i = 0; i < count; ++i) {
								result.addElement(input.readUTF());
							}
						}
					} catch (Exception ignored) {
						result = null;
					} finally {
						closeQuietly(input, output, connection);
					}

					if (!this.stopped) {
						if (result != null) {
							requestHandler.returnAction = requestHandler.okState;
							requestHandler.onlineFailState = requestHandler.okState;
							requestHandler.showResult();
						} else {
							requestHandler.nextState = requestHandler.returnAction;
						}
					}
				} else if (requestType == ADD_HIGH_SCORE) {
					String extra = null;
					prefetchNickname(requestHandler);
					DataOutputStream output = null;
					HttpConnection connection = null;
					DataInputStream input = null;
					StringBuffer result = new StringBuffer();
					// This stays -1 when any step fails, so only a code read from the server
					// reaches the success branch.
					int resultCode = -1;
					int startIndex = requestParams.indexOf("|");
					// The second bar is searched only after the first, so "100|board|extra" gives
					// score 100, board "board" and extra "extra".
					int midIndex = requestParams.indexOf("|", startIndex + 1);
					// For "1500|x", startIndex is 4 and midIndex is -1, giving score 1500, board
					// "x" and no extra. A missing extra is sent as an empty string.
					int score = Integer.parseInt(requestParams.substring(0, startIndex));
					String board;
					if (midIndex != -1) {
						board = requestParams.substring(startIndex + 1, midIndex);
						extra = requestParams.substring(midIndex + 1);
					} else {
						board = requestParams.substring(startIndex + 1);
					}

					try {
						connection = openConnection();
						output = openRequest(connection, 1);
						output.writeUTF("addHighScore");
						output.writeInt(score);

						String name = board;
						if (name == null) {
							name = "";
						}

						output.writeUTF(name);
						if (extra == null) {
							extra = "";
						}

						output.writeUTF(extra);
						input = readResponse(connection);
						resultCode = input.readInt();
						result.append(input.readUTF());
					} catch (Exception ignored) {
					} finally {
						closeQuietly(input, output, connection);
					}

					if (!this.stopped) {
						if (resultCode >= 0) {
							String message = result.toString();
							// When the handler has a pending score, success clears the offset and
							// moves to state 44 without showing the server text. Otherwise the
							// text is shown through showResult.
							if (requestHandler.pendingScore != -1) {
								requestHandler.setOffset(-1, -1);
								requestHandler.nextState = 44;
							} else {
								requestHandler.message = message;
								requestHandler.setOffset(-1, -1);
								requestHandler.returnAction = requestHandler.okState;
								requestHandler.onlineFailState = requestHandler.okState;
								requestHandler.showResult();
							}
						} else {
							// On failure the offset is restored from the handler's last score and
							// chapter before returning.
							requestHandler.setOffset(requestHandler.lastScore, requestHandler.lastChapter);
							requestHandler.nextState = requestHandler.returnAction;
						}
					}
				} else if (requestType == REGISTER_USER) {
					// For "ann|pw", separatorIndex is 3, giving name "ann" and password "pw". A
					// bar at index 0 keeps the whole string as the name, and the password is
					// written only when one was split off.
					int separatorIndex = requestParams.lastIndexOf('|');
					String password = null;
					String name;
					if (separatorIndex > 0) {
						name = requestParams.substring(0, separatorIndex);
						password = requestParams.substring(separatorIndex + 1);
					} else {
						name = requestParams;
					}

					DataInputStream input = null;
					HttpConnection connection = null;
					DataOutputStream output = null;
					StringBuffer result = new StringBuffer();
					// A failed request keeps -1, so it is not read as 0, the server's "already registered".
					int resultCode = -1;

					try {
						connection = openConnection();
						output = openRequest(connection, 1);
						output.writeUTF("REGISTERUSER");
						output.writeUTF(name);
						if (password != null) {
							output.writeUTF(password);
						}

						input = readResponse(connection);
						resultCode = input.readInt();
						result.append(input.readUTF());
					} catch (Exception ignored) {
					} finally {
						closeQuietly(input, output, connection);
					}

					if (!this.stopped) {
						String message = result.toString();
						// Non-positive codes return to returnAction with the code in selectedItem,
						// and 0 also marks the user registered. A positive code moves to okState
						// and calls saveRecordB(-1).
						if (resultCode <= 0) {
							if (resultCode == 0) {
								requestHandler.registered = true;
							}

							requestHandler.selectedItem = resultCode;
							requestHandler.message = message;
							requestHandler.nextState = requestHandler.returnAction;
						} else {
							requestHandler.message = message;
							requestHandler.nextState = requestHandler.okState;
							requestHandler.saveRecordB(-1);
						}
					}
				} else if (requestType == RATE_GAME) {
					int rate = 0;
					String extra = null;
					prefetchNickname(requestHandler);
					// A bar would split off extra text to send after the rating. Without one, the
					// whole string is parsed as the rating.
					int ratePos = requestParams.indexOf("|");
					if (ratePos != -1) {
						rate = Integer.parseInt(requestParams.substring(0, ratePos));
						extra = requestParams.substring(ratePos + 1);
					} else {
						rate = Integer.parseInt(requestParams);
					}

					// Any failure leaves 0, which is handled like a refusal and returns to
					// returnAction.
					int resultCode = 0;
					DataOutputStream output = null;
					DataInputStream input = null;
					HttpConnection connection = null;

					try {
						connection = openConnection();
						output = openRequest(connection, 1);
						output.writeUTF("RATEGAME");
						output.writeInt(rate);
						if (extra != null) {
							output.writeUTF(extra);
						}

						input = readResponse(connection);
						resultCode = input.readInt();
					} catch (Exception ignored) {
						resultCode = 0;
					} finally {
						closeQuietly(input, output, connection);
					}

					if (!this.stopped) {
						if (resultCode <= 0) {
							requestHandler.nextState = requestHandler.returnAction;
						} else {
							// On success the item is zero-based, so rating 4 selects item 3.
							requestHandler.selectedItem = rate - 1;
							requestHandler.returnAction = requestHandler.okState;
							requestHandler.onlineFailState = requestHandler.okState;
							requestHandler.showResult();
						}
					}
				}
			}
		}
	}

	/**
	 * Runs one LookupUserProp exchange for "nickname" on the worker thread before the caller's own
	 * request. Failures return without changing anything.
	 */
	private void prefetchNickname(GameScreen canvas) {
		StringBuffer nickname = new StringBuffer();
		int result = lookupUserProp("nickname", nickname);
		if (!this.stopped && result > 0) {
			nickname.toString();
		}
	}
}
