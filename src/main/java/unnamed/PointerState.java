package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Whether play takes input. takesInput is false while the LoaderThread builds the game screen in
 * the background: MainCanvas then runs neither the screen's key handling nor the script tick, and
 * BattleScreen ignores taps. Meanwhile drawWaitMark draws a turning wait mark in the top right
 * corner; update() turns it once per play tick.
 */
public final class PointerState {
	public static volatile boolean takesInput = true;
	private static int turn = 0;

	public static void update() {
		if (!takesInput) {
			turn = (turn + 1) % 8;
		}
	}

	public static void drawWaitMark(Graphics g) {
		if (!takesInput) {
			g.setClip(0, 0, UiLayout.sScreenW, UiLayout.sScreenH);
			g.setColor(0xFFFFFF);
			g.fillArc(UiLayout.sScreenW - 28, 8, 20, 20, 360 - turn * 45, 90);
		}
	}
}
