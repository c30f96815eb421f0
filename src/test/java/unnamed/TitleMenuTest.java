/*
 * Walks the title menu of one game held in the static menu, which the first test sets and the rest
 * reuse. The tests run in name order so the quitting news test, named z_, comes last. Menu moves
 * go through pick, which presses a key until index reads the wanted entry and then confirms. shown
 * and closeHelp read and dismiss the help overlay, and row turns a row number into a tap height.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 5-9: the title menu. The news page's exit quits, so it runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {

	static MenuScreen menu;

	@Test
	public void a_musicPromptYesPlaysNoStaysSilent() throws Exception { // job 5
		menu = Game.toMenu(true);
		AudioPlayer music = Game.canvas.audioPlayer;
		assertFalse(music.muted);
		assertEquals(0, music.track);
		assertEquals(-1, music.loopCount);
		assertEquals(Player.STARTED, music.player.getState());
		pick(3);
		assertEquals(3, Game.stage(menu));
		Game.key(-7);
		assertEquals(2, Game.stage(menu));
		assertTrue(music.muted);
		assertTrue(music.player.getState() != Player.STARTED);
	}

	@Test
	public void b_menuWrapsAndTapsSelectThenActivate() throws Exception { // job 6
		// A tap on an unselected row only selects it, and the second tap on row 4 below opens
		// help.
		Game.tap(500, row(1));
		assertEquals(1, index());
		// Seven entries, 0 to 6: from 1, -1 goes to 0 then wraps to 6, and -2 wraps 6 back to 0.
		int[] keys = {-1, -1, -2, -3, -4};
		int[] then = {0, 6, 0, 6, 0};
		for (int i = 0; i < keys.length; i++) {
			Game.key(keys[i]);
			assertEquals("after key " + keys[i], then[i], index());
		}
		Game.tap(200, row(4));
		assertEquals("a tap beside the list", 0, index());
		Game.tap(500, row(4));
		assertEquals(4, index());
		assertNull(Game.field(menu, "helpOverlay"));
		Game.tap(500, row(4));
		assertNotNull(Game.field(menu, "helpOverlay"));
		closeHelp(-7);
	}

	@Test
	public void c_helpAndAboutShowHelpBin() throws Exception { // job 7
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/help.bin"));
		String[] texts = {in.readUTF(), in.readUTF()};
		pick(4);
		// The overlay splits the text into lines, so literal \n markers and control characters are
		// removed before comparing.
		assertEquals(texts[0].replaceAll("\\\\n|[\\x00-\\x1f]", ""), shown());
		Game.key(-2);
		assertEquals("keys go to the help page", 4, index());
		closeHelp(-7);
		pick(5);
		assertEquals(texts[1].replaceAll("\\\\n|[\\x00-\\x1f]", ""), shown());
		closeHelp(0);
	}

	@Test
	public void d_moreGamesOpensWapUrlAndStays() throws Exception { // job 8
		Vector asked = StartTest.requests();
		pick(2);
		final String url = Engine.Midlet.getProperty("WAPURL");
		// The test expects a loopback http address.
		assertTrue(url.startsWith("http://127.0.0.1:"));
		Game.waitFor("the request", 5000, new Game.Check() {
			public boolean ok() {
				return asked.toString().indexOf(url) > 0;
			}
		});
		Game.frames(5);
		assertEquals(4, Game.canvas.state);
		assertEquals(2, Game.stage(menu));
		// Without a WAPEXIT property the game does not quit after the request, so newsItems stays
		// loaded.
		assertNotNull("no WAPEXIT: the game goes on", Game.canvas.newsItems);
	}

	@Test
	public void z_newsPagesThenExitQuits() throws Exception { // job 9
		Object news = Game.field(menu, "newsText");
		// With newsText null, choosing entry 6 must not open the page, and the saved value is put
		// back after.
		Game.set(menu, "newsText", null);
		pick(6);
		assertEquals("no news item: the page stays closed", Boolean.FALSE, Game.field(menu, "newsShown"));
		Game.set(menu, "newsText", news);
		pick(6);
		assertEquals(Boolean.TRUE, Game.field(menu, "newsShown"));
		int item = ((Integer) Game.field(menu, "newsIndex")).intValue();
		assertEquals(Game.canvas.newsItems.elementAt(item * 3), Game.field(menu, "newsText"));
		final Image picture = (Image) Game.field(menu, "newsImage");
		Game.waitFor("the news picture", 3000, new Game.Check() {
			public boolean ok() {
				// The picture's pixel at (100,60) must show at screen point (320,90), which ties
				// the image to where it is drawn.
				return StartTest.rgb(picture, 100, 60) == Game.pixel(320, 90);
			}
		});
		int[] keys = {-1, -2, -1};
		// Pages do not wrap: -1 on page 0 stays at 0.
		int[] then = {0, 1, 0};
		for (int i = 0; i < keys.length; i++) {
			Game.key(keys[i]);
			assertEquals("after key " + keys[i], then[i], Game.field(menu, "newsPage"));
		}
		Game.key(-7);
		Game.waitFor("the MIDlet to end", 5000, new Game.Check() {
			public boolean ok() throws Exception {
				return StartTest.ended();
			}
		});
		assertEquals(5, Game.canvas.state);
	}

	/** Moves the cursor down to entry i and confirms it. */
	static void pick(final int i) throws Exception {
		Game.pressUntil(-2, new Game.Check() {
			public boolean ok() throws Exception {
				return index() == i;
			}
		});
		Game.key(-5);
	}

	static int index() throws Exception {
		// menuIndex is a byte field, so reflection returns a Byte.
		return ((Byte) Game.field(menu, "menuIndex")).intValue();
	}

	static int row(int n) {
		// Rows are 42 pixels tall below a 34-pixel top, and adding 21 aims at a row's middle, so
		// row(4) is 34 + 168 + 21 = 223.
		return 34 + 42 * n + 21;
	}

	static String shown() throws Exception {
		String[] lines = (String[]) Game.field(Game.canvas.overlay, "lines");
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			text.append(lines[i]);
		}
		return text.toString();
	}

	/** Closes the help page with a key, or with a tap on its back button for 0. */
	static void closeHelp(int key) throws Exception {
		if (key == 0) {
			Game.tap(600, 345);
		} else {
			Game.key(key);
		}
		Game.waitFor("the help page to close", 2000, new Game.Check() {
			public boolean ok() throws Exception {
				return Game.field(menu, "helpOverlay") == null;
			}
		});
	}
}
