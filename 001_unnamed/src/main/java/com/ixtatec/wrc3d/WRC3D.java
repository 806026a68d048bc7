/*
 * Runs a MIDlet that either shows a start-of-session ad through VservManager or starts the game
 * canvas, and also serves as a Runnable worker for network and storage requests that the canvas
 * queues. The canvas sets game.pendingCommand, and run dispatches on that value. It calls Actor
 * helpers for property reads, requests and streams, then writes the results back into canvas
 * fields and dialogs. Static flags keep each ad flow from being launched more than once per
 * process.
 */
package com.ixtatec.wrc3d;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

import unnamed.Actor;
import unnamed.GameCanvas;

/**
 * Main application entry point.
 */
public class WRC3D extends MIDlet implements Runnable {
	/** Game logic / rendering canvas. */
	private GameCanvas game;
	/** Flag indicating whether the stored nickname has been loaded. */
	public boolean nicknameLoaded;
	/** Flag indicating whether the main app loop has started. */
	public boolean mainAppStarted;

	/**
	 * Ad settings, built afresh each time an ad flow starts and shared statically along with
	 * vservMidlet.
	 */
	static Hashtable configHashTable;
	static MIDlet vservMidlet;
	/**
	 * Guards so that startApp and the failure path of startMainApp each build and show their ad
	 * only once; nothing here resets them.
	 */
	static boolean isStartInstanceRunning;
	static boolean isEndInstanceRunning;

	public final void setLanguage(String language) {
		Actor.setLanguage(this, language);
	}

	/** Destroy the app. */
	public void destroyApp(boolean unconditional) {
		game.tickFrame();
	}

	/** Pause the app. */
	public void pauseMainApp() {
		game.hideNotify();
	}

	/**
	 * Runs at most once per instance because the flag is set before the read, so a failed read is
	 * not retried. A stored nickname that differs from playerName2 replaces it and is copied into
	 * lastActor.charBuffer after the first 15 slots are cleared. lastActor is saved once per
	 * copied character.
	 */
	public final void loadNickname() {
		if (!nicknameLoaded) {
			nicknameLoaded = true;
			StringBuffer stringBuffer = new StringBuffer();
			if (Actor.readProperty("nickname", stringBuffer) > 0
					&& !stringBuffer.toString().equals(game.playerName2)) {
				game.playerName2 = stringBuffer.toString();

				int i;
				for (i = 0; i < 15; ++i) {
					game.lastActor.charBuffer[i] = 0;
				}

				for (i = 0; i < game.playerName2.length(); ++i) {
					game.lastActor.charBuffer[i] = game.playerName2.charAt(i);
					game.lastActor.save();
				}
			}

		}
	}

	/**
	 * Retries up to two queued requests flagged in lastActor.pendingFlags: bit 1 sends
	 * nicknameKey, and bit 2 sends nicknameTarget with the menu label at menuIndex. A bit is
	 * cleared only on a positive result, so failures stay pending for the next run, and lastActor
	 * is saved either way.
	 */
	public final void sendPendingRequests() {
		if ((game.lastActor.pendingFlags & 1) > 0) {
			StringBuffer stringBuffer = new StringBuffer();
			if (Actor.sendRequestWith(game.lastActor.nicknameKey, null, null,
					stringBuffer) > 0) {
				// ANDing with -2 (binary ...11111110) clears only bit value 1; the -3 below clears
				// only bit value 2.
				game.lastActor.pendingFlags &= -2;
			}
		}

		if ((game.lastActor.pendingFlags & 2) > 0) {
			StringBuffer stringBuffer = new StringBuffer();
			if (Actor.sendRequestWith(game.lastActor.nicknameTarget,
					game.menuLabels[game.lastActor.menuIndex], null,
					stringBuffer) > 0) {
				game.lastActor.pendingFlags &= -3;
			}
		}

		game.lastActor.save();
	}

	/**
	 * Returns the stored nickname on a positive read, an empty string when the status is -40, and
	 * null for any other status or exception. nicknameValid changes only in the first two cases.
	 */
	public final String getNickname() {
		try {
			StringBuffer stringBuffer = new StringBuffer();
			int status = Actor.readProperty("nickname", stringBuffer);
			if (status > 0) {
				game.nicknameValid = true;
				return stringBuffer.toString();
			}

			if (status == -40) {
				game.nicknameValid = false;
				return "";
			}
		} catch (Exception exception) {
		}

		return null;
	}

	/**
	 * Start the main app. If starting fails, the end-of-session ad is shown
	 * instead.
	 */
	public void startMainApp() {
		// The first call starts the canvas timer, and later calls resume it through showNotify.
		// Any Error or Exception from either path leads to the end-of-session ad instead.
		try {
			if (!mainAppStarted) {
				mainAppStarted = true;
				game.updateTimer();
			} else {
				game.showNotify();
			}
		} catch (Error error) {
			vservMidlet = this;
			// Only the first failure shows the end ad; later failures return without doing
			// anything.
			if (isEndInstanceRunning) {
				return;
			}
			isEndInstanceRunning = true;
			configHashTable = new Hashtable();
			configHashTable.put("staticAdOnlyOnFailure", "false");
			configHashTable.put("zoneId", "YOUR_ZONE_ID");
			configHashTable.put("viewMandatory", "true");
			configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
			configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
			configHashTable.put("staticAdPosition", "0");
			configHashTable.put("staticAdTemplate", "staticAd_end.txt");
			configHashTable.put("showAds", "true");
			new VservManager(vservMidlet, configHashTable).showAtEnd();
		} catch (Exception exception) {
			vservMidlet = this;
			if (isEndInstanceRunning) {
				return;
			}
			isEndInstanceRunning = true;
			configHashTable = new Hashtable();
			configHashTable.put("staticAdOnlyOnFailure", "false");
			configHashTable.put("zoneId", "YOUR_ZONE_ID");
			configHashTable.put("viewMandatory", "true");
			configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
			configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
			configHashTable.put("staticAdPosition", "0");
			configHashTable.put("staticAdTemplate", "staticAd_end.txt");
			configHashTable.put("showAds", "true");
			new VservManager(vservMidlet, configHashTable).showAtEnd();
		}
	}

	/**
	 * Closes the given streams and connection, ignoring any errors.
	 */
	public static void closeQuietly(HttpConnection connection, DataOutputStream output,
			DataInputStream input) {
		// Each close has its own try so that one failing close does not skip the rest; the order
		// is output, then input, then the connection.
		if (output != null) {
			try {
				output.close();
			} catch (Exception exception) {
			}
		}

		if (input != null) {
			try {
				input.close();
			} catch (Exception exception) {
			}
		}

		if (connection != null) {
			try {
				connection.close();
			} catch (Exception exception) {
			}
		}

	}

	/**
	 * Initialize the app.
	 */
	public final void initFromAppProperties() {
		String deployed = this.getAppProperty("UNITYDEPLOYED");
		boolean demoMode;
		// demoMode is true only when the property is exactly "Y".
		if (this.getAppProperty("UNITYDEMOMODE") != null
				&& this.getAppProperty("UNITYDEMOMODE").equals("Y")) {
			demoMode = true;
		} else {
			demoMode = false;
		}

		// With an operator property and no demo mode, network availability or offline mode sets
		// exiting and clears guestMode. A MIDP-limited device without either goes to an English
		// guest login, and a device with none of the three also sets exiting.
		if (this.getAppProperty("OPERATORCOMMUNITY") != null && !demoMode) {
			GameCanvas.setOperator(this.getAppProperty("OPERATORCOMMUNITY"));
			if (GameCanvas.isNetworkAvailable()
					|| GameCanvas.isMidpLimited()
					|| GameCanvas.isOfflineMode()) {
				if (GameCanvas.isNetworkAvailable()
						|| GameCanvas.isOfflineMode()) {
					game.exiting = true;
					game.guestMode = false;
				} else {
					game.needLogin = true;
					game.guestMode = true;
					Actor.setLanguage(this, "en");
					game.showLoginScreen();
				}
			} else {
				game.exiting = true;
				game.guestMode = false;
			}
		} else {
			game.exiting = true;
			game.needLogin = false;
		}

		// UNITYDEPLOYED is read as a bit mask, where bit 1 enables hasDialog and bit 2 enables
		// hasLeader; for example "3" sets both and "2" sets only hasLeader. A non-numeric value
		// leaves both flags unchanged and clears guestMode.
		if (deployed != null && !demoMode) {
			try {
				int flags = Integer.parseInt(deployed);
				game.hasDialog = false;
				game.hasLeader = false;
				if ((flags & 1) > 0) {
					game.hasDialog = true;
				}

				if ((flags & 2) > 0) {
					game.hasLeader = true;
				}
			} catch (NumberFormatException
					exception) {
				game.guestMode = false;
			}
		}
	}

	public void run() {
		try {
			// Queued lastActor requests are retried before every command.
			this.sendPendingRequests();
			String name;
			StringBuffer response;
			int result;
			DataInputStream input;
			HttpConnection connection;
			switch (game.pendingCommand) {
			case 0:
				String rawName = game.playerName2;
				String body = game.requestBody;
				response = new StringBuffer();
				// The name is trimmed before sending and stored only on success. The body is sent
				// only when offline mode or the network is available.
				name = rawName.trim();
				if (GameCanvas.isOfflineMode()
						|| GameCanvas.isNetworkAvailable()) {
					result = Actor.sendRequest(name, body, response);
				} else {
					result = Actor.sendRequest(name, null, response);
				}

				if (result > 0) {
					game.showMessage(response.toString(), false);
					game.playerName2 = name;
					game.connecting = true;
				} else {
					String message = new String(response.toString());
					game.showMessage(message, true);
				}
				break;
			case 1:
			case 9:
				response = new StringBuffer();
				result = Actor.sendRequestWith(game.pendingAction,
						game.pendingText2, null, response);
				// Zero counts as success here, unlike the > 0 tests elsewhere; any negative result
				// shows text with -1 and null.
				if (result >= 0) {
					game.showText(result, response.toString());
				} else {
					game.showText(-1, null);
				}
				break;
			case 2:
				int actionResult = Actor.sendAction(game.pendingAction, null);
				game.setMessage(actionResult);
				break;
			case 3:
				this.loadNickname();
				game.busy3 = false;
				input = Actor.openStream(0, game.retries, (String) null);
				boolean failed = false;
				int loaded = 0;
				if (input != null) {
					Actor table = new Actor(false, false, false);
					int status = table.readFrom(input);
					// A negative status from readFrom leaves loaded at 0, so every slot gets
					// default values. The count is capped at retries, the number of slots filled.
					// For example, with retries 10 and count 4, slots 0-3 take table values and
					// slots 4-9 get a null label, time 0 and rank i+1.
					if (status > -1) {
						loaded = table.count;
						if (loaded > game.retries) {
							loaded = game.retries;
						}
					}

					game.dialogTimer = loaded;
					game.lastStage = table.stage;

					for (int i = 0; i < game.retries; ++i) {
						if (i < loaded) {
							game.scores[i] = table.ranks[i];
							game.times2[i] = table.times[i];
							if (table.names[i] != null) {
								game.labelTexts[i] = table.names[i];
							} else {
								game.labelTexts[i] = null;
							}
						} else {
							game.labelTexts[i] = null;
							game.times2[i] = 0L;
							game.scores[i] = i + 1;
						}
					}
				} else {
					failed = true;
				}

				// Only a null stream counts as failure; a stream whose parse failed still starts
				// the dialog as successful, with zero rows.
				if (failed) {
					game.startDialog(false);
				} else {
					game.startDialog(true);
				}
				break;
			case 5:
				DataOutputStream request = null;
				DataInputStream reply = null;
				connection = null;

				// The request sends the command name and an empty argument. The reply is a
				// positive int, then a pair count, then that many UTF key/value pairs.
				try {
					connection = Actor.openConnection();
					request = Actor.openOutput(connection, 1);
					request.writeUTF("M7GetUserStats");
					request.writeUTF("");
					reply = Actor.openInput(connection);
					if (reply.readInt() > 0) {
						result = reply.readInt();
						Hashtable stats = new Hashtable(result);

						for (int i = 0; i < result; ++i) {
							stats.put(reply.readUTF(), reply.readUTF());
						}

						if (stats.size() == 0) {
							game.updateDialog(false, false);
						} else {
							if (stats.get("avgScore") != null) {
								stats.get("avgScore");
							}

							if (stats.get("bestRank") != null) {
								stats.get("bestRank");
							}

							if (stats.get("gamesPlayed") != null) {
								stats.get("gamesPlayed");
							}

							if (stats.get("notCompleted") != null) {
								stats.get("notCompleted");
							}

							if (stats.get("lastPlay") != null) {
								stats.get("lastPlay");
							}

							if (stats.get("highScore") != null) {
								String.valueOf(stats.get("highScore"));
							}
						}

						// A non-positive first int skips every updateDialog call on this path.
						game.updateDialog(true, false);
					}
				} catch (Exception e) {
					// Any I/O or parse exception reports an error, and the finally block closes
					// whatever was opened.
					game.updateDialog(false, true);
				} finally {
					closeQuietly(connection, request, reply);
				}
				break;
			case 6:
				// busy3 is cleared during the read and set again afterwards, whatever the result.
				game.busy3 = false;
				response = new StringBuffer();
				result = Actor.readProperty("nickname", response);
				game.busy3 = true;
				if (result > 0) {
					game.showNickname(response.toString());
				} else {
					game.showNickname((String) null);
				}
				break;
			case 7:
				game.busy3 = false;
				// Loads the same table as command 3, but passes infoText to openStream and
				// finishes through startTransition instead of startDialog.
				input = Actor.openStream(0, game.retries, game.infoText);
				int received = 0;
				if (input != null) {
					Actor table = new Actor(false, false, false);
					int status = table.readFrom(input);
					if (status > -1) {
						received = table.count;
						if (received > game.retries) {
							received = game.retries;
						}
					}

					game.dialogTimer = received;
					game.lastStage = table.stage;

					for (int i = 0; i < game.retries; ++i) {
						if (i < received) {
							game.scores[i] = table.ranks[i];
							game.times2[i] = table.times[i];
							if (table.names[i] != null) {
								game.labelTexts[i] = table.names[i];
							} else {
								game.labelTexts[i] = null;
							}
						} else {
							game.labelTexts[i] = null;
							game.times2[i] = 0L;
							game.scores[i] = i + 1;
						}
					}

					game.startTransition(true);
				} else {
					game.startTransition(false);
				}
				break;
			case 8:
				// Overwrites the stored nickname and resets the canvas username.
				Actor.setValue("nickname", "UNKNOWN");
				game.resetUsername();
			}
		} catch (Exception exception) {
			// The pending command stays set when the request fails.
			return;
		}

		try {
			// Marks no command as pending once dispatch finishes, including for values that match
			// no case.
			game.pendingCommand = -1;
		} catch (Exception exception) {
		}

	}

	/**
	 * Pause the app when necessary.
	 */
	public void pauseApp() {
		// Pauses are ignored until VservManager.startMainApp allows the main app to run.
		if(!VservManager.startMainApp) {
			return;
		}
		this.pauseMainApp();
	}

	/**
	 * Builds the canvas; this must run before the lifecycle and request methods that dereference
	 * game.
	 */
	public void constructorMainApp() {
		this.nicknameLoaded = false;
		this.mainAppStarted = false;
		this.game = new GameCanvas(this);

		this.mainAppStarted = false;
	}

	protected void startApp() {
		// Once VservManager.startMainApp is set, the game starts or resumes; before that, the
		// start ad is shown at most once.
		if (VservManager.startMainApp) {
			startMainApp();
		} else {
			if (isStartInstanceRunning) {
				return;
			}
			isStartInstanceRunning = true;
			configHashTable = new Hashtable();
			configHashTable.put("staticAdOnlyOnFailure", "false");
			configHashTable.put("staticAdTemplate", "staticAd_start.txt");
			configHashTable.put("zoneId", "YOUR_ZONE_ID");
			configHashTable.put("viewMandatory", "true");
			configHashTable.put("staticAdPosition", "0");
			configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
			configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
			configHashTable.put("showAds", "true");
			new VservManager(this, configHashTable).showAtStart();
		}
	}

}
