package wrc3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static wrc3d.GameDriver.*;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The arcade race, offline, in name order. The race is driven with the keys (the car drives forward by itself, left
 * and right steer); the one test-only speed-up: from the pause menu the player's car is put further down the stage
 * with the game's own respawn (prepareAnimation), also when it is stuck, and the start countdown is shortened by
 * setting clock.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ArcadeRaceTest {
	static GameDriver g;

	@BeforeClass
	public static void start() throws Exception {
		g = GameDriver.start("OPERATORCOMMUNITY:");
		g.toMainMenu(SOFT_RIGHT); // sound off
	}

	/** Main menu > Arcade: the car page. */
	static void arcade() throws Exception {
		while (g.getInt("backMenu.children." + g.getInt("backMenu.colorBlue") + ".pitch") != 143) {
			g.key(RIGHT);
			Thread.sleep(200);
		}
		g.key(FIRE);
		assertSame(g.get("gameMode"), g.get("currentScreen"));
	}

	/** Puts the player's car on track point p, at rest, and lets the countdown end within 0.1 s. */
	static void placePlayer(int p) throws Exception {
		g.paused(() -> {
			try {
				g.call("prepareAnimation", 0, p); // the game's own respawn
				g.set("clock", Math.max(g.getInt("clock"), 15000));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	/**
	 * Steers toward the track point 3 ahead (left/right held as needed) until the condition holds or the time ends. A car
	 * that makes no headway for 4 s (turned against a wall or a waiting AI car) is put on the next track point.
	 */
	static boolean drive(java.util.function.BooleanSupplier until, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis, moved = System.currentTimeMillis();
		int held = 0, point = g.getInt("cars.0.nearestIndex");
		try {
			while (!until.getAsBoolean() && System.currentTimeMillis() < end) {
				short[] tp = (short[]) g.get("cars.0.trackPoints");
				if (g.getInt("cars.0.nearestIndex") != point) {
					point = g.getInt("cars.0.nearestIndex");
					moved = System.currentTimeMillis();
				} else if (System.currentTimeMillis() - moved > 4000 && g.getInt("gameState") == 1) {
					if (held != 0) g.release(held);
					held = 0;
					placePlayer(point + 1);
					moved = System.currentTimeMillis();
				}
				int t = Math.min(g.getInt("cars.0.nearestIndex") + 3, tp.length / 5 - 1);
				double dx = (tp[t * 5] << 4) - g.getInt("cars.0.posX"), dy = (tp[t * 5 + 1] << 4) - g.getInt("cars.0.posY");
				double a = (((g.getInt("cars.0.heading2") >> 8) - 16384) & 0xffff) * Math.PI / 32768;
				double err = Math.atan2(dx * Math.sin(a) + dy * Math.cos(a), -dx * Math.cos(a) + dy * Math.sin(a));
				int want = err > 0.08 ? LEFT : err < -0.08 ? RIGHT : 0;
				if (want != held) {
					if (held != 0) g.release(held);
					if (want != 0) g.press(want);
					held = want;
				}
				Thread.sleep(30);
			}
		} finally {
			if (held != 0) g.release(held);
		}
		return until.getAsBoolean();
	}

	/** A key on a results screen, once the screen takes keys (400 ms after it opened). */
	static void resultsKey(int key) throws Exception {
		assertTrue(waitFor(() -> atLeast("flags", 400), 2000));
		g.key(key);
	}

	static boolean atLeast(String path, int value) {
		try {
			return g.getInt(path) >= value;
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	public void a_carRallyRaceFinishResultsAndTheBestTimeWithItsName() throws Exception {
		arcade();
		assertEquals(6, g.getInt("gameMode.childCount"));
		g.key(RIGHT);
		g.key(DOWN); // the car's description
		assertEquals(g.get("strings.244"), g.get("currentText"));
		g.key(SOFT_RIGHT);
		assertFalse((Boolean) g.get("busy2"));
		g.key(FIRE);
		assertEquals(1, g.getInt("player.dragX"));
		assertSame(g.get("optionsMenu"), g.get("currentScreen"));
		assertEquals(8, g.getInt("optionsMenu.childCount"));
		assertFalse((Boolean) g.get("optionsMenu.children.1.audioEnabled")); // locked: no unlock bit yet
		g.key(DOWN);
		assertEquals(g.get("strings.215"), g.get("currentText"));
		g.key(SOFT_RIGHT);
		g.key(FIRE);
		assertEquals(0x2000, g.getInt("stateFlags"));
		assertTrue(g.waitFor("gameState", 1, 20000)); // loading stages 0..6 done, the countdown runs
		assertEquals(7, g.getInt("pendingState"));
		assertEquals(3, g.getInt("level.currentFrame")); // 3 AI cars
		assertEquals("[1, ", Arrays.toString((int[]) g.get("byteMap")).substring(0, 4)); // the car chosen, not an AI car's
		assertEquals(1, Arrays.stream((int[]) g.get("byteMap")).filter(car -> car == 1).count());
		assertEquals(97 * 5, ((short[]) g.get("vertices")).length);
		// the road's collision strip: the last rung stands on the last track point, and the last quad's faces stay linked
		int faces = ((Object[]) g.get("animHolder.faceNodes")).length, rung = faces;
		assertEquals(faces - 1, g.getInt("animHolder.faceNodes." + (faces - 2) + ".neighborIndices.1"));
		assertTrue(Math.abs(sideY(rung) + sideY(rung + 1) - sideY(rung - 2) - sideY(rung - 1)) > 100);
		assertTrue(g.getInt("clock") < 15100);
		placePlayer(2);
		assertTrue(drive(() -> atLeast("cars.0.nearestIndex", 6), 15000)); // the car moves down the track
		assertEquals(1, g.getInt("lapCounter")); // the first AI car was put ahead of the player
		assertTrue(g.getInt("cars.1.nearestIndex") > 6);
		assertTrue(g.getInt("bottomMargin") < 35000); // the time limit runs
		placePlayer(84);
		assertTrue(drive(() -> atLeast("gameState", 4), 20000)); // the stage's end is the finish
		assertTrue(g.waitFor("gameState", 4, 1000)); // the results set
		assertEquals(1, g.getInt("cars.0.boneCount"));
		int time = g.getInt("bestTime");
		assertEquals(time, g.getInt("clock") - 15100, 1000);
		assertEquals(time, g.getInt("bestTime2")); // the rally's table will take it
		assertEquals(3, g.getInt("playerPlace")); // the two AI cars not yet placed wait at the stage's end
		resultsKey(FIRE);
		assertEquals(5, g.getInt("stage")); // 3rd place qualifies on rally 0: rally 1 unlocked
		assertEquals(1, g.getInt("counterE"));
		resultsKey(FIRE);
		assertEquals(1, g.getInt("stage")); // the next rally
		resultsKey(FIRE);
		g.screen("creditsMenu"); // the name entry, holding the default name
		g.keys(SOFT_RIGHT, 6);
		for (int k : new int[] { 50, 51, 50, 54 }) g.key(k); // A D A M
		g.key(FIRE);
		g.screen("optionsMenu");
		assertEquals(time, g.getInt("player.costTable.0.0"));
		assertEquals("ADAM", new String((char[]) g.get("player.cellBuf.0.0")).trim());
		assertTrue((Boolean) g.get("optionsMenu.children.1.audioEnabled"));
		g.key(SOFT_RIGHT);
		g.key(SOFT_RIGHT);
		g.screen("backMenu");
		// after a restart: the profile the game wrote, read back by its own loader
		assertEquals(1, ByteBuffer.wrap(record("FFF_profile")).getInt(1));
		((int[]) g.get("player.costTable.0"))[0] = 0;
		g.set("counterE", 0);
		invoke(g.get("player"), "loadProfile");
		assertEquals(time, g.getInt("player.costTable.0.0"));
		assertEquals(1, g.getInt("counterE"));
	}

	static int sideY(int vertex) throws Exception {
		return g.getInt("animHolder.children3." + vertex + ".coinCount2");
	}

	static String places() throws Exception {
		int[] places = new int[4];
		for (int i = 0; i < 4; i++) places[i] = g.getInt("cars." + i + ".rank");
		return Arrays.toString(places);
	}

	static void setCar(int car, int point, int along) throws Exception {
		g.set("cars." + car + ".nearestIndex", point);
		g.set("cars." + car + ".distance2", along);
	}

	@Test
	public void b_placesSplitsAndTheTimeLimit() throws Exception {
		arcade();
		g.key(FIRE); // the car chosen last time
		assertEquals(1, g.getInt("optionsMenu.colorBlue")); // the cursor on the first rally without its bit: rally 1, open now
		g.key(FIRE);
		assertTrue(g.waitFor("gameState", 1, 20000));
		// places: more track points ahead, or further along the same point; a tie shares the place
		g.paused(() -> {
			try {
				g.set("cars.0.nearestIndex", 10);
				setCar(1, 12, 0);
				setCar(2, 8, 5000);
				setCar(3, 8, 0);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		Thread.sleep(200); // before the start the cars stand; the places are counted each frame
		assertEquals("[2, 1, 3, 4]", places());
		assertEquals(2, g.getInt("playerPlace")); // the HUD's n/4
		g.set("cars.2.distance2", 0);
		Thread.sleep(200);
		assertEquals("[2, 1, 3, 3]", places());
		assertTrue(g.getInt("clock") < 15100);
		// two cars on the ground, nose to tail with 1050 between their centres (boxes 1080 long), collide
		g.paused(() -> {
			try {
				for (String f : new String[] { "posX", "posY", "altitude", "nearestIndex" }) g.set("cars.1." + f, g.get("cars.0." + f));
				g.set("cars.1.posY", g.getInt("cars.0.posY") + 1050);
				for (int car = 0; car < 2; car++) {
					g.set("cars." + car + ".heading2", 0);
					g.set("cars." + car + ".contactX", Integer.MIN_VALUE);
				}
				g.call("updatePhysics", 30); // one step: the cars are tested before they move
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertTrue(atLeast("cars.0.contactX", Integer.MIN_VALUE + 1) || atLeast("cars.1.contactX", Integer.MIN_VALUE + 1));
		// a split adds its time to the limit, marks its cell and brings the next AI car ahead of the player
		placePlayer(27);
		assertTrue(drive(() -> atLeast("lapCounter", 1), 10000));
		int left = g.getInt("bottomMargin");
		assertTrue(drive(() -> atLeast("cars.0.waypointIndex", 1), 20000));
		assertTrue(g.getInt("bottomMargin") > left + 30000 - 5000);
		assertTrue(((boolean[]) g.get("finished3"))[0]);
		assertTrue(waitFor(() -> atLeast("lapCounter", 2), 1000)); // on the next frame
		assertTrue(g.getInt("cars.2.nearestIndex") > g.getInt("cars.0.nearestIndex"));
		assertEquals(0, g.getInt("cars.0.boneCount")); // the race ends only in the stage's last 8 points
		// the time limit ends the race in last place, which does not qualify
		g.set("bottomMargin", 300);
		assertTrue(g.waitFor("gameState", 5, 5000));
		assertEquals(4, g.getInt("playerPlace"));
		assertEquals(0, g.getInt("bestTime2"));
		resultsKey(FIRE);
		assertEquals(4, g.getInt("stage")); // fire would restart the race
		assertTrue(waitFor(() -> {
			try {
				return ((String) g.get("statusText")).contains((String) g.get("strings.299")); // "Place: 4th"
			} catch (Exception e) {
				return false;
			}
		}, 2000));
		g.key(SOFT_RIGHT);
		g.screen("backMenu");
		assertEquals(1, g.getInt("counterE"));
	}

	@Test
	public void c_aBestTimeGoesInOrderIntoTheRallysFiveTimes() throws Exception {
		Object player = g.get("player");
		int[] times = (int[]) g.get("player.costTable.7");
		for (int i = 0; i < 5; i++) times[i] = (i + 1) * 10000;
		assertEquals(-1, invoke(player, "findRangeIndex", 7, 50000)); // not faster than the 5th: no entry
		assertEquals(-1, invoke(player, "addTimeRecord", 7, 50000, "SLOW"));
		assertEquals(1, invoke(player, "findRangeIndex", 7, 10000)); // a tie goes after
		String second = new String((char[]) g.get("player.cellBuf.7.1"));
		assertEquals(1, invoke(player, "addTimeRecord", 7, 15000, "ABCDEFGHIJKL"));
		assertEquals("[10000, 15000, 20000, 30000, 40000]", Arrays.toString(times));
		assertEquals("ABCDEFGHI", new String((char[]) g.get("player.cellBuf.7.1"))); // names keep 9 characters
		assertEquals(second, new String((char[]) g.get("player.cellBuf.7.2")));
		times[1] = 0;
		invoke(player, "loadProfile"); // the insertion saved the profile
		assertEquals(15000, ((int[]) g.get("player.costTable.7"))[1]);
	}

	@Test
	public void d_timesShowAsMinutesSecondsHundredths() throws Exception {
		assertEquals(62340, g.call("timeToMillis", 1, 2, 34));
		int[] ms = { 83456, 62340, 5, -5, 600000 };
		String[] shown = { "01:23.45", "01:02.34", "00:00.00", "00:00.00", "10:00.00" };
		for (int i = 0; i < ms.length; i++) {
			g.call("formatTime", ms[i]);
			assertEquals(shown[i], g.get("statusText"));
		}
	}
}
