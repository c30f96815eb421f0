package unnamed;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import Engine.Midlet;

/**
 * Boots Engine.Midlet in MicroEmulator (headless, system class loader, memory RMS) once per test
 * JVM and plays it as a user: a painter thread stands in for the display, and keys and taps go
 * through MainCanvas's own handlers.
 */
final class Game {

	static MainCanvas canvas;
	static Image screen;
	private static Thread painter;

	interface Check {
		boolean ok() throws Exception;
	}

	static synchronized MainCanvas boot() throws Exception {
		if (canvas == null) {
			org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "640",
				"360", "--propertiesjad", "unnamed.jad", "Engine.Midlet"});
			waitFor("the canvas", 10000, new Check() {
				public boolean ok() {
					return Midlet.activeInstance != null && Midlet.activeInstance.canvas != null;
				}
			});
			canvas = Midlet.activeInstance.canvas;
			screen = Image.createImage(640, 360);
			painter = new Thread() {
				public void run() {
					while (true) {
						try {
							canvas.paint(screen.getGraphics());
							Thread.sleep(40);
						} catch (Throwable e) {
							// This thread paints beside the game loop, which a device does not: a
							// paint that meets a screen change half done must not stop painting.
							try {
								set(canvas, "painting", Boolean.FALSE);
							} catch (Exception f) {
							}
						}
					}
				}
			};
			painter.setDaemon(true);
			painter.start();
		}
		return canvas;
	}

	/** Boots and answers the title's first screens until the menu (stage 2) shows. */
	static MenuScreen toMenu(boolean music) throws Exception {
		boot();
		waitFor("the intro or the title", 20000, new Check() {
			public boolean ok() {
				return canvas.state == 2 || canvas.state == 4 && canvas.currentScreen instanceof MenuScreen && canvas.hud.isReady();
			}
		});
		if (canvas.state == 2) {
			waitFor("the intro track", 5000, new Check() {
				public boolean ok() {
					return canvas.audioPlayer.player != null && canvas.audioPlayer.player.getState() == 400;
				}
			});
			key(-6);
			waitForState(4);
		}
		final MenuScreen menu = (MenuScreen) canvas.currentScreen;
		waitFor("the music prompt", 5000, new Check() {
			public boolean ok() throws Exception {
				return stage(menu) == 3;
			}
		});
		pressUntil(music ? -6 : -7, new Check() {
			public boolean ok() throws Exception {
				return stage(menu) != 3;
			}
		});
		waitFor("press any key", 10000, new Check() {
			public boolean ok() throws Exception {
				return stage(menu) == 1;
			}
		});
		pressUntil('5', new Check() {
			public boolean ok() throws Exception {
				return stage(menu) == 2;
			}
		});
		return menu;
	}

	/** Presses a key until the check holds: input is ignored while the game is busy loading. */
	static void pressUntil(int code, Check check) throws Exception {
		for (int i = 0; i < 50 && !check.ok(); i++) {
			key(code);
		}
		assertTrue("no effect of key " + code, check.ok());
	}

	/** Starts a new game in slot 1 and waits for the first scene. */
	static BattleScreen newGame() throws Exception {
		MenuScreen menu = toMenu(false);
		key(-5);
		key(-5);
		waitFor("the first scene", 20000, new Check() {
			public boolean ok() {
				return canvas.state == 4 && canvas.currentScreen instanceof BattleScreen && BattleScreen.actors.size() > 0;
			}
		});
		settle();
		return (BattleScreen) canvas.currentScreen;
	}

	/** Waits until no script, message box or fade has run for a second. */
	static void settle() throws Exception {
		final int[] quiet = new int[1];
		waitFor("the scripts to end", 20000, new Check() {
			public boolean ok() {
				quiet[0] = canvas.hud.isReady() && canvas.overlay.isHidden() && GameState.fadeMode == 0 ? quiet[0] + 1 : 0;
				return quiet[0] >= 50;
			}
		});
	}

	/** Set once the emulator's own display paints while the check holds (a forced repaint shows). */
	static boolean[] painted(final Check check) throws Exception {
		final boolean[] seen = new boolean[1];
		java.lang.reflect.Field common = org.microemu.app.Common.class.getDeclaredField("instance");
		common.setAccessible(true);
		org.microemu.EmulatorContext context = (org.microemu.EmulatorContext) field(common.get(null), "emulatorContext");
		context.getDisplayComponent().addDisplayRepaintListener(new org.microemu.app.ui.DisplayRepaintListener() {
			public void repaintInvoked(org.microemu.device.MutableImage image) {
				try {
					seen[0] |= check.ok();
				} catch (Exception e) {
				}
			}
		});
		return seen;
	}

	static int stage(MenuScreen menu) throws Exception {
		Scene scene = (Scene) field(menu, "menuScene");
		return scene == null ? -1 : scene.stage;
	}

	static Object field(Object owner, String name) throws Exception {
		java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	static void set(Object owner, String name, Object value) throws Exception {
		java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(owner, value);
	}

	static void frames(int n) throws InterruptedException {
		Thread.sleep(40L * n + 10);
	}

	/** A key press as the emulator sends it: down for a few frames, then up. */
	static void key(int code) throws InterruptedException {
		canvas.keyPressed(code);
		frames(3);
		canvas.keyReleased(code);
		frames(3);
	}

	static void hold(int code, int frames) throws InterruptedException {
		canvas.keyPressed(code);
		frames(frames);
		canvas.keyReleased(code);
		frames(2);
	}

	static void tap(int x, int y) throws InterruptedException {
		canvas.pointerPressed(x, y);
		frames(3);
		canvas.pointerReleased(x, y);
		frames(3);
	}

	static void waitForState(final int state) throws Exception {
		waitFor("state " + state, 15000, new Check() {
			public boolean ok() {
				return canvas.state == state;
			}
		});
	}

	static void waitFor(String what, long ms, Check check) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			if (check.ok()) {
				return;
			}
			Thread.sleep(20);
		}
		assertTrue("timed out waiting for " + what, check.ok());
	}

	/** Waits for a message box (GameState.messages) holding the text. */
	static void message(final String text) throws Exception {
		waitFor("the message " + text, 10000, new Check() {
			public boolean ok() {
				java.util.Vector m = canvas.hud.messages;
				for (int i = 0; i < m.size(); i++) {
					if (((String[]) m.elementAt(i))[1].indexOf(text) >= 0) {
						return true;
					}
				}
				return false;
			}
		});
	}

	static void waitForMessages() throws Exception {
		waitFor("the message box to close", 10000, new Check() {
			public boolean ok() {
				return canvas.overlay.isHidden();
			}
		});
	}

	/** The RGB of a pixel of the last painted frame. */
	static int pixel(int x, int y) {
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	/** The text of the scrolling panel (Overlay): help, about, hints, quest details. */
	static String panelText() throws Exception {
		String s = "";
		for (String line : (String[]) field(canvas.overlay, "lines")) {
			s += line;
		}
		return s;
	}

	static Actor player() {
		return (Actor) BattleScreen.actors.elementAt(0);
	}
}
