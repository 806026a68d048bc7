package wrc3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static wrc3d.GameDriver.*;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import community.CommunityServer;

/**
 * The online community (OPERATORCOMMUNITY IPC, UNITYDEPLOYED 3): the game's own requests and reply parsing against the
 * server stand-in on a free port, in order (each test goes on from where the previous one left the game).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {
	static CommunityServer server;
	static int port;
	static GameDriver g;

	@BeforeClass
	public static void start() throws Exception {
		server = new CommunityServer(0);
		server.start();
		port = server.getPort();
		post("rival", "REGISTERUSER", "CD");
		g = GameDriver.start("UNITYENTRYPOINT: http://127.0.0.1:" + port + "/", "OPERATORCOMMUNITY: IPC", "UNITYDEPLOYED: 3");
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	/** Another user's request, written as the game writes its own. */
	static void post(String user, String command, Object... args) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
		c.setDoOutput(true);
		DataOutputStream out = new DataOutputStream(c.getOutputStream());
		out.writeInt(90001); out.writeUTF(user); out.writeInt(1); out.writeInt(1); out.writeUTF("en"); out.writeInt(0); out.writeInt(1);
		out.writeUTF(command);
		for (Object a : args) if (a instanceof String) out.writeUTF((String) a); else out.writeInt((Integer) a);
		assertEquals(200, c.getResponseCode());
		c.getInputStream().close();
	}

	/** Keys through the boot (language, sound off, intro) until phase. */
	static void bootTo(int phase) throws Exception {
		assertTrue(waitFor(() -> {
			try {
				int p = g.getInt("phase");
				if (p >= phase) return true;
				if (p == 4) g.key(SOFT_RIGHT);
				else if (p >= 2 || g.getInt("fadeLevel") >= 3000) g.key(FIRE);
				return false;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, 20000));
	}

	static void type(int... keys) throws Exception {
		for (int k : keys) g.key(k);
	}

	/** Waits for the network thread (WRC3D.run) to end its job. */
	static void served() throws Exception {
		Thread.sleep(150);
		assertTrue(g.waitFor("frameBusy", -1, 5000));
	}

	/** Back to the main menu (the reply screens 22 and 25 leave on the left soft key). */
	static void menu() throws Exception {
		for (int i = 0; i < 6 && g.get("currentScreen") != g.get("backMenu"); i++) {
			int screen = g.getInt("currentScreen.colorRed");
			g.key(screen == 22 || screen == 25 ? SOFT_LEFT : SOFT_RIGHT);
		}
		assertSame(g.get("backMenu"), g.get("currentScreen"));
	}

	/** Main menu, right to the entry labelled label, confirm. */
	static void open(int label) throws Exception {
		menu();
		for (int i = 0; i < 12 && g.getInt("backMenu.children." + g.getInt("backMenu.colorBlue") + ".pitch") != label; i++) {
			g.key(RIGHT);
			g.waitFor("pendingAction3", 0, 2000);
		}
		g.key(FIRE);
	}

	/** The online page (characterGrid): entry 0 global scores, 1 rally times (then the rally), 2 rating (then the mark). */
	static void online(int entry, int choice) throws Exception {
		open(75);
		assertSame(g.get("characterGrid"), g.get("currentScreen"));
		g.keys(DOWN, entry);
		g.key(FIRE);
		if (entry > 0) {
			g.keys(DOWN, choice);
			g.key(FIRE);
		}
		served();
	}

	@Test
	public void a_loginWithoutNicknameRegistersTheTypedName() throws Exception {
		bootTo(6);
		assertEquals(7, g.getInt("subState")); // LookupUserProp answered -40: register offer, not the failure screen 5
		assertFalse((Boolean) g.get("nameChecked"));
		g.key(FIRE);
		assertEquals(1, g.getInt("subState"));
		type('2', '2', '2', '3'); // multi-tap: ABC2 thrice -> C, DEF3 -> D
		g.key(SOFT_LEFT);
		assertTrue(g.waitFor("subState", 3, 5000)); // the server's error reply: error screen, back to the entry
		assertEquals("Name CD is taken", g.get("dialogText"));
		g.key(SOFT_RIGHT);
		assertEquals(1, g.getInt("subState"));
		type('4'); // GHI4 -> G
		g.key(SOFT_LEFT);
		assertTrue(g.waitFor("subState", 2, 5000));
		assertEquals("Registered as CDG", g.get("dialogText"));
		assertEquals("CDG", g.get("playerName"));
		assertEquals("CDG", invoke(g.midlet, "getNickname")); // a known nickname now
		assertTrue((Boolean) g.get("nameChecked"));
		// the nickname job puts the server's name in place of the whole stored one
		char[] stored = (char[]) g.get("player.charBuffer");
		"ABCDEFGHIJKLMNO".getChars(0, 15, stored, 0);
		g.set("frameBusy", 6);
		invoke(g.midlet, "run");
		assertEquals("CDG", new String(stored).trim());
		bootTo(11);
		assertTrue(g.waitFor("loadPhase", 1, 3000));
		g.key(FIRE);
		assertTrue(g.waitFor("loadPhase", 3, 3000));
	}

	@Test
	public void b_afterARaceTheTimeIsUploadedToTheRallyTable() throws Exception {
		open(143); // arcade: rally, track, car
		assertTrue(waitFor(() -> { // the loading screens wait for a key
			try {
				if (g.getInt("clock") > 0) return true;
				g.key(FIRE);
				return false;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, 20000));
		g.set("clock", 90100);
		g.call("setGameState", 4); // the game's own race end
		int time = g.getInt("lastTime2");
		assertEquals(g.getInt("bestTime"), time);
		assertTrue((Boolean) g.get("confirmPending"));
		Thread.sleep(600);
		g.key(SOFT_LEFT); // results
		Thread.sleep(600);
		g.key(g.getInt("stage") == 4 ? SOFT_RIGHT : SOFT_LEFT); // lost: back to the menus; won: on to the name page
		Thread.sleep(600);
		g.key(SOFT_LEFT); // either offers the upload
		assertEquals(4, g.getInt("gameMode2")); // "upload your time?"
		g.key(SOFT_LEFT);
		served();
		assertSame(g.get("nodeHead"), g.get("currentScreen"));
		assertTrue((Boolean) g.get("actionPending"));
		assertEquals("Rank 1 of 1", g.get("hintTextExtra"));
		assertEquals(0, g.getInt("player.colorRed"));
	}

	@Test
	public void c_leaderboardsShowTheServerRowsWithThePlayerMarked() throws Exception {
		post("rival", "addHighScore", 45000, "", "");
		post("ann", "addHighScore", 30000, "", "");
		post("rival", "addHighScore", 80000, "rally" + g.getInt("level.childCount"), "");
		post("ann", "addHighScore", 70000, "rally" + g.getInt("level.childCount"), "");
		online(0, 0);
		assertSame(g.get("confirmPanel"), g.get("currentScreen"));
		assertEquals(2, g.getInt("resetCounter"));
		assertArrayEquals(new Object[] { "CD", "ann", null, null, null, null, null, null, null, null }, (Object[]) g.get("menuLabels"));
		assertArrayEquals(new long[] { 45000, 30000, 0, 0, 0, 0, 0, 0, 0, 0 }, (long[]) g.get("times"));
		assertArrayEquals(new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 }, (int[]) g.get("ids"));
		assertEquals(0, g.getInt("selectedId")); // no score of the player's
		online(1, g.getInt("level.childCount"));
		assertSame(g.get("frameHead"), g.get("currentScreen"));
		assertEquals("rally" + g.getInt("level.childCount"), g.get("confirmText"));
		assertArrayEquals(new Object[] { "ann", "CDG", "CD" }, java.util.Arrays.copyOf((Object[]) g.get("menuLabels"), 3));
		assertEquals(g.getInt("lastTime2"), ((long[]) g.get("times"))[1]);
		assertEquals(2, g.getInt("selectedId")); // the player's rank: row 2 is marked
	}

	@Test
	public void d_rateTheGame() throws Exception {
		online(2, 1); // the second mark: 4
		assertSame(g.get("confirmPage"), g.get("currentScreen"));
		assertEquals(4, g.getInt("pendingValue"));
		assertTrue((Boolean) g.get("actionPending"));
		assertEquals(((String[]) g.get("strings"))[271] + ".", g.get("hintText"));
	}

	@Test
	public void e_withTheServerStoppedEachRequestFailsAndTheGameGoesOn() throws Exception {
		server.stop();
		assertNull(invoke(g.midlet, "getNickname")); // not -40: the login would show screen 5 and play offline
		assertTrue((Boolean) g.get("nameChecked"));
		online(0, 0);
		assertTrue((Boolean) g.get("overflowed"));
		assertFalse((Boolean) g.get("actionPending"));
		online(2, 0);
		assertTrue((Boolean) g.get("overflowed"));
		// a time waiting for upload, as the race end leaves it: the failure keeps it in the profile
		g.set("confirmPending", true);
		g.set("lastTime2", 64000);
		g.set("level.childCount", 3);
		menu();
		g.key(SOFT_LEFT); // on the main menu: the offer
		assertEquals(4, g.getInt("gameMode2"));
		g.key(SOFT_LEFT);
		served();
		assertSame(g.get("nodeHead"), g.get("currentScreen"));
		assertTrue((Boolean) g.get("overflowed"));
		assertEquals(2, g.getInt("player.colorRed"));
		assertEquals(64000, g.getInt("player.alongDist"));
		assertEquals(3, g.getInt("player.accumulatedBytes"));
		menu(); // the game goes on
	}

	@Test
	public void f_failedUploadsAreSentBeforeTheNextRequest() throws Exception {
		server = new CommunityServer(port); // the server is back, with nothing stored
		server.start();
		g.set("player.colorRed", 3); // a failed score upload too (bit 1, score in bodyColor)
		g.set("player.bodyColor", 1234);
		online(1, 3);
		assertEquals(0, g.getInt("player.colorRed"));
		assertEquals(1, g.getInt("resetCounter"));
		assertEquals(64000, ((long[]) g.get("times"))[0]);
		assertEquals(1, g.getInt("selectedId"));
		online(0, 0);
		assertEquals(1234, ((long[]) g.get("times"))[0]);
		assertEquals("player1", ((Object[]) g.get("menuLabels"))[0]); // no nickname on the new server
	}
}
