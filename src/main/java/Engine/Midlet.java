package Engine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MainCanvas;

/**
 * The program's start: creates the MainCanvas and shows it. The screens reach the canvas through
 * activeInstance.display.
 */
public final class Midlet extends MIDlet {

	public static Midlet activeInstance = null;
	public MainCanvas display = null;

	protected final void startApp() {
		if (this.display == null) {
			activeInstance = this;
			this.display = new MainCanvas();
		}
		Display.getDisplay(this).setCurrent(this.display);
	}

	protected final void pauseApp() {
	}

	/** The canvas tears the game down in state 5. */
	protected final void destroyApp(boolean unconditional) {
		if (this.display != null) {
			this.display.state = 5;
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
