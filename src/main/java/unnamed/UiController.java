package unnamed;

import java.util.Vector;

/**
 * The screens by id, "UI_0" the title (MenuScreen) and "UI_1" the game (BattleScreen), each made
 * when first asked for. A switch request goes through the canvas's loading screen (state 3): it
 * records screenId, and run() state 3 then calls activateScreen, which hides the old screen and
 * shows the new one. Until then a request that changes the screen leaves a NullScreen in
 * MainCanvas.currentScreen, so the leaving screen, which may have dropped its art already, is not
 * updated or drawn again.
 */
public final class UiController {
	/** The screens made so far: element n is "UI_n". Cleared at teardown (MainCanvas state 5). */
	public Vector screens = new Vector();
	public String screenId = null;
	private MainCanvas canvas;
	/** The id of the screen on show, which the next switch hides. */
	private String shownId = null;

	public UiController(MainCanvas canvas) {
		this.canvas = canvas;
	}

	public synchronized Screen getScreen(String id) {
		int n = Integer.parseInt(id.substring(3));
		if (this.screens.size() <= n) {
			this.screens.setSize(n + 1);
		}
		Screen screen = (Screen) this.screens.elementAt(n);
		if (screen == null) {
			if (n == 0) {
				screen = new MenuScreen();
			} else {
				screen = new BattleScreen();
			}
			this.screens.setElementAt(screen, n);
		}
		return screen;
	}

	public void switchScreen(String id) {
		showScreen(id);
	}

	public void showScreen(String id) {
		this.screenId = id;
		if (!id.equals(this.shownId)) {
			this.canvas.currentScreen = new NullScreen();
		}
		this.canvas.loadDone = false;
		this.canvas.loadProgress = 0;
		this.canvas.loadFinished = false;
		this.canvas.state = 3;
	}

	/**
	 * Hides the screen on show and shows screen id. A save loaded by BattleScreen.loadGame has
	 * built the scene already, leaving the player in BattleScreen.actors (which onHide always
	 * empties): then onShow, which would read the scene file again and add its actors a second
	 * time, is skipped, and the saved music that loadGame started and the title's onHide stopped is
	 * started again.
	 */
	public void activateScreen(String id) {
		this.screenId = id;
		Screen next = getScreen(id);
		if (this.shownId != null) {
			getScreen(this.shownId).onHide();
		}
		this.shownId = id;
		this.canvas.currentScreen = next;
		if (!(next instanceof BattleScreen) || BattleScreen.actors.size() == 0) {
			next.onShow();
		} else {
			AudioPlayer music = this.canvas.audioPlayer;
			music.play(music.track, "audio/midi", null, music.loopCount);
		}
	}
}
