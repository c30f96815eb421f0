package smsones;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the SMS billing SDK, which is not rebuilt here. It shows a screen naming the
 * purchase and, on the player's key or tap, answers unpaid (result "3"). It never answers paid.
 */
public final class bwPaySMS {

	private final int width;
	private final int height;
	private final Font font;
	private int priceIndex = -1;
	private boolean answered = false;

	public bwPaySMS(String cpid, int itemCount, int width, int height, MIDlet midlet, Canvas canvas,
			int leftSoftKey, int rightSoftKey, Font font, boolean flag) {
		this.width = width;
		this.height = height;
		this.font = font;
	}

	/** Starts the purchase of priceIndex; no message is ever sent. */
	public void doBwPay(int cpid, int priceIndex, int channel, boolean force, boolean flag) {
		this.priceIndex = priceIndex;
		this.answered = false;
	}

	public void paint(Graphics g) {
		g.setClip(0, 0, this.width, this.height);
		g.setColor(0);
		g.fillRect(0, 0, this.width, this.height);
		g.setColor(0xFFFFFF);
		g.setFont(this.font);
		int y = this.height / 2 - this.font.getHeight();
		g.drawString("\u77ed\u4fe1\u8ba1\u8d39\u70b9 " + this.priceIndex, this.width / 2, y, Graphics.TOP | Graphics.HCENTER);
		g.drawString("\u4efb\u610f\u952e\u8fd4\u56de", this.width / 2, y + this.font.getHeight() + 4, Graphics.TOP | Graphics.HCENTER);
	}

	public void keyPressed(int keyCode) {
		this.answered = this.priceIndex >= 0;
	}

	public void pointerPressed(int x, int y, boolean flag) {
		this.keyPressed(0);
	}

	/** null while the player has not answered; then {"3"}: not paid. */
	public String[] update() {
		if (!this.answered) {
			return null;
		}
		this.answered = false;
		this.priceIndex = -1;
		return new String[] {"3"};
	}
}
