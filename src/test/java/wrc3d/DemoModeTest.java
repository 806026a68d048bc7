package wrc3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static wrc3d.GameDriver.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Demo mode: UNITYDEMOMODE: Y beside the jad's OPERATORCOMMUNITY: IPC and UNITYDEPLOYED: 3. */
public class DemoModeTest {
	static final int AIR_TIME = 2369; // the profile's volume (see StartMenusTest)
	static GameDriver g;

	@BeforeClass
	public static void start() throws Exception {
		g = GameDriver.start("UNITYDEMOMODE: Y");
	}

	@Test
	public void afterTheBootARaceStartsByItselfWithoutOperatorSettingsOrSavedProgress() throws Exception {
		// the boot as usual: language (fire), sound on (left soft), intro screens (fire); no menu key after it
		assertTrue(waitFor(() -> {
			try {
				int p = g.getInt("phase");
				if (g.getInt("stateFlags") != 0x4000) return true;
				if (p == 4) g.key(SOFT_LEFT);
				else if (p >= 2 || g.getInt("fadeLevel") >= 3000) g.key(FIRE);
				return false;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, 30000));
		assertEquals(0x2000, g.getInt("stateFlags")); // the race screen, not the main menu
		assertTrue((Boolean) g.get("finished2")); // offline, as without OPERATORCOMMUNITY
		assertFalse((Boolean) g.get("allowTransition") || (Boolean) g.get("canScroll")); // UNITYDEPLOYED ignored
		// the race runs: past the start its time limit counts down
		assertTrue(waitFor(() -> {
			try {
				return g.getInt("clock") > 15100 && g.getInt("bottomMargin") < g.getInt("level.power");
			} catch (Exception e) {
				return false;
			}
		}, 25000));
		assertEquals(1, g.getInt("gameState"));
		// three computer cars race: the first runs down the stage ahead of the player, the ranking counts four cars
		assertEquals(3, g.getInt("level.currentFrame"));
		assertTrue(g.waitFor("lapCounter", 1, 10000)); // put ahead of the player
		int ahead = g.getInt("cars.1.nearestIndex");
		assertTrue(waitFor(() -> {
			try {
				return g.getInt("cars.1.nearestIndex") > ahead;
			} catch (Exception e) {
				return false;
			}
		}, 10000));
		assertEquals(4, g.getInt("cars.0.rank"));
		// the profile the boot wrote (volume 5) is not read back, and no ghost exists
		assertEquals(5, record("FFF_profile")[AIR_TIME + 3]);
		g.set("player.airTime", 0);
		invoke(g.get("player"), "loadProfile");
		assertEquals(0, g.getInt("player.airTime"));
		assertFalse(Arrays.toString(RecordStore.listRecordStores()).contains("FFF_Ghost"));
		// the time limit ends the race; its results lead back to the main menu
		g.set("bottomMargin", 300);
		assertTrue(g.waitFor("gameState", 5, 5000));
		assertTrue(waitFor(() -> {
			try {
				return g.getInt("flags") >= 400; // the results take keys
			} catch (Exception e) {
				return false;
			}
		}, 5000));
		g.key(FIRE); // once: a second confirm on stage 4 would restart the race
		assertTrue(g.waitFor("stage", 4, 5000));
		g.key(SOFT_RIGHT);
		g.screen("backMenu");
	}
}
