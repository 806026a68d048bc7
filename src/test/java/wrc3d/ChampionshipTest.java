package wrc3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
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
 * The championship, offline, in name order (each test goes on from where the previous one left the game). Test-only
 * speed-ups, since these tests are about the championship's rules and not the driving: on the paused race the player's
 * car is put near the stage's end with the game's own placeAt/resetForStage and the countdown is shortened by setting
 * clock; the car then drives itself over the finish. Where a test needs another place, it sets the AI cars' stage
 * times (level.delays) before the finish; "after a restart" clears the in-memory state the game's own loaders
 * (loadProfile, loadGhostData) fill again from the records the game wrote.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChampionshipTest {
	static final int[] POINTS = { 0, 10, 8, 6, 5, 4, 3 };
	static GameDriver g;

	@BeforeClass
	public static void start() throws Exception {
		g = GameDriver.start("OPERATORCOMMUNITY:");
		g.toMainMenu(SOFT_RIGHT); // sound off
	}

	/** Main menu: right until the entry labelled label, then fire. */
	static void open(int label) throws Exception {
		for (int i = 0; i < 12 && g.getInt("backMenu.children." + g.getInt("backMenu.colorBlue") + ".pitch") != label; i++) {
			g.key(RIGHT);
			Thread.sleep(200);
		}
		g.key(FIRE);
	}

	/** Waits for the loaded race, puts the car 10 points before the stage's end and lets it drive over the finish. */
	static void finishStage(int... aiTimes) throws Exception {
		assertTrue(g.waitFor("gameState", 1, 10000));
		place(10, aiTimes);
		assertTrue(g.waitFor("gameState", 4, 15000));
	}

	/** On the paused race: the car back from the stage's end, the AI cars' times, the countdown shortened. */
	static void place(int back, int... aiTimes) throws Exception {
		g.paused(() -> {
			try {
				Object car = g.get("cars.0");
				int point = g.getInt("cars.0.segmentCount") - back;
				invoke(car, "placeAt", point);
				invoke(car, "resetForStage", point);
				if (aiTimes.length > 0) g.set("level.delays", aiTimes);
				g.set("clock", 15000);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	/** A key on a results screen, once the screen takes keys (400 ms after it opened). */
	static void resultsKey(int expectedStage) throws Exception {
		assertTrue(waitFor(() -> {
			try {
				return g.getInt("flags") >= 400;
			} catch (Exception e) {
				return false;
			}
		}, 3000));
		g.key(FIRE);
		if (expectedStage >= 0) assertEquals(expectedStage, g.getInt("stage"));
	}

	static int[] ints(String path) throws Exception {
		return ((int[]) g.get(path)).clone();
	}

	@Test
	public void a_newChampionshipStageResultsAndContinueWithTheNextRally() throws Exception {
		assertFalse((Boolean) g.get("backMenu.children.0.audioEnabled")); // Continue: no championship yet
		open(141);
		assertSame(g.get("actorHead"), g.get("currentScreen")); // the car page
		g.key(RIGHT);
		g.key(FIRE); // a new championship with car 1
		assertEquals(1, g.getInt("player.dragX"));
		assertTrue((Boolean) g.get("backMenu.children.0.audioEnabled"));
		assertSame(g.get("animHead"), g.get("currentScreen")); // the rally page: only the first rally open
		assertFalse((Boolean) g.get("animHead.children.1.audioEnabled"));
		g.key(FIRE); // no FFF_Ghost0.sav: the ghost prompt is answered "no" by itself
		assertTrue(g.waitFor("gameState", 1, 10000));
		assertFalse((Boolean) g.get("finalPhase"));
		assertEquals(7, g.getInt("level.altitudeOffset"));
		finishStage();
		int time = g.getInt("bestTime");
		assertEquals(time, g.getInt("clock") - 15100, 1000);
		assertEquals(1, g.getInt("positions.0")); // against the AI times of 87 s and more
		assertEquals(10, g.getInt("standingPoints.0"));
		assertEquals(1, g.getInt("checkpoint2")); // rally 1 unlocked
		assertEquals(36000 - time / 10, g.getInt("player.animValues.0"));
		assertEquals(time, ByteBuffer.wrap(record("FFF_Ghost0.sav")).getInt(8), 100); // the run is the rally's ghost
		resultsKey(7); // time, score
		resultsKey(10); // points still needed (no thresholds: the table is lost)
		resultsKey(6); // the stage's places and times
		resultsKey(8); // the standings
		resultsKey(-1);
		g.screen("animHead");
		assertEquals(1, g.getInt("animHead.colorBlue"));
		assertTrue((Boolean) g.get("animHead.children.1.audioEnabled"));
		g.key(SOFT_RIGHT);
		// after a restart: the profile keeps the championship
		int[] results = ints("edgeIndex");
		Arrays.fill((int[]) g.get("edgeIndex"), 0);
		g.set("checkpoint2", 0);
		invoke(g.get("player"), "loadProfile");
		assertArrayEquals(results, ints("edgeIndex"));
		assertEquals(1, g.getInt("checkpoint2"));
		open(140); // Continue: the next rally
		g.screen("animHead");
		assertEquals(1, g.getInt("animHead.colorBlue"));
		g.key(FIRE);
		assertTrue(g.waitFor("gameState", 1, 10000));
		assertEquals(1, g.getInt("level.childCount"));
	}

	@Test
	public void b_pointsPerPlaceAddUpIntoTheStandings() throws Exception {
		finishStage(1, 2, 500000, 500000, 500000); // two AI times ahead: third
		assertEquals(3, g.getInt("positions.0"));
		int[] results = ints("edgeIndex"), standings = ints("standingPoints"), order = ints("rankOrder");
		assertArrayEquals(Arrays.copyOfRange(ints("positions"), 0, 6), Arrays.copyOfRange(results, 6, 12));
		assertEquals(10 + 6, standings[0]);
		for (int driver = 0; driver < 6; driver++) // each driver's points: per place, over the rallies run
			assertEquals(POINTS[results[driver]] + POINTS[results[6 + driver]], standings[driver]);
		for (int row = 1; row < 6; row++) assertTrue(standings[order[row - 1]] >= standings[order[row]]);
		assertEquals(2, g.getInt("checkpoint2"));
		for (int stage : new int[] { 7, 10, 6, 8 }) resultsKey(stage);
		resultsKey(-1);
		g.screen("animHead");
	}

	@Test
	public void c_theGhostIsReadBackAfterARestartAndPlayedBackAndOnlyABetterRunReplacesIt() throws Exception {
		byte[] ghost = record("FFF_Ghost0.sav");
		ByteBuffer b = ByteBuffer.wrap(ghost);
		int count = b.getInt(4);
		assertEquals(1, b.getInt(0));
		assertEquals(24 + 7 * count, ghost.length);
		// after a restart: nothing of the ghost in memory
		g.set("lapCount", Integer.MAX_VALUE);
		g.set("lastOption", 0);
		Arrays.fill((byte[]) g.get("cellHeights"), (byte) 0);
		g.set("ghostCheckMask", 0);
		g.keys(LEFT, 2);
		assertEquals(0, g.getInt("animHead.colorBlue"));
		g.key(FIRE); // rally 0 has a ghost: the prompt waits for an answer
		g.screen("menuScreen");
		g.key(LEFT);
		g.key(FIRE); // "yes"
		assertTrue(g.waitFor("gameState", 1, 10000));
		assertTrue((Boolean) g.get("finalPhase"));
		assertEquals(b.getInt(8), g.getInt("lapCount"));
		assertEquals(count, g.getInt("lastOption"));
		assertArrayEquals(Arrays.copyOfRange(ghost, 24, 24 + count), Arrays.copyOf((byte[]) g.get("cellHeights"), count));
		assertTrue(g.getInt("propCount") > 23); // the spline the ghost car follows
		assertTrue((Boolean) g.get("animExtra.ended"));
		// a slower run (from further back), sixth: neither the ghost nor the older rally's result changes
		int[] results = ints("edgeIndex");
		place(12, 1, 2, 3, 4, 5);
		// the ghost car leaves from the recorded start and moves along
		assertTrue(waitFor(() -> {
			try {
				return g.getInt("finished") > 1; // the replay clock, 1 after loading
			} catch (Exception e) {
				return false;
			}
		}, 2000));
		int x = g.getInt("animExtra.posX"), y = g.getInt("animExtra.posY");
		assertEquals(b.getInt(12) << 5, x, 2000);
		assertEquals(b.getInt(16) << 5, y, 2000);
		Thread.sleep(1500);
		assertTrue(Math.abs(g.getInt("animExtra.posX") - x) + Math.abs(g.getInt("animExtra.posY") - y) > 1000);
		assertTrue(g.waitFor("gameState", 4, 15000));
		assertTrue(g.getInt("bestTime") > b.getInt(8));
		assertEquals(6, g.getInt("positions.0"));
		assertArrayEquals(ghost, record("FFF_Ghost0.sav"));
		assertArrayEquals(results, ints("edgeIndex"));
		for (int stage : new int[] { 7, 10, 6, 8 }) resultsKey(stage);
		resultsKey(-1);
		g.screen("animHead");
	}

	@Test
	public void d_checkpointsScoreAndThe360SecondLimitEndsTheStageWithoutAResult() throws Exception {
		assertEquals(2, g.getInt("animHead.colorBlue")); // the newest rally
		g.key(FIRE);
		assertTrue(g.waitFor("gameState", 1, 10000));
		assertEquals(1, g.getInt("phaseFlags")); // approaching the first checkpoint
		g.set("clock", 15000);
		assertTrue(waitFor(() -> {
			try {
				return g.getInt("clock") > 15300; // started
			} catch (Exception e) {
				return false;
			}
		}, 2000));
		int[] checkpoints = ints("checkpoints");
		g.paused(() -> {
			try {
				g.set("cars.0.posX", checkpoints[0]);
				g.set("cars.0.posY", checkpoints[1]);
				g.set("cars.0.distance", 3000);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertTrue(g.waitFor("checkpointIndex", 1, 2000));
		int score = g.getInt("level.alongDist");
		assertTrue(score > 0 && score % 20 == 0); // speed-scored (mode 1): 20 points per speed unit
		int[] results = ints("edgeIndex");
		g.set("clock", 15100 + 360001);
		assertTrue(g.waitFor("gameState", 5, 2000));
		assertEquals(500000000, g.getInt("rankTimes.0")); // no time: last, nothing recorded
		assertArrayEquals(results, ints("edgeIndex"));
		assertNull(record("FFF_Ghost2.sav"));
		assertEquals(2, g.getInt("checkpoint2"));
		for (int stage : new int[] { 7, 10, 6, 8 }) resultsKey(stage);
		resultsKey(-1);
		g.screen("animHead");
	}

	@Test
	public void e_theLastRallyGivesTheFinalStandingsOffersTheTotalAndEndsTheChampionship() throws Exception {
		// as after seven rallies (the unlock set through the driver): their bonuses in the profile
		g.set("checkpoint2", 7);
		int[] bonuses = (int[]) g.get("player.animValues");
		for (int i = 0; i < 7; i++) bonuses[i] = 30000;
		g.call("updateCheckpoints");
		g.key(SOFT_RIGHT);
		open(140);
		g.screen("animHead");
		assertEquals(7, g.getInt("animHead.colorBlue"));
		g.key(FIRE);
		finishStage();
		int total = 7 * 30000 + 36000 - g.getInt("bestTime") / 10;
		assertEquals(total, g.getInt("player.totalScore"));
		assertEquals(total, g.getInt("player.caps.1")); // the high-score table: after the first entry's 250000
		assertEquals(8, g.getInt("checkpoint2"));
		for (int stage : new int[] { 7, 6, 8, 11 }) resultsKey(stage); // no thresholds page after the last rally
		resultsKey(-1); // the championship is over
		assertTrue(g.waitFor("backMenu.children.2.audioEnabled", true, 3000)); // set after the profile is saved
		assertEquals(0, g.getInt("checkpoint2"));
		assertEquals(-1, g.getInt("edgeIndex.0"));
		assertFalse((Boolean) g.get("backMenu.children.0.audioEnabled"));
		assertEquals(20, g.getInt("currentScreen.colorRed"));
		g.key(SOFT_LEFT);
		g.screen("backMenu");
		assertEquals(0, ByteBuffer.wrap(record("FFF_profile")).getInt(1 + 4 + 96 * 4 + 16 * 4 + 6 * 4)); // checkpoint2
		assertNotEquals(0, g.getInt("player.totalScore"));
	}
}
