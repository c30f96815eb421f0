package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The text panel and the message box. setText lays a text out for the scrolling panel that
 * HelpOverlay frames (paint draws it, update and pointerPressed scroll it). The message box shows
 * the first of the hud's queued message rows ({"`19"|"`20", text}, see GameState) until confirm,
 * back or a tap closes it; a "`20" box also closes by itself after BOX_TICKS frames. A line feed
 * or the two characters backslash and n break a line; other control characters are not drawn.
 */
public final class Overlay {

	private static final int BOX_TICKS = 50;
	private GameState hud;
	private String[] lines = new String[0];
	private int panelW = 0;
	private int panelH = 0;
	private int anchor = 0;
	private int top = 0;
	private String[] shown = null;
	private String[] boxLines = null;
	private int boxTicks = 0;

	/** The input is read through InputState's statics; the message rows come from hud. */
	public Overlay(InputState input, GameState hud) {
		this.hud = hud;
	}

	/** True when no message box is shown. */
	public final boolean isHidden() {
		return this.hud.messages.size() == 0;
	}

	/**
	 * Lays text out in a w x h panel at the top centre of the screen. anchor is a Graphics anchor
	 * for the block: VCENTER centres a text shorter than the panel, HCENTER centres each line.
	 */
	public final void setText(String text, int w, int h, int anchor) {
		this.lines = wrap(text, w - 8);
		this.panelW = w;
		this.panelH = h;
		this.anchor = anchor;
		this.top = 0;
	}

	public final void paint(Graphics g) {
		int lineH = UiLayout.sNavLineH;
		int rows = this.panelH / lineH;
		int x = (UiLayout.sScreenW - this.panelW) / 2;
		int y = 2;
		if ((this.anchor & Graphics.VCENTER) != 0 && this.lines.length < rows) {
			y += (this.panelH - this.lines.length * lineH) / 2;
		}
		g.setFont(UiLayout.sNavFont);
		g.setClip(x, 2, this.panelW, this.panelH);
		g.setColor(0xFFFFFF);
		for (int i = this.top; i < this.lines.length && i < this.top + rows; i++, y += lineH) {
			if ((this.anchor & Graphics.HCENTER) != 0) {
				g.drawString(this.lines[i], UiLayout.sScreenW / 2, y, Graphics.TOP | Graphics.HCENTER);
			} else {
				g.drawString(this.lines[i], x + 4, y, Graphics.TOP | Graphics.LEFT);
			}
		}
		g.setClip(0, 0, UiLayout.sScreenW, UiLayout.sScreenH);
		// Arrows mark text above and below the visible lines.
		if (this.top > 0) {
			DrawUtil.drawArrow(g, UiLayout.sScreenW / 2, 14, 8, 8, 0);
		}
		if (this.top + rows < this.lines.length) {
			DrawUtil.drawArrow(g, UiLayout.sScreenW / 2, this.panelH - 8, 8, 8, 2);
		}
	}

	/**
	 * With a message box shown, confirm or back closes it. Otherwise up/down (2/8) scroll the
	 * panel a line and left/right (4/6) a page.
	 */
	public final void update() {
		if (!isHidden()) {
			// A box that follows a closed one takes the keys at once.
			GameState.dialogClosed = false;
			String[] row = current();
			if (InputState.isPressed(InputState.SOFT_LEFT | InputState.SOFT_RIGHT | InputState.FIRE | InputState.NUM_5)
					|| row[0].equals("`20") && ++this.boxTicks > BOX_TICKS) {
				close();
			}
			return;
		}
		int rows = this.panelH / UiLayout.sNavLineH;
		if (InputState.isPressed(InputState.UP | InputState.NUM_2)) {
			scroll(-1);
		} else if (InputState.isPressed(InputState.DOWN | InputState.NUM_8)) {
			scroll(1);
		} else if (InputState.isPressed(InputState.LEFT | InputState.NUM_4)) {
			scroll(-rows);
		} else if (InputState.isPressed(InputState.RIGHT | InputState.NUM_6)) {
			scroll(rows);
		}
	}

	/** Draws the message box centred on the screen. */
	public final void render(Graphics g) {
		current();
		Font font = UiLayout.sNavFont;
		int w = 0;
		for (int i = 0; i < this.boxLines.length; i++) {
			w = Math.max(w, font.stringWidth(this.boxLines[i]));
		}
		w += 16;
		int h = this.boxLines.length * UiLayout.sNavLineH + 16;
		int x = (UiLayout.sScreenW - w) / 2;
		int y = (UiLayout.sScreenH - h) / 2;
		g.setFont(font);
		g.setClip(0, 0, UiLayout.sScreenW, UiLayout.sScreenH);
		g.setColor(0);
		g.fillRect(x, y, w, h);
		g.setColor(0xFFFFFF);
		g.drawRect(x, y, w - 1, h - 1);
		for (int i = 0; i < this.boxLines.length; i++) {
			g.drawString(this.boxLines[i], UiLayout.sScreenW / 2, y + 8 + i * UiLayout.sNavLineH,
					Graphics.TOP | Graphics.HCENTER);
		}
	}

	/** A tap closes the message box; without one, a tap on the panel's upper or lower half pages it. */
	public final void pointerPressed(int x, int y) {
		if (!isHidden()) {
			close();
			return;
		}
		int rows = this.panelH / UiLayout.sNavLineH;
		if (y >= 2 && y < 2 + this.panelH / 2) {
			scroll(-rows);
		} else if (y >= 2 + this.panelH / 2 && y < 2 + this.panelH) {
			scroll(rows);
		}
	}

	/** Drops the message boxes and the panel text. */
	public final void clear() {
		this.hud.messages.removeAllElements();
		this.lines = new String[0];
		this.top = 0;
	}

	// The first queued message row, laid out again when it changes.
	private String[] current() {
		String[] row = (String[]) this.hud.messages.elementAt(0);
		if (row != this.shown) {
			this.shown = row;
			this.boxLines = wrap(row[1], UiLayout.sScreenW * 2 / 3);
			this.boxTicks = 0;
		}
		return row;
	}

	// Closing a box gives the scene one frame with the keys held back (see GameState.dialogClosed);
	// the key that closed it is used up, so the scene does not act on it too. The box is forgotten,
	// so the same row queued again is laid out and timed anew.
	private void close() {
		this.hud.messages.removeElementAt(0);
		this.shown = null;
		GameState.dialogClosed = true;
		InputState.dispatchDefault();
	}

	private void scroll(int n) {
		int last = this.lines.length - this.panelH / UiLayout.sNavLineH;
		this.top += n;
		if (this.top > last) {
			this.top = last;
		}
		if (this.top < 0) {
			this.top = 0;
		}
	}

	// Splits text into lines no wider than width pixels of the UI font.
	private static String[] wrap(String text, int width) {
		Vector out = new Vector();
		Font font = UiLayout.sNavFont;
		StringBuffer line = new StringBuffer();
		int lineW = 0;
		int length = text == null ? 0 : text.length();
		for (int i = 0; i < length; i++) {
			char c = text.charAt(i);
			boolean lineBreak = c == '\n' || c == '\\' && i + 1 < length && text.charAt(i + 1) == 'n';
			if (lineBreak || c >= ' ' && lineW + font.charWidth(c) > width) {
				out.addElement(line.toString());
				line.setLength(0);
				lineW = 0;
			}
			if (lineBreak) {
				if (c == '\\') {
					i++;
				}
			} else if (c >= ' ') {
				line.append(c);
				lineW += font.charWidth(c);
			}
		}
		out.addElement(line.toString());
		String[] result = new String[out.size()];
		out.copyInto(result);
		return result;
	}
}
