package wrc3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static wrc3d.GameDriver.*;

import java.nio.ByteBuffer;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Start, language, sound and the menus, offline (no OPERATORCOMMUNITY), in order: the tests go on from the state the
 * previous one left. "After a restart" reruns the game's own loaders (loadConfig, loadProfile) or its own boot
 * (Options > Language) on the records the game wrote, since the MIDlet starts once per JVM.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartMenusTest {
	static final int AIR_TIME = 2369; // the profile's volume: after tag, unlocks, 96+16+6+4 ints, 80 times, 5 scores, an int, a short
	static GameDriver g;

	@BeforeClass
	public static void start() throws Exception {
		g = GameDriver.start("OPERATORCOMMUNITY:");
	}

	/** Presses fire through the boot screens until the boot reaches phase (never on the choices 2 and 4). */
	static void bootTo(int phase) throws Exception {
		assertTrue(waitFor(() -> {
			try {
				int p = g.getInt("phase");
				if (p >= phase || g.getInt("stateFlags") != 0x4000) return true;
				if (p < 2 && g.getInt("fadeLevel") >= 3000 || p == 3 || p > 4) g.key(FIRE);
				return false;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, 20000));
	}

	/** From the sound prompt on: through the intro screens and the title to the main menu. */
	static void toMenu() throws Exception {
		bootTo(11);
		assertTrue(g.waitFor("loadPhase", 1, 3000));
		g.key(FIRE); // "Press 5 to continue"
		assertTrue(g.waitFor("loadPhase", 3, 3000));
		assertSame(g.get("backMenu"), g.get("currentScreen"));
	}

	/** Main menu, then right until the entry labelled label, then fire. */
	static void open(int label) throws Exception {
		for (int i = 0; i < 12 && g.getInt("backMenu.children." + g.getInt("backMenu.colorBlue") + ".pitch") != label; i++) {
			g.key(RIGHT);
			assertTrue(g.waitFor("pendingAction3", 0, 1000)); // the carousel turns before the next move
		}
		g.key(FIRE);
	}

	static void options(int down) throws Exception {
		open(36);
		assertSame(g.get("menuHead"), g.get("currentScreen"));
		g.keys(DOWN, down);
	}

	static int music() throws Exception {
		return (Integer) invoke(g.get("activeNode"), "indexOfValue", 403);
	}

	static int[] config() throws Exception {
		ByteBuffer b = ByteBuffer.wrap(record("config"));
		return new int[] { b.getInt(), b.getInt(), b.getInt(), b.getInt() };
	}

	@Test
	public void a_firstStartAsksLanguageAndSoundThenShowsTheMainMenu() throws Exception {
		bootTo(2);
		assertEquals(2, g.getInt("phase"));
		assertNull(record("currentLanguage2"));
		g.key(DOWN);
		g.key(FIRE);
		assertArrayEquals(new byte[] { 1 }, record("currentLanguage2"));
		assertEquals(1, g.getInt("language")); // text_fre.txt
		bootTo(4); // the intro waits for a key on its first showing
		assertEquals(0, record("FFF_profile")[AIR_TIME + 3]);
		g.key(SOFT_LEFT); // sound on: no stored volume, so 5
		assertEquals(5, g.getInt("pendingCount"));
		assertEquals(5, record("FFF_profile")[AIR_TIME + 3]);
		toMenu();
		assertEquals(10, g.getInt("backMenu.childCount")); // with More games and Leaderboards, without Online
		assertFalse((Boolean) g.get("backMenu.children.0.audioEnabled")); // nothing to continue yet
		assertTrue((Boolean) g.get("backMenu.children.2.audioEnabled"));
		assertEquals(music(), g.getInt("activeNode.audioOutput.currentFrame"));
		assertEquals(100, g.getInt("activeNode.audioOutput.delays." + music()));
	}

	@Test
	public void b_eachMainMenuEntryOpensItsPageAndBackReturns() throws Exception {
		// label, then the page it opens; "box": a confirmation box (right soft declines); "text": a text page
		assertSame(g.get("gameMode"), g.get("optionsMenu.nextNode")); // as built: the arcade rally page leads back to the car page
		Object[][] entries = { { 141, "actorHead" }, { 143, "gameMode" }, { 36, "menuHead" }, { 38, "box" }, { 89, "characterGrid" },
				{ 28, "introScreen" }, { 34, "text" }, { 30, "box" } };
		for (Object[] e : entries) {
			open((Integer) e[0]);
			if (e[1].equals("box")) assertEquals(4, g.getInt("gameMode2"));
			else if (e[1].equals("text")) assertTrue((Boolean) g.get("busy2"));
			else assertSame(e[1].toString(), g.get(e[1].toString()), g.get("currentScreen"));
			g.key(SOFT_RIGHT);
			assertSame(g.get("backMenu"), g.get("currentScreen"));
			assertEquals(0, g.getInt("gameMode2"));
			assertFalse((Boolean) g.get("busy2"));
		}
		g.key(SOFT_RIGHT); // back on the main menu asks to exit
		assertEquals(9, g.getInt("pendingAction2"));
		g.key(SOFT_RIGHT);
		assertEquals(0, g.getInt("gameMode2"));
	}

	@Test
	public void c_volumeStepsWithinZeroToFiveAndIsKeptInConfigAndProfile() throws Exception {
		options(1);
		g.keys(LEFT, 6);
		assertEquals(0, g.getInt("pendingCount"));
		assertEquals(-1, g.getInt("activeNode.audioOutput.currentFrame")); // the music stops at 0
		assertEquals(0, config()[2]);
		g.keys(RIGHT, 7);
		assertEquals(5, g.getInt("pendingCount"));
		g.keys(LEFT, 2);
		assertEquals(music(), g.getInt("activeNode.audioOutput.currentFrame")); // the preview plays at the new level
		assertEquals(60, g.getInt("activeNode.audioOutput.delays." + music()));
		assertArrayEquals(new int[] { 51, 1, 3, 1 }, config());
		invoke(g.get("activeNode"), "loadSound", 397); // a sound loaded now takes the chosen level too
		assertEquals(60, g.getInt("activeNode.audioOutput.delays." + invoke(g.get("activeNode"), "indexOfValue", 397)));
		assertEquals(3, record("FFF_profile")[AIR_TIME + 3]);
		g.set("pendingCount", 0);
		g.set("player.airTime", 0);
		g.call("loadConfig");
		invoke(g.get("player"), "loadProfile");
		assertEquals(3, g.getInt("pendingCount"));
		assertEquals(3, g.getInt("player.airTime"));
		g.key(SOFT_RIGHT);
	}

	@Test
	public void d_resetProgressAsksThenLocksTheRalliesAgain() throws Exception {
		g.set("counterE", 0x7f); // every rally unlocked
		g.call("updateCheckpoints");
		invoke(g.get("player"), "save");
		assertTrue((Boolean) g.get("optionsMenu.children.1.audioEnabled"));
		options(2);
		g.key(FIRE);
		assertEquals(324, g.getInt("pendingAction2"));
		g.key(SOFT_RIGHT);
		assertEquals(0x7f, g.getInt("counterE"));
		g.key(FIRE);
		g.key(SOFT_LEFT);
		assertEquals(0, g.getInt("counterE"));
		assertFalse((Boolean) g.get("optionsMenu.children.1.audioEnabled"));
		assertEquals(0, ByteBuffer.wrap(record("FFF_profile")).getInt(1));
		g.set("counterE", 0x7f);
		invoke(g.get("player"), "loadProfile");
		assertEquals(0, g.getInt("counterE"));
		g.key(SOFT_RIGHT);
	}

	@Test
	public void e_languageFromOptionsAsksDeletesTheStoreAndRerunsTheBoot() throws Exception {
		options(0);
		g.key(FIRE);
		assertEquals(11, g.getInt("pendingAction2"));
		g.key(SOFT_RIGHT);
		assertArrayEquals(new byte[] { 1 }, record("currentLanguage2"));
		g.key(FIRE);
		g.key(SOFT_LEFT);
		assertNull(record("currentLanguage2"));
		assertEquals(0x4000, g.getInt("stateFlags"));
		bootTo(2);
		assertEquals(2, g.getInt("phase")); // asked again
		g.keys(DOWN, 2);
		g.key(FIRE);
		assertArrayEquals(new byte[] { 2 }, record("currentLanguage2"));
		assertTrue(g.waitFor("phase", 4, 2000));
		g.key(SOFT_RIGHT); // sound off
		assertEquals(0, g.getInt("pendingCount"));
		assertEquals(0, record("FFF_profile")[AIR_TIME + 3]);
		toMenu();
		assertEquals(-1, g.getInt("activeNode.audioOutput.currentFrame"));
	}

	@Test
	public void f_aStoredLanguageIsLoadedAndNotAskedAgain() throws Exception {
		byte[] stored = record("currentLanguage2");
		g.set("player.airTime", 4); // a volume kept in the profile
		options(0);
		g.key(FIRE);
		g.key(SOFT_LEFT); // reruns the boot ...
		RecordStore rs = RecordStore.openRecordStore("currentLanguage2", true);
		rs.addRecord(stored, 0, 1); // ... which finds the language the game stored
		rs.closeRecordStore();
		g.set("language", 0);
		bootTo(3);
		assertTrue(g.waitFor("phase", 4, 2000)); // no key was given on the language choice
		assertEquals(2, g.getInt("languageIndex"));
		assertEquals(2, g.getInt("language"));
		g.key(SOFT_LEFT); // sound on with the profile's volume
		assertEquals(4, g.getInt("pendingCount"));
		toMenu();
	}
}
