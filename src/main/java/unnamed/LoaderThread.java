package unnamed;

/**
 * Builds the game screen (UI_1) in the background once the title is up and its scripts have run
 * (the first title's script starts the intro), so that New game and Continue do not stall the
 * menu while BattleScreen's constructor loads its art and animations. The canvas does all other
 * loading itself. PointerState.takesInput is false while it works.
 */
public final class LoaderThread extends Thread {
	private MainCanvas canvas;

	public LoaderThread(MainCanvas canvas) {
		this.canvas = canvas;
	}

	public void run() {
		try {
			while (this.canvas.state != 4 || !this.canvas.hud.isReady()) {
				Thread.sleep(40);
			}
			PointerState.takesInput = false;
			this.canvas.uiController.getScreen("UI_1");
		} catch (InterruptedException e) {
		} finally {
			PointerState.takesInput = true;
		}
	}
}
