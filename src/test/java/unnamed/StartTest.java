/*
 * Drives the startup, intro, hide-and-resume and quit paths on one booted canvas. The tests run in
 * name order so the quit, named z_, comes last and ends the MIDlet. Checks read canvas state
 * numbers, sampled screen pixels, audio player state and private fields. restore, ended and
 * requests reach the MIDlet and the emulator by reflection or a message listener, while rgb and
 * white sample pixels of a painted image.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1-4: start, intro, hide and resume, quit. The quit runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

	@Test
	public void a_startShowsLogosLoadingThenTheTitle() throws Exception { // job 1
		MainCanvas c = Game.boot();
		String states = "";
		Vector logos = new Vector();
		boolean loadingText = false;
		int bar = 0;
		// Paints each frame into a 640x360 image until state 2 is reached or 30 seconds pass.
		for (long end = System.currentTimeMillis() + 30000; c.state != 2 && System.currentTimeMillis() < end;) {
			int s = c.state;
			Image shot = Image.createImage(640, 360);
			c.paint(shot.getGraphics());
			// A frame whose paint changed the state is dropped, so its pixels are not credited to
			// the wrong state.
			if (c.state != s) {
				continue;
			}
			// states keeps only changes: a run of 1,1,0,3,3,4 becomes "1034".
			if (!states.endsWith("" + s)) {
				states += s;
			}
			Integer logo = new Integer(rgb(shot, 320, 180));
			// A logo frame has a white corner and a non-white centre, and each distinct centre
			// colour counts once.
			if (s == 1 && rgb(shot, 0, 0) == 0xFFFFFF && logo.intValue() != 0xFFFFFF && !logos.contains(logo)) {
				logos.addElement(logo);
			}
			loadingText |= s == 0 && rgb(shot, 0, 0) == 0 && white(shot, 0, 170, 640, 20);
			if (s == 3 && c.loadProgress > 0 && rgb(shot, 121, 86) == 0x40B0E0) {
				bar = c.loadProgress;
			}
		}
		// The title's first tick runs its creation script, which starts the intro.
		assertTrue(states, states.endsWith("1034") && c.state == 2);
		assertEquals("logo0 and logo1, and logo2 and logo3 of the test resources", 4, logos.size());
		assertEquals("the last id of a row", "elder", MainCanvas.findSpriteName("4"));
		assertTrue("游戏加载中。。。", loadingText);
		assertTrue("loading bar", bar > 0);
		assertTrue(MainCanvas.subtitles[((Integer) Game.field(c, "subtitleIndex")).intValue()].startsWith("提示"));
		Game.waitFor("the title", 5000, new Game.Check() {
			public boolean ok() {
				return Game.canvas.currentScreen instanceof MenuScreen;
			}
		});
	}

	@Test
	public void b_leftSoftSkipsTheIntroToTheTitle() throws Exception { // job 2
		MainCanvas c = Game.canvas;
		Game.waitFor("跳过 on black", 3000, new Game.Check() {
			public boolean ok() {
				// Waits for a black corner and a light pixel in the 60x40 box at the bottom left
				// of the screen.
				return Game.pixel(0, 0) == 0 && white(Game.screen, 0, 320, 60, 40);
			}
		});
		assertEquals(1, c.audioPlayer.track);
		assertEquals(Player.STARTED, c.audioPlayer.player.getState());
		// -5 must leave the intro running, while -6, a soft key per FullCanvas, skips it.
		Game.key(-5);
		assertEquals("only left soft skips", 2, c.state);
		Game.key(-6);
		Game.waitForState(4);
		assertTrue(c.currentScreen instanceof MenuScreen);
		assertEquals(3, Game.stage((MenuScreen) c.currentScreen));
		assertTrue(c.audioPlayer.player.getState() != Player.STARTED);
	}

	@Test
	public void c_hideShowsTapToContinueAndResumes() throws Exception { // job 3
		MenuScreen menu = Game.toMenu(true);
		MainCanvas c = Game.canvas;
		Player music = c.audioPlayer.player;
		assertEquals(Player.STARTED, music.getState());
		c.hideNotify();
		Game.waitForState(6);
		Game.waitFor("点击屏幕继续", 3000, new Game.Check() {
			public boolean ok() {
				return white(Game.screen, 0, 170, 640, 20);
			}
		});
		assertTrue(music.getState() != Player.STARTED);
		assertFalse(Settings.soundOn);
		restore();
		Game.key('5');
		Game.waitForState(4);
		Game.frames(5);
		assertEquals(Player.STARTED, c.audioPlayer.player.getState());
		assertTrue(Settings.soundOn);
		assertEquals(2, Game.stage(menu));
		// Hidden twice before a tap: the tap still resumes the title, not the pause.
		c.hideNotify();
		Game.waitForState(6);
		// Showing and hiding again before any tap repeats the minimise.
		c.showNotify();
		c.hideNotify();
		Game.frames(3);
		c.showNotify();
		Game.tap(320, 180);
		Game.waitForState(4);
		assertTrue(Settings.soundOn);
		assertEquals(Player.STARTED, c.audioPlayer.player.getState());
	}

	@Test
	public void z_newsDownloadQuits() throws Exception { // job 4
		MainCanvas c = Game.canvas;
		MenuScreen menu = (MenuScreen) c.currentScreen;
		Game.key(-1);
		Game.key(-5);
		assertEquals(Boolean.TRUE, Game.field(menu, "newsShown"));
		// newsItems holds three entries per item, and the one after the item's text is the URL the
		// quit must request.
		final String url = (String) c.newsItems.elementAt(((Integer) Game.field(menu, "newsIndex")).intValue() * 3 + 1);
		final Vector asked = requests();
		Game.key(-6);
		Game.waitFor("the MIDlet to end", 5000, new Game.Check() {
			public boolean ok() throws Exception {
				return ended() && asked.toString().indexOf(url) > 0;
			}
		});
		// After quitting, the canvas must be in state 5 with newsItems released.
		assertEquals(5, c.state);
		assertNull(c.newsItems);
	}

	/** The emulator's restore of a minimised window: startApp again (showNotify, then hideNotify). */
	static void restore() throws Exception {
		// startApp is protected, so it is found and called by reflection on the running MIDlet
		// instance.
		java.lang.reflect.Method m = Engine.Midlet.class.getDeclaredMethod("startApp");
		m.setAccessible(true);
		m.invoke(Engine.Midlet.activeInstance);
		Game.frames(3);
	}

	/** MIDlet.notifyDestroyed was called. */
	static boolean ended() throws Exception {
		java.lang.reflect.Field f = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
		f.setAccessible(true);
		return f.getBoolean(Engine.Midlet.activeInstance);
	}

	/** The emulator's messages, platformRequest's among them. */
	static Vector requests() {
		final Vector said = new Vector();
		// Every emulator message after this call is appended to the returned vector.
		org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
			public void showMessage(int level, String title, String text, Throwable e) {
				said.addElement(text);
			}
		});
		return said;
	}

	static int rgb(Image image, int x, int y) {
		int[] p = new int[1];
		image.getRGB(p, 0, 1, x, y, 1, 1);
		// Drops the alpha byte so results compare with plain 0xRRGGBB constants.
		return p[0] & 0xFFFFFF;
	}

	static boolean white(Image image, int x, int y, int w, int h) {
		int[] p = new int[w * h];
		image.getRGB(p, 0, w, x, y, w, h);
		for (int i = 0; i < p.length; i++) {
			// A pixel counts as light when every channel is at least 0xC0: 0xC8D0E0 passes, but
			// 0xB0FFFF does not, since 0xB0 & 0xC0 is 0x80.
			if ((p[i] & 0xC0C0C0) == 0xC0C0C0) {
				return true;
			}
		}
		return false;
	}
}
