/*
 * Runs one game through GameDriver, pressing keys and reading or setting its fields by path, to
 * check the pause menu, the phone's pauseApp and startApp, restart, the volume and help pages,
 * quitting, and exit. Every test shares the static driver and picks up from the state the previous
 * one left: c goes on with the race b started, and f picks from the pause menu e left open.
 * Whether the game loop or the race is running is judged by sampling elapsedTime or clock before
 * and after a sleep. y ends the MIDlet, so z starts a second one.
 */
package wrc3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Pause menu, phone pause and resume, exit and destroyApp, offline. The tests run in name order: the exit ends the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseExitTest {
	/**
	 * Shared by all tests; z replaces it with a newly started game.
	 */
	static GameDriver g;

	/** Starts the game and goes through the boot (sound on) to the main menu. */
	@BeforeClass
	public static void start() throws Exception {
		g = GameDriver.start("OPERATORCOMMUNITY:");
		g.toMainMenu(GameDriver.SOFT_LEFT); // sound on
	}

	/**
	 * Steps the carousel right, at most 12 times, until the focused child (index
	 * backMenu.colorBlue) carries the text id label, then confirms; if the label is never found it
	 * confirms whatever is focused.
	 */
	static void selectMain(int label) throws Exception {
		for (int i = 0; i < 12 && label != g.getInt("backMenu.children." + g.getInt("backMenu.colorBlue") + ".pitch"); i++) {
			g.key(GameDriver.RIGHT);
			// Lets the carousel turn finish before the next press is read.
			Thread.sleep(300);
		}
		g.key(GameDriver.FIRE);
	}

	/**
	 * A paused race keeps clock unchanged over the 300 ms, so this returns false.
	 */
	static boolean clockRuns() throws Exception {
		int t = g.getInt("clock");
		Thread.sleep(300);
		return g.getInt("clock") > t;
	}

	/** Arcade, first car, first rally, up to the running race. */
	static void startRace() throws Exception {
		// The two fires take the entries already focused, which gives the first car and the first
		// rally.
		selectMain(143);
		g.key(GameDriver.FIRE);
		g.key(GameDriver.FIRE);
		// Loading the stage can take long, hence the 20 s limit; state 1 is the running race.
		assertTrue(g.waitFor("gameState", 1, 20000));
	}

	@Test
	public void a_phonePauseInMenusStopsTheLoopAndSoundUntilShownAndDismissed() throws Exception {
		assertNotEquals(-1, g.getInt("activeNode.audioOutput.currentFrame")); // menu music
		GameDriver.invoke(g.midlet, "pauseApp");
		Thread.sleep(300);
		// The first sample is taken after 300 ms so the loop has had time to stop; equal values
		// after a further 300 ms show it is frozen.
		int t = g.getInt("elapsedTime");
		Thread.sleep(300);
		assertEquals(t, g.getInt("elapsedTime"));
		assertEquals(-1, g.getInt("activeNode.audioOutput.currentFrame"));
		GameDriver.invoke(g.midlet, "startApp");
		assertTrue(g.waitFor("hidden", false, 2000));
		assertTrue((Boolean) g.get("busy3")); // the "Paused" notice holds the menu
		g.key(GameDriver.SOFT_LEFT);
		assertFalse((Boolean) g.get("busy3"));
		Thread.sleep(200);
		// Once the notice is dismissed, the loop advances elapsedTime again.
		assertNotEquals(t, g.getInt("elapsedTime"));
	}

	/** Opens the pause menu from the race and waits out its 400 ms key gate (a press the loop clears unseen is repeated). */
	static void pause() throws Exception {
		// State 3 is the pause menu.
		for (int i = 0; i < 3 && g.getInt("gameState") != 3; i++) g.key(GameDriver.SOFT_LEFT);
		assertEquals(3, g.getInt("gameState"));
		// 500 ms outlasts the 400 ms gate, so the next key is not dropped.
		Thread.sleep(500);
	}

	static void pick(int item) throws Exception {
		// Moves down at most 10 times until the focused pause item equals item (0 resume, 1
		// restart, 2 volume, 3 help, 4 quit, as these tests use them).
		for (int i = 0; i < 10 && g.getInt("activeSprite.colorBlue") != item; i++) g.key(GameDriver.DOWN);
		g.key(GameDriver.FIRE);
	}

	@Test
	public void b_leftSoftInARaceOpensThePauseMenuAndResumeGoesOn() throws Exception {
		startRace();
		pause();
		assertFalse(clockRuns());
		pick(0); // resume
		assertEquals(1, g.getInt("gameState"));
		assertTrue(clockRuns());
	}

	@Test
	public void c_phonePauseInARaceComesBackPausedAndTheSoundGoesOnWithTheRace() throws Exception {
		assertNotEquals(-1, g.getInt("activeNode.audioOutput.currentFrame"));
		GameDriver.invoke(g.midlet, "pauseApp");
		// A phone pause during a race switches the game into the pause menu.
		assertTrue(g.waitFor("gameState", 3, 2000));
		assertEquals(-1, g.getInt("activeNode.audioOutput.currentFrame"));
		assertFalse(clockRuns());
		GameDriver.invoke(g.midlet, "startApp");
		assertTrue(g.waitFor("hidden", false, 2000));
		Thread.sleep(500);
		// Resuming the MIDlet does not resume the race; only the resume item does.
		assertEquals(3, g.getInt("gameState"));
		pick(0);
		assertTrue(clockRuns());
		assertNotEquals(-1, g.getInt("activeNode.audioOutput.currentFrame"));
	}

	@Test
	public void d_restartAsksFirstThenStartsTheStageAgain() throws Exception {
		// Lets the clock grow so that its reset by the restart shows in the final check.
		Thread.sleep(500);
		int clock = g.getInt("clock");
		pause();
		pick(1);
		assertEquals(4, g.getInt("gameMode2"));
		g.key(GameDriver.SOFT_RIGHT); // no
		assertEquals(0, g.getInt("gameMode2"));
		assertEquals(3, g.getInt("gameState"));
		// Fire reopens the confirmation on the still-focused restart item.
		g.key(GameDriver.FIRE);
		g.key(GameDriver.SOFT_LEFT); // yes
		assertTrue(g.waitFor("gameState", 1, 10000));
		assertTrue(g.getInt("clock") < clock);
	}

	@Test
	public void e_volumeAndHelpPagesFromThePauseMenu() throws Exception {
		pause();
		int volume = g.getInt("pendingCount");
		pick(2);
		g.key(GameDriver.LEFT);
		// LEFT lowers the volume by one step; this needs a volume above 0, which the sound-on boot
		// gives.
		assertEquals(volume - 1, g.getInt("pendingCount"));
		g.key(GameDriver.RIGHT);
		assertEquals(volume, g.getInt("pendingCount"));
		pick(3);
		assertEquals(g.get("introScreen"), g.get("currentScreen"));
		g.key(GameDriver.FIRE);
		assertTrue((Boolean) g.get("busy2"));
		assertEquals(g.get("strings.109"), g.get("currentText"));
		g.key(GameDriver.SOFT_RIGHT);
		// The first press closes the help text, the second the help screen, back to the pause
		// menu.
		g.key(GameDriver.SOFT_RIGHT);
		assertEquals(g.get("activeSprite"), g.get("currentScreen"));
		assertEquals(3, g.getInt("gameState"));
	}

	@Test
	public void f_quitAsksFirstThenGoesBackToTheMainMenu() throws Exception {
		pick(4);
		assertEquals(4, g.getInt("gameMode2"));
		g.key(GameDriver.SOFT_LEFT);
		assertTrue(GameDriver.waitFor(() -> {
			try {
				// Waits until the bits 0x3000 of stateFlags are exactly 0x1000 and loading has
				// reached phase 3; a read that fails while fields change counts as not yet.
				return (g.getInt("stateFlags") & 0x3000) == 0x1000 && g.getInt("loadPhase") == 3;
			} catch (Exception e) {
				return false;
			}
		}, 10000));
		assertEquals(g.get("backMenu"), g.get("currentScreen"));
	}

	static int savedVolume() throws Exception {
		// The config record's third big-endian int, bytes 8 to 11.
		return ByteBuffer.wrap(GameDriver.record("config"), 8, 4).getInt();
	}

	@Test
	public void y_exitAsksFirstThenEndsTheLoopReleasesSavesAndEndsTheMidlet() throws Exception {
		selectMain(30);
		assertEquals(4, g.getInt("gameMode2"));
		assertEquals(9, g.getInt("pendingAction2"));
		g.key(GameDriver.SOFT_RIGHT); // no
		assertEquals(0, g.getInt("gameMode2"));
		assertEquals(g.get("backMenu"), g.get("currentScreen"));
		assertFalse((Boolean) g.get("disposed"));
		g.key(GameDriver.FIRE);
		// Only the field changes; the check below shows the record still holds the old value, so a
		// 3 after the exit proves the exit saved it.
		g.set("pendingCount", 3);
		assertNotEquals(3, savedVolume());
		// Taken before the exit, which may clear the game's fields.
		Thread loop = (Thread) g.get("loopThread");
		g.key(GameDriver.SOFT_LEFT); // yes
		loop.join(5000);
		assertFalse(loop.isAlive());
		assertFalse((Boolean) g.get("loaded"));
		assertNull(g.get("player"));
		assertEquals(3, savedVolume());
		assertNotEquals(g.midlet, MIDletBridge.getCurrentMIDlet()); // notifyDestroyed through the end-ad stand-in
	}

	/** A second start in this JVM: the first MIDlet has ended. */
	@Test
	public void z_destroyAppReleasesAndSavesTheSameWay() throws Exception {
		g = GameDriver.start("OPERATORCOMMUNITY:");
		g.set("pendingCount", 2);
		// Called directly, as the platform would, with unconditional set to true.
		GameDriver.invoke(g.midlet, "destroyApp", true);
		assertFalse((Boolean) g.get("loaded"));
		assertNull(g.get("player"));
		assertEquals(2, savedVolume());
	}
}
