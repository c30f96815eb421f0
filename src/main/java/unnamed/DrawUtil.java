package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing and small helpers shared by the screens: numbers cut from digit strips, translucent
 * fills, panels, the selection box and page arrows, rectangle tests, random numbers, and the
 * billing settings handed to the SMS SDK. The number drawers leave the full-screen clip set.
 */
public final class DrawUtil {
	public static final int DRAW_PANEL_COLOR = 0x0A1A24;
	public static final int DRAW_PANEL_BORDER_COLOR = 0xC8DCE6;
	/** Colour and alpha (0..255) of the dimming fill behind the quest details. */
	public static int fillColor = 0x000000;
	public static int fillAlpha = 176;
	/** Billing CP id, parsed by MainCanvas.startPay; "bw_cpid" replaces it through setCpid. */
	public static String cpid = "2102";
	public static int payChannel = 0;
	/** Counts the canvas frames; the selection box blinks with it. */
	public static int frameCounter = 0;
	/** /system/100.png, loaded by MainCanvas in state 0. */
	public static Image backgroundImage = null;
	private static String smsCode = null;
	private static Random random = new Random();
	private static int[] tintRow = null;

	/** Blends rgb over the w x h screen at alpha 0..255. */
	public static void drawTinted(Graphics g, int w, int h, int rgb, int alpha) {
		fillRect(g, 0, 0, w, h, rgb, alpha);
	}

	/** Fills the rectangle with rgb at alpha 0..255 over what is drawn already. */
	public static void fillRect(Graphics g, int x, int y, int w, int h, int rgb, int alpha) {
		if (tintRow == null || tintRow.length < w || tintRow[0] != ((alpha << 24) | (rgb & 0xFFFFFF))) {
			tintRow = new int[w];
			for (int i = 0; i < w; i++) {
				tintRow[i] = (alpha << 24) | (rgb & 0xFFFFFF);
			}
		}
		g.setClip(x, y, w, h);
		for (int row = 0; row < h; row++) {
			g.drawRGB(tintRow, 0, w, x, y + row, w, 1, true);
		}
	}

	/** The digits of value from a strip of equal cells (cell d = digit d), anchored LEFT, HCENTER or RIGHT at x. */
	public static void drawNumber(Graphics g, Image strip, int value, int x, int y, int cellW, int cellH, int anchor) {
		String text = String.valueOf(value);
		if ((anchor & Graphics.RIGHT) != 0) {
			x -= text.length() * cellW;
		} else if ((anchor & Graphics.HCENTER) != 0) {
			x -= text.length() * cellW / 2;
		}
		drawCells(g, strip, text, x, y, cellW, cellH);
	}

	/** "value/max" from an 11-cell strip: digits 0..9, then '/' in cell 10; left aligned at x. */
	public static void drawBar(Graphics g, Image strip, int value, int max, int x, int y, int cellW, int cellH) {
		drawCells(g, strip, value + "/" + max, x, y, cellW, cellH);
	}

	private static void drawCells(Graphics g, Image strip, String text, int x, int y, int cellW, int cellH) {
		for (int i = 0; i < text.length(); i++) {
			int cell = text.charAt(i) == '/' ? 10 : text.charAt(i) - '0';
			g.setClip(x + i * cellW, y, cellW, cellH);
			g.drawImage(strip, x + i * cellW - cell * cellW, y, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(0, 0, UiLayout.sScreenW, UiLayout.sScreenH);
	}

	/** The digits of value with one image per digit, each digitW wide, centred on x. */
	public static void drawDigitImages(Graphics g, Image[] digits, int value, int x, int y, int digitW) {
		String text = String.valueOf(value);
		x -= text.length() * digitW / 2;
		g.setClip(0, 0, UiLayout.sScreenW, UiLayout.sScreenH);
		for (int i = 0; i < text.length(); i++) {
			g.drawImage(digits[text.charAt(i) - '0'], x + i * digitW, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** A filled panel with a one-pixel border; the clip is left on the panel. */
	public static void drawPanel(Graphics g, int x, int y, int w, int h, int fill, int border) {
		g.setClip(x, y, w, h);
		g.setColor(fill);
		g.fillRect(x, y, w, h);
		g.setColor(border);
		g.drawRect(x, y, w - 1, h - 1);
	}

	/** A two-pixel frame around the chosen entry, blinking between yellow and white. */
	public static void drawSelectionBox(Graphics g, int x, int y, int w, int h) {
		g.setClip(0, 0, UiLayout.sScreenW, UiLayout.sScreenH);
		g.setColor((frameCounter / 6) % 2 == 0 ? 0xFFFF00 : 0xFFFFFF);
		g.drawRect(x, y, w - 1, h - 1);
		g.drawRect(x + 1, y + 1, w - 3, h - 3);
	}

	/**
	 * A filled triangle in the current colour: its base, w wide, is centred on (x, y) and its tip
	 * lies h pixels away in direction dir (0 up, 1 right, 2 down, 3 left).
	 */
	public static void drawArrow(Graphics g, int x, int y, int w, int h, int dir) {
		switch (dir) {
		case 0:
			g.fillTriangle(x - w / 2, y, x + w / 2, y, x, y - h);
			break;
		case 1:
			g.fillTriangle(x, y - w / 2, x, y + w / 2, x + h, y);
			break;
		case 2:
			g.fillTriangle(x - w / 2, y, x + w / 2, y, x, y + h);
			break;
		default:
			g.fillTriangle(x, y - w / 2, x, y + w / 2, x - h, y);
			break;
		}
	}

	public static boolean inRect(int px, int py, int x, int y, int w, int h) {
		return px >= x && px < x + w && py >= y && py < y + h;
	}

	public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	/** A random int from lo to hi, both included. */
	public static int randomInt(int lo, int hi) {
		return lo + random.nextInt(hi - lo + 1);
	}

	/** Keeps the SMS billing code of the purchase being started, for the billing SDK. */
	public static void setSmsCode(String code) {
		smsCode = code;
	}

	public static void setCpid(String id) {
		cpid = id;
	}
}
