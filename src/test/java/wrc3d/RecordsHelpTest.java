/*
 * Checks the offline pages through GameDriver: local records against the bytes of the stored
 * profile, the help and about texts, the more-games request (seen through a Message listener that
 * collects the emulator's messages), the credits and their line flags, and the small font's
 * wrapping, measuring and the text formatters. The tests have no fixed order, so each that needs a
 * page walks back to the main menu first and opens it from there. The credits test sets stateFlags
 * itself to reach a state no menu entry leads to.
 */
package wrc3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

/** Local records, help, about, credits and more games, offline (no OPERATORCOMMUNITY). */
public class RecordsHelpTest {
	static GameDriver g;
	/**
	 * Appended to by the listener and read by the waiting lambdas; the copy-on-write list allows
	 * both without locking.
	 */
	static final List<String> messages = new CopyOnWriteArrayList<>();

	@BeforeClass
	public static void start() throws Exception {
		// Registered before the start so that messages written from then on are collected.
		Message.addListener((level, title, text, thrown) -> messages.add(text));
		g = GameDriver.start("OPERATORCOMMUNITY:");
		g.toMainMenu(GameDriver.SOFT_LEFT); // sound on
	}

	/** Goes back to the main menu, selects its entry with text id label and confirms it. */
	static void openMain(int label) throws Exception {
		toMainMenu();
		for (int i = 0; i < 12 && label != g.getInt("backMenu.children." + g.getInt("backMenu.colorBlue") + ".pitch"); i++) {
			g.key(GameDriver.RIGHT);
			g.waitFor("pendingAction3", 0, 2000); // the carousel turn
		}
		g.key(GameDriver.FIRE);
	}

	static void toMainMenu() throws Exception {
		while (g.get("currentScreen") != g.get("backMenu") || (Boolean) g.get("busy2")) g.key(GameDriver.SOFT_RIGHT);
	}

	@Test
	public void localRecordsShowTheProfileTablesWithTheirDefaults() throws Exception {
		openMain(89);
		assertEquals(342, g.getInt("currentScreen.nodeType"));
		g.key(GameDriver.FIRE); // high scores
		assertEquals(20, g.getInt("currentScreen.colorRed"));
		assertEquals(250000, g.getInt("player.caps.0"));
		assertEquals("JIM", new String((char[]) g.get("player.labels2.0")).trim());
		// Read here, before the leaderboard pages open, and used again at the end.
		byte[] profile = GameDriver.record("FFF_profile");
		assertEquals(2497, profile.length);
		assertEquals(250000, java.nio.ByteBuffer.wrap(profile, 2253, 4).getInt()); // caps[0] after 16x5 time entries
		g.key(GameDriver.SOFT_RIGHT);
		g.key(GameDriver.DOWN);
		g.key(GameDriver.FIRE); // rally leaderboards
		assertEquals(146, g.getInt("currentScreen.nodeType"));
		g.key(GameDriver.DOWN);
		g.key(GameDriver.FIRE); // second rally
		assertEquals(21, g.getInt("currentScreen.colorRed"));
		assertEquals(1, g.getInt("menuChoice"));
		int[] times = (int[]) g.get("player.costTable.1");
		// The times rise from the first row to the fifth and lie between 0 and 59999998.
		assertTrue(times[0] > 0 && times[0] < times[4] && times[4] < 59999998);
		// 493 + 5 * 22 = 603, so bytes 603 to 606 of the profile must hold the first time of that
		// rally.
		assertEquals(times[0], java.nio.ByteBuffer.wrap(profile).getInt(493 + 5 * 22)); // the row of rally 1
	}

	@Test
	public void helpShowsItsTwoPagesAndAboutFillsNameAndVersion() throws Exception {
		String[] strings = (String[]) g.get("strings");
		openMain(28);
		assertSame(g.get("introScreen"), g.get("currentScreen"));
		g.key(GameDriver.FIRE);
		assertTrue((Boolean) g.get("busy2"));
		// assertSame: the page shows the very string from the language table, not a copy.
		assertSame(strings[109], g.get("currentText"));
		g.key(GameDriver.SOFT_RIGHT); // closes the page
		g.key(GameDriver.DOWN);
		g.key(GameDriver.FIRE);
		assertSame(strings[131], g.get("currentText"));
		openMain(34);
		assertSame(strings[12], g.get("currentText"));
		// The about text is filled in later, hence the wait; str lets the lambda read a field
		// without a checked exception.
		assertTrue(GameDriver.waitFor(() -> "About text WRC3D 1.0.0".equals(str("statusText")), 2000));
	}

	@Test
	public void moreGamesAsksThenRequestsTheCatalogUrl() throws Exception {
		openMain(38);
		assertEquals(4, g.getInt("gameMode2"));
		assertSame(((String[]) g.get("strings"))[5], g.get("currentText"));
		g.key(GameDriver.SOFT_LEFT);
		assertTrue(GameDriver.waitFor(() -> messages.stream().anyMatch(m -> m.endsWith(" http://127.0.0.1:8642/games")), 2000));
	}

	@Test
	public void creditsApplyTheirControlCodesAndCloseOnAnyKey() throws Exception {
		toMainMenu();
		g.set("stateFlags", 4098); // the state the painter loads the credits in (no menu entry sets it)
		// The value is given as a byte to match the field's type.
		assertTrue(g.waitFor("gameMode2", (byte) 1, 2000));
		String[] lines = (String[]) g.get("creditLines");
		int[] flags = (int[]) g.get("creditFlags");
		assertEquals("Credits WRC3D v1.0.0 Ixtatec Placeholder texts and art", String.join(" ", lines[0], lines[1], lines[2], lines[3], lines[5]));
		assertEquals(0x501, flags[0]); // \h heading, for its own line only
		assertEquals(1, flags[1]);
		assertEquals(0x101, flags[5]); // \c centred until \l
		assertEquals(1, flags[6]);
		// Key code 50 is the character '2'; any key closes the credits and frees their lines.
		g.key(50);
		assertEquals(4096, g.getInt("stateFlags"));
		assertEquals(null, g.get("creditLines"));
	}

	@Test
	public void linesBreakAtSpacesAndNewlinesAndKeepAMarkWithItsWord() throws Exception {
		assertEquals(1, wrap("aa bb", 1000));
		assertEquals(2, wrap("aa\nbb", 1000));
		// "aa b" is narrower than "aa bb", so the second word cannot fit on the first line.
		assertEquals(2, wrap("aa bb", width("aa b")));
		assertEquals(2, wrap("aaa b c ccc", width("aaa b"))); // aaa b / c ccc
		assertEquals(3, wrap("aaa b ! ccc", width("aaa b"))); // aaa / b ! / ccc
	}

	@Test
	public void aTextPagesDownByFireAndScrollsByLineWithinItsLength() throws Exception {
		openMain(28);
		g.key(GameDriver.FIRE);
		// Sets the line count directly, so the paging is checked for 25 lines whatever the help
		// text holds.
		g.set("lineCountTotal", 25); // a 25-line text
		int view = g.getInt("viewportHeight");
		assertTrue(view > 1 && view < 12);
		g.key(GameDriver.FIRE);
		// With a viewport of 8 lines: fire gives 8, then 17 (clamped at 25 - 8), fire and down
		// stay at 17, up gives 16.
		assertEquals(view, g.getInt("scrollOffset2"));
		g.key(GameDriver.FIRE);
		assertEquals(25 - view, g.getInt("scrollOffset2"));
		g.key(GameDriver.FIRE);
		assertEquals(25 - view, g.getInt("scrollOffset2"));
		g.key(GameDriver.DOWN);
		assertEquals(25 - view, g.getInt("scrollOffset2"));
		g.key(GameDriver.UP);
		assertEquals(24 - view, g.getInt("scrollOffset2"));
	}

	@Test
	public void placeholdersTakeTheirArgumentAndDropTheRest() throws Exception {
		toMainMenu(); // no screen that paints statusText
		// $2 and $x have no argument and vanish, giving "Lap 2 of 5.".
		g.call("formatMessage", "Lap $0 of $1$2.$x", new String[] { "2", "5" });
		assertEquals("Lap 2 of 5.", g.get("statusText"));
		g.call("showTextWithNumber", "Rank $0", 3);
		assertEquals("Rank 3", g.get("statusText"));
	}

	static int wrap(String text, int width) throws Exception {
		return (Integer) GameDriver.invoke(g.get("smallFont"), "countWrappedSentences", text, 0, text.length(), width, 0, 0, 0);
	}

	static int width(String text) throws Exception {
		// Returns the width of the text's characters from 0 to its length, as the font measures
		// them.
		return (Integer) GameDriver.invoke(g.get("smallFont"), "measureText", text, 0, text.length());
	}

	static String str(String path) {
		try {
			return (String) g.get(path);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
