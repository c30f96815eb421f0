package Engine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MainCanvas;

/**
 * The program's start: creates the MainCanvas and shows it. The screens reach the canvas through
 * activeInstance.canvas.
 */
public final class Midlet extends MIDlet {

	public static Midlet activeInstance = null;
	public MainCanvas canvas = null;

	protected final void startApp() {
		if (this.canvas == null) {
			activeInstance = this;
			this.canvas = new MainCanvas();
		}
		Display.getDisplay(this).setCurrent(this.canvas);
	}

	protected final void pauseApp() {
	}

	/** The canvas tears the game down in state 5. */
	protected final void destroyApp(boolean unconditional) {
		if (this.canvas != null) {
			this.canvas.state = 5;
		}
	}

	/** An application property from the descriptor, or null when it is absent. */
	public static String getProperty(String key) {
		return activeInstance.getAppProperty(key);
	}

	public static void quit() {
		activeInstance.destroyApp(true);
		activeInstance.notifyDestroyed();
	}
}
